package mr.dzianis.music_player;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's media scanner, for the tests and the start command (set for every test in robolectric.properties):
 * Robolectric's stand-in only records the paths and never reports back; this one reports each file to the
 * caller's listener, with the file's uri where it exists and none where it does not, as the phone's scanner does.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		// With no listener there is nothing to report, and no path is recorded.
		if (callback == null) return;
		for (String path : paths) {
			File file = new File(path);
			// Every path gets an answer at once, on the caller's thread, with a null uri when the
			// file does not exist.
			callback.onScanCompleted(path, file.exists() ? Uri.fromFile(file) : null);
		}
	}
}
