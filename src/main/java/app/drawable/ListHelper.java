package app.drawable;

import android.graphics.drawable.ColorDrawable;

/** A list divider: a plain colour of the given height, recoloured when the theme changes. */
public class ListHelper extends ColorDrawable {

    private final int height;

    public ListHelper(int color, int height) {
        super(color);
        this.height = height;
    }

    public void updateColor(int color) {
        setColor(color);
    }

    /**
     * Gives the divider its height; a plain ColorDrawable has no intrinsic height.
     */
    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
