/*
 * Starts music playback or opens the main screen when headphones are plugged in or a Bluetooth
 * audio device connects, and starts the plug service once boot completes. onReceive maps each
 * broadcast to a pending route and hands it to scheduleState. scheduleState cancels queued work
 * and starts a 99 ms poll in checkRunnable. The poll waits until AudioManager reports that route
 * as connected, then posts activateRunnable after a route-specific delay. All of this runs on one
 * Handler and shares pendingState and lastEventTime.
 */
package app.music.ui;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import app.util.AudioRoutes;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ServiceMusic;
import mr.dzianis.music_player.ServicePlug;

public class HeadsetReceiver extends BroadcastReceiver {
    private final Handler handler = new Handler();
    private AudioManager audioManager;
    /**
     * 1 means a wired headset, 2 means Bluetooth and -1 means nothing is pending. activateRunnable
     * consumes it.
     */
    private int pendingState = -1;
    private static long shortDelay;
    private static long longDelay;
    private long lastEventTime = 0;

    static {
        // From API 23 both routes wait 333 ms before activating. Older releases wait 555 ms for
        // wired and 999 ms for Bluetooth. For example, a wired plug that is ready at the first 99
        // ms check activates at 654 ms on an older release.
        if (Build.VERSION.SDK_INT >= 23) {
            shortDelay = 333;
            longDelay = 333;
        } else {
            shortDelay = 555;
            longDelay = 999;
        }
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The poll gives up once more than 3333 ms have passed since the event, so a route
            // that never reports as connected does not poll forever.
            if ((System.currentTimeMillis() - lastEventTime) > 3333) 
                return;
            // Removing itself first keeps at most one check in the queue.
            handler.removeCallbacks(this);
            if (isAudioReady()) {
                long stateDelay = pendingState == 1 ? shortDelay : longDelay;
                handler.postDelayed(activateRunnable, stateDelay);
            } else
                handler.postDelayed(this, 99);
        }
    };

    private final Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            // pendingState is cleared before activate runs, so a stray check afterwards sees no
            // route and reports not ready.
            int state = pendingState;
            pendingState = -1;

            activate(App.getContext(), state);
        }
    };

    private boolean isAudioReady() {
        switch (pendingState) {
            case 1:
                return AudioRoutes.isWiredConnected(audioManager);
            case 2:
                return AudioRoutes.isBluetoothConnected(audioManager);
            default:
                return false;
        }
    }

    private void activate(Context context, int state) {
        if (state <= 0)
            return;
        // A result of 2 only starts playback, 1 only opens ActivityMain, and 3 does both. Any
        // other value does nothing.
        int launch = ServicePlug.countFor(state);
        if (launch == 2 || launch == 3)
            ServiceMusic.sendCommandForeground(ServiceMusic.ACTION_PLAY);
        if (launch == 1 || launch == 3)
            context.startActivity(new Intent(context, ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void scheduleState(int state) {
        // Every call cancels queued work. An unplug, a disconnect or any unrelated action
        // therefore aborts an activation that is still pending.
        handler.removeCallbacks(checkRunnable);
        handler.removeCallbacks(activateRunnable);
        if (state > 0) {
            lastEventTime = System.currentTimeMillis();
            pendingState = state;
            handler.postDelayed(checkRunnable, 99);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null != intent ? intent.getAction() : null;
        if (null == action) return;
        if (null == audioManager)
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int state = -1;
        // Registering for the headset broadcast replays its last sticky value, which is ignored so
        // that only real plug events count. The Bluetooth branch below is not gated this way.
        if (!isInitialStickyBroadcast()) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                ServicePlug.start(context);
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // Only a plug-in, with the state extra equal to 1, maps to 1. An unplug or a
                // missing extra gives -1.
                state = intent.getIntExtra("state", -1) == 1 ? 1 : -1;
            }
        }
        if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int connectionState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
            if (connectionState == BluetoothA2dp.STATE_CONNECTED)
                state = 2;
        }
        scheduleState(state);
    }
}
