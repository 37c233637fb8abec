/*
 * Paints an image that fills the view, pans it by a progress value, fades it in and dims it with a
 * translucent black layer. setBitmap records the start time and computes the source and
 * destination rectangles, and onSizeChanged computes them again for a new size. onDraw raises
 * alpha on each frame until it reaches 255, shifts by the pan offset, draws, and then covers the
 * whole view with the dimming paint. The drawable and the bitmap share one alpha and one start
 * time.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.util.AppLogger;

public class DAImageView extends View {
    private final Rect srcRect = new Rect();
    private final Rect dstRect = new Rect();
    /**
     * Current fade alpha; while it is below 255, onDraw keeps scheduling more frames.
     */
    private int alpha = 0;
    private long startTime = 0;
    private Drawable drawable;
    private Bitmap bitmap;
    private Paint bitmapPaint, backgroundPaint;
    private float progress = 0;

    public DAImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initPaints();
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        // Black at 0x77 alpha, drawn last over the whole view so the image appears dimmed.
        backgroundPaint.setColor(0x77000000);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public void onFadeIn() {
    }

    public void onFadeOut() {
    }

    /**
     * Scales the image to cover a square whose side is the larger view dimension, and extends the
     * image's longer side to keep its aspect: in a 1080x1920 view, a 500x1000 bitmap gets yShift
     * 960 and destination (0,-960,1920,2880), an area of 1920x3840.
     */
    private void updateBitmapRect(int width, int height) {
        final int squareSide = Math.max(width, height);
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        int xShift = 0, yShift = 0;
        if (w != h) {
            if (h > w) {
                yShift = squareSide * (h - w) / w / 2;
            } else {
                xShift = squareSide * (w - h) / h / 2;
            }
        }

        srcRect.set(0, 0, w, h);
        dstRect.set(-xShift, -yShift, +xShift + squareSide, +squareSide + yShift);
    }

    private void updateDrawableBounds(int width, int height) {
        final int squareSide = Math.max(width, height);
        final int w = drawable.getIntrinsicWidth();
        final int h = drawable.getIntrinsicHeight();

        int xShift = 0, yShift = 0;
        if (w != h) {
            if (h > w) {
                yShift = squareSide * (h - w) / w / 2;
            } else {
                xShift = squareSide * (w - h) / h / 2;
            }
        }

        drawable.setBounds(-xShift, -yShift, xShift + squareSide, squareSide + yShift);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        startTime = System.currentTimeMillis();
        if (this.bitmap != null) {
            alpha = 0;
            // Before the first layout the size is 0 and this rectangle is degenerate;
            // onSizeChanged computes it again once the view has a size.
            updateBitmapRect(getWidth(), getHeight());
            AppLogger.log("daiv BM (px): " + bitmap.getWidth() + " x " + bitmap.getHeight());
        }
        // A null bitmap still triggers a repaint, so the old image stops being drawn.
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();

        final Drawable a = drawable;
        if (a != null) {
            final float xShift, yShift;
            // The image pans along the shorter view side, across the part of the square that
            // overflows: for 1080x1920 at progress 0.5 it moves 420 px left, and at progress 1 its
            // right edge meets the view's right edge.
            if (height > width) {
                xShift = (width - height) * progress;
                yShift = 0;
            } else {
                xShift = 0;
                yShift = (height - width) * progress;
            }

            if (alpha != 255) {
                // The fade lasts 444 ms: after 222 ms, alpha is 127.
                alpha = Math.min((int) ((System.currentTimeMillis() - startTime) * 255 / 444), 255);
                drawable.setAlpha(alpha);
                postInvalidateOnAnimation();
            }

            canvas.translate(xShift, yShift);
            drawable.draw(canvas);
            canvas.translate(-xShift, -yShift);
        }

        final Bitmap b = bitmap;
        if (b != null && !b.isRecycled()) {
            final float xShift, yShift;
            if (height > width) {
                xShift = (width - height) * progress;
                yShift = 0;
            } else {
                xShift = 0;
                yShift = (height - width) * progress;
            }

            if (alpha != 255) {
                alpha = Math.min((int) ((System.currentTimeMillis() - startTime) * 255 / 444), 255);
                bitmapPaint.setAlpha(alpha);
                postInvalidateOnAnimation();
            }

            canvas.translate(xShift, yShift);
            if (!bitmap.isRecycled()) {
                canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
            }
            canvas.translate(-xShift, -yShift);
        }

        canvas.drawRect(0, 0, width, height, backgroundPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (drawable != null) {
            updateDrawableBounds(w, h);
        }
        if (bitmap != null) {
            updateBitmapRect(w, h);
        }
    }

    /**
     * Progress values from 0 to 1 keep the square over the view; values outside that range pan it
     * past the view's edge.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        postInvalidateOnAnimation();
    }
}
