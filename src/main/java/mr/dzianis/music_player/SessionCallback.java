/*
 * Routes MediaSessionCompat transport callbacks to the service's queued request methods, and turns
 * headset-hook presses into a single toggle or, when the multi-click preference is on, into
 * counted bursts.
 */
package mr.dzianis.music_player;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import app.util.AppPrefs;

class SessionCallback extends MediaSessionCompat.Callback {
    final ServiceMusic service;
    Handler handler;
    Runnable clickRunnable;
    int clickCount;
    /**
     * A burst ends when no further press arrives within this many milliseconds.
     */
    private final long clickTimeoutMs = 500L;

    SessionCallback(ServiceMusic service) {
        this.service = service;
    }

    @Override
    public void onSkipToPrevious() {
        service.requestPrevious();
    }

    @Override
    public void onStop() {
        service.requestPause();
    }

    @Override
    public boolean onMediaButtonEvent(Intent event) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(event.getAction())) {
            KeyEvent ke = event.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only the down event of the hook key is handled here; other keys and actions go to
            // the default handling below.
            if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN && ke.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                if (!AppPrefs.isHeadset23()) {
                    // Dropping a pending burst keeps an earlier counted click from firing after
                    // this toggle.
                    if (handler != null) handler.removeCallbacks(clickRunnable);
                    service.requestToggle();
                    return true;
                }

                // Count the clicks; the runnable acts once they stop
                if (handler == null) {
                    handler = new Handler();
                    clickRunnable = new MediaButtonRunnable(this);
                }
                clickCount++;
                handler.removeCallbacks(clickRunnable);
                handler.postDelayed(clickRunnable, clickTimeoutMs);
                return true;
            }
        }

        return super.onMediaButtonEvent(event);
    }

    @Override
    public void onPause() {
        service.requestPause();
    }

    @Override
    public void onPlay() {
        service.requestPlay();
    }

    @Override
    public void onSeekTo(long pos) {
        // The position is narrowed from long to int, and the service seeks only while its player
        // reports playing.
        service.seekTo((int) pos);
    }

    @Override
    public void onSkipToNext() {
        service.requestNext();
    }
}
