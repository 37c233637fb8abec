/*
 * Data access contract for songs, playlists, folders, artists, albums, genres and play statistics,
 * plus the write operations the scanner relies on.
 */
package app.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.io.File;
import java.util.List;

import app.files.AlbumPaths;
import app.files.FolderItem;
import app.locator.ListSource;
import app.model.Trip;

public interface SongRepository {

    boolean setExcludedPaths(long[] pathIds);
    boolean deletePlaylist(long playlistId);
    boolean incrementPlayCount(long songId);
    boolean resetPlayStat(long statId);
    boolean isFavorite(long songId);

    List getPathCounts();
    List getAlbums();
    List getPathTree(boolean showFull, boolean expanded, boolean excludeSystem);
    ListSource getPlaylistDetails(long playlistId);
    long insertPlaylist(String name);
    List getSongsByPath(String path, boolean recursive);
    List querySongsBySort(long sortId);

    List getSongsByArtist(long artistId);
    List getSongsByAlbum(long albumId);
    List getArtistsWithCounts();
    List getGenresWithCounts();

    List getRecentSongs();
    List getSongsByGenre(long genreId);
    List getUnplayedSongs(long playlistId);
    Trip getSongByPath(String fullPath);
    List getPlaylists();

    int countSongsWithStat(long statId);
    int getPlaylistAmount(long playlistId);
    int countExcludedPaths();

    Trip getSongById(long songId);

    FolderItem[] findPathsByPrefix(String pathPrefix);
    String[] getArtistNamesInUse();
    AlbumPaths getAlbumPaths(long albumId, boolean extended);

    /**
     * MediaScanThread reads column 0 as row id, 1 as modification time in seconds, 2 and 3 as
     * folder and file name, and 4 and 5 as flags.
     */
    Cursor getSongsUnderPath(String path);
    /**
     * MediaScanThread reads the first row only: id, modification seconds, a flag and a dirty
     * value; a null result makes it skip the file.
     */
    Cursor findSongsByFile(File file);

    /**
     * Dates are in seconds. rt is 1 when the fallback reader supplied the tags, 0 for the native
     * reader.
     */
    void insertSong(String path, String filename,
                    String title, String artist, String album,
                    String albumArtist, String genre,
                    long dateAdd, long dateMod,
                    int track, int year, int duration,
                    long size, int rt);

    /**
     * The scanner passes the id of the existing row whose tags it rewrites; dateMod is in seconds.
     */
    void insertSongWithPlaylist(long songId, String title, String artist,
                                String album, String albumArtist,
                                String genre, long dateMod,
                                int track, int year, int duration,
                                long size, int rt);

    /**
     * Either list may be null, as the scanner passes null for the side it does not change; it
     * passes rows found present as markActiveIds and missing ones as markDeletedIds.
     */
    boolean updateSongsDeleted(List markActiveIds, List markDeletedIds);

    boolean setPathsExcluded(long[] pathIds, boolean excluded);
    boolean setPlaylistOrder(long playlistId, int sortOrder);
    boolean renamePlaylist(long playlistId, String name);

    boolean addSongsToPlaylistById(long playlistId, long[] songIds);
    boolean updateSongsInList(long listId, long[] songIds);
    boolean replacePlaylist(long playlistId, long[] songIds, int sortOrder);

    boolean replaceRecentPlaylist(long[] songIds);
    boolean deleteSongsByFileIds(long[] songIds);

    String[] getGenreNames();
    long createPlaylistFromQuery(String title, String[] filePaths);

    /**
     * Called with the root path of an unmounted volume.
     */
    void markPathDeleted(String pathPrefix);
    /**
     * Called once after a library scan with the list from StorageUtils.getAllVolumes().
     */
    void markMissingSongs(List volumeRoots);

    LiveData getDataChangedLiveData();
}
