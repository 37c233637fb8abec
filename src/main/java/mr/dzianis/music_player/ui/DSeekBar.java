package mr.dzianis.music_player.ui;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.AnimatedSeekBar;

/** The app's plain seek bar: the themed seek bar that can animate to a progress, drawn as the platform draws it. */
public class DSeekBar extends AnimatedSeekBar {
	/**
	 * Layouts inflate views through the two-argument constructor.
	 */
	public DSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
