/*
 * Finds cover art for a song and returns it as raw bytes, a decoded Bitmap or an image file Uri.
 * Byte lookup asks the native metadata reader first and falls back to Android's
 * MediaMetadataRetriever only when the native step hands back the emptyBytes sentinel. Folder
 * lookup lists the song's directory, keeps only jpg/jpeg/png names and picks one by song title or
 * by a common cover prefix. Decoding and file loading go through Glide via BitmapLoader.
 */
package app.util;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

import mr.dzianis.music_player.App;
import mr.dzianis.music_player.nat.Nat;
import mr.dzianis.music_player.nat.NativeMetadataReader;

public abstract class AlbumArtLoader {

    /**
     * Lower-case name prefixes that mark a folder image as the album cover, each ending in a dot
     * so "cover." matches "cover.jpg" but not "covers.jpg".
     */
    private static final String[] coverNames = {
            "folder.",
            "cover.",
            "album.",
    };

    /**
     * Sentinel compared by identity (!=), not by content: it means "no usable answer from this
     * source, try the next one", which is different from null ("looked, found no art").
     */
    public static final byte[] emptyBytes = {};

    /**
     * A null from loadBytes yields null here. Any non-null array, even an empty one, is passed on
     * to Glide.
     */
    public static Bitmap loadBitmap(String songPath, int size) {
        final byte[] bytes = loadBytes(songPath);
        if (bytes != null)
            return decodeBytes(bytes, size);
        return null;
    }

    /**
     * Any result other than the sentinel, cover bytes or null, is final. Only the sentinel
     * triggers the MediaMetadataRetriever fallback.
     */
    public static byte[] loadBytes(String path) {
        byte[] bytes = loadNativeArt(path);
        if (bytes != emptyBytes)
            return bytes;

        bytes = loadEmbeddedPicture(path);
        return bytes;
    }

    /**
     * The retriever is released in finally, so a failing setDataSource still frees it. Any
     * throwable is turned into the emptyBytes sentinel.
     */
    private static byte[] loadEmbeddedPicture(String path) {
        byte[] bytes;
        try {
            MediaMetadataRetriever m = new MediaMetadataRetriever();
            try {
                m.setDataSource(path);
                bytes = m.getEmbeddedPicture();
            } finally {
                m.release();
            }
        } catch (Throwable t) {
            return emptyBytes;
        }
        // A missing or zero-length embedded picture becomes null.
        return bytes == null || bytes.length <= 0 ? null : bytes;
    }

    /**
     * Returns the cover bytes, null when the reader succeeds with m1() == 0 but has no cover, or
     * emptyBytes otherwise. OutOfMemoryError falls through to the next attempt, while any other
     * throwable ends the loop.
     */
    public static byte[] loadNativeArt(String path) {
        boolean fileExists = false;
        // retried up to three times when decoding runs out of memory
        for (int i = 3; i > 0; i--) {
            try {
                fileExists = true;

                final Nat info = NativeMetadataReader.read(path);
                // Only a zero m1() is treated as a successful read. Any other value returns the
                // sentinel without looking at b1.
                if (info.m1() == 0) {
                    byte[] cover = info.b1;
                    if (cover != null && cover.length > 0)
                        return cover;
                    return null;
                } else
                    return emptyBytes;
            } catch (OutOfMemoryError e) {
            } catch (Throwable t) {
                break;
            }
        }

        return fileExists ? emptyBytes : null;
    }

    /**
     * findCoverUri may return null when no image matches, and that null is passed to BitmapLoader
     * as is.
     */
    public static Bitmap loadFolderArt(String folder, String songTitle, RequestManager requsetManager, com.bumptech.glide.request.RequestOptions requestBuilder) {
        return BitmapLoader.loadBitmap(requsetManager, findCoverUri(folder, songTitle), requestBuilder);
    }

    public static Bitmap loadUri(Uri uri, final int size) {
        return loadUriWith(Glide.with(App.instance()), uri, size);
    }

    public static Bitmap loadUriWith(RequestManager reqMgr, Uri uri, int size) {
        return BitmapLoader.loadThumbnail(reqMgr, uri, size);
    }

    public static Bitmap loadBytesWith(RequestManager reqMgr, byte[] bytes, int size) {
        return BitmapLoader.loadThumbnail(reqMgr, bytes, size);
    }

    public static Bitmap decodeBytes(byte[] bytes, final int size) {
        return loadBytesWith(Glide.with(App.instance()), bytes, size);
    }

    /**
     * Compacts the array in place: image names move to the front in their original order and every
     * other slot becomes null. For example, ["a.mp3", "b.JPG", "c.png"] becomes ["b.JPG", "c.png",
     * null]. Readers can therefore stop at the first null.
     */
    public static void keepImageNames(final String[] files) {
        int len = files.length;
        for (int i = 0, c = 0; i < len; i++) {
            String s = files[i].toLowerCase();
            if (!s.endsWith(".jpg") && !s.endsWith(".jpeg") && !s.endsWith(".png")) {
                files[i] = null;
            } else {
                if (c != i) {
                    files[c] = files[i];
                    files[i] = null;
                }
                c++;
            }
        }
    }

    /**
     * Returns null when the folder can't be listed. songTitle must be non-null, since isEmpty() is
     * called on it.
     */
    private static File findCover(final File folder, final String songTitle) {
        final String[] files = folder.list();
        if (files == null)
            return null;
        keepImageNames(files);

        if (!songTitle.isEmpty()) {
            final String m = songTitle.toLowerCase() + ".";
            // Fallback form with spaces replaced by underscores. An exact prefix match anywhere in
            // the list wins over the first underscore match.
            final String m2 = m.replaceAll(" ", "_");
            String altFile = null;

            for (String file : files) {
                if (file == null)
                    break;
                String s = file.toLowerCase();
                if (s.startsWith(m))
                    return new File(folder, file);
                if (altFile == null && s.startsWith(m2))
                    altFile = file;
            }

            if (altFile != null)
                return new File(folder, altFile);
        }

        // Reached when the title is empty or matches nothing. The first image whose name starts
        // with folder., cover. or album. wins, in listing order.
        String altImage = null;
        for (String file : files) {
            if (file == null)
                break;
            String s = file.toLowerCase();
            for (String n : coverNames) {
                if (s.startsWith(n))
                    return new File(folder, file);
            }
            if (altImage == null)
                altImage = file;
        }

        return null;
    }

    public static Uri findCoverUri(String path, String songTitle) {
        File folder = new File(path);
        File image = findCover(folder, songTitle);
        return image != null ? Uri.fromFile(image) : null;
    }

}
