package app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/** The themed layout factory's stand-in for the framework's tag; theme listeners tint it. */
public class TintButton extends AppCompatButton {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public TintButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
