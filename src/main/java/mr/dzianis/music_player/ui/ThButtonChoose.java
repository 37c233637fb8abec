/*
 * Draws a filled oval in color across the view. When showRing is set, it adds a smaller oval inset
 * by a quarter of each side in a fixed ARGB colour.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ThButtonChoose extends View {
    private Paint fillPaint;
    private RectF bounds;
    private int color = 0;
    private boolean showRing = false;

    public ThButtonChoose(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so the ovals sit over the background.
        super.draw(canvas);
        // Nothing extra is drawn while fillPaint is null.
        if (fillPaint == null)
            return;
        int width = getWidth();
        int height = getHeight();
        bounds.set(0, 0, width, height);
        fillPaint.setColor(color);
        canvas.drawOval(bounds, fillPaint);
        if (showRing) {
            // A 40 x 40 view gives gaps of 10, so the inner oval spans 10 to 30 on both axes.
            int xGap = width / 4;
            int yGap = height / 4;
            bounds.set(xGap, yGap, width - xGap, height - yGap);
            fillPaint.setColor(-1442840576);
            canvas.drawOval(bounds, fillPaint);
        }
    }

    public int getColor() {
        return color;
    }


}
