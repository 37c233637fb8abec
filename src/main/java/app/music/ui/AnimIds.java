/*
 * Names the bottom slide-in animation resource under a short field.
 */
package app.music.ui;

import mr.dzianis.music_player.R;

/** Animation resources. */
public abstract class AnimIds {
    public static int slideIn = R.anim.abc_slide_in_bottom;
}
