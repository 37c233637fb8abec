/*
 * Checks whether scanning is allowed and parses m3u, m3u8 and pls playlists into a LyricsSource.
 * Each entry path is made absolute against the playlist's folder. An entry is kept when it exists
 * as is, or after rebasing onto the first storage volume; otherwise it is collected as unknown.
 * The title comes from the first #PLAYLIST: line, or else the file name.
 */
package app.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import app.dialog.AlertBuilder;
import app.model.TimedEntry;
import app.music.ui.ResourceIds;
import mr.dzianis.music_player.App;

public abstract class PlaylistLoader {

    public static boolean checkScanEnabled(Context c, boolean showError) {
        // Scanning is allowed only when the state value is exactly Boolean.FALSE. Null and TRUE
        // both block it.
        if (!Boolean.FALSE.equals(App.instance().getStateLiveData().getValue())) {
            if (showError)
                AlertBuilder.create(c)
                        .setTitle(ResourceIds.stateDialogTitle)
                        .message(ResourceIds.stateDialogMessage)
                        .positiveButton(ResourceIds.stateDialogButton)
                        .display();
            return false;
        }
        return true;
    }

    public static boolean isPlaylistFile(String name) {
        int i = name.lastIndexOf('.');
        if (i > -1)
            return ".m3u.m3u8.pls.".contains(name.substring(i).toLowerCase() + ".");
        else
            return false;
    }

    /**
     * Reads an m3u, m3u8 or pls playlist.
     *
     * @param f playlist
     * @return the parsed playlist, or null if the file could not be read
     */
    public static LyricsSource parsePlaylist(File f) {
        final String folderPath = f.getAbsolutePath();
        // Keeps the trailing slash so relative entries can be appended directly.
        final String folder = folderPath.substring(0, folderPath.lastIndexOf('/') + 1);
        final String[] volumePaths = StorageUtils.getVolumePaths(App.getWrappedContext());
        final String defaultStoragePath = volumePaths.length > 0 ? volumePaths[0] : null;

        boolean success = false;
        String title = null;
        final List<TimedEntry> songs = new ArrayList<>();
        final List<String> unknownSongs = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(f))) {
            // Any name not ending in "pls" is parsed as m3u.
            final boolean m3u = !f.getName()
                    .toLowerCase()
                    .endsWith("pls");

            int songNumber = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty())
                    continue;

                if (m3u) {
                    if (line.startsWith("#")) {
                        if (title == null && line.startsWith("#PLAYLIST:")) {
                            final String value = line.substring("#PLAYLIST:".length()).trim();
                            if (!value.isEmpty())
                                title = value;
                        }
                        continue;
                    }
                } else if (!line.startsWith("File"))
                    continue;

                if (!m3u) {
                    final int eqInd = line.indexOf('=') + 1;
                    // Needs '=' at index 4 or later. "File1=x" gives eqInd 6, while a line with no
                    // '=' gives 0 and is skipped.
                    if (eqInd < 5)//File1=
                        continue;
                    line = line.substring(eqInd);
                }

                if (!line.startsWith("/"))
                    line = folder + line;

                String resolved = null;
                if (new File(line).exists())
                    resolved = line;
                else if (defaultStoragePath != null) {
                    resolved = resolvePlaylistEntry(line, defaultStoragePath);
                    if (resolved != null && !new File(resolved).exists())
                        resolved = null;
                }

                if (resolved != null)
                    songs.add(new TimedEntry(songNumber++, resolved));
                else
                    unknownSongs.add(line);
            }

            success = true;
        } catch (Throwable e) {
            // also reached when closing the reader fails
            success = false;
        }

        if (title == null)
            title = f.getName();
        return success ? new LyricsSource(title, songs, unknownSongs) : null;
    }

    private static String resolvePlaylistEntry(String filePath, String defaultStoragePath) {
        final int rind = StorageUtils.matchVolumePrefixEnd(filePath);//relative path
        // A negative index means no volume prefix matched. Otherwise the tail starting one
        // character before the matched end is appended to the default volume path.
        return rind > -1 ? defaultStoragePath + filePath.substring(rind - 1) : null;
    }

}
