package ui;

import android.media.AudioFocusRequest;

/** Builds audio focus requests (API 26+). */
public class AudioFocusFactory {
	/**
	 * AudioFocusRequest exists only from API 26, so callers check the version before calling this.
	 */
	public static AudioFocusRequest.Builder createBuilder(int focusGain) {
		return new AudioFocusRequest.Builder(focusGain);
	}
}
