package player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer stand-in keeps no playback parameters (getPlaybackParams gives null);
 * this one keeps what the player was last given. Set for every test in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowPlaybackParams extends ShadowMediaPlayer {
	/**
	 * Starts as default params, so getPlaybackParams never gives null, even before the first set.
	 */
	private PlaybackParams params = new PlaybackParams();

	@Implementation
	protected PlaybackParams getPlaybackParams() {
		return params;
	}

	@Implementation
	protected void setPlaybackParams(PlaybackParams params) {
		// Stores the given object itself, so later changes to it show in getPlaybackParams.
		this.params = params;
	}
}
