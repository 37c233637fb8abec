/*
 * Colour state list whose colours array can be overwritten in place after construction, with the
 * default taken from its last entry.
 */
package app.span;

import android.content.res.ColorStateList;

public class MutableColorStateList extends ColorStateList {
    private final int[] colors;

    public MutableColorStateList(int[][] states, int[] colors) {
        super(states, colors);
        this.colors = colors;
    }

    public void setColors(int... argb) {
        // Arrays of any other length are ignored, which keeps each colour paired with its state.
        if (argb.length == colors.length)
            System.arraycopy(argb, 0, colors, 0, argb.length);
    }

    @Override
    public int getDefaultColor() {
        return colors[colors.length - 1];
    }
}
