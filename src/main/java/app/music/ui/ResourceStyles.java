package app.music.ui;

/**
 * Holds a single style id in the 0x13 type range: 2131952736 is 0x7f130460.
 */
public abstract class ResourceStyles {
    public static int style_7f130460 = 2131952736;
    /** The app's theme, set before the activity's views are made. */
    public static int accent = style_7f130460;
}
