/*
 * Linear layout with a solid fill colour set through setIndex and optional caps on its measured
 * width and height. The fill is drawn before the normal content, as in the other colour layouts,
 * and during onMeasure the caps replace the parent's measure spec.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.ui.IndexHolder;

public class DBLinearLayout extends LinearLayout implements IndexHolder {
    /**
     * A maxWidth or maxHeight of -1, or any other value of 0 or less, means no cap.
     */
    private int c = 0, maxWidth = -1, maxHeight = -1;
    private Paint paint = null;

    public DBLinearLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DBLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // A layout without a background skips draw() by default, and the colour fill is drawn there.
        setWillNotDraw(false);
    }

    @Override
    public void setIndex(int i) {
        // Colour 0 means no fill; the paint is created only when the first non-zero colour
        // arrives.
        if (i == c) {
            return;
        }
        c = i;
        if (paint == null) {
            paint = new Paint();
        }
        paint.setColor(i);
        postInvalidateOnAnimation();
    }

    @Override
    public int getIndex() {
        return c;
    }

    /**
     * Setting a cap does not request a layout; the cap takes effect on the next measure pass.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        if (c != 0) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A cap applies only when it is smaller than the size offered, and the spec then becomes
        // AT_MOST: with 1200 offered and a maxWidth of 800, the layout measures within 800.
        if (this.maxWidth > 0 && this.maxWidth < MeasureSpec.getSize(widthMeasureSpec)) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxWidth, MeasureSpec.AT_MOST);
        }
        if (this.maxHeight > 0 && this.maxHeight < MeasureSpec.getSize(heightMeasureSpec)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
