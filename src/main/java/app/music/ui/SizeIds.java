package app.music.ui;

/**
 * Fixed numeric size resource identifiers.
 */
public abstract class SizeIds {
    public static int sizeA = 2131165266;
    public static int sizeB = 2131165330;
}
