package mr.dzianis.music_player;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Hands the app's files (shared tracks, a downloaded update) to other apps as content:// URIs. */
public class MyFileProvider extends FileProvider {
	/**
	 * The authority must equal the provider's manifest entry. A file outside its configured paths
	 * throws IllegalArgumentException.
	 */
	public static Uri getShareUri(Context context, File file) {
		return getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}
}
