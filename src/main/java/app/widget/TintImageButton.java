package app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/** The themed layout factory's stand-in for the framework's tag; theme listeners tint it. */
public class TintImageButton extends AppCompatImageButton {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public TintImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
