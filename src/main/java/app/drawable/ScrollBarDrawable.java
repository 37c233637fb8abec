package app.drawable;

import android.graphics.drawable.ColorDrawable;

/** A scroll-bar thumb: a plain colour of the given width. */
public class ScrollBarDrawable extends ColorDrawable {

    private final int width;

    public ScrollBarDrawable(int color, int width) {
        super(color);
        this.width = width;
    }

    /**
     * Gives the thumb its width, which a plain ColorDrawable leaves unset.
     */
    @Override
    public int getIntrinsicWidth() {
        return width;
    }
}
