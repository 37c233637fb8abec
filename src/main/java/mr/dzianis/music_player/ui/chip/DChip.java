/*
 * Fills its whole bounds with a rounded rectangle in a settable color, draws its text on top, and
 * keeps an integer id that is set together with the text. The paint exists from construction on,
 * and setChipColor only recolors it and schedules a redraw.
 */
package mr.dzianis.music_player.ui.chip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.DensityUtils;

public class DChip extends AppCompatTextView {

    private int chipId;

    protected Paint paint;

    protected float cornerRadius;

    public DChip(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DChip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        cornerRadius = DensityUtils.scaleInt(8);
    }

    public int getChipId() {
        return chipId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painting the background first lets super.onDraw put the text over it.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), cornerRadius, cornerRadius, paint);
        super.onDraw(canvas);
    }

    public void setChipColor(int color) {
        paint.setColor(color);
        postInvalidateOnAnimation();
    }

    public void setChipContent(int chipId, CharSequence text) {
        this.chipId = chipId;
        setText(text);
    }
}
