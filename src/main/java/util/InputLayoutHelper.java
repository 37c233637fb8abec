package util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Puts a small button inside a TextInputLayout's input frame. Callers use it only when an instance
 * is registered in holder; otherwise their buttons keep their places in the layout.
 */
public class InputLayoutHelper {
	public static final AtomicReference<InputLayoutHelper> holder = new AtomicReference<>();

	/** The height of the edit's text box, at least size. */
	public int computeOffset(int size, EditText edit) {
		// For example, line height 40 with paddings 10 and 10 gives 60 against a size of 48, so
		// the result is 60.
		return Math.max(size, edit.getLineHeight() + edit.getPaddingTop() + edit.getPaddingBottom());
	}

	public void attachCorner(TextInputLayout layout, View button, FrameLayout.LayoutParams lp) {
		// A view may have only one parent, so the button is taken from its old one first. Child 0
		// is the layout's input frame.
		if (button.getParent() != null) ((ViewGroup) button.getParent()).removeView(button);
		((ViewGroup) layout.getChildAt(0)).addView(button, lp);
	}
}
