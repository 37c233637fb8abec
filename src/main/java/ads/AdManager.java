/*
 * Coordinates the ads for one activity. It limits how often UiUtils.requestStatus is called,
 * handles the answer in onResult, and tells the activity through AdStateListener when ads become
 * restricted or enabled. It also decides when an interstitial may be shown, using time windows.
 * createBanner must run before setEnabled, showIfAllowed, onPause, onResume, showRewarded and
 * destroy, because they all use bannerController. adsBlocked, lastRequestTime and suppressUntil
 * are static, so every instance shares them; suppressUntil is also saved through AppPrefs.
 */
package ads;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import app.music.ui.ViewIds;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.UiUtils;

import mr.dzianis.music_player.App;

public class AdManager implements AdRequester, UiUtils.ResultCallback {

    /**
     * Used twice: as the gap kept after an interstitial is shown, and as the gap after the ad-free
     * start time recorded by a reward.
     */
    private static final long INTERSTITIAL_REPEAT_INTERVAL = 1441441L;
    private static final long MIN_AD_REQUEST_INTERVAL = 127000L;

    private static boolean adsBlocked;
    private static long lastRequestTime;
    /**
     * -1 means the value has not yet been read from AppPrefs; the first constructor reads it and
     * later instances keep it.
     */
    private static long suppressUntil = -1;
    /**
     * A single instance, so App.removeTask can cancel a pending retry before a new one is posted.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            requestAdNow();
        }
    };
    private final AdStateListener listener;
    private final Activity activity;
    private BannerAdController bannerController;
    private boolean destroyed = false;
    private boolean enabled = false;

    /**
     * The cast throws if the activity does not implement AdStateListener. If the stored
     * suppressUntil lies more than 1441434 ms after now, it is set to 0 so that it cannot hold
     * back interstitials.
     */
    public AdManager(Activity activity) {
        this.activity = activity;
        this.listener = (AdStateListener) activity;
        long now = System.currentTimeMillis();
        if (suppressUntil < 0) {
            suppressUntil = AppPrefs.getPrevTime();
        }
        if (suppressUntil > now + 1441434L) {
            suppressUntil = 0;
        }
    }

    static boolean isAdsBlocked() {
        return adsBlocked;
    }

    /**
     * Setting lastRequestTime to 0 lets the next requestAd pass the interval check at once.
     */
    public static void resetState() {
        adsBlocked = false;
        lastRequestTime = 0;

    }

    public static void initBanner(Runnable success) {
        BannerAdController.initAds(success);
    }

    public static long getGraceRemaining() {
        return BannerAdController.remainingGraceMillis();
    }

    /**
     * Does nothing while blocked or within MIN_AD_REQUEST_INTERVAL of the last request. Example:
     * last request at T, a call at T+100000 returns early, and a call at T+127000 goes through and
     * becomes the new T.
     */
    @Override
    public void requestAd() {
        if (adsBlocked) return;
        long now = System.currentTimeMillis();
        if (now < lastRequestTime + MIN_AD_REQUEST_INTERVAL) {
            return;
        }
        lastRequestTime = now;
        UiUtils.requestStatus(this);
    }

    /**
     * The status result arrives here from UiUtils.requestStatus. -1 schedules a retry of
     * requestAdNow after removing any pending one, so at most one retry is queued. 1 means blocked
     * and any other value means not blocked. The listener is told only when the value changes, on
     * the UI thread, and it reads the static value at the time it runs.
     */
    @Override
    public void onResult(int result) {
        if (destroyed) return;
        if (result == -1) {
            App.removeTask(refreshRunnable);
            App.postDelayedTask(refreshRunnable, 180000L);
        } else {
            boolean blocked = (result == 1);
            if (blocked != adsBlocked) {
                adsBlocked = blocked;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.setAdsRestricted(isAdsBlocked());
                    }
                });
            }
        }
    }

    /**
     * Skips both the blocked check and the interval check, but still stamps lastRequestTime, so
     * the next requestAd must wait the full interval.
     */
    public void requestAdNow() {
        lastRequestTime = System.currentTimeMillis();
        UiUtils.requestStatus(this);
    }

    /**
     * Repeating the current value does nothing. When the value changes, the order is: log (only
     * when enabling), then the activity listener, then the banner controller.
     */
    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) return;
        this.enabled = enabled;
        if (enabled) {
            AppLogger.logRequestState(0);
        }
        listener.setAdsEnabled(enabled);
        bannerController.setEnabled(enabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * force skips the suppressUntil check and the repeat-interval check, but never the reward's
     * ad-free window. Example: a reward at R gives getAdFreeUntil() = R+555555, so a forced call
     * at R+100000 returns false. A non-forced call also needs now >= R+1441441. After a successful
     * show, suppressUntil only moves forward and is saved to prefs.
     */
    public boolean showIfAllowed(boolean force) {
        if (!enabled) return false;
        long now = System.currentTimeMillis();
        if (!force) {
            if (now < suppressUntil) return false;
            if (now < BannerAdController.getAdFreeSince() + INTERSTITIAL_REPEAT_INTERVAL) {
                return false;
            }
        }
        if (now < BannerAdController.getAdFreeUntil()) {
            return false;
        }
        boolean shown = bannerController.showInterstitial();
        if (shown) {
            long until = now + INTERSTITIAL_REPEAT_INTERVAL;
            if (until > suppressUntil) {
                suppressUntil = until;
                AppPrefs.setPrevTime(until);
            }
        }
        return shown;
    }

    /**
     * Looks up the container in the window's decor view and enables both the banner and the
     * interstitial. resetTimers clears the static banner timing left by an earlier instance.
     */
    public void createBanner() {
        Window window = activity.getWindow();
        View decor = window.getDecorView();
        View container = decor.findViewById(ViewIds.adContainer);
        bannerController = new BannerAdController(activity, ViewIds.adView, container, BannerAdController.FLAG_BANNER | BannerAdController.FLAG_INTERSTITIAL, this); // banner and interstitial
        bannerController.resetTimers();
    }

    /**
     * Marks the instance destroyed so late onResult calls are ignored, cancels the queued retry
     * and releases every ad.
     */
    public void destroy() {
        destroyed = true;
        App.removeTask(refreshRunnable);
        bannerController.release();
    }

    public void onPause() {
        bannerController.onPause();
    }

    public void onResume() {
        bannerController.onResume();
    }

    public boolean showRewarded(int type, long value) {
        return bannerController.showRewarded(type, value);
    }

}
