/*
 * Replaces selected framework and layout tags with app subclasses during inflation and hands every
 * other tag to AppCompat's delegate, so AppCompat's widget substitution still applies to the rest.
 * Matching is on the exact tag text: a tag written as android.widget.Button misses the switch and
 * goes to the delegate.
 */
package app.diff;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import mr.dzianis.music_player.ui.DBConstraintLayout;
import mr.dzianis.music_player.ui.DBFrameLayout;

import app.widget.TintButton;
import app.widget.TintImageButton;
import app.image.TintImageView;

public class ThemedLayoutFactory implements LayoutInflater.Factory2 {

    /**
     * A LayoutInflater accepts only one factory and setFactory2 throws if one is already set. So
     * this must run once, before anything else installs a factory on the activity's inflater.
     */
    public static void install(AppCompatActivity activity) {
        LayoutInflater.from(activity).setFactory2(new ThemedLayoutFactory(activity));
    }

    private final AppCompatDelegate delegate;

    private ThemedLayoutFactory(AppCompatActivity activity) {
        this.delegate = activity.getDelegate();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        switch (name) {
            case "ImageView":
                return new TintImageView(context, attrs);
            case "ImageButton":
                return new TintImageButton(context, attrs);
            case "Button":
                return new TintButton(context, attrs);
            case "ConstraintLayout":
            case "DBConstraintLayout":
                return new DBConstraintLayout(context, attrs);
            case "FrameLayout":
            case "DBFrameLayout":
                return new DBFrameLayout(context, attrs);
        }

        return delegate.createView(parent, name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The variant without a parent routes through the four-argument form with a null parent.
        return onCreateView(null, name, context, attrs);
    }
}
