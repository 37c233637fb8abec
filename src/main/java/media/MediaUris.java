package media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.music.ui.MediaUri;

/** MediaStore audio item URIs (".../audio/media/<id>") and the files they stand for. */
public final class MediaUris {
    public static boolean isMediaUri(Uri uri) {
        String base = MediaUri.getMediaUri(0).toString();
        // This needs the base followed by "/" and an id above zero; parseId gives -1 when the URI
        // has no path segment.
        return uri.toString().startsWith(base + "/") && ContentUris.parseId(uri) > 0;
    }

    /** The item's file path, or null when the media store has no such row. */
    public static String resolvePath(Context context, Uri uri) {
        // try-with-resources closes the cursor. A provider error such as a denied or unknown URI
        // gives null instead of an exception.
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
