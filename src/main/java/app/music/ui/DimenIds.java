package app.music.ui;

/**
 * Fixed numeric dimension resource identifiers.
 */
public abstract class DimenIds {
    public static int dimenA = 2131034120;
    public static int dimenB = 2131034122;
}
