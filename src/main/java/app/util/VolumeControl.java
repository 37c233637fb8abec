package app.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.TextView;
import app.music.ui.DrawableIds;

/**
 * Volume button: drag the finger up/down on the button to change the music stream volume;
 * the label shows the current level in percent.
 */
public class VolumeControl {

    private final AudioManager audioManager;
    private final ImageButton volumeButton;
    private final TextView valueText;
    private final View container;

    private ViewPropertyAnimator hideAnimator;
    private final int dragThreshold; // Minimum distance to intercept tap vs drag

    public VolumeControl(ImageButton button, TextView text, View cont) {
        volumeButton = button;
        valueText = text;
        // Falls back to the value label as the part to show and hide when no container is given.
        container = cont != null ? cont : text;

        audioManager = (AudioManager) volumeButton.getContext().getSystemService(Context.AUDIO_SERVICE);

        // Movement, either vertical or sideways, must pass this distance before the gesture counts
        // as a drag or gets ignored.
        dragThreshold = (int)(7 * DensityUtils.getDensity()); // 7dp

        setupTouchListener();
    }

    private int getVolumeIconRes(int v) {
        // Volume 0 gets the muted icon; 1 and above get the regular one.
        return v < 1 ? DrawableIds.volumeMuted : DrawableIds.volumeOn; // [muted] or regular
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        volumeButton.setOnTouchListener(new View.OnTouchListener() {

            private int scrollStepSize; // Scaled by pixel density
            private boolean isDragging;
            private int scrollY = 0;

            private float downX, downY;
            private boolean ignoreGesture; // Set once the finger moved sideways; the rest of the gesture is ignored

            // UI State Restoration
            private Drawable originalIcon;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {

                        isDragging = false;
                        ignoreGesture = false;

                        downX = ev.getRawX();
                        downY = ev.getRawY();

                        // Each 30dp of vertical travel since the last step changes the volume by
                        // one step.
                        scrollStepSize = (int) (30 * DensityUtils.getDensity()); // 30dp
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        // After the finger moved sideways past the threshold, the rest of the
                        // gesture is never consumed.
                        if(ignoreGesture) return false;

                        // Update Screen-Space Delta
                        scrollY = (int) (ev.getRawY() - downY);

                        // --- Handle isDragging Start/Cancel Logic ---
                        if (!isDragging) {
                            // Check if finger moved horizontally too much (might be a swipe/scroll, ignore)
                            if (Math.abs((int)(ev.getRawX() - downX)) > dragThreshold) {
                                // Checked before the vertical test, so a diagonal start is treated
                                // as sideways.
                                ignoreGesture = true;
                                return false;
                            }

                            // Check if vertical movement is significant enough to start isDragging
                            if (Math.abs(scrollY) > dragThreshold) {
                                isDragging = true;

                                // Saved so the icon can be put back when the drag ends.
                                originalIcon = volumeButton.getDrawable(); // Store original icon

                                updateVolume(0, true); // Initial display update
                            }
                        }

                        if (isDragging) {
                            // Consume move events once dragging has begun
                            int absScrollY = scrollY < 0 ? -scrollY : scrollY;
                            if (absScrollY >= scrollStepSize) {

                                // Resets the origin so each step needs another full 30dp of
                                // movement.
                                downX = ev.getRawX();
                                downY = ev.getRawY();

                                // Dragging up raises the volume, dragging down lowers it
                                updateVolume(scrollY < 0 ? 1 : -1, false);
                            }
                            // Consumed even when no step fires, so the button sees no tap while
                            // dragging.
                            return true; // Consume event
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: {

                        if (!isDragging) {
                            // Not a drag: let the normal tap go through.
                            return false;
                        }

                        // --- Restore UI after isDragging/cancel ---

                        // Restore Icon

                        if(originalIcon != null)
                        {
                            volumeButton.setImageDrawable(originalIcon);

                            // Start Hide Animator Countdown (Only after drag finishes)
                            if(container != null)
                            {
                                // The level fades out 555ms after release, then the container is
                                // made GONE. A new update during the delay cancels this.
                                hideAnimator = container.animate()
                                        .alpha(0)
                                        .setStartDelay(555)
                                        .setListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator animation) { container.setVisibility(View.GONE); } } );
                            }
                        }

                        isDragging = false;
                        downX = downY = -10000; // Reset coordinates

                        // The event is rewritten to CANCEL so the button does not treat the end of
                        // a drag as a click.
                        ev.setAction(MotionEvent.ACTION_CANCEL);

                        return false; // Pass the event on as ACTION_CANCEL
                    }
                }

                return false;
            }
        });
    }

    /**
     * Updates the volume and refreshes the UI.
     * @param dir 0 to only show the current volume, positive/negative to raise/lower it.
     * @param release True on the first update of a drag; shows the regular icon when the volume can't be read.
     */
    private void updateVolume(int dir, boolean release) {

        int max, loud;

        try {

            final int STREAM = AudioManager.STREAM_MUSIC;
            max = audioManager.getStreamMaxVolume(STREAM);

            // --- 1. Apply Volume Change ---
            if (dir != 0) {
                audioManager.adjustStreamVolume(STREAM, dir > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
            }

            // --- 2. Update Displayed Value ---
            loud = audioManager.getStreamVolume(STREAM);

        } catch (Throwable thr) {return; }

        // Cancel the pending hide animation
        if (hideAnimator != null) {
            hideAnimator.cancel();
            hideAnimator = null;
        }

        // Update text display

        if (valueText != null) valueText.setText((loud * 100) / max + "");

        // Show container and hard-set opacity (instantly visible during drag)
        if (container != null) {
            container.setAlpha(1);
            container.setVisibility(View.VISIBLE);
        }

        // Update icon

        if (loud > -1) {
            volumeButton.setImageResource(getVolumeIconRes(loud));
        } else if (release) {
            // Fallback to unmuted icon if volume couldn't be read.
            volumeButton.setImageResource(DrawableIds.volumeOn);
        }
    }
}
