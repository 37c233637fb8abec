/*
 * Keeps two process-wide static flags, ads-blocked and shown. In this code only BannerAdController
 * writes one of them, calling markShown after granting a reward.
 */
package ads;

public abstract class AdFlags {

    private static boolean adsBlocked;
    private static boolean shown;

    public static boolean isAdsBlocked() {
        return adsBlocked;
    }

    public static boolean isShown() {
        return shown;
    }

    public static void markHidden() {
        shown = false;
    }

    public static void markShown() {
        shown = true;
    }

    public static void setAdsBlocked(boolean value) {
        adsBlocked = value;
    }

}
