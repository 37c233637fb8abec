/*
 * Follows screen-on, screen-off and unlock broadcasts, reports them to App, and drives a
 * lock-screen player activity while the music service runs. On screen-off it records whether the
 * keyguard is secure and the time, then launches the lock activity and keeps relaunching it on a
 * timed schedule while the screen stays off. On screen-on it refreshes the notification or
 * launches the lock activity if the user has not unlocked yet. On unlock with a secure keyguard it
 * broadcasts a finish to that activity. The static keyguardState and userPresent are shared by all
 * instances, while the retry state and the Handler belong to each instance.
 */
package app.music.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.PremiumCheck;

import mr.dzianis.music_player.ActivityL;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ServiceMusic;

public class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * When set, the lock activity is shown only if the keyguard is secure.
     */
    public static boolean lockSuppressed;

    private final Context context;
    private final PowerManager powerManager;
    private final KeyguardManager keyguardManager;
    /**
     * False from screen-off until user-present. Screen-on launches the lock activity only while it
     * is false.
     */
    private boolean userUnlocked = true;

    public ScreenStateReceiver(Context context) {
        super();
        this.context = context;
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        this.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null)
            return;

        // 1 is screen on, 0 is screen off, 2 is user present and -1 is any other action. The value
        // reaches App before the service check, so App hears it even when no music is running.
        int playbackState;
        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                playbackState = 1;
                break;
            case Intent.ACTION_SCREEN_OFF:
                playbackState = 0;
                userUnlocked = false;
                break;
            case Intent.ACTION_USER_PRESENT:
                playbackState = 2;
                userUnlocked = true;
                break;
            default:
                playbackState = -1;
        }

        App.setPlaybackState(playbackState);
        if (!ServiceMusic.isRunning())
            return;

        ServiceMusic music;
        // keyguardState caches whether the keyguard is secure (1) or not (0). It is cleared on a
        // screen-off that follows a user-present, so a change to the lock setting made while
        // unlocked is picked up.
        if (playbackState == 0 && userPresent)
            keyguardState = -1;
        if (keyguardState < 0)
            keyguardState = isDeviceSecure() ? 1 : 0;
        boolean secure = keyguardState > 0;
        switch (playbackState) {
            case 0:
                userPresent = false;
                secureOnScreenOff = secure;
                screenOffTime = System.currentTimeMillis();
                // Each screen-off arms 10 retries, which scheduleLockCheck spends while the
                // keyguard is showing.
                remainingRetries = 10;
                break;
            case 2:
                userPresent = true;
                break;
        }

        // The setting is on by default; the premium check decides whether it may show.
        boolean isLs = AppPrefs.isLsShow() && PremiumCheck.instance.isUnlocked(null);
        boolean isIfPlaying = AppPrefs.isLsIfPlaying();
        if (playbackState == 1) {
            // When the lock activity is off but the device is secure, screen-on only refreshes the
            // notification.
            if (!isLs && secure) {
                music = ServiceMusic.getInstance();
                if (null != music)
                    music.refreshNotification(true);
            }
            if (!userUnlocked && isLs) {
                // For example, with "only if playing" on and nothing playing, ifOk is false and
                // nothing launches. With lockSuppressed set on a non-secure device, show is false.
                boolean ifOk = !isIfPlaying || ServiceMusic.isPlayingStatic();
                boolean show = !lockSuppressed || secure;
                if (ifOk && show)
                    launchLockActivity(this.context);
            }
            return;
        }

        if (!isLs)
            return;
        if (lockSuppressed && !secure)
            return;

        boolean playing = ServiceMusic.isPlayingStatic();
        // In "only if playing" mode with nothing playing, the lock activity is told to finish
        // rather than being shown.
        if (isIfPlaying && !playing) {
            openLockScreen();
            return;
        }

        switch (playbackState) {
            case 0:
                // Cancelling the queued relaunch first keeps a single retry chain. forceLaunch
                // makes screen-off launch even if the screen still reports as interactive.
                handler.removeCallbacks(relaunchRunnable);
                scheduleLockCheck(true);
                break;
            case 2:
                handler.removeCallbacks(relaunchRunnable);
                if (secure)
                    openLockScreen();
                break;
        }
    }

    private static int keyguardState = -1;
    private static boolean userPresent;
    private boolean secureOnScreenOff = false;
    private long screenOffTime = 0;
    private int remainingRetries = 0;

    private final Handler handler = new Handler();
    private final Runnable relaunchRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleLockCheck(false);
        }
    };

    private void openLockScreen() {
        ActivityL.sendFinishBroadcast();
    }

    private boolean isDeviceSecure() {
        return keyguardManager.isKeyguardSecure();
    }

    private int backoffStep = -1;

    /**
     * Under 1111 ms the delay is 111 ms and the step resets, and under 2222 ms it is 222 ms. After
     * that the step cycles 0 to 4. Step 0 waits until 111 ms past the next 5 s mark, for example
     * 3000 gives 5111 - 3000 = 2111. Steps 1 to 4 give 99, 198, 297 and 396 ms. Past 60333 ms the
     * wait aligns to 60 s marks instead, for example 70000 gives 50111.
     */
    private long nextDelay(long elapsed) {
        if (elapsed < 1111) {
            backoffStep = -1;
            return 111;
        } else if (elapsed < 2222)
            return 222;

        backoffStep++;
        long delay = backoffStep * 99;
        if (backoffStep > 3)
            backoffStep = -1;
        if (delay > 0)
            return delay;
        if (elapsed < 60333)
            return 5111 - elapsed % 5000;
        return 60111 - elapsed % 60000;
    }

    private void scheduleLockCheck(boolean forceLaunch) {
        boolean interactive = powerManager.isInteractive();
        // Relaunches stop once the screen is interactive again. Only the forced screen-off call
        // launches regardless.
        if (!forceLaunch && interactive)
            return;

        launchLockActivity(context);
        // A device that was not secure at screen-off gets a single launch and no retries.
        if (!secureOnScreenOff)
            return;

        boolean keyguard = keyguardManager.inKeyguardRestrictedInputMode();
        long elapsed = System.currentTimeMillis() - screenOffTime;
        long delay;
        // While the keyguard blocks input, the delay is 111 ms for the first 1111 ms, then 222 ms
        // until the retries run out. Without the keyguard, nextDelay paces the relaunches until
        // 660000 ms after screen-off. A delay of -1 ends the chain.
        if (keyguard)
            if (elapsed < 1111)
                delay = 111;
            else
                delay = remainingRetries-- > 0 ? 222 : -1;
        else if (elapsed < 660000)
            delay = nextDelay(elapsed);
        else
            delay = -1;
        if (delay > 0)
            handler.postDelayed(relaunchRunnable, delay);
    }

    private void launchLockActivity(Context context) {
        Intent lockIntent = new Intent(context, ActivityL.class);
        lockIntent
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // A failure to start the activity is logged and swallowed, so it cannot escape onReceive.
        try {
            context.startActivity(lockIntent);
        } catch (Throwable ex) {
            AppLogger.log(ex);
        }
    }
}
