/*
 * Static helpers that turn lists of album art sources into a thumbnail bitmap, write thumbnails to
 * disk, and drop a track's cached entries. Both decode methods walk their list in order, skip any
 * entry equal to skipUrl, and stop at the first source that gives a non-null thumbnail.
 * ThumbnailLoader tries decodeFromUrls first, falls back to decodeFromSources, then passes the
 * result to storeBitmap.
 */
package media.imagecache;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.List;

import app.model.Trip;
import app.util.AlbumArtLoader;
import app.util.BitmapLoader;
import app.util.BitmapLoader2;
import app.util.BitmapUtils;
import app.util.StorageUtils;

import mr.dzianis.music_player.App;

public abstract class BitmapSources {
    /**
     * loadBytes' result is compared by identity with AlbumArtLoader.emptyBytes, and that marker
     * only sets hasPlaceholder. If nothing decodes, the result is placeholderB when any source
     * gave the marker, and null otherwise. For example, sources [a, b], where a gives the marker
     * and b gives null bytes, yield placeholderB.
     */
    public static Bitmap decodeFromSources(List sources, com.bumptech.glide.RequestManager rm_, com.bumptech.glide.request.RequestOptions op_, int sampleSize, String skipUrl) {
        Bitmap bitmap = null;
        boolean hasPlaceholder = false;
        Iterator iter = sources.iterator();
        while (iter.hasNext()) {
            String source = (String) iter.next();
            if (skipUrl == null || !skipUrl.equals(source)) {
                byte[] artBytes = AlbumArtLoader.loadBytes(source);
                if (artBytes == AlbumArtLoader.emptyBytes) {
                    hasPlaceholder = true;
                } else if (artBytes == null) {
                    continue;
                } else {
                    bitmap = BitmapLoader.loadBitmap(rm_, artBytes, op_);
                    bitmap = BitmapUtils.makeThumbnail(bitmap, sampleSize);
                    if (bitmap != null) {
                        break;
                    }
                }
            }
        }
        if (bitmap != null) {
            return bitmap;
        }
        if (hasPlaceholder) {
            return BitmapLoader2.placeholderB;
        }
        return null;
    }

    /**
     * There is no placeholder result here: it returns the first non-null thumbnail, or null when
     * every url was skipped or failed.
     */
    public static Bitmap decodeFromUrls(List urls, String album_, com.bumptech.glide.RequestManager rm_, com.bumptech.glide.request.RequestOptions op_, int sampleSize, String skipUrl) {
        Bitmap bitmap = null;
        Iterator iter = urls.iterator();
        while (iter.hasNext()) {
            String url = (String) iter.next();
            if (skipUrl != null && skipUrl.equals(url)) {
                continue;
            }
            bitmap = AlbumArtLoader.loadFolderArt(url, album_, rm_, op_);
            bitmap = BitmapUtils.makeThumbnail(bitmap, sampleSize);
            if (bitmap != null) {
                break;
            }
        }
        return bitmap;
    }

    public static void evictTrack(Trip track) {
        App.instance().getMediaIndex().evict(track.sortKey);
        App.instance().getMediaCache().evict(track.sortKey);
        String path = CachePaths.miniPath(track.sortKey);
        StorageUtils.deleteFileAtPath(path);
    }

    /**
     * A null bitmap still leaves an empty file at path and returns null. A bitmap with zero width
     * or height is not written. Parent directories are created in every case.
     */
    public static Bitmap storeBitmap(String path, Bitmap bitmap) {
        StorageUtils.ensureParentDirs(path);
        if (bitmap == null) {
            StorageUtils.createFile(path);
            return null;
        }
        if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            return null;
        }
        StorageUtils.saveBitmapAuto(path, bitmap);
        return bitmap;
    }
}
