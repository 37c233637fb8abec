/*
 * Draws an audio waveform as vertical bars that scroll sideways to act as a seek bar. Amplitudes
 * accepted for the current song id go to computeBarHeights, which resamples them into one pixel
 * height per bar sized to the view. A grow animation then scales the bars in from near zero. The
 * horizontal position lives in offset, which setProgress sets from playback while no finger is
 * down, and onTouchEvent sets from drags and reports to the SwipeListener as a fraction.
 * onSizeChanged must run before bars can be sized, because barCount and the geometry come from the
 * width.
 */
package mr.dzianis.music_player.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.ui.SwipeListener;

import java.util.Arrays;

import app.util.DensityUtils;
import app.util.ViewUtils;

public class DSlider extends View {
    private SwipeListener draggingListener = null;
    private float[] amplitudes = null;
    private Paint leftPaint;
    private Paint rightPaint;
    private Paint clearPaint;
    private int minBarHeight = 1;
    private float touchDownX;
    private int lastDeltaX = 0;
    private float dragStartOffset;
    /**
     * When true, a touch only counts if its x lies inside the track's current span.
     */
    private boolean requireThumbHit = true;
    private float touchSlop = 0;
    /**
     * False from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; setProgress ignores playback
     * updates meanwhile so they don't fight the drag.
     */
    private boolean released = true;
    private int[] barHeights = null;
    /**
     * -1 means no song: touches and hitTest are refused while this is negative, and amplitudes are
     * only taken for a matching id.
     */
    private long songId = -1;
    private View linkedView;
    /**
     * False draws a flat line of minBarHeight bars instead of the computed heights.
     */
    private boolean hasBars = false;
    private int[] previousBarHeights = null;
    private boolean useAltHeights = false;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int maxOffset = 0;
    private int minOffset = 0;
    /**
     * Horizontal shift of the track in pixels. 0 puts the first bar at the centre, and the value
     * grows more negative as playback advances, so the bars move left; drags keep it within
     * [minOffset, maxOffset].
     */
    private float offset = 0;
    float halfWidth = 0;
    float totalLength = 0;
    private boolean dragStarted;
    private int startX = 0;
    private int trackWidth = 0;
    private int barWidth = 5;
    private float lastTouchX;
    private int barCount = 0;
    int layoutLeft = -1;
    int layoutTop = -1;
    private boolean outerDrawing = false;
    private Bitmap cachedBitmap = null;
    private ValueAnimator barAnimator = null;
    /**
     * Height multiplier driven by the grow animation, from 0.01 up to 1.
     */
    private float barScale = 1f;
    private boolean barAnimating = false;
    private ValueAnimator pendingAnimator = null;
    private float morphProgress = 1f;
    private boolean altHeightsPending = false;

