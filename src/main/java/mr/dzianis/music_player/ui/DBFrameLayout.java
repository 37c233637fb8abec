/*
 * Frame layout that paints a solid colour given to setIndex across its full bounds, underneath its
 * background and children.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ui.IndexHolder;

public class DBFrameLayout extends FrameLayout implements IndexHolder {
    private int c = 0;
    private Paint paint = null;

    public DBFrameLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public DBFrameLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // A layout without a background skips draw() by default, and the colour fill is drawn there.
        setWillNotDraw(false);
    }

    @Override
    public void setIndex(int i) {
        // Repeating the current colour does nothing; 0 turns the fill off, and the paint is not
        // created until a non-zero colour arrives.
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

    @Override
    public void draw(Canvas canvas) {
        // Filled first, so super.draw places the background and the children over it.
        if (c != 0) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        super.draw(canvas);
    }
}
