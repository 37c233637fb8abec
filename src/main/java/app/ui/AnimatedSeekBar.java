package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.util.UiUtils;
import app.util.DensityUtils;

import mr.dzianis.music_player.ui.DBaseSeekBar;

/**
 * Seek bar that animates progress changes and draws with its own paint; the stock progress
 * drawable is removed.
 */
public abstract class AnimatedSeekBar extends DBaseSeekBar {

    private final static Interpolator decelerator = new DecelerateInterpolator();

    protected boolean isLight = true;

    protected float dotRadius, dotSize;

    protected Paint paint;

    /**
     * ARGB colour
     */
    protected int fillColor = 0x11FFFFFF;

    /** Theme colours of the path and of the filled part; bar height and corner radius of the fill. */
    protected int trackColor, progressColor;
    protected float barHeight, radius;
    /** The fill grows from the centre (an equalizer band's zero). */
    protected boolean centered = true;

    public AnimatedSeekBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        onInit(context);
    }

    /**
     * Animates the progress towards the given position
     * @param end end position to animate to
     * @param period duration of the animation
     */
    private synchronized void animateProgress(final int end, final long period, final boolean accel) {

        // Clamps the target to 0..max, so −5 becomes 0 and max + 3 becomes max.
        final int value = Math.max(0, Math.min(end, getMax()));
        final ValueAnimator anime = new ValueAnimator();
        // Starts from the current progress and sets progress on every decelerated frame.
        anime.setIntValues(getProgress(), value);
        anime.setDuration(period);
        anime.setInterpolator(decelerator);
        //noinspection Convert2Lambda
        anime.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                final int p = (Integer) valueAnimator.getAnimatedValue();
                setProgress(p);
            }
        });
        anime.start();
    }

    @Override
    protected void onInit(Context context) {
        super.onInit(context);
        setProgressDrawable(null);

        paint = new Paint();
        paint.setAntiAlias(true);
        // The dot is 3 × density across, and the radius is half of that.
        dotSize = DensityUtils.getDensity() * 3.f;
        dotRadius = dotSize * 0.5f;
        barHeight = dotSize;
        radius = dotRadius;
        isLight = UiUtils.isTablet(context);
    }

    public void setColorAndProgress(final int color, final int fill) {
        fillColor = fill;
        setTintColor(color);
    }

    public void setColors(final int accent, final int track) {
        progressColor = accent;
        trackColor = track;
        setTintColor(accent);
        invalidate();
    }

    public synchronized void setProgressAnimated(final int progress) {
        animateProgress(progress,333L, false);
    }
}