    public DSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds one animator on first use and reuses it. The animator drives barScale from 0.01 to 1
     * over 1111 ms with a strong deceleration and posts a redraw each frame; barAnimating stays
     * true until it ends.
     */
    private synchronized void startGrowAnimation() {
        if (barAnimator == null) {
            barAnimator = ValueAnimator.ofFloat(0.01f, 1f);
            barAnimator.setDuration(1111);
            barAnimator.setInterpolator(new DecelerateInterpolator(3f));
            barAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    barScale = (float) valueAnimator.getAnimatedValue();
                    postInvalidateOnAnimation();
                }
            });
            barAnimator.addListener(new AnimatorListenerAdapter() {
                private boolean cancelled = false;

                @Override
                public void onAnimationEnd(Animator animation) {
                    barAnimating = false;
                    if (cancelled)
                        cancelled = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }
            });
        }
        // cancel() runs the end listener, which clears barAnimating, so the flags must be set
        // after it; set before, a restart would leave barAnimating false and drawBars would show
        // full heights at once.
        barAnimator.cancel();
        barScale = 0.01f;
        hasBars = true;
        barAnimating = true;
        barAnimator.start();
    }

    /**
     * Draws bar i at x = halfWidth + xFix + i * (barWidth + 1), centred vertically, with leftPaint
     * up to the centre line and rightPaint past it. Only indices in [skipCount, end) are drawn,
     * which limits the loop to bars that can be on screen.
     */
    private void drawBars(Canvas canvas, float xFix) {
        if (outerDrawing && layoutLeft > -1)
            canvas.translate(layoutLeft, layoutTop);
        int left;
        int end;
        // height holds the view width and width the view height; the right-edge limit below uses
        // height.
        int height = viewWidth;
        int width = viewHeight;
        if (width < 1)
            return;
        float totalWidth = halfWidth + xFix;
        // range of bars that lie inside the view
        left = startX + (int) xFix;
        // With barWidth 4 (pitch 5) and left -23, -23 / 5 truncates to -4, so 4 bars lying wholly
        // left of the view are skipped.
        int skipCount = left < 0 ? -(left / (barWidth + 1)) : 0;
        // If the track runs past the right edge, only bars starting before it are drawn: viewWidth
        // 400 and left -23 give 423 / 5 + 1 = 85.
        end = left + trackWidth > height ?
              (height - left) / (barWidth + 1) + 1 :
              barCount;
        // Bars whose x is beyond this point use rightPaint; the barWidth / 3 shift decides the
        // colour of the bar sitting on the centre.
        float distanceToMiddle = halfWidth - barWidth / 3f;
        boolean animate = barAnimating;
        if (hasBars) {
            // With useAltHeights, heights holds the previous bars and barHeights the target, and
            // the two are blended by morphProgress.
            int[] heights = useAltHeights ? previousBarHeights : barHeights;
            animate = barAnimating || (altHeightsPending && useAltHeights);
            int[] heights2 = barHeights;
            if (heights2 == null)
                return;
            if (animate) {
                cachedBitmap = null;
                if (useAltHeights) {
                    for (int i = skipCount; i < end; i++) {
                        float x = totalWidth + i * (barWidth + 1);
                        int height1 = heights[i];
                        int height2 = barHeights[i];
                        // Linear blend from previous to current height: 40 and 20 at progress 0.5
                        // give 40 - 20 * 0.5 = 30.
                        height1 = (int) (height1 - (height1 - height2) * morphProgress);
                        height1 = Math.max(minBarHeight, height1);
                        float top = (width - height1) * 0.5f;
                        float bottom = top + height1;
                        canvas.drawRect(x, top, x + barWidth, bottom, (x > distanceToMiddle ? rightPaint : leftPaint));
                    }
                } else {
                    float top;
                    for (int i = skipCount; i < end; i++) {
                        float x = totalWidth + i * (barWidth + 1);
                        int height1 = heights[i];
                        // Grow step: a height of 80 at barScale 0.5 draws 40, and the clamp keeps
                        // each bar at least minBarHeight tall.
                        height1 *= barScale;
                        height1 = Math.max(minBarHeight, height1);
                        top = (width - height1) * 0.5f;
                        float bottom = top + height1;
                        canvas.drawRect(x, top, x + barWidth, bottom, (x > distanceToMiddle ? rightPaint : leftPaint));
                    }
                }
            } else {
                float ss = -1;
                for (int i = skipCount; i < end; i++) {
                    float x = totalWidth + i * (barWidth + 1);
                    ss = ss < 0 ? x : ss;
                    // Heights are drawn as computed; computeBarHeights has already floored them at
                    // minBarHeight.
                    int height1 = heights[i];
                    float top = (width - height1) / 2f;
                    float bottom = top + height1;
                    canvas.drawRect(x, top, x + barWidth, bottom, (x > distanceToMiddle ? rightPaint : leftPaint));
                }
            }
        } else {
            cachedBitmap = null;
            // Without bars, every visible slot gets a flat minBarHeight bar centred vertically.
            float top = (width - minBarHeight) * 0.5f;
            float bottom = top + minBarHeight;
            for (int i = skipCount; i < end; i++) {
                float x = totalWidth + i * (barWidth + 1);
                canvas.drawRect(x, top, x + barWidth, bottom, (x > distanceToMiddle ? rightPaint : leftPaint));
            }
        }
    }

    /**
     * Keeps the same relative position when the track length changes: offset -300 at length 600
     * becomes -450 at 900. With no previous length (0) offset is kept as is, and a redraw is
     * posted either way.
     */
    private void rescaleOffset(float totalLengthFixed, float totalLength) {
        if (totalLength > 0) {
            float f = offset / totalLength;
            offset = totalLengthFixed * f;
        }
        postInvalidateOnAnimation();
    }

    private void initialize(Context context) {
        // At density 2, barWidth is floor(4.5) = 4, minBarHeight is 4 and touchSlop is 10 px.
        barWidth = (int) Math.floor(DensityUtils.getDensity() * 2f + 0.5f);
        minBarHeight = Math.round(DensityUtils.getDensity() * 2f);
        touchSlop = DensityUtils.getDensity() * 5;
        leftPaint = new Paint();
        leftPaint.setAntiAlias(false);
        rightPaint = new Paint();
        rightPaint.setAntiAlias(false);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(false);
        clearPaint.setColor(0x00000000);
        clearPaint.setStrokeWidth(25);
    }

    /**
     * A null array is stored but leaves the current bars alone; otherwise the heights are rebuilt
     * and the grow animation restarted.
     */
    private void setAmplitudes(float[] amplitudes) {
        this.amplitudes = amplitudes;
        if (this.amplitudes == null)
            return;
        rebuildBars();
    }

    /**
     * Returns early, keeping the old heights, if there are no amplitudes or the view is
     * unmeasured. Otherwise it scales the amplitudes by the measured height and resamples them to
     * barCount. It then normalises them so the tallest nearly fills the height, and finally hides
     * the linked view.
     */
    private void computeBarHeights() {
        long start = System.currentTimeMillis();
        if (amplitudes == null) return;
        final int measuredHeight = getMeasuredHeight();
        if (measuredHeight <= 0)
            return;
        final int[] amplitudesValues = new int[amplitudes.length];
        for (int i = 0; i < amplitudes.length; i++) {
            // Fractions are truncated to pixels: 0.5 at height 120 gives 60.
            amplitudesValues[i] = (int) (amplitudes[i] * measuredHeight);
        }
        final int amplitudesLength = amplitudesValues.length;
        int maxHeight = 0;

        if (amplitudesLength == barCount) {
            barHeights = Arrays.copyOf(amplitudesValues, barCount);
            // Find max
            for (int barHeight : barHeights) {
                if (barHeight > maxHeight)
                    maxHeight = barHeight;
            }
        } else {
            barHeights = new int[barCount];
            if (amplitudesLength > barCount) {
                float scale = amplitudesLength / (float) barCount;
                int j = 0;
                int k = 0;
                int sum;
                for (int i = 0; i < barCount; i++) {
                    // More amplitudes than bars, so each bar averages one consecutive group. Group
                    // ends are rounded multiples of scale: 10 amplitudes over 4 bars give scale
                    // 2.5 and ends 3, 5, 8 and 10, so no group is empty.
                    k = Math.round((i + 1) * scale);
                    sum = 0;
                    for (int m = j; m < k; m++) {
                        sum += amplitudesValues[m];
                    }
                    barHeights[i] = Math.round(sum / (float) (k - j));
                    if (barHeights[i] > maxHeight)
                        maxHeight = barHeights[i];
                    j = k;
                }
            } else {
                // Fewer amplitudes than bars: ss is the amplitude step per bar and kk the number
                // of bars per amplitude.
                float ss = (amplitudesLength - 1f) / (float) barCount;
                float kk = barCount / (float) amplitudesLength;
                for (int i = 0; i < barCount; i++) {
                    if (i == 0) {
                        barHeights[0] = amplitudesValues[0];
                    } else {
                        int step = Math.round(i * ss);
                        int sil = step + 1 < amplitudesLength
                                  ? amplitudesValues[step + 1]
                                  : 0;
                        // Each bar moves from the previous one by 1/kk of the gap to the next
                        // amplitude, which is 0 past the last one. Amplitudes 10, 30 and 20 over 6
                        // bars give kk 2: bar 1 is 10 + 20 / 2 = 20, and bar 2 is 20 + (20 - 30) /
                        // 2 = 15.
                        float delta = (sil - amplitudesValues[step]) / (float) kk;
                        barHeights[i] = (int) (barHeights[i - 1] + delta);
                    }
                    if (barHeights[i] > maxHeight)
                        maxHeight = barHeights[i];
                }
            }
        }
        // Height 100 and max 50 give a coefficient of 1.9, so the tallest bar becomes 95. When
        // maxHeight is 0, the float division gives Infinity and 0 * Infinity is NaN. (int) NaN is
        // 0, so every bar ends at minBarHeight.
        float maxHeightCoef = measuredHeight / (float) maxHeight;
        maxHeightCoef -= 0.1f;// gap
        for (int i = 0; i < barHeights.length; i++)
            barHeights[i] = Math.max((int) (barHeights[i] * maxHeightCoef), minBarHeight);
        hideLinkedView();
    }

    /**
     * Heights come first because startGrowAnimation sets hasBars, and drawBars returns early while
     * barHeights is null.
     */
    private void rebuildBars() {
        computeBarHeights();
        startGrowAnimation();
    }

    /**
     * Returns this for chaining. setSongId shows the linked view and computeBarHeights hides it.
     */
    public DSlider linkView(View handleView) {
        this.linkedView = handleView;
        return this;
    }

    /**
     * hasBars false makes drawBars ignore the kept barHeights and draw the flat line until new
     * amplitudes arrive.
     */
    public void reset() {
        hasBars = false;
        amplitudes = null;
    }

    /**
     * Reads the keys written by saveState, and linkView must come first if the saved flag is true.
     * If the view is not measured yet, startGrowAnimation still sets hasBars, so onSizeChanged
     * rebuilds the bars later.
     */
    public void restoreState(Bundle savedInstanceState) {
        songId = savedInstanceState.getLong("wi");
        if (savedInstanceState.getBoolean("ws"))
            linkedView.setVisibility(VISIBLE);
        setAmplitudes(savedInstanceState.getFloatArray("ww"));
    }

    public Bundle saveState() {
        Bundle outState = new Bundle();
        outState.putFloatArray("ww", amplitudes);
        outState.putLong("wi", songId);
        // False when no view is linked.
        outState.putBoolean("ws", linkedView != null && linkedView.getVisibility() == VISIBLE);
        return outState;
    }

    public void hideLinkedView() {
        if (linkedView != null)
            linkedView.setVisibility(GONE);
    }

    /**
     * Tests an event in screen coordinates, for callers outside this view. The y bounds are
     * exclusive. With requireThumbHit, the raw x must also fall within the track's on-screen span,
     * which starts at the view's left + startX + offset and spans trackWidth.
     */
    public boolean hitTest(MotionEvent motionEvent) {
        if (songId < 0)
            return false;
        float rawY = motionEvent.getRawY();
        int[] sliderPos = ViewUtils.getScreenLocation(this);
        if (rawY > sliderPos[1] && rawY < sliderPos[1] + getHeight()) {
            if (requireThumbHit) {
                float x = motionEvent.getRawX();
                int scX = sliderPos[0] + startX + (int) offset;
                boolean hit = x >= scX && x <= scX + trackWidth;
                if (!hit)
                    return false;
            }
            return true;
        }
        return false;
    }

    // returns true, if songId is changed
    public boolean updateSongId(long id) {
        if (songId == id)
            return false;
        // setSongId shows the linked view and reset drops the old bars, so the caller then
        // supplies amplitudes for the new id.
        setSongId(id);
        reset();
        return true;
    }

    public void setAmplitudesForSong(float[] amplitudes, long songId) {
        // Drops amplitudes tagged with any other id, such as results that arrive after the song
        // changed.
        if (songId != this.songId)
            return;
        setAmplitudes(amplitudes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With outerDrawing set, nothing is drawn here.
        if (!outerDrawing) {
            drawBars(canvas, offset);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            layoutLeft = left;
            layoutTop = top;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h != oldh || w != oldw) {
            viewWidth = w;
            viewHeight = h;
            if (w != oldw) {
                float lastLen = totalLength;
                halfWidth = viewWidth * 0.5f;
                totalLength = viewWidth + halfWidth;
                // Width 400 with pitch 5 gives halfWidth 200, totalLength 600, barCount 120,
                // startX 200, trackWidth 599 and minOffset -599.
                barCount = (int) (totalLength / (barWidth + 1));
                startX = viewWidth / 2;
                trackWidth = barCount * (barWidth + 1) - 1;
                minOffset = -trackWidth;
                rescaleOffset(totalLength, lastLen);
            }
            if (hasBars) {
                // Cleared first; startGrowAnimation sets it again at the end of the rebuild.
                hasBars = false;
                rebuildBars();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (songId < 0)
                    return false;
                if (requireThumbHit) {
                    int scX = startX + (int) offset;
                    boolean hit = x >= scX && x <= scX + trackWidth;
                    if (!hit)
                        return false;
                }
                // Stops setProgress from moving the bars while the finger is down.
                released = false;
                if (draggingListener != null)
                    draggingListener.onSwipeEnd(this);
                touchDownX = x;
                dragStartOffset = offset;
                lastTouchX = x;
                dragStarted = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (x - touchDownX);
                // The drag begins only after touchSlop pixels of movement, and that first move
                // just re-anchors touchDownX so the bars don't jump by the slop distance.
                if (dragStarted || Math.abs(deltaX) >= touchSlop) {
                    if (!dragStarted) {
                        dragStarted = true;
                        touchDownX = x;
                        return true;
                    } else if (deltaX != lastDeltaX) {
                        lastDeltaX = deltaX;
                        offset = dragStartOffset + deltaX;
                        // On clamping, both anchors reset to the current finger, so reversing
                        // direction moves the bars at once instead of first undoing the overshoot.
                        if (offset > maxOffset) {
                            dragStartOffset = offset = maxOffset;
                            touchDownX = x;
                        } else if (offset < minOffset) {
                            dragStartOffset = offset = minOffset;
                            touchDownX = x;
                        }
                        if (draggingListener != null)
                            draggingListener.onSwipeStart(this, -offset / trackWidth);
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Reports the final fraction on release or cancel, and released lets setProgress
                // resume.
                if (draggingListener != null)
                    draggingListener.onSwipe(this, -offset / trackWidth);
                released = true;
                break;
        }

        return true;
    }

    /**
     * color1 paints bars up to the centre line, color2 those past it.
     */
    public void setColors(int color1, int color2) {
        leftPaint.setColor(color1);
        rightPaint.setColor(color2);
        postInvalidateOnAnimation();
    }

    /**
     * Ignored while a finger is down. Position 30000 of 120000 with totalLength 600 gives offset
     * -150.
     */
    public void setProgress(long position, long duration) {
        if (!released)
            return;
        offset = -(totalLength * (position / (float) duration));
        if (!outerDrawing)
            postInvalidateOnAnimation();
    }

    public void setOnDraggingListener(SwipeListener draggingListener) {
        this.draggingListener = draggingListener;
    }

    public void setSongId(long songId) {
        this.songId = songId;
        // Any id of 0 or more shows the linked view; -1 leaves it as it is.
        if (songId > -1 && linkedView != null)
            linkedView.setVisibility(VISIBLE);
    }

    public DSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public long getSongId() {
        return songId;
    }

    public void setOuterDrawing(boolean outerDrawing) {
        // When true, onDraw skips drawing and setProgress posts no redraw.
        this.outerDrawing = outerDrawing;
    }
}
