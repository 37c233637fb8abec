package app.database;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import java.io.File;
import java.util.List;

import app.locator.ListSource;
import app.model.Trip;
import items.FolderItem;
import items.TrackRecord;

public interface SongRepository {

    boolean hasTracks(long[] ids);
    boolean hasTrack(long value);
    boolean hasAlbum(long value);
    boolean hasFolderId(long value);

    List getAllTracks();
    List getAlbumsAll();
    List listFolders(boolean onlyWithTracks, boolean includeHidden, boolean includeEmpty);
    ListSource getFolderById(long id);
    long getFolderId(String path);
    List listTracksByPath(String path, boolean recursive);
    List listFolderTracks(long folderId);

    List listArtistTracks(long artistId);
    List listAlbumTracks(long albumId);
    List listRecentTracks();
    List listMissingTracks();

    List listAllPlaylists();
    List listPlaylistTracks(long playlistId);
    List listAlbumsOfArtist(long artistId);
    Trip getAlbumByPath(String path);
    List listAllArtists();

    int countTracks(long folderId);
    int countPlaylistTracks(long playlistId);
    int countAllTracks();

    Trip getPlaylistById(long playlistId);

    FolderItem[] getEmbeddedImages(String mediaPath);
    String[] getMediaPaths();
    TrackRecord getTrackById(long id, boolean detailed);

    /**
     * As read by the scanner: columns 0 row id, 1 modified seconds, 2 folder, 3 file name, 4 flag,
     * 5 dirty state.
     */
    Cursor queryTracksInFolder(String path);
    /**
     * May return null, which the scanner treats as nothing scanned. Columns: 0 id, 1 modified
     * seconds, 2 flag, 3 dirty state.
     */
    Cursor queryTrackByFile(File file);

    /**
     * Dates are in seconds. fallbackTags is 1 when the fallback reader supplied the tags, 0 for
     * the native reader.
     */
    void insertTrack(String folder, String file, 
                     String artist, String title, String album,
                     String albumArtist, String genre,
                     long dateAdded, long dateModified,
                     int duration, int bitrate, int trackSize, 
                     long fileSize, int fallbackTags);

    void updateTrack(long id, String artist, String title, 
                     String album, String albumArtist, 
                     String genre, long dateModified,
                     int duration, int bitrate, int trackSize, 
                     long fileSize, int fallbackTags);

    /**
     * The scanner passes null for whichever list it has nothing for.
     */
    boolean markTracksChanged(List included, List excluded);

    boolean setFavorite(long[] ids, boolean favorite);
    boolean setRating(long id, int rating);
    boolean setTrackTitle(long id, String value);

    boolean addTracksToPlaylist(long playlistId, long[] trackIds);
    boolean removeTracksFromPlaylist(long playlistId, long[] trackIds);
    boolean reorderPlaylist(long playlistId, long[] trackIds, int startIndex);

    boolean deleteTracksByIds(long[] trackIds);
    boolean deleteAlbumsByIds(long[] albumIds);

    boolean isHidden(long id);
    String[] getExcludedPaths();
    long findIdByPaths(String folderPath, String[] filePaths);

    /**
     * Called with the path of an unmounted volume.
     */
    void deleteFolderPath(String prefix);
    void purgeFolders(List storage);

    LiveData getLibraryLiveData();
}
