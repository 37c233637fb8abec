/*
 * Draws a field's bottom line inside its bounds and reports bottom padding so the text sits above
 * the line. Focus arrives through drawable state changes, and setColors can swap the colours
 * later; both trigger a redraw.
 */
package app.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.util.DensityUtils;

/**
 * A text field's background: a line along the bottom, in the line colour, or in the accent
 * colour and twice as thick while the field has focus.
 */
public class UnderlineDrawable extends Drawable {

    private final Paint paint = new Paint();
    private final int bottomPadding;
    /**
     * When false the drawable is not stateful, so it receives no state changes and keeps the
     * unfocused look.
     */
    private final boolean enabled;
    private int lineColor, accentColor;
    private boolean focused;

    public UnderlineDrawable(int lineColor, int accentColor, int bottomPaddingDp, boolean enabled) {
        this.lineColor = lineColor;
        this.accentColor = accentColor;
        this.bottomPadding = DensityUtils.scaleInt(bottomPaddingDp);
        this.enabled = enabled;
    }

    public void setColors(int lineColor, int accentColor) {
        this.lineColor = lineColor;
        this.accentColor = accentColor;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int height = DensityUtils.scaleInt(focused ? 2 : 1);
        paint.setColor(focused ? accentColor : lineColor);
        // The line sits in the middle of the padding band: with 8 px of padding and a 2 px focused
        // line, it spans from 6 px to 4 px above the bottom.
        int bottom = b.bottom - bottomPadding / 2;
        canvas.drawRect(b.left, bottom - height, b.right, bottom, paint);
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(0, 0, 0, bottomPadding);
        return true;
    }

    @Override
    public boolean isStateful() {
        return enabled;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean now = false;
        // Any focused entry in the state set counts. Returning false when nothing changed avoids a
        // needless redraw.
        for (int s : state) now |= s == android.R.attr.state_focused;
        if (now == focused) return false;
        focused = now;
        invalidateSelf();
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
