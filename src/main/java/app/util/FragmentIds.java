/*
 * Exposes two InputLayoutHelper methods under other names: iconHeight forwards to computeOffset
 * and attach to attachCorner. The static provider is a slot for one shared instance and stays
 * empty until it is set.
 */
package app.util;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicReference;

import util.InputLayoutHelper;

/** The tag editor's name for InputLayoutHelper (buttons inside the text fields' frames). */
public class FragmentIds extends InputLayoutHelper {
	public static final AtomicReference<FragmentIds> provider = new AtomicReference<>();

	public int iconHeight(int size, EditText edit) {
		return computeOffset(size, edit);
	}

	public void attach(TextInputLayout layout, View button, FrameLayout.LayoutParams lp) {
		attachCorner(layout, button, lp);
	}
}
