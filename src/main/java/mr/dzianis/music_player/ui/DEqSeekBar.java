/*
 * Equalizer-style seek bar that draws a thin track and a bar from the view's centre to the current
 * value, then lets the parent draw on top. Progress is treated as signed around getMax()/2, so a
 * value at the midpoint draws no bar.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

import app.ui.AnimatedSeekBar;

public class DEqSeekBar extends AnimatedSeekBar {
    private final RectF progressRect = new RectF();

    public DEqSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        final float width = getWidth();
        final float w = width / 2.0f;
        final float halfHeight = getHeight() / 2.0f;
        final int totalTicks = getMax();
        final int thumbSize = getThumb().getIntrinsicWidth();
        final int thumbOffset = getThumbOffset();
        // The track length leaves out the padding and the thumb, then adds back twice the thumb
        // offset; shift is the width of one step.
        final float barWidth = width - (getPaddingLeft() + getPaddingRight() + thumbSize - (2.0f * thumbOffset));
        final float shift = barWidth / totalTicks;
        final float tickOffset = (getPaddingLeft() - thumbOffset) + thumbSize / 2f;
        if (isEnabled()) {
            paint.setColor(this.trackColor);
            // The track is half of barHeight tall and is drawn only when the bar is enabled.
            canvas.drawRect(tickOffset, halfHeight - (this.barHeight / 4.0f), tickOffset + barWidth, halfHeight + (this.barHeight / 4.0f), paint);
        }
        // Offset from the midpoint: with max 20 and progress 15, round is 5; with max 21, the
        // midpoint is 10.
        int round = (getProgress() - (totalTicks / 2));
        if (round != 0) {
            float start, end;
            // A centred bar grows toward the value, so round 5 spans w to w+5*shift. Otherwise the
            // bar is mirrored, so round 5 spans w-5*shift to w.
            if (this.centered) {
                if (round < 0) {
                    start = round * shift;
                    end = 0.0f;
                } else {
                    start = 0.0f;
                    end = round * shift;
                }
            } else {
                if (round < 0) {
                    end = (-round) * shift;
                    start = 0.0f;
                } else {
                    end = 0.0f;
                    start = (-round) * shift;
                }
            }

            final float y = halfHeight - radius;
            paint.setColor(this.progressColor);
            // When disabled, the bar is dimmed to alpha 33.
            paint.setAlpha(isEnabled() ? 255 : 33);
            progressRect.set(start + w, y, end + w, this.barHeight + y);
            canvas.drawRoundRect(progressRect, radius, radius, paint);
        }

        super.onDraw(canvas);
    }
}
