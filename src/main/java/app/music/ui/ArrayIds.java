package app.music.ui;

import mr.dzianis.music_player.R;

/** Array resources that the settings screen reads. */
public abstract class ArrayIds {
    /**
     * Ids of string arrays that hold the settings' choices.
     */
    public static int equalizerModes = R.array.st_equalizer_modes;
    public static int scrobblers = R.array.st_scrobblers;
    public static int headsetActions = R.array.st_headset_actions;
}
