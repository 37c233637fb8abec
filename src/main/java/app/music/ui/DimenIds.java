/*
 * Holds dimension and boolean resource ids as mutable static ints: two are raw literals and two
 * follow R.
 */
package app.music.ui;

import mr.dzianis.music_player.R;

public abstract class DimenIds {
    public static int dimenA = 2131034120;
    public static int dimenB = 2131034122;

    // UiUtils.
    public static int isTablet = R.bool.is_tablet;
    public static int featureEnabled = R.bool.feature_enabled;
}
