/*
 * Writes a list of tracks as an M3U8 playlist file and reports the outcome through Either: the
 * file path as the left value on success, or a numeric error as the right value. exportPlaylist
 * takes the folder from getPlaylistDirectory and makes sure it exists. It then writes the file
 * with writePlaylistFile and asks the media scanner to index it.
 */
package app.util;

import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import mr.dzianis.music_player.App;

import app.model.Either;
import app.model.Trip;

public abstract class PlaylistExporter {

    // Exports a list of tracks as an M3U8 file. Returns the path of the created file,
    // or error code 1 when the directory is not available, 2 when writing fails.
    public static Either exportPlaylist(List<Trip> content, String name) {
        // The returned directory already ends in '/', so the file name is appended directly.
        String dir = getPlaylistDirectory();
        if (!StorageUtils.ensureDirectory(dir)) {
            return Either.ofRight(1);
        }
        String filePath = dir + name + ".m3u8";
        if (!writePlaylistFile(content, filePath, name)) {
            return Either.ofRight(2);
        }
        // Registers the new file with the media scanner so media queries can see it; with no
        // callback the scan result is not awaited.
        MediaScannerConnection.scanFile(App.getWrappedContext(),
                new String[]{filePath}, null, null);
        return Either.ofLeft(filePath);
    }

    public static String getPlaylistDirectory() {
        // From API level 30 the app's own external Music folder is used; older releases use a
        // folder at the shared storage root.
        if (Build.VERSION.SDK_INT >= 30) {
            return App.getWrappedContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)
                    + "/Playlists/";
        }
        return Environment.getExternalStorageDirectory() + "/Mezzo2/Playlists/";
    }

    public static boolean writePlaylistFile(List<Trip> content, String path, String name) {
        boolean written = false;
        // Output is UTF-8, try-with-resources closes the writer, and an error thrown while writing
        // leaves written false.
        try (BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(path), "utf8"), 8192)) {
            w.write("#EXTM3U");
            w.newLine();
            w.write("#PLAYLIST:" + name);
            // newLine comes before each key, so each getKey value sits on its own line and the
            // file has no trailing line break.
            for (Trip track : content) {
                w.newLine();
                w.write(track.getKey());
            }
            written = true;
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return written;
    }
}
