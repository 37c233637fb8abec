/*
 * Cross-fades from a placeholder bitmap to a new bitmap, both stretched to fill the view. fadeTo
 * stores the new bitmap and starts a timed fade. Each onDraw recomputes the new bitmap's alpha
 * from elapsed wall-clock time, draws the old bitmap beneath it at the complementary alpha, and
 * posts another frame until alpha reaches 255. setPlaceholder resets alpha so only the placeholder
 * shows, and takeNewBitmap returns the new bitmap and resets the fade.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class DThImageView extends View {
    private final Paint paint;
    private final Rect srcRect;
    private final RectF dstRect;
    private Bitmap oldBitmap = null;
    private Bitmap newBitmap = null;
    private int newAlpha = 0;
    private boolean fading = false;
    private long fadeStartTime = 0;
    private long fadeDuration = 0;
    private int backgroundColor = 0;
    /**
     * Distinct per instance, drawn from a process-wide atomic counter starting at 1.
     */
    public final int instanceId;
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    public DThImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DThImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        srcRect = new Rect();
        dstRect = new RectF(); // Initialize dstRect
        instanceId = idCounter.incrementAndGet();
    }

    private void updateAlpha() {
        // Elapsed time is capped at the duration so alpha stops at 255: 100 ms into a 400 ms fade
        // gives 0.25 * 255, truncated to 63.
        newAlpha = (int) ((float) Math.min(fadeDuration, System.currentTimeMillis() - fadeStartTime) / fadeDuration * 255);
    }

    public int getInstanceId() {
        return instanceId;
    }

    public Bitmap takeNewBitmap() {
        Bitmap bitmap = newBitmap;
        // The view drops its reference, so only oldBitmap is drawn afterwards; the returned value
        // may be null.
        newBitmap = null;
        fading = false;
        newAlpha = 0;
        return bitmap;
    }

    /**
     * Fade to the given bitmap.
     *
     * @param bitmap The bitmap to fade to, use fadeDuration of 0 for instant change
     */
    public void fadeTo(Bitmap bitmap, long fadeDuration) {
        this.newBitmap = bitmap; // Set the new bitmap directly
        // A duration of 0 or less gives full alpha at once, so the old bitmap is no longer drawn.
        if (fadeDuration > 0) {
            newAlpha = 0;
            this.fadeDuration = fadeDuration;
            this.fadeStartTime = System.currentTimeMillis();
            fading = true;
        } else {
            newAlpha = 255;
            fading = false;
        }
        postInvalidateOnAnimation();
    }

    /**
     * Shows the given placeholder bitmap over the given background color.
     *
     * @param bitmap The placeholder bitmap to configure
     * @param color  The color for the background behind the bitmap
     */
    public void setPlaceholder(Bitmap bitmap, int color) {
        this.backgroundColor = color;
        fading = false;
        newAlpha = 0;

        // newBitmap is kept, but at alpha 0 it stays hidden until the next fadeTo.
        this.oldBitmap = bitmap;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any non-zero colour is drawn; 0 (fully transparent) is skipped.
        if (backgroundColor != 0)
            canvas.drawColor(backgroundColor);
        if (fading)
            updateAlpha();
        int alpha = newAlpha;
        if (alpha < 255 && oldBitmap != null && !oldBitmap.isRecycled()) {
            // The old bitmap fades out as the new one fades in: alpha 63 draws it at 192.
            paint.setAlpha(255 - alpha);
            if (!oldBitmap.isRecycled()) {
                srcRect.set(0, 0, oldBitmap.getWidth(), oldBitmap.getHeight());
                canvas.drawBitmap(oldBitmap, srcRect, dstRect, paint);
            }
        }
        if (alpha > 0 && newBitmap != null && !newBitmap.isRecycled()) {
            paint.setAlpha(alpha);
            if (!newBitmap.isRecycled()) {
                srcRect.set(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
                canvas.drawBitmap(newBitmap, srcRect, dstRect, paint);
            }
        }
        // Trigger the next frame
        if (fading) {
            if (alpha < 255) {
                postInvalidateOnAnimation();
            } else {
                // The fade ends only after a frame drawn at 255, so the final frame is fully
                // opaque.
                fading = false;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // dstRect stays empty until the first size change, so nothing visible is drawn before
        // layout.
        this.dstRect.set(0, 0, w, h);
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
