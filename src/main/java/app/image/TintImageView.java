package app.image;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** The themed layout factory's stand-in for ImageView; theme listeners tint it. */
public class TintImageView extends AppCompatImageView {

    /**
     * The two-argument constructor lets layout inflation create it from XML.
     */
    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
