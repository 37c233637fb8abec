/*
 * Runs Mobile Ads SDK banner, interstitial and rewarded ads for one activity, plus static timing
 * state shared by all instances. initAds sets the request configuration and starts SDK
 * initialization on a background thread only once. setEnabled(true) finds the AdView by id, loads
 * a banner and preloads an interstitial. Load callbacks call triggerAdRequest, which asks the
 * AdRequester (AdManager) to check status again. showRewarded stores the pending reward;
 * onUserEarnedReward later records adFreeSince, which AdManager reads to hold back interstitials.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.List;

import app.util.AppLogger;
import app.util.AppPrefs;

import mr.dzianis.music_player.App;

public class BannerAdController implements OnUserEarnedRewardListener {

    /**
     * Bit flags combined in the constructor's flags argument and tested with & in setEnabled and
     * maybeShowBanner.
     */
    static final int FLAG_BANNER = 1;
    static final int FLAG_INTERSTITIAL = 2;

    private static final long BANNER_REFRESH_INTERVAL = 45 * 1000;
    /**
     * AD_FREE_INTERVAL is added to adFreeSince by getAdFreeUntil; AD_FREE_GRACE_INTERVAL is
     * counted from startTime by remainingGraceMillis.
     */
    private static final long AD_FREE_INTERVAL = 555555L;
    private static final long AD_FREE_GRACE_INTERVAL = 0x270FL;
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String AD_UNIT_ID_R = "ca-app-pub-0000000000000000/1111111111";

    /**
     * Static, so a new controller continues the banner timing unless resetTimers is called.
     * visibleMillis adds up the time between onResume and onPause, and onAdLoaded sets it back to
     * zero. adFreeSince stays -1 until a reward is earned.
     */
    private static long resumeTime = -1, adFreeSince = -1;
    private static long lastRefreshTime = -1, visibleMillis = 0;
    /**
     * Set once, by whichever of initAds or remainingGraceMillis runs first.
     */
    private static long startTime = -1;
    /**
     * sdkInitRequested is set before the init thread starts; sdkInitialized is set only from the
     * SDK's completion callback.
     */
    private static boolean sdkInitRequested, sdkInitialized;
    private final int adViewId;
    /**
     * Both maybeShowBanner and triggerAdRequest go ahead only while this time is in the past; the
     * initial -1 lets both pass.
     */
    private long retryAfter = -1;
    /**
     * densityApplied makes restoreDensity write the density back only once per instance.
     */
    private boolean enabled = false, densityApplied = false;
    // banner
    private AdView adView;
    private AdListener adListener;
    // interstitial
    private int flags;
    private InterstitialAd interstitialAd;
    private InterstitialAdLoadCallback interstitialLoadCallback;
    private FullScreenContentCallback interstitialListener;
    private boolean interstitialLoading = false;
    // rewarded
    private RewardedAd rewardedAd;
    private RewardedAdLoadCallback rewardedLoadCallback;
    private FullScreenContentCallback rewardedListener;
    private boolean rewardedLoading = false;
    // common
    private Activity activity;
    private AdRequester adRequester;
    // reward
    private int pendingRewardType = -1;
    private long pendingRewardAmount = -1;
    private float savedDensity;
    private View container;

    /**
     * activity must be assigned before saveDensity reads its resources. The container starts
     * hidden.
     */
    public BannerAdController(Activity activity, int adViewId, View container, int flags, AdRequester adRequester) {
        this.activity = activity;
        this.adViewId = adViewId;
        this.flags = flags;
        this.adRequester = adRequester;
        saveDensity();
        this.container = container;
        setContainerVisible(false);
    }

    /**
     * Thresholds are checked from the highest down: 18 gives "MA", 15 gives "T", 7 gives "PG", and
     * 6 gives "G".
     */
    private static String ratingForAge(int age) {
        if (age >= 18) return "MA";
        else if (age >= 12) return "T";
        else if (age >= 7) return "PG";
        else return "G";
    }

    private Context getAppContext() {
        return App.instance();
    }

    /**
     * Starts the clock on the first call if initAds has not already done so. Example: startTime S
     * and now S+4000 give AD_FREE_GRACE_INTERVAL minus 4000; once the interval has passed the
     * result stays clamped at 0.
     */
    static long remainingGraceMillis() {
        long time = System.currentTimeMillis();
        if (startTime < 0) startTime = time;
        long chk = startTime + AD_FREE_GRACE_INTERVAL - time;
        return Math.max(0, chk);
    }

    /**
     * Before any reward, adFreeSince is -1, so this returns AD_FREE_INTERVAL - 1, which lies far
     * behind the current clock and blocks nothing in AdManager.
     */
    public static long getAdFreeUntil() {
        return adFreeSince + AD_FREE_INTERVAL;
    }

    public static long getAdFreeSince() {
        return adFreeSince;
    }

    private static List getTestDeviceIds() {
        return null;
    }

    /**
     * Runs from the SDK's initialization callback, marks the SDK ready and then runs the optional
     * success action.
     */
    private static void onSdkInitialized(Runnable success, InitializationStatus initializationStatus) {
        sdkInitialized = true;
        if (success != null) success.run();
    }

    private static void initSdk(Runnable success) {
        MobileAds.initialize(App.instance(), (s) -> onSdkInitialized(success, s));
    }

    /**
     * If initialization is already done or already requested, success runs at once and returns. In
     * the requested case this happens before the SDK has finished.
     */
    static void initAds(Runnable success) {
        if (startTime < 0) startTime = System.currentTimeMillis();

        if (sdkInitialized) {
            if (success != null) success.run();
            return;
        }

        if (sdkInitRequested) {
            if (success != null) success.run();
            return;
        }

        // The stored value is used as an age. Example: 14 gives rating "T", child-directed 0 and
        // under-age-of-consent 1.
        int age = AppPrefs.getUpdateBlockedCode();

        MobileAds.setRequestConfiguration(
            MobileAds.getRequestConfiguration()
                    .toBuilder()
                    .setTestDeviceIds(getTestDeviceIds())// Test Ads
                    .setMaxAdContentRating(ratingForAge(age))
                    .setTagForChildDirectedTreatment((age < 13) ? 1 : 0)
                    .setTagForUnderAgeOfConsent((age < 16) ? 1 : 0)
                    .build()
        );
        // The flag is set before the thread starts, so a second call made during initialization
        // takes the early return instead of starting the SDK again.
        sdkInitRequested = true;
        new Thread(() -> initSdk(success)).start();
    }

    /**
     * lastRefreshTime -1 means the next non-forced refresh passes the interval check, because the
     * time minus -1 exceeds the interval.
     */
    public void resetTimers() {
        lastRefreshTime = -1;
        visibleMillis = 0;
        resumeTime = -1;
    }

    /**
     * Once adView is cached, this returns at once. The view with adViewId is cast to AdView, and a
     * listener is installed only when the view has none. The same listener object is reused across
     * calls.
     */
    private void attachAdListener() {
        if (adView != null) {
            return;
        }
        adView = (AdView) activity
                .findViewById(adViewId);
        if (adView.getAdListener() == null) {
            if (adListener == null) {
                adListener = new AdListener() {
                    @Override
                    public void onAdClicked() {
                        AppLogger.logAdEvent(AppLogger.EVENT_SHOW, "_B");
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClosed() {
                        // Closing an opened banner forces a new banner load, with no interval
                        // check.
                        refreshBanner(true);
                    }

                    @Override
                    public void onAdImpression() {
                        AppLogger.logAdEvent(AppLogger.EVENT_HIDE, "_B");
                    }

                    // Restarts the visible-time accounting from this moment, hides the container
                    // and asks the requester to check status again.
                    @Override
                    public void onAdLoaded() {
                        lastRefreshTime = System.currentTimeMillis();
                        visibleMillis = 0;
                        resumeTime = lastRefreshTime;
                        setContainerVisible(false);
                        triggerAdRequest();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Resetting the time lets the next non-forced refreshBanner load again
                        // without waiting out the interval.
                        lastRefreshTime = -1;
                        triggerAdRequest();
                    }
                };
            }
            adView.setAdListener(adListener);
        }
    }

    /**
     * banner decides whether the AdView is destroyed; setEnabled(false) passes false, and the next
     * maybeShowBanner looks the view up by id again. The interstitial and rewarded loading flags
     * and callbacks are reset only when an ad object is held.
     */
    private void releaseAds(boolean banner) {
        // banner
        if (adView != null) {
            BaseAdView adView = this.adView;
            this.adView = null;
            adListener = null;
            if (banner) adView.destroy();
        }
        // interstitial
        if (interstitialAd != null) {
            interstitialAd = null;
            interstitialLoadCallback = null;
            interstitialListener = null;
            interstitialLoading = false;
        }
        // rewarded
        if (rewardedAd != null) {
            rewardedAd = null;
            rewardedLoadCallback = null;
            rewardedListener = null;
            rewardedLoading = false;
        }
    }

    /**
     * After this the activity and requester are null, so the instance must not be enabled again;
     * AdManager.destroy calls it.
     */
    public void release() {
        releaseAds(true);
        this.enabled = false;
        this.container = null;
        this.activity = null;
        this.adRequester = null;
    }

    /**
     * Adds the time since the last resume to visibleMillis before pausing the view.
     */
    public void onPause() {
        if (!enabled) return;
        BaseAdView ad = adView;
        if (ad != null) {
            visibleMillis += (System.currentTimeMillis() - resumeTime);
            ad.pause();
        }
    }

    /**
     * Example: 30000 ms visible before a pause and 20000 ms after gives 50000, which is more than
     * 45000, so the next resume forces a refresh.
     */
    public void onResume() {
        if (!enabled) return;
        maybeShowBanner();
        BaseAdView ad = adView;
        if (ad != null) {
            resumeTime = System.currentTimeMillis();
            ad.resume();
            if (visibleMillis > BANNER_REFRESH_INTERVAL) {
                refreshBanner(true);
            }
        }
    }

    /**
     * Passing null only clears the field. The full-screen callback is created once and reused for
     * each later interstitial.
     */
    private void attachInterstitial(InterstitialAd ad) {
        interstitialAd = ad;
        if (ad == null) return;
        if (interstitialListener == null) {
            interstitialListener = new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    interstitialAd = null;
                    loadInterstitial();
                }

                @Override
                public void onAdImpression() {
                    AppLogger.logAdEvent(AppLogger.EVENT_HIDE, "_I");
                }

                @Override
                public void onAdClicked() {
                    AppLogger.logAdEvent(AppLogger.EVENT_SHOW, "_I");
                }

                // Once shown, the held ad is cleared and the next one is loaded ahead of time, so
                // showInterstitial does not show the same object twice.
                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialAd = null;
                    loadInterstitial();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                }
            };
        }
        ad.setFullScreenContentCallback(interstitialListener);
    }

    public boolean showInterstitial() {
        return tryShowInterstitial();
    }

    /**
     * true means show was called on a loaded ad. When nothing is loaded, this starts a load for a
     * later attempt and returns false.
     */
    private boolean tryShowInterstitial() {
        if (!enabled) return false;
        InterstitialAd ad = interstitialAd;
        if (ad != null) {
            ad.show(activity);
            return true;
        }
        // nothing loaded yet: start loading for the next attempt
        loadInterstitial();
        return false;
    }

    /**
     * Passing null only clears the field; the callback is created once and reused.
     */
    private void attachRewarded(RewardedAd ad) {
        rewardedAd = ad;
        if (ad == null) return;
        if (rewardedListener == null) {
            rewardedListener = new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    AppLogger.logAdEvent(AppLogger.EVENT_SHOW, "_R");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    rewardedAd = null;
                    AdStatus.setStatus(AdStatus.USLESS);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    rewardedAd = null;
                    resetPendingReward();
                    AdStatus.setStatus(AdStatus.NO_SIGNAL);
                    AdStatus.setStatus(AdStatus.USLESS);
                }

                @Override
                public void onAdImpression() {
                    AppLogger.logAdEvent(AppLogger.EVENT_HIDE, "_R");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    AdStatus.setStatus(AdStatus.SHOWED);
                }
            };
        }
        ad.setFullScreenContentCallback(rewardedListener);
    }

    /**
     * GONE rather than INVISIBLE, so the container takes no layout space; after release, container
     * is null and the call does nothing.
     */
    private void setContainerVisible(boolean visible) {
        if (container != null) container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the scaledDensity captured in the constructor back into the display metrics. It is
     * called right after a banner load request, and only the first time.
     */
    private void restoreDensity() {
        if (densityApplied) return;
        Resources r = activity.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        m.scaledDensity = savedDensity;
        densityApplied = true;
    }

    private void saveDensity() {
        Resources r = activity.getResources();
        DisplayMetrics m = r.getDisplayMetrics();
        savedDensity = m.scaledDensity;
    }

    /**
     * interstitialLoading stops a second request while one is in flight. Both callbacks clear it,
     * even when disabled.
     */
    private void loadInterstitial() {
        if (interstitialLoading) return;
        interstitialLoading = true;
        // The load callback is created on first use and reused for later loads.
        if (interstitialLoadCallback == null) {
            interstitialLoadCallback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    attachInterstitial(null);
                    interstitialLoading = false;
                    triggerAdRequest();
                }

                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    interstitialLoading = false;
                    // An ad that loads while the controller is disabled is dropped; the loading
                    // flag is already cleared above.
                    if (!enabled) return;
                    attachInterstitial(interstitialAd);
                    triggerAdRequest();
                }
            };
        }
        // Loads with the application context from App.instance, not with the activity.
        InterstitialAd.load(getAppContext(), AD_UNIT_ID, buildAdRequest(), interstitialLoadCallback);
    }

    /**
     * A second call while a load is running returns at once. Observers see LOADING before the load
     * starts; a failed load makes them see CANCELED and then USLESS.
     */
    private void loadRewarded() {
        if (rewardedLoading) return;
        rewardedLoading = true;
        if (rewardedLoadCallback == null) {
            rewardedLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    attachRewarded(null);
                    rewardedLoading = false;
                    resetPendingReward();
                    AdStatus.setStatus(AdStatus.CANCELED);
                    AdStatus.setStatus(AdStatus.USLESS);
                }

                @Override
                public void onAdLoaded(RewardedAd rewardedAd) {
                    rewardedLoading = false;
                    // If the controller was disabled during the load, the ad is not kept and the
                    // status returns to USLESS.
                    if (!enabled) {
                        AdStatus.setStatus(AdStatus.USLESS);
                        return;
                    }
                    attachRewarded(rewardedAd);
                    AdStatus.setStatus(AdStatus.LOADED);
                    // show right away only while someone observes the status
                    if (AdStatus.hasAd()) rewardedAd.show(activity, BannerAdController.this);
                }
            };
        }
        AdStatus.setStatus(AdStatus.LOADING);
        RewardedAd.load(getAppContext(), AD_UNIT_ID_R, buildAdRequest(), rewardedLoadCallback);
    }

    /**
     * The pending type and amount are stored before either branch, so the reward callback sees
     * them even when the ad loads later. Example: showRewarded(2, 500) with no ad loaded sets
     * LOADING and returns false; the load callback then shows the ad if the status is being
     * observed.
     */
    public boolean showRewarded(int type, long value) {
        RewardedAd ad = rewardedAd;
        pendingRewardType = type;
        pendingRewardAmount = value;
        if (ad != null) {
            ad.show(activity, this);
            return true;
        }
        loadRewarded();
        return false;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        int amount = rewardItem.getAmount();
        attachRewarded(null);
        if (amount > 0) {
            // From now on AdManager shows no interstitial before adFreeSince + AD_FREE_INTERVAL.
            // Non-forced calls also wait until adFreeSince plus its repeat interval.
            adFreeSince = System.currentTimeMillis();
            if (pendingRewardType > -1) {
                App.instance().getSettings().grantReward(pendingRewardType, pendingRewardAmount);
                AdFlags.markShown();
            }
            AppLogger.logEvent(AppLogger.EVENT_REWARD);
        }
        resetPendingReward();
    }

    private void resetPendingReward() {
        pendingRewardType = -1;
        pendingRewardAmount = -1;
    }

    /**
     * Setting the current value again does nothing. Enabling shows the banner and, when
     * FLAG_INTERSTITIAL is set, preloads an interstitial.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            maybeShowBanner();
            if ((flags & FLAG_INTERSTITIAL) > 0) {
                loadInterstitial();
            }
        } else {
            // Disabling makes the container visible and drops the ad objects without destroying
            // the AdView.
            setContainerVisible(true);
            releaseAds(false);
        }
    }

    /**
     * A non-forced call loads only when more than 45 seconds have passed since the last refresh.
     * Example: last refresh at T, a call at T+30000 returns, and a call at T+46000 loads. The
     * timestamp is updated even when no adView exists.
     */
    private void refreshBanner(boolean force) {
        long time = System.currentTimeMillis();
        if (force || (time - lastRefreshTime) > BANNER_REFRESH_INTERVAL) {
            lastRefreshTime = time;
        } else {
            return;
        }
        BaseAdView ad = adView;
        if (ad == null) return;
        AdRequest request = buildAdRequest();
        ad.loadAd(request);
        restoreDensity();
    }

    /**
     * Forwards to the requester only while enabled and once retryAfter has passed; AdManager
     * applies its own interval check after that.
     */
    private void triggerAdRequest() {
        if (!enabled) return;
        if (retryAfter < System.currentTimeMillis()) {
            adRequester.requestAd();
        }
    }

    /**
     * Returns early if the controller is disabled, a banner is already attached, or retryAfter is
     * still ahead. The container is shown before the banner check, so it appears even without
     * FLAG_BANNER.
     */
    private void maybeShowBanner() {
        if (!enabled) return;
        if (adView != null) return;
        if (retryAfter > System.currentTimeMillis()) return;
        setContainerVisible(true);
        if ((flags & FLAG_BANNER) > 0) {
            attachAdListener();
            if (adView == null) return;
            adView.setVisibility(View.VISIBLE);
            refreshBanner(true);
        }
    }

    /**
     * Builds a new plain request, with no extras, for each load.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest request;
        request = builder.build();
        return request;
    }

}
