/*
 * Holds dimension resource ids as mutable static ints: two raw literals and two dialog paddings
 * that follow R.
 */
package app.music.ui;

import mr.dzianis.music_player.R;

public abstract class SizeIds {
    public static int sizeA = 2131165266;
    public static int sizeB = 2131165330;

    // DDialog.
    public static int messageTopPadding = R.dimen.dialog_message_top_padding;
    public static int contentBottomPadding = R.dimen.dialog_content_bottom_padding;
}
