package app.music.ui;

/**
 * Fixed numeric resource identifiers, kept as plain int constants.
 */
public abstract class AttrIds {
    // Sleep timer (an array, as the holder's other ids).
    public static int timerOptions = mr.dzianis.music_player.R.array.timer_options;

    public static int attrA = 2130903040;
    public static int attrB = 2130903041;
    public static int attrC = 2130903043;
    public static int attrD = 2130903046;
    public static int attrE = 2130903048;
}
