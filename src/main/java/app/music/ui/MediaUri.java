/*
 * Maps a small integer mode to the external MediaStore content URI for one audio or image
 * collection, using the numbering in the comment on getMediaUri.
 */
package app.music.ui;

import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

public abstract class MediaUri {
	// mode: 0 audio, 1 playlists, 2 albums, 3 artists, 4 genres, 5 images
	public static Uri getMediaUri(int mode) {
		// From API 29 each URI is built with getContentUri for the "external" volume; older
		// releases use the static EXTERNAL_CONTENT_URI constants. On both paths any mode outside 0
		// to 5 throws IllegalStateException, so mode 2 returns the albums URI but mode 6 fails.
		if (Build.VERSION.SDK_INT >= 29) {
			if (mode == 0) return MediaStore.Audio.Media.getContentUri("external");
			else if (mode == 1) return MediaStore.Audio.Playlists.getContentUri("external");
			else if (mode == 2) return MediaStore.Audio.Albums.getContentUri("external");
			else if (mode == 3) return MediaStore.Audio.Artists.getContentUri("external");
			else if (mode == 4) return MediaStore.Audio.Genres.getContentUri("external");
			else if (mode == 5) return MediaStore.Images.Media.getContentUri("external");
			else throw new IllegalStateException();
		}
		else {
			if (mode == 0) return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			else if (mode == 1) return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
			else if (mode == 2) return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
			else if (mode == 3) return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
			else if (mode == 4) return MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
			else if (mode == 5) return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			else throw new IllegalStateException();
		}
	}
}
