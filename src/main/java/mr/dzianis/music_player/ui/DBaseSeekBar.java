/*
 * Seek bar whose thumb and progress drawable can be recoloured with one call, plus an empty hook
 * that subclasses can fill for their own setup.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class DBaseSeekBar extends AppCompatSeekBar {
    protected int tintColor;

    public DBaseSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Runs during construction, before any subclass field initialisers, so an override must
        // not rely on those fields.
        onInit(context);
    }

    private void applyTint(Drawable drawable) {
        if (drawable != null) {
            // SRC_IN keeps each drawable's shape and transparency but replaces its colours with
            // tintColor.
            drawable.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    protected void onInit(Context context) {
    }

    public void setTintColor(int color) {
        this.tintColor = color;
        applyTint(getThumb());
        applyTint(getProgressDrawable());
    }
}
