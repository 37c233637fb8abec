package app.music.ui;

public abstract class StoreUtils {
    public static boolean installedFromStore;

    /**
     * Exact, case-sensitive match; a null buildType throws NullPointerException.
     */
    public static boolean isInstalledFrom(final String buildType) {
        return buildType.equals("googlePlayStore");
    }

    /**
     * Whether this build is the given flavor ("googlePlayStore", "github"). The Maven build has one
     * source set; the system property "app.flavor" names its flavor, else it is "googlePlayStore".
     */
    public static boolean isFlavor(final String flavor) {
        return flavor.equals(System.getProperty("app.flavor", "googlePlayStore"));
    }
}
