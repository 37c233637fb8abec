/*
 * Keeps the music library in a local SQLite database. Each song row points to a folder in paths, a
 * raw artist, a raw album artist, a raw genre and an album, while artists and genres hold single
 * names split out of the raw tag strings and linked through map_artists and map_genres. Callers
 * add or refresh songs through insertSong and insertSongWithPlaylist, which reuse statements
 * compiled once in the constructor and in-memory name-to-id caches that are reloaded whenever
 * orphan rows are purged. Most list queries apply getSongFilterClause and the per-folder excl flag
 * and map rows through readSongs; in extended mode they reach artists and genres through the map
 * tables. Playlists live in ppp, with song links in pips. Writes that change what lists show call
 * scheduleFlush, which debounces a post to a LiveData for observers.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.SystemClock;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.adapter.AlbumEntry;
import app.adapter.AlbumItem;
import app.adapter.GenreEntry;
import app.adapter.ItemRow;
import app.adapter.NamedItem;

import app.files.AlbumPaths;
import app.files.FolderItem;
import app.lists.FieldComparators;
import app.lists.SqlHelper;
import app.model.ObjectStack;
import app.model.TextRecord;
import app.model.Trip;
import app.locator.ListSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.GenreDefaults;
import app.util.StorageUtils;
import app.util.StringUtils;

import mr.dzianis.music_player.App;

public class SongDatabase extends SQLiteOpenHelper implements SongRepository {

    /**
     * Version passed to SQLiteOpenHelper. On a fresh file onCreate builds the schema, and
     * upgradeSchema is reached only when this number is raised above the version stored in the
     * file.
     */
    private final static int DB_VERSION = 1;
    private final static String DB_NAME = "db";

    /**
     * Number of song ids bound per run of markSongsDeletedStmt. With the deleted value bound
     * first, each run binds 250 arguments, and slots past the end of the list get -1.
     */
    private static final int MAX_IN_ITEMS = 249;

    /**
     * Shared 12-column select list in the order readSongs reads it: id, folder, filename,
     * duration, title, artist, album, date added, date modified, year, track, album id. A query
     * that appends one more column, as querySongsBySort does for play count, exposes it as column
     * 12.
     */
    private final static String SELECT_SONGS = "SELECT s._id, p.name AS p_name, s.filename, s.duration, s.title, r_ar.name, al.name, " +
            "s.date_add, s.date_mod, s.year, s.track, s.album_id";

    /**
     * Supplies the four-table FROM list and an open WHERE, so callers must append the filter and
     * every join condition themselves.
     */
    private final static String SELECT_SONGS_FULL = SELECT_SONGS + " FROM songs s, raw_artists r_ar, albums al, paths p WHERE ";

    /**
     * Built without a Looper argument, so it posts flushRunnable to the looper of the thread that
     * constructed this object.
     */
    private final Handler handler;
    /**
     * Writes the run time into both flush timestamps, which restarts the debounce window in
     * scheduleFlush, then posts the wall-clock time to dataChanged.
     */
    private final Runnable flushRunnable;

    /**
     * Uptime of the last delivered or immediate flush, -1 until the first one.
     */
    private long lastFlushMillis;
    /**
     * Uptime the pending flush is scheduled for. Its distance from lastFlushMillis decides whether
     * scheduleFlush keeps deferring.
     */
    private long nextFlushMillis;

    /**
     * Folder name to paths._id, with interned keys. findPathId reads it and getOrCreatePathId adds
     * to it.
     */
    private final HashMap pathIdCache;
    /**
     * Genre name to genres._id, used by getGenreId when mapping raw genre strings.
     */
    private final HashMap genreIdCache;
    /**
     * Artist name to artists._id, used by getArtistId when mapping raw artist strings.
     */
    private final HashMap artistIdCache;

    /**
     * Scratch set shared by insertArtistMappings and insertGenreMappings for the names split from
     * one tag, so those calls must not overlap.
     */
    private final HashSet tagSet;

    /**
     * When true, extended artist lists match only a song's raw artist and not its raw album
     * artist.
     */
    private boolean separateAlbumArtists;

    /**
     * Minimum duration that filterClause was last built for. Integer.MIN_VALUE forces a build on
     * the first call.
     */
    private int filterCacheKey;
    private String filterClause;

    /**
     * Observers returned by getDataChangedLiveData receive the wall-clock time of each flush
     * through this.
     */
    private final MutableLiveData dataChanged;

    /**
     * The statements from here on are compiled once by prepareStatements on the writable database
     * and reused. Each use rebinds every argument before running.
     */
    private SQLiteStatement markPathDeletedStmt;
    private SQLiteStatement insertSongStmt;
    private SQLiteStatement updateSongStmt;
    private SQLiteStatement insertArtistMapStmt;
    private SQLiteStatement insertGenreMapStmt;
    private SQLiteStatement insertGenreStmt;
    private SQLiteStatement insertArtistStmt;
    private SQLiteStatement insertPathStmt;
    private SQLiteStatement insertRawArtistStmt;
    private SQLiteStatement insertRawGenreStmt;
    private SQLiteStatement insertAlbumStmt;
    private SQLiteStatement selectPathIdStmt;
    private SQLiteStatement selectRawArtistIdStmt;
    private SQLiteStatement selectRawGenreIdStmt;
    private SQLiteStatement selectAlbumIdStmt;
    private SQLiteStatement markSongsDeletedStmt;
    private SQLiteStatement updatePlayStatsStmt;

    private SongDatabase(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.lastFlushMillis = -1L;
        this.nextFlushMillis = -1L;
        this.separateAlbumArtists = false;
        this.filterCacheKey = Integer.MIN_VALUE;
        this.filterClause = " ";
        this.pathIdCache = new HashMap();
        this.genreIdCache = new HashMap();
        this.artistIdCache = new HashMap();
        this.tagSet = new HashSet();
        this.dataChanged = new MutableLiveData();
        this.handler = new Handler();
        this.flushRunnable = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                SongDatabase.this.nextFlushMillis = now;
                SongDatabase.this.lastFlushMillis = now;
                SongDatabase.this.dataChanged.postValue(System.currentTimeMillis());
            }
        };
        // Opening the writable database runs onCreate on a new file, so the tables exist before
        // prepareStatements compiles against them. loadCaches then fills the three id maps from
        // those tables.
        getWritableDatabase();
        prepareStatements();
        loadCaches(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createSchema(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        upgradeSchema(db, oldVersion, newVersion);
    }

    private void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public boolean setPathsExcluded(long[] pathIds, boolean excluded) {
        SQLiteDatabase db = getWritableDatabase();
        // Changes only the listed folders, with the ids joined into the SQL text. A flush is
        // scheduled only when some row changed, and true is returned either way.
        int updated = executeUpdate(db, "UPDATE paths SET excl=" + (excluded ? 1 : 0) +
                " WHERE _id IN (" + StringUtils.joinLongs(pathIds) + ")");
        if (updated > 0) {
            scheduleFlush(111L);
        }

        return true;
    }

    @Override
    public void markPathDeleted(String pathPrefix) {
        // Deleted marks hold Unix seconds; zero means the song is present.
        long now = System.currentTimeMillis() / 1000L;
        markPathDeletedStmt.bindLong(1, now);
        // escapeGlob keeps brackets, stars and question marks in the prefix literal, and the
        // trailing star then matches the folder itself and every folder below it.
        markPathDeletedStmt.bindString(2, escapeGlob(pathPrefix) + '*');
        markPathDeletedStmt.executeUpdateDelete();
        scheduleFlush(111L);
    }

    /**
     * Wraps each GLOB metacharacter in a one-character class, so "/m/[x]*" becomes "/m/[[]x][*]".
     * A lone ']' needs no escape outside a class.
     */
    private static String escapeGlob(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '[' || c == '*' || c == '?') {
                sb.append('[').append(c).append(']');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds a new helper on the application context. The constructor opens the database and loads
     * the caches, and its Handler needs the calling thread to have a Looper.
     */
    public static SongDatabase getInstance(Context context) {
        return new SongDatabase(context.getApplicationContext());
    }

    @Override
    public void insertSong(String path, String filename, String title, String artist, String album,
                           String albumArtist, String genre, long dateAdd, long dateMod,
                           int track, int year, int duration, long size, int rt) {
        // Mode 1 inserts a new songs row and creates the folder row first when it is not yet
        // cached.
        insertSongRecord(1, -1L, path, filename, title, artist, album, albumArtist, genre,
                dateAdd, dateMod, track, year, duration, size, rt);
    }

    @Override
    public void insertSongWithPlaylist(long songId, String title, String artist, String album,
                                       String albumArtist, String genre, long dateMod,
                                       int track, int year, int duration, long size, int rt) {
        // Mode 2 rewrites the tags of the existing row songId and clears its deleted mark; folder,
        // filename and date added stay as they are.
        insertSongRecord(2, songId, null, null, title, artist, album, albumArtist, genre,
                -1L, dateMod, track, year, duration, size, rt);
    }

    @Override
    public ListSource getPlaylistDetails(long playlistId) {
        SQLiteDatabase db = getReadableDatabase();
        // Items come from pips in insertion order. The ppp title and sort fill folderName and
        // priority, which keep their defaults when no ppp row exists.
        ListSource playlist = new ListSource(playlistId);
        playlist.items = getSongsForPlaylist(playlistId);
        Cursor cursor = db.rawQuery(
                "SELECT title, sort FROM ppp WHERE _id=?",
                new String[] { Long.toString(playlistId) }
        );
        if (cursor.moveToNext()) {
            playlist.folderName = cursor.getString(0);
            playlist.priority = cursor.getInt(1);
        }
        cursor.close();
        return playlist;
    }

    @Override
    public String[] getArtistNamesInUse() {

        SQLiteDatabase db = getReadableDatabase();

        // An artist is listed when a raw artist mapped to it is the raw artist or raw album artist
        // of a non-deleted song in a non-excluded folder. Unlike the song lists, no duration
        // threshold applies here.
        String sql = " SELECT ar.name FROM artists ar, songs s, map_artists m, paths p WHERE " +
                "ar._id=m.artist_id AND (m.raw_artist_id=s.raw_artist_id OR m.raw_artist_id=s.raw_album_artist_id) AND " +
                "s.deleted=0 AND p.excl=0 AND s.path_id=p._id " +
                "GROUP BY ar._id";

        Cursor cursor = db.rawQuery(sql, null);
        List names = new ArrayList(cursor.getCount());

        runStackGuard();

        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }

        cursor.close();

        return (String[]) names.toArray(new String[0]);
    }

    @Override
    public List getSongsByArtist(long artistId) {
        String sql;

        String[] params = null;

        boolean isExtended = isExtendedLibrary();

        // Id 1 is the empty-named row seeded by createSchema, and here it selects songs whose raw
        // artist and raw album artist are both empty. The artist column is '' so that readSongs
        // shows "[? Artist]".
        if (artistId == 1L) {
            sql = "SELECT s._id, p.name, s.filename, s.duration, " +
                    "    s.title, '', al.name, " +
                    "    s.date_add, s.date_mod, s.year, s.track        , s.album_id " +
                    "FROM songs s, albums al, paths p WHERE " + getSongFilterClause() +
                    " AND p.excl=0 AND s.raw_artist_id=1 AND s.raw_album_artist_id=1 " +
                    "     AND s.album_id=al._id" +
                    "   AND s.path_id = p._id";
        } else {
            if (isExtended) {
                // Here artistId is an artists id. rids gathers every raw artist string mapped to
                // it, so a raw string split into several names lists the song under each of them.
                sql = "WITH rids AS (SELECT raw_artist_id FROM map_artists WHERE artist_id=?)" +
                        "SELECT s._id, p.name, s.filename, s.duration, s.title, " +
                        "   (SELECT name FROM artists WHERE _id=?) AS arttt, " +
                        " al.name, s.date_add, s.date_mod, s.year, s.track, s.album_id " +
                        "FROM songs s, paths p, albums al WHERE " +
                        "(s.raw_artist_id in rids" +
                        (separateAlbumArtists ? ")" : " OR s.raw_album_artist_id in rids)") +
                        " AND " + getSongFilterClause() + " AND p.excl=0 AND s.path_id=p._id " +
                        "AND s.album_id=al._id";
            } else {
                // Without extended mode, artistId is a raw_artists id, which matches the ids
                // getArtistsWithCounts returns in that mode.
                sql = SELECT_SONGS_FULL + getSongFilterClause() +
                        " AND p.excl=0" +
                        " AND s.raw_artist_id=?" +
                        " AND s.raw_artist_id=r_ar._id " +
                        "      AND s.album_id=al._id   AND s.path_id = p._id";
            }
            // the extended query uses the artist id in two placeholders
            params = isExtended
                    ? new String[] { Long.toString(artistId), Long.toString(artistId) }
                    : new String[] { Long.toString(artistId) };
        }

        return querySongs(sql, params);
    }

    @Override
    public List getSongsByGenre(long genreId) {
        String sql;
        boolean isExtended = isExtendedLibrary();
        if (genreId == 1L) {
            // Genre 1 is the seeded empty name. raw_genres and genres both hold it at id 1, so the
            // raw id is matched directly in either mode.
            sql = SELECT_SONGS_FULL + getSongFilterClause() +
                    " AND p.excl=0 AND s.raw_genre_id=?" +
                    "       AND s.album_id=al._id " +
                    "       AND s.raw_artist_id=r_ar._id " +
                    "  AND s.path_id = p._id";
        } else if (isExtended) {
            // Extended mode resolves genreId through map_genres to every raw genre string
            // containing that name.
            sql = SELECT_SONGS + " FROM map_genres m, songs s, raw_artists r_ar, albums al, paths p WHERE " +
                    getSongFilterClause() +
                    " AND p.excl=0" +
                    " AND m.genre_id=?" +
                    " AND s.raw_genre_id=m.raw_genre_id" +
                    " AND s.raw_artist_id=r_ar._id " +
                    "      AND s.album_id=al._id   AND s.path_id = p._id";
        } else {
            sql = SELECT_SONGS_FULL + getSongFilterClause() +
                    " AND p.excl=0 AND s.raw_genre_id=?" +
                    " AND s.raw_artist_id=r_ar._id " +
                    "      AND s.album_id=al._id   AND s.path_id = p._id";
        }

        return queryByIdParam(sql, genreId);
    }

    @Override
    public List getSongsByAlbum(long albumId) {
        // Only the deleted mark filters these rows; the duration threshold and folder exclusion do
        // not apply to album contents.
        String sql = "SELECT s._id, p.name AS p_name, s.filename, s.duration, s.title, " +
                "r_ar.name, al.name, s.date_add, s.date_mod, s.year, s.track, s.album_id " +
                "FROM songs s, raw_artists r_ar, albums al, paths p WHERE s.deleted = 0 " +
                "AND " +
                "s.album_id=? " +
                "AND " +
                "s.raw_artist_id=r_ar._id " +
                "      AND s.album_id=al._id   AND s.path_id = p._id";

        return queryByIdParam(sql, albumId);
    }

    @Override
    public Trip getSongByPath(String fullPath) {
        // Stored folder names keep their trailing slash, so "/music/a.mp3" splits into "/music/"
        // and "a.mp3". A path without '/' gives -1 + 1 = 0 and returns null.
        int slashIndex = fullPath.lastIndexOf('/');
        if (slashIndex + 1 <= 0) {
            return null;
        }
        String dir = fullPath.substring(0, slashIndex + 1);
        String filename = fullPath.substring(slashIndex + 1);
        // This lookup takes the artist name through the raw album artist id and has no deleted or
        // exclusion filter, so a song marked deleted is still found.
        List result = querySongs(
                "SELECT s._id, p.name AS p_name, s.filename, s.duration, s.title, " +
                        "r_ar.name, al.name, s.date_add, s.date_mod, s.year, s.track, s.album_id " +
                        "FROM songs s, paths p, raw_artists r_ar, albums al WHERE p.name=? AND " +
                        "s.filename=? " +
                        "AND s.path_id=p._id " +
                        " AND s.raw_album_artist_id=r_ar._id " +
                        "AND s.album_id=al._id",
                new String[] { dir, filename }
        );
        if (result.isEmpty()) {
            return null;
        }
        return (Trip) result.get(0);
    }

    @Override
    public Cursor findSongsByFile(File file) {
        String fullPath = file.getAbsolutePath();
        // Same split as getSongByPath. The returned cursor holds id, date modified, deleted mark
        // and rt, and the caller must close it.
        int slashIndex = fullPath.lastIndexOf('/');
        if (slashIndex + 1 < 1) {
            return null;
        }
        String dir = fullPath.substring(0, slashIndex + 1);
        String filename = fullPath.substring(slashIndex + 1);
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(
                "SELECT s._id, s.date_mod, s.deleted, s.rt FROM songs s, paths p WHERE " +
                        "s.filename=? " +
                        "AND p.name=? AND s.path_id=p._id", new String[] { filename, dir }
        );
    }

    @Override
    public Cursor getSongsUnderPath(String path) {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT s._id, s.date_mod, p.name, s.filename, s.deleted, s.rt FROM songs s, paths p WHERE " +
                "p.name GLOB ? " +
                "AND s.path_id=p._id";

        // GLOB is used instead of LIKE so the match is case-sensitive and '%' and '_' in paths are
        // literal.
        return db.rawQuery(sql, new String[] { escapeGlob(path) + '*' });
    }

    @Override
    public List getSongsByPath(String path, boolean recursive) {
        String sql;
        String[] params;
        // Recursive mode matches the folder and everything below it by GLOB prefix. Otherwise only
        // songs whose folder name equals path exactly are returned.
        if (recursive) {
            sql = "SELECT s._id, p.name AS p_name, s.filename, s.duration, s.title, " +
                    "r_ar.name, al.name, s.date_add, s.date_mod, s.year, s.track, s.album_id " +
                    "FROM songs s, paths p, raw_artists r_ar, albums al WHERE     p.excl=0 AND" +
                    "     p.name GLOB ? AND";
            params = new String[] { escapeGlob(path) + '*' };
        } else {
            sql = "SELECT s._id, p.name AS p_name, s.filename, s.duration, s.title, " +
                    "r_ar.name, al.name, s.date_add, s.date_mod, s.year, s.track, s.album_id " +
                    "FROM songs s, paths p, raw_artists r_ar, albums al WHERE     p.excl=0 AND" +
                    "     p.name = ? AND";
            params = new String[] { path };
        }

        // The filter clause starts with a space, so it follows "AND" cleanly. In this query the
        // artist name comes from the raw album artist.
        sql += "     s.path_id = p._id AND" + getSongFilterClause() +
                " AND     s.raw_album_artist_id = r_ar._id AND     s.album_id = al._id";
        return querySongs(sql, params);
    }

    private boolean deleteSongsByIds(String ids) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting songs and purging the rows they no longer reference run in one transaction, so
        // a failure rolls both back.
        db.beginTransaction();
        boolean success = true;
        try {
            int deleted = executeUpdate(db, "DELETE FROM songs WHERE _id IN (" + ids + ")");
            if (deleted > 0) {
                // removeOrphans also reloads the id caches, so no cache keeps the id of a purged
                // name.
                removeOrphans(db);
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        if (success) {
            // Observers are told only when the transaction committed, even if no row matched.
            scheduleFlush(111L);
        }
        return success;
    }

    @Override
    public void markMissingSongs(List volumeRoots) {
        // With no volume roots there would be no NOT GLOB terms, so nothing is checked.
        if (volumeRoots == null || volumeRoots.isEmpty()) {
            return;
        }
        StringBuilder where = new StringBuilder();
        String[] params = new String[volumeRoots.size()];
        for (int i = 0; i < volumeRoots.size(); i++) {
            // Each root adds an AND-ed NOT GLOB, so only folders outside every known volume are
            // examined.
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append("p.name NOT GLOB ?");
            params[i] = escapeGlob(((StorageUtils.VolumeInfo) volumeRoots.get(i)).path) + "*";
        }
        runStackGuard();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT s.path_id, p.name FROM songs s, paths p WHERE " + where.toString() +
                        " AND s.deleted=0 AND s.path_id=p._id GROUP BY s.path_id ORDER BY p.name",
                params
        );
        List missingIds = new ArrayList();
        runStackGuard();
        // Rows come sorted by folder name, so subfolders of a missing folder follow it directly.
        // Once a folder is missing, its name becomes the prefix and the following folders that
        // start with it are marked without a file check. After "/mnt/x/" is missing, "/mnt/x/a/"
        // is taken at once, while "/mnt/y/" resets the prefix and gets its own exists check.
        String prefix = null;
        while (true) {
            if (!cursor.moveToNext()) {
                break;
            }
            String path = cursor.getString(1);
            long pathId = cursor.getLong(0);
            if (prefix != null) {
                if (path.startsWith(prefix)) {
                    missingIds.add(Long.valueOf(pathId));
                    continue;
                }
                prefix = null;
            }
            if (!new File(path).exists()) {
                missingIds.add(Long.valueOf(pathId));
                prefix = path;
            }
        }
        cursor.close();
        long now = System.currentTimeMillis() / 1000L;
        String ids = StringUtils.joinList(missingIds);
        // Every song in the missing folders gets the current time in seconds as its deleted mark.
        getWritableDatabase().execSQL("UPDATE songs SET deleted=" + now + " WHERE path_id IN (" + ids + ")");
    }

    @Override
    public long insertPlaylist(String name) {
        SQLiteDatabase db = getWritableDatabase();
        // executeInsert returns -1 when the row is ignored, and createPlaylistWithSongs treats a
        // negative id as failure.
        SQLiteStatement stmt = db.compileStatement("INSERT OR IGNORE INTO ppp (title) VALUES (?)");
        stmt.bindString(1, name);
        long id = stmt.executeInsert();
        stmt.close();
        return id;
    }

    @Override
    public boolean renamePlaylist(long playlistId, String name) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement("UPDATE ppp SET title=? WHERE _id=?");
        stmt.bindString(1, name);
        stmt.bindLong(2, playlistId);
        // True only when a playlist row with that id existed.
        int updated = stmt.executeUpdateDelete();
        stmt.close();
        return updated > 0;
    }

    @Override
    public boolean setPlaylistOrder(long playlistId, int sortOrder) {
        SQLiteDatabase db = getWritableDatabase();
        return updatePlaylistOrder(db, playlistId, sortOrder);
    }

    @Override
    public boolean deletePlaylist(long playlistId) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        // The playlist row and its song links are removed together, and false means the
        // transaction rolled back.
        try {
            executeUpdateWithId(db, "DELETE FROM ppp WHERE _id=?", playlistId);
            executeUpdateWithId(db, "DELETE FROM pips WHERE p_id=?", playlistId);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    @Override
    public List getPathCounts() {
        SQLiteDatabase db = getReadableDatabase();
        // Counts non-deleted songs per folder with no duration or exclusion filter, so excluded
        // folders still appear with their flags.
        Cursor cursor = db.rawQuery(
                "SELECT p._id, p.name, p.excl, COUNT(*) AS num FROM paths p, songs s WHERE p._id = s.path_id AND s.deleted=0 GROUP BY p._id ORDER BY p.name",
                null
        );
        // Maps each folder name, from the song folders up to their volume roots, to one TextRecord
        // whose count sums every song below it.
        Map nodes = new HashMap();
        // PathFilter holds the volume roots, removable ones included, where climbing stops.
        // PathExclusions is a snapshot of every folder's excl flag, taken before any parent rows
        // are inserted below.
        PathFilter pathFilter = new PathFilter(true);
        PathExclusions exclusions = new PathExclusions(getReadableDatabase());
        runStackGuard();
        while (cursor.moveToNext()) {
            String path = cursor.getString(1);
            int count = cursor.getInt(3);
            long pathId = cursor.getLong(0);
            // Climbs from the song folder through the parents given by StorageUtils.getParentPath.
            // With "/r/a/b/" holding 3 songs, "/r/a/c/" holding 2 and root "/r/", the two leaves
            // get 3 and 2, while "/r/a/" and "/r/" each reach 5.
            while (true) {
                TextRecord node = (TextRecord) nodes.get(path);
                if (node == null) {
                    String internedPath = StringUtils.intern(path);
                    long effectivePathId = pathId;
                    // The cursor's own id and flag apply only to the first node. Parents are
                    // reached with pathId -1.
                    boolean excluded = effectivePathId != -1L && cursor.getInt(2) != 0;
                    if (effectivePathId == -1L) {
                        // A parent folder with no songs of its own may lack a paths row, so
                        // getOrCreatePathId inserts one. Its flag comes from the snapshot, which
                        // answers false for ids created after it was taken.
                        effectivePathId = getOrCreatePathId(internedPath);
                        excluded = exclusions.isPathExcluded(effectivePathId);
                    }
                    nodes.put(internedPath, new TextRecord(effectivePathId, internedPath, count, excluded));
                    path = internedPath;
                } else {
                    node.count += count;
                }
                // The volume root still gets its node; climbing stops after it.
                if (pathFilter.isExcluded(path)) {
                    break;
                }
                String parent = StorageUtils.getParentPath(path);
                if (parent == null) {
                    break;
                }
                path = parent;
                pathId = -1L;
            }
        }
        cursor.close();
        List result = new ArrayList(nodes.values());
        Collections.sort(result, FieldComparators.textRecords);
        SqlHelper.compactList(result);
        return result;
    }

    @Override
    public FolderItem[] findPathsByPrefix(String pathPrefix) {
        SQLiteDatabase db = getReadableDatabase();
        // BETWEEN the prefix and the prefix followed by U+FFFF selects, as a range instead of a
        // pattern, the non-excluded names that begin with the prefix.
        String upperBound = pathPrefix + Character.MAX_VALUE;
        Cursor cursor = db.rawQuery(
                "SELECT _id, name FROM paths WHERE excl=0 AND name BETWEEN ? AND ?",
                new String[] { pathPrefix, upperBound }
        );
        runStackGuard();
        // Stays null instead of becoming an empty array when nothing matches.
        FolderItem[] results = null;
        int count = cursor.getCount();
        if (count > 0) {
            results = new FolderItem[count];
            int index = 0;
            while (cursor.moveToNext()) {
                results[index] = new FolderItem(cursor.getLong(0), StringUtils.intern(cursor.getString(1)));
                index++;
            }
        }
        cursor.close();
        return results;
    }

    @Override
    public List getAlbums() {
        // One row per album with its song count. The artist is the album's r_artist_id, which
        // insertSongRecord sets to the raw album artist, or to the raw artist when the album
        // artist is empty.
        String sql = "SELECT al._id, al.name, r_ar.name, COUNT(*) FROM songs s, albums al, raw_artists r_ar, paths p WHERE " +
                getSongFilterClause() +
                " AND p.excl=0 AND s.path_id=p._id AND s.album_id=al._id AND al.r_artist_id=r_ar._id GROUP BY al._id";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        List albums = new ArrayList(cursor.getCount() + 1);
        runStackGuard();
        while (cursor.moveToNext()) {
            String artistName = cursor.getString(2);
            // An empty name is the seeded id-1 raw artist.
            if (artistName == null || artistName.isEmpty()) {
                artistName = "[? Artist]";
            } else {
                artistName = StringUtils.intern(artistName);
            }
            AlbumEntry item = new AlbumEntry(
                    cursor.getLong(0),
                    cursor.getString(1),
                    artistName,
                    cursor.getInt(3)
            );
            albums.add(item);
        }
        cursor.close();
        Collections.sort(
                albums,
                AppPrefs.getSortAlbums() == 0 ? FieldComparators.albumsDefault : FieldComparators.albumsAlt
        );
        return albums;
    }

    @Override
    public List getArtistsWithCounts() {

        SQLiteDatabase db = getReadableDatabase();

        // Songs whose raw artist and raw album artist are both the empty id 1 form a single "[?
        // Artist]" entry, which is added first when non-zero.
        String sql = "SELECT COUNT(s._id) FROM songs s, paths p WHERE s.raw_artist_id=1 AND " +
                "s.raw_album_artist_id=1 AND " + getSongFilterClause() +
                " AND p.excl=0 AND s.path_id=p._id";

        int unknownCount = queryCount(sql);

        if (isExtendedLibrary()) {
            // The inner query keeps one row per (song, artist) pair, so a song whose raw artist
            // and raw album artist map to the same artist counts once. The outer query then counts
            // those pairs per artist.
            sql = "SELECT arid, arna, COUNT() FROM (" +
                    " SELECT ar._id AS arid, ar.name AS arna " +
                    "FROM artists ar, songs s, map_artists m, paths p WHERE ar._id=m.artist_id AND " +
                    "(m.raw_artist_id=s.raw_artist_id OR m.raw_artist_id=s.raw_album_artist_id) " +
                    "AND " + getSongFilterClause() + " AND p.excl=0 AND s.path_id=p._id " +
                    "GROUP BY s._id, ar._id) AS tt GROUP BY tt.arid";
        } else {
            // Without extended mode, counts go by raw artist string only. raw_artist_id>1 skips
            // the unknown id counted above.
            sql = "SELECT ra._id, ra.name, gcount FROM raw_artists ra, " +
                    "(" +
                    " SELECT s.raw_artist_id raid, COUNT() gcount FROM songs s, paths p " +
                    "WHERE s.raw_artist_id>1 AND " + getSongFilterClause() + " AND p.excl=0 AND s.path_id=p._id " +
                    "GROUP BY s.raw_artist_id" +
                    ") AS tt WHERE tt.raid=ra._id";
        }

        Cursor cursor = db.rawQuery(sql, null);
        List artists = new ArrayList(cursor.getCount() + 1);

        if (unknownCount > 0) {
            artists.add(new AlbumItem(1L, "[? Artist]", -55, unknownCount));
        }

        runStackGuard();

        while (cursor.moveToNext()) {
            AlbumItem item = new AlbumItem(
                    cursor.getLong(0),
                    StringUtils.intern(cursor.getString(1)),
                    -55,
                    cursor.getInt(2)
            );
            artists.add(item);
        }

        cursor.close();
        Collections.sort(artists, FieldComparators.artistsByCount);

        return artists;
    }

    @Override
    public List getGenresWithCounts() {

        SQLiteDatabase db = getReadableDatabase();

        // Songs with the empty raw genre id 1 form the "[? Genre]" entry.
        String sql = "SELECT COUNT(s._id) FROM songs s, paths p WHERE s.raw_genre_id=1 AND " +
                getSongFilterClause() + " AND p.excl=0 AND s.path_id=p._id";

        int unknownCount = queryCount(sql);

        if (isExtendedLibrary()) {
            // m.genre_id>1 leaves out the empty genre counted above. A song counts once for each
            // genre name its raw genre string maps to.
            sql = "SELECT g._id, g.name, gcount FROM genres g, " +
                    "(" +
                    "SELECT m.genre_id gid, COUNT() gcount " +
                    "FROM songs s, map_genres m, paths p WHERE " + getSongFilterClause() +
                    " AND p.excl=0 AND s.path_id=p._id AND " +
                    "m.genre_id>1 AND s.raw_genre_id=m.raw_genre_id GROUP BY m.genre_id" +
                    ")" +
                    " WHERE g._id=gid";
        } else {
            sql = "SELECT rg._id, rg.name, gcount FROM raw_genres rg, " +
                    "(" +
                    "SELECT s.raw_genre_id gid, COUNT() gcount " +
                    "FROM songs s, paths p WHERE " + getSongFilterClause() +
                    " AND p.excl=0 AND s.path_id=p._id AND s.raw_genre_id>1 GROUP BY s.raw_genre_id" +
                    ") " +
                    "WHERE rg._id=gid";
        }

        Cursor cursor = db.rawQuery(sql, null);
        List genres = new ArrayList(cursor.getCount() + 1);

        if (unknownCount > 0) {
            genres.add(new GenreEntry(1L, "[? Genre]", unknownCount));
        }

        runStackGuard();

        while (cursor.moveToNext()) {
            GenreEntry item = new GenreEntry(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getInt(2)
            );
            genres.add(item);
        }

        cursor.close();
        Collections.sort(genres, FieldComparators.genresByCount);
        return genres;
    }

    @Override
    public String[] getGenreNames() {
        String[] predefined = (String[]) GenreDefaults.names.clone();
        String[] dbGenres = queryGenreNames();

        // extra starts at the number of genre names in use and drops by one for each default name
        // also in use; the inner loop stops at the first match. With defaults {Rock, Pop} and
        // names in use {Pop, Jazz}, extra is 1 and the sorted result is {Jazz, Pop, Rock}.
        int extra = dbGenres.length;
        for (int i = 0; i < predefined.length; i++) {
            for (int j = 0; j < dbGenres.length; j++) {
                if (predefined[i].equals(dbGenres[j])) {
                    extra--;
                    break;
                }
            }
        }

        String[] combined = new String[predefined.length + extra];
        System.arraycopy(predefined, 0, combined, 0, predefined.length);

        int index = predefined.length;
        for (int i = 0; i < dbGenres.length; i++) {
            boolean duplicate = false;
            for (int j = 0; j < predefined.length; j++) {
                if (dbGenres[i].equals(predefined[j])) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                combined[index] = dbGenres[i];
                index++;
            }
        }

        Arrays.sort(combined);
        return combined;
    }

    @Override
    public boolean incrementPlayCount(long songId) {
        // pld_time receives the play time in seconds and pld_amount grows by one. The result is
        // true when the song row exists.
        long now = System.currentTimeMillis() / 1000L;
        updatePlayStatsStmt.bindLong(1, now);
        updatePlayStatsStmt.bindLong(2, songId);
        return updatePlayStatsStmt.executeUpdateDelete() > 0;
    }

    @Override
    public boolean resetPlayStat(long statId) {
        // Stat 2 clears play counts and stat 3 clears last-play times for every song. Other ids
        // change nothing and return false.
        if (statId == 2L) {
            return resetPlayField("pld_amount");
        }
        if (statId == 3L) {
            return resetPlayField("pld_time");
        }
        return false;
    }

    @Override
    public boolean isFavorite(long songId) {
        // Negative ids return false without a query.
        if (songId < 0L) {
            return false;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT _id FROM songs WHERE _id=? AND favorite>0 LIMIT 1",
                new String[] { String.valueOf(songId) }
        );
        boolean favorite = cursor.getCount() > 0;
        cursor.close();
        return favorite;
    }

    @Override
    public List getUnplayedSongs(long playlistId) {
        // Songs passing the usual filters that have no link to the given playlist in pips.
        String sql = SELECT_SONGS_FULL + getSongFilterClause() +
                " AND p.excl=0 AND " +
                "s._id NOT IN (SELECT s_id FROM pips WHERE p_id=?) " +
                "   AND s.raw_artist_id=r_ar._id " +
                "      AND s.album_id=al._id    AND s.path_id = p._id";

        return queryByIdParam(sql, playlistId);
    }

    @Override
    public int countExcludedPaths() {
        SQLiteDatabase db = getReadableDatabase();
        // Folders count as excluded for any non-zero excl value.
        Cursor cursor = db.rawQuery(
                "SELECT count(_id) FROM paths WHERE excl!=0",
                null
        );
        int count = 0;
        if (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /** The number of songs that the lists show: not deleted, long enough, in no excluded folder. */
    public int getTotalCount() {
        return queryCount("SELECT COUNT(*) FROM songs s, paths p WHERE " + getSongFilterClause() +
                " AND p.excl=0 AND s.path_id=p._id");
    }

    @Override
    public int countSongsWithStat(long statId) {
        String condition;
        if (statId == 2L) {
            condition = "s.pld_amount";
        } else if (statId == 3L) {
            condition = "s.pld_time";
        } else {
            // -1 marks an unknown stat id. Otherwise the count covers listed songs with a non-zero
            // value in that column.
            return -1;
        }

        String sql = "SELECT COUNT(*) FROM songs s, paths p WHERE " + getSongFilterClause() +
                " AND p.excl=0 AND " + condition + ">0 AND s.path_id = p._id";

        return queryCount(sql);
    }

    @Override
    public List querySongsBySort(long sortId) {
        String sql;
        String sortColumn = "";
        String unplayedFilter;
        String topLimit;
        int limit = 0;

        // Each case sets an extra WHERE term (unplayedFilter), leading ORDER BY keys (topLimit)
        // and an optional LIMIT. Title is the last sort key in every case.
        if (sortId == 0L) {
            // Case 0 reuses the empty sortColumn, giving every listed song ordered by title.
            unplayedFilter = sortColumn;
            topLimit = sortColumn;
        } else if (sortId == 1L) {
            unplayedFilter = " AND s.favorite>0 ";
            topLimit = "s.favorite DESC,";
            limit = 0;
        } else if (sortId == 4L) {
            // 1209600 seconds is 14 days, so only songs added in the last two weeks are kept,
            // newest first.
            long twoWeeksAgo = System.currentTimeMillis() / 1000L - 1209600L;
            unplayedFilter = " AND s.date_add>" + twoWeeksAgo + " ";
            topLimit = "s.date_add DESC,";
            limit = 0;
        } else if (sortId == 3L) {
            unplayedFilter = " AND s.pld_time>0 ";
            topLimit = "s.pld_time DESC,";
            // Most recently played first, capped at 200 rows.
            limit = 200;
        } else if (sortId == 2L) {
            unplayedFilter = " AND s.pld_amount>0 ";
            topLimit = "s.pld_amount DESC, s.pld_time DESC,";
            // Adds play count as column 12, which readSongs stores in song.index.
            sortColumn = ", s.pld_amount";
            limit = 200;
        } else {
            if (sortId == 7L) {
                // 7 is a reserved playlist whose songs come from pips in insertion order. Any
                // other unmatched id returns null.
                return getSongsForPlaylist(sortId);
            }
            return null;
        }

        runStackGuard();

        sql = SELECT_SONGS + sortColumn +
                " FROM songs s, raw_artists r_ar, albums al, paths p WHERE " +
                getSongFilterClause() + " AND p.excl=0 " + unplayedFilter +
                " AND s.raw_artist_id=r_ar._id       AND s.album_id=al._id" +
                "    AND s.path_id = p._id ORDER BY " + topLimit + " s.title" +
                (limit > 0 ? " LIMIT " + limit : "");

        return querySongs(sql, null);
    }

    @Override
    public boolean setExcludedPaths(long[] pathIds) {
        // A null or empty array returns true and leaves every flag as it is.
        if (pathIds == null || pathIds.length == 0) {
            return true;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            // Clearing every flag and setting the given ones share a transaction, so a failure
            // keeps the previous set.
            executeUpdate(db, "UPDATE paths SET excl=0");
            runStackGuard();
            executeUpdate(db, "UPDATE paths SET excl=1 WHERE _id IN (" +
                    StringUtils.joinLongs(pathIds) + ")");
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        if (success) {
            scheduleFlush(111L);
        }
        return success;
    }

    public long createPlaylistFromPaths(String title, String[] filePaths) {

        // Files that do not exist, whose folder is not in the path cache, or that have no song row
        // are skipped without error.
        List songIds = findSongIds(filePaths);
        return createPlaylistWithSongs(title, songIds);
    }

    @Override
    public long createPlaylistFromQuery(String title, String[] filePaths) {
        return createPlaylistFromPaths(title, filePaths);
    }

    private boolean resetPlayField(String field) {
        SQLiteDatabase db = getWritableDatabase();
        // Zeroes the column for every song. The field is one of two fixed names chosen by
        // resetPlayStat.
        executeUpdate(db, "UPDATE songs SET " + field + "=0");
        return true;
    }

    @Override
    public AlbumPaths getAlbumPaths(long albumId, boolean extended) {
        // Without extended mode, albums whose artist is the empty id 1 give no result, and the row
        // limit is 11 instead of 33.
        String sql = "SELECT p.name, s.filename FROM albums al, songs s, paths p WHERE al._id=?" +
                (extended ? "" : " AND al.r_artist_id>1") +
                " AND al._id=s.album_id AND " + getSongFilterClause() +
                " AND p.excl=0 AND s.path_id=p._id ORDER BY p.name" +
                " LIMIT " + (extended ? 33 : 11);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[] { Long.toString(albumId) });
        AlbumPaths result = null;
        String lastPath = null;
        // Rows come sorted by folder, so comparing with the previous folder lists each folder once
        // in names, while paths receives every folder plus filename. The result is null when
        // nothing matches.
        if (cursor.getCount() > 0) {
            result = new AlbumPaths();
            result.names = new ArrayList();
            result.paths = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                String path = StringUtils.intern(cursor.getString(0));
                result.paths.add(path + cursor.getString(1));
                if (!path.equals(lastPath)) {
                    result.names.add(path);
                    lastPath = path;
                }
            }
        }
        cursor.close();
        return result;
    }

    @Override
    public List getRecentSongs() {
        // Recent songs are the contents of reserved playlist 7.
        return querySongsBySort(7L);
    }

    @Override
    public boolean replaceRecentPlaylist(long[] songIds) {
        // Sort order -1 equals the column default.
        return replacePlaylist(7L, songIds, -1);
    }

    @Override
    public boolean addSongsToPlaylistById(long playlistId, long[] songIds) {
        if (songIds.length == 0) {
            return true;
        }
        // List 1 is favorites. Adding sets each song's favorite to the current time in seconds
        // instead of writing pips rows.
        if (playlistId == 1L) {
            long currentTime = System.currentTimeMillis() / 1000L;
            return updateFavoriteFlags(songIds, currentTime);
        }
        return addSongsToPlaylist(playlistId, songIds);
    }

    @Override
    public boolean replacePlaylist(long playlistId, long[] songIds, int sortOrder) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            // Clearing, refilling, recounting and setting the sort order run in one transaction,
            // so any failure restores the previous list.
            clearPlaylistSongs(db, playlistId);
            insertPlaylistSongs(db, playlistId, songIds);
            updatePlaylistStats(db, playlistId);
            updatePlaylistOrder(db, playlistId, sortOrder);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public boolean updateSongsInList(long listId, long[] songIds) {
        if (songIds.length == 0) {
            return true;
        }
        // Removal mirrors addSongsToPlaylistById. List 1 sets favorite to 0, lists 2 and 3 zero
        // the play count or last-play time of just these songs, and any other id deletes pips
        // links.
        if (listId == 1L) {
            return updateFavoriteFlags(songIds, 0L);
        }
        if (listId == 2L) {
            return resetSongFieldForIds("pld_amount", songIds);
        }
        if (listId == 3L) {
            return resetSongFieldForIds("pld_time", songIds);
        }
        return removeSongsFromPlaylist(listId, songIds);
    }

    @Override
    public boolean deleteSongsByFileIds(long[] songIds) {
        return deleteSongs(songIds);
    }

    @Override
    public boolean updateSongsDeleted(List markActiveIds, List markDeletedIds) {
        // Nothing is done when both lists are null or empty.
        if ((markActiveIds == null || markActiveIds.isEmpty()) &&
                (markDeletedIds == null || markDeletedIds.isEmpty())) {
            return true;
        }
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis() / 1000L;
        db.beginTransaction();
        boolean success = true;
        try {
            if (markActiveIds != null && !markActiveIds.isEmpty()) {
                // markSongsDeleted uses a statement compiled on this database, so its updates run
                // inside the transaction. 0 marks songs present, and now marks them deleted at
                // this second.
                markSongsDeleted(markActiveIds, 0L);
            }
            if (markDeletedIds != null && !markDeletedIds.isEmpty()) {
                markSongsDeleted(markDeletedIds, now);
            }
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        if (success) {
            scheduleFlush(111L);
        }
        return success;
    }

    @Override
    public Trip getSongById(long songId) {
        // The artist name comes from the raw album artist, and no filter applies, so deleted songs
        // are returned too.
        List result = querySongs(SELECT_SONGS +
                " FROM songs s, paths p, raw_artists r_ar, albums al WHERE " +
                "s._id=? " +
                "AND s.path_id=p._id " +
                "  AND s.raw_album_artist_id=r_ar._id " +
                "AND s.album_id=al._id", new String[] { Long.toString(songId) });
        if (result.isEmpty()) {
            return null;
        }
        return (Trip) result.get(0);
    }

    private boolean addSongsToPlaylist(long playlistId, long[] songIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            // Links are added to the existing ones, and the amount and duration in ppp are then
            // recounted.
            insertPlaylistSongs(db, playlistId, songIds);
            updatePlaylistStats(db, playlistId);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    private boolean removeSongsFromPlaylist(long playlistId, long[] songIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        boolean success = true;
        try {
            deletePlaylistSongs(db, playlistId, songIds);
            updatePlaylistStats(db, playlistId);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            e.printStackTrace();
            success = false;
        } finally {
            db.endTransaction();
        }
        return success;
    }

    @Override
    public List getPlaylists() {
        // Ids 1 to 12 are the rows createSchema seeds, so only playlists created later are listed.
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT _id, title, amount, duration FROM ppp WHERE _id>12",
                null
        );
        List playlists = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            NamedItem item = new NamedItem(
                    cursor.getLong(0),
                    cursor.getString(1),
                    cursor.getInt(2),
                    cursor.getLong(3)
            );
            playlists.add(item);
        }
        cursor.close();
        // A failure while sorting is logged, and the list is returned in read order.
        try {
            Collections.sort(playlists, FieldComparators.playlists);
        } catch (Throwable t) {
            AppLogger.logError(t);
        }
        return playlists;
    }

    @Override
    public List getPathTree(boolean showFull, boolean expanded, boolean excludeSystem) {

        // mode 0 when excludeSystem is set; otherwise 2 with showFull and 1 without it.
        int mode = 0;
        if (!excludeSystem) {
            if (showFull) {
                mode = 2;
            } else {
                mode = 1;
            }
        }

        // Per-folder counts of songs passing the usual filters, in folder-name order.
        String sql = "SELECT p._id, p.name, acount FROM paths p, " +
                "(" +
                "    SELECT s.path_id pid, COUNT() acount" +
                "    FROM songs s, paths p" +
                "    WHERE " + getSongFilterClause() + " AND p.excl=0 AND s.path_id=p._id" +
                "    GROUP BY p._id" +
                " )" +
                " WHERE p._id = pid ORDER BY p.name";

        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        Map nodes = new HashMap();
        List items = new ArrayList();

        runStackGuard();

        while (cursor.moveToNext()) {
            long pathId = cursor.getLong(0);
            String path = cursor.getString(1);
            int count = cursor.getInt(2);
            // Mode 0 climbs from each folder to the top and adds its count to every ancestor,
            // without display text. An ancestor keeps the id of the first folder that created it.
            if (mode == 0) {
                String current = path;
                while (current != null) {
                    ItemRow item = (ItemRow) nodes.get(current);
                    if (item == null) {
                        String internedPath = StringUtils.intern(current);
                        item = new ItemRow(pathId, internedPath, "", null, count);
                        items.add(item);
                        nodes.put(internedPath, item);
                    } else {
                        // trackNumber holds the song count on these rows.
                        item.trackNumber += count;
                    }
                    current = StorageUtils.getParentPath(current);
                }
            } else if (mode == 1) {
                // Mode 1 lists only folders that hold songs, each with a display name.
                ItemRow item = (ItemRow) nodes.get(path);
                if (item == null) {
                    String display = getPathDisplayName(path, expanded);
                    String internedPath = StringUtils.intern(path);
                    item = new ItemRow(pathId, internedPath, "", display, count);
                    items.add(item);
                    nodes.put(internedPath, item);
                } else {
                    item.trackNumber += count;
                }
            } else if (mode == 2) {
                // Mode 2 climbs like mode 0 but with display names. A name that strips to nothing,
                // such as "/storage/" itself, shows the full path instead.
                String current = path;
                while (current != null) {
                    ItemRow item = (ItemRow) nodes.get(current);
                    if (item == null) {
                        String display = getPathDisplayName(current, expanded);
                        if (display.isEmpty()) {
                            display = current;
                        }
                        String internedPath = StringUtils.intern(current);
                        item = new ItemRow(pathId, internedPath, "", display, count);
                        items.add(item);
                        nodes.put(internedPath, item);
                    } else {
                        item.trackNumber += count;
                    }
                    current = StorageUtils.getParentPath(current);
                }
            }
        }

        cursor.close();
        Collections.sort(items, FieldComparators.pathItems);
        if (!excludeSystem) {
            SqlHelper.normalizeList(items);
        }
        return items;
    }

    @Override
    public int getPlaylistAmount(long playlistId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT amount FROM ppp WHERE _id=?",
                new String[] { Long.toString(playlistId) }
        );
        int amount = 0;
        if (cursor.moveToNext()) {
            amount = cursor.getInt(0);
        }
        cursor.close();
        return amount;
    }

    @Override
    public LiveData getDataChangedLiveData() {
        return dataChanged;
    }

    /**
     * Runs in batches of 21 ids, with slots past the end bound to -1. For 45 ids the runs start at
     * 0, 21 and 42, and the last binds 3 real ids and 18 of -1. value is the current time when
     * adding and 0 when removing.
     */
    private boolean updateFavoriteFlags(long[] ids, long value) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "UPDATE songs SET favorite=? WHERE _id IN (" +
                SqlHelper.placeholders(21) + ")";
        SQLiteStatement stmt = db.compileStatement(sql);
        int total = ids.length;
        for (int offset = 0; offset < total; offset += 21) {
            stmt.bindLong(1, value);
            for (int i = 0; i < 21; i++) {
                long id = offset + i < total ? ids[offset + i] : -1L;
                stmt.bindLong(i + 2, id);
            }
            stmt.executeUpdateDelete();
        }
        stmt.close();
        return true;
    }

    /**
     * Resolves a file to a song id through its canonical folder and the path cache. A missing
     * file, a failed canonical lookup, an uncached folder or no matching song each give -1.
     */
    private long findSongIdByFile(SQLiteStatement stmt, String fullPath) {
        java.io.File file = new java.io.File(fullPath);
        if (file.exists()) {
            String canonicalPath;
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (Throwable e) {
                return -1L;
            }
            int slashIndex = canonicalPath.lastIndexOf('/');
            // dir keeps the trailing slash, matching how folder names are stored.
            String dir = canonicalPath.substring(0, slashIndex + 1);
            String filename = file.getName();
            long pathId = findPathId(dir);
            if (pathId >= 0L) {
                stmt.bindLong(1, pathId);
                stmt.bindString(2, filename);
                try {
                    return stmt.simpleQueryForLong();
                } catch (SQLiteDoneException e) {
                    return -1L;
                }
            }
            return -1L;
        }
        return -1L;
    }

    /**
     * With allowDuplicates true no UNIQUE constraint is added, so the same (p_id, s_id) pair can
     * be stored more than once.
     */
    private String buildPipsTableSql(String tableName, boolean allowDuplicates) {
        return "CREATE TABLE IF NOT EXISTS " + tableName +
                " (p_id INTEGER NOT NULL,s_id INTEGER NOT NULL" +
                (allowDuplicates ? "" : ",UNIQUE (p_id, s_id)") + ");";
    }

    /**
     * Chooses the map-table queries while the settings report premium or the trial clock is
     * active. It is read fresh on every query, so results can switch mode between calls.
     */
    private boolean isExtendedLibrary() {
        return App.instance().getSettings().isPremium() ||
                App.instance().getTrialClock().isTrialActive();
    }

    private List queryByIdParam(String sql, long id) {
        return querySongs(sql, new String[] { Long.toString(id) });
    }

    /**
     * readSongs expects the SELECT_SONGS column layout, and the cursor is closed once it has been
     * read.
     */
    private List querySongs(String sql, String[] params) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        List songs = readSongs(cursor);
        cursor.close();
        return songs;
    }

    private boolean deleteSongs(long[] ids) {
        if (ids == null || ids.length <= 0) {
            return true;
        }
        // Ids are joined into the SQL text of a single IN list.
        return deleteSongsByIds(StringUtils.joinLongs(ids));
    }

    private List findSongIds(String[] filePaths) {
        List ids = new ArrayList();
        SQLiteStatement stmt = createSongIdStatement();
        for (int i = 0; i < filePaths.length; i++) {
            long id = findSongIdByFile(stmt, filePaths[i]);
            if (id > -1L) {
                ids.add(Long.valueOf(id));
            }
        }
        stmt.close();
        return ids;
    }

    private boolean insertPlaylistSongs(SQLiteDatabase db, long playlistId, long[] songIds) {
        if (songIds.length == 0) {
            return true;
        }
        int currentIndex = 0;
        // A batch holds at most 21 pairs, fewer for short lists, so 5 songs compile 5 pairs and
        // run once. For 50 songs the runs start at 0, 21 and 42, and the last binds 8 songs and 13
        // pairs with song id -1.
        int step = Math.min(21, songIds.length);
        SQLiteStatement stmt = db.compileStatement(
                "INSERT OR IGNORE INTO pips (p_id,s_id) VALUES " + SqlHelper.repeat("(?,?)", step)
        );
        int remaining = songIds.length;
        while (currentIndex < remaining) {
            int endIndex = Math.min(currentIndex + step, remaining);
            for (int k = 0; k < step; k++) {
                long songId = (currentIndex + k < remaining) ? songIds[currentIndex + k] : -1L;
                stmt.bindLong(k * 2 + 1, playlistId);
                stmt.bindLong(k * 2 + 2, songId);
            }
            stmt.executeInsert();
            currentIndex = endIndex;
        }
        stmt.close();
        return true;
    }

    private boolean updatePlaylistOrder(SQLiteDatabase db, long playlistId, int sortOrder) {
        SQLiteStatement stmt = db.compileStatement("UPDATE ppp SET sort=? WHERE _id=?");
        stmt.bindLong(1, sortOrder);
        stmt.bindLong(2, playlistId);
        int updated = stmt.executeUpdateDelete();
        stmt.close();
        return updated > 0;
    }

    private boolean clearPlaylistSongs(SQLiteDatabase db, long playlistId) {
        executeUpdateWithId(db, "DELETE FROM pips WHERE p_id=?", playlistId);
        return true;
    }

    private boolean deletePlaylistSongs(SQLiteDatabase db, long playlistId, long[] songIds) {
        if (songIds.length == 0) {
            return true;
        }

        // One placeholder per song plus one for the playlist id, all in a single statement.
        String sql = "DELETE FROM pips WHERE p_id=? AND " +
                "s_id IN (" + SqlHelper.placeholders(songIds.length) + ")";

        SQLiteStatement stmt = db.compileStatement(sql);

        stmt.bindLong(1, playlistId);

        int index = 2;
        for (long songId : songIds) {
            stmt.bindLong(index, songId);
            index++;
        }

        stmt.executeUpdateDelete();
        stmt.close();

        return true;
    }

    private boolean updatePlaylistStats(SQLiteDatabase db, long playlistId) {
        // Counts and sums the durations of linked songs that still have a songs row; songs with a
        // deleted mark are included.
        Cursor cursor = db.rawQuery(
                "SELECT count(s.duration), sum(s.duration) FROM pips, songs s WHERE pips.p_id=? AND pips.s_id=s._id",
                new String[] { Long.toString(playlistId) }
        );
        if (!cursor.moveToNext()) {
            return false;
        }

        int count = cursor.getInt(0);
        long duration = cursor.getLong(1);
        cursor.close();

        SQLiteStatement stmt = db.compileStatement("UPDATE ppp SET amount=?, duration=? WHERE _id=?");
        stmt.bindLong(1, count);
        stmt.bindLong(2, duration);
        stmt.bindLong(3, playlistId);

        stmt.executeUpdateDelete();
        stmt.close();

        return true;
    }

    /**
     * Deletes what no song references, in dependency order: raw artists and raw genres (id 1
     * kept), map rows whose raw id is gone, then artists and genres no map row uses (id 1 kept),
     * then unused albums, folders and pips links. Maps must be purged before artists and genres,
     * or those would still look used. The caches are cleared and reloaded last.
     */
    private void removeOrphans(SQLiteDatabase db) {
        executeUpdate(
                db,
                "DELETE FROM raw_artists WHERE _id NOT IN (" +
                        "SELECT 1 UNION SELECT DISTINCT raw_artist_id FROM songs UNION SELECT DISTINCT raw_album_artist_id FROM songs" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM raw_genres WHERE _id NOT IN (" +
                        "SELECT 1 UNION SELECT DISTINCT raw_genre_id FROM songs" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM map_artists WHERE raw_artist_id NOT IN (" +
                        "SELECT DISTINCT _id FROM raw_artists" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM map_genres WHERE raw_genre_id NOT IN (" +
                        "SELECT DISTINCT _id FROM raw_genres" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM artists WHERE _id NOT IN (" +
                        "SELECT 1 UNION SELECT DISTINCT artist_id FROM map_artists" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM genres WHERE _id NOT IN (" +
                        "SELECT 1 UNION SELECT DISTINCT genre_id FROM map_genres" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM albums WHERE _id NOT IN (" +
                        "SELECT DISTINCT album_id FROM songs" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM paths WHERE _id NOT IN (" +
                        "SELECT DISTINCT path_id FROM songs" +
                        ")"
        );
        executeUpdate(
                db,
                "DELETE FROM pips WHERE s_id NOT IN (" +
                        "SELECT DISTINCT _id FROM songs" +
                        ")"
        );
        loadCaches(true);
    }

    /**
     * The shared statement has MAX_IN_ITEMS id slots. For 300 ids one run binds 249 ids, and the
     * next binds 51 ids and 198 slots of -1.
     */
    private void markSongsDeleted(List songIds, long deletedValue) {
        int offset = 0;
        int total = songIds.size();
        while (offset < total) {
            int endIndex = Math.min(offset + MAX_IN_ITEMS, total);
            markSongsDeletedStmt.bindLong(1, deletedValue);
            for (int i = 0; i < MAX_IN_ITEMS; i++) {
                long songId = (offset + i < total) ? ((Long) songIds.get(offset + i)).longValue() : -1L;
                markSongsDeletedStmt.bindLong(i + 2, songId);
            }
            markSongsDeletedStmt.executeUpdateDelete();
            offset = endIndex;
        }
    }

    /**
     * Empty artist or album names become placeholder text, and artist and folder strings are
     * interned. A 13th column, when present, goes to song.index.
     */
    private List readSongs(Cursor cursor) {
        List songs = new ArrayList(cursor.getCount());
        while (cursor.moveToNext()) {
            String artistName = cursor.getString(5);
            String albumName = cursor.getString(6);

            long songId = cursor.getLong(0);
            String path = StringUtils.intern(cursor.getString(1));
            String filename = cursor.getString(2);
            String title = cursor.getString(4);

            if (artistName == null || artistName.isEmpty()) {
                artistName = "[? Artist]";
            } else {
                artistName = StringUtils.intern(artistName);
            }

            if (albumName == null || albumName.isEmpty()) {
                albumName = "[? Album]";
            }

            Trip song = Trip.of(
                    songId,
                    path,
                    filename,
                    title,
                    artistName,
                    albumName,
                    cursor.getLong(11),
                    cursor.getInt(3),
                    cursor.getLong(7),
                    cursor.getLong(8),
                    cursor.getInt(9)
            );
            song.rank = cursor.getInt(10);
            if (cursor.getColumnCount() > 12) {
                song.index = cursor.getInt(12);
            }
            songs.add(song);
        }
        return songs;
    }

    /**
     * Batches of 99 ids with no leading value; slots past the end bind -1. The field is one of two
     * fixed column names.
     */
    private boolean resetSongFieldForIds(String field, long[] songIds) {
        SQLiteDatabase db = getWritableDatabase();
        String sql = "UPDATE songs SET " + field + "=0 WHERE _id IN (" +
                SqlHelper.placeholders(99) + ")";
        SQLiteStatement stmt = db.compileStatement(sql);
        int total = songIds.length;
        for (int offset = 0; offset < total; offset += 99) {
            for (int i = 0; i < 99; i++) {
                long id = offset + i < total ? songIds[offset + i] : -1L;
                stmt.bindLong(i + 1, id);
            }
            stmt.executeUpdateDelete();
        }
        stmt.close();
        return true;
    }

    /**
     * Debounces change notices: each call moves the pending flush to now + intervalMillis, so a
     * burst of writes yields one notice. Once the pending time is more than 5000 ms past the last
     * flush, the next call fires at once. With a last flush at 10000 and calls every 100 ms at
     * 555, the first call finding nextFlushMillis above 15000 posts immediately.
     */
    public void scheduleFlush(long intervalMillis) {
        long now = SystemClock.uptimeMillis();
        if (nextFlushMillis - lastFlushMillis > 5000L) {
            lastFlushMillis = now;
            nextFlushMillis = now;
            handler.removeCallbacks(flushRunnable);
            handler.postAtTime(flushRunnable, now);
            return;
        }
        nextFlushMillis = now + intervalMillis;
        handler.removeCallbacks(flushRunnable);
        handler.postAtTime(flushRunnable, nextFlushMillis);
    }

    private void prepareStatements() {
        SQLiteDatabase db = getWritableDatabase();

        // Marks every song in the folders matching a GLOB pattern with the given deleted time.
        markPathDeletedStmt = db.compileStatement(
                "UPDATE songs SET deleted=? WHERE path_id IN (SELECT _id from paths WHERE name GLOB ?)"
        );

        insertSongStmt = db.compileStatement(
                "INSERT INTO songs (path_id, filename, title, raw_artist_id, raw_genre_id, " +
                        "raw_album_artist_id, album_id," +
                        "date_add, date_mod, track, year, duration, size, rt) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
        );

        // Clears the deleted mark along with the tags, so a song written again through mode 2
        // reappears in the lists.
        updateSongStmt = db.compileStatement(
                "UPDATE songs SET deleted=0," +
                        "title=?, raw_artist_id=?, album_id=?, raw_album_artist_id=?, raw_genre_id=?," +
                        "date_mod=?, track=?, year=?, duration=?, size=?, rt=? WHERE _id=?"
        );

        insertArtistMapStmt = db.compileStatement(
                "INSERT OR IGNORE INTO map_artists (raw_artist_id, artist_id) VALUES (?,?)"
        );

        // Five (raw genre, genre) pairs per run, and insertGenreMappings binds all ten slots each
        // time.
        insertGenreMapStmt = db.compileStatement(
                "INSERT OR IGNORE INTO map_genres (raw_genre_id, genre_id) VALUES (?,?),(?,?),(?,?),(?,?),(?,?)"
        );

        // The name tables are unique on name, so executeInsert returns -1 when the name already
        // exists. Callers then fall back to the caches or the select statements below.
        insertGenreStmt = db.compileStatement("INSERT OR IGNORE INTO genres (name) VALUES (?)");

        insertArtistStmt = db.compileStatement("INSERT OR IGNORE INTO artists (name) VALUES (?)");

        insertPathStmt = db.compileStatement("INSERT OR IGNORE INTO paths (name) VALUES (?)");

        insertRawArtistStmt = db.compileStatement("INSERT OR IGNORE INTO raw_artists (name) VALUES (?)");

        insertRawGenreStmt = db.compileStatement("INSERT OR IGNORE INTO raw_genres (name) VALUES (?)");

        insertAlbumStmt = db.compileStatement("INSERT OR IGNORE INTO albums (name, r_artist_id, year) VALUES (?,?,?)");

        selectPathIdStmt = db.compileStatement("SELECT _id FROM paths WHERE name=? LIMIT 1");

        selectRawArtistIdStmt = db.compileStatement("SELECT _id FROM raw_artists WHERE name=? LIMIT 1");

        selectRawGenreIdStmt = db.compileStatement("SELECT _id FROM raw_genres WHERE name=? LIMIT 1");

        // Albums are unique by name and artist id, so both are needed to find one.
        selectAlbumIdStmt = db.compileStatement("SELECT _id FROM albums WHERE name=? AND r_artist_id=? LIMIT 1");

        markSongsDeletedStmt = db.compileStatement(
                "UPDATE songs SET deleted=? WHERE _id IN (" + SqlHelper.placeholders(MAX_IN_ITEMS) + ")"
        );

        // pld_time is set to the play time, not added to.
        updatePlayStatsStmt = db.compileStatement("UPDATE songs SET pld_time=?, pld_amount=pld_amount+1 WHERE _id=?");
    }

    private void createSchema(SQLiteDatabase db) {
        // deleted is 0 for a present song or the second it was marked gone. favorite and pld_time
        // hold seconds, and pld_amount holds a play count.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS songs (" +
                        "_id INTEGER PRIMARY KEY," +
                        "title TEXT NOT NULL," +
                        "path_id INTEGER NOT NULL," +
                        "raw_artist_id INTEGER NOT NULL," +
                        "raw_genre_id INTEGER NOT NULL," +
                        "filename TEXT NOT NULL," +
                        "raw_album_artist_id INTEGER NOT NULL DEFAULT 0," +
                        "album_id INTEGER NOT NULL," +
                        "date_add INTEGER NOT NULL," +
                        "date_mod INTEGER NOT NULL," +
                        "track INTEGER DEFAULT 0," +
                        "year INTEGER DEFAULT 0," +
                        "duration INTEGER," +
                        "size INTEGER DEFAULT 0," +
                        "rt INTEGER NOT NULL," +
                        "favorite INTEGER DEFAULT 0," +
                        "pld_time INTEGER DEFAULT 0," +
                        "pld_amount INTEGER DEFAULT 0," +
                        "deleted INTEGER DEFAULT 0" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS paths (" +
                        "_id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL UNIQUE," +
                        "excl INTEGER DEFAULT 0" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS raw_artists (" +
                        "_id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL UNIQUE" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS raw_genres (" +
                        "_id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL UNIQUE" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS artists (" +
                        "_id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL UNIQUE" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS genres (" +
                        "_id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL UNIQUE" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS map_artists (" +
                        "raw_artist_id INTEGER NOT NULL," +
                        "artist_id INTEGER NOT NULL," +
                        "UNIQUE (raw_artist_id, artist_id)" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS map_genres (" +
                        "raw_genre_id INTEGER NOT NULL," +
                        "genre_id INTEGER NOT NULL," +
                        "UNIQUE (raw_genre_id, genre_id)" +
                        ")"
        );

        // Albums are unique per name and raw artist id, so equal album names by different album
        // artists stay separate rows.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS albums (" +
                        "_id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL," +
                        "r_artist_id INTEGER NOT NULL," +
                        "year INTEGER NOT NULL DEFAULT 0," +
                        "UNIQUE (name, r_artist_id)" +
                        ")"
        );

        // Seeds id 1 with the empty name in all four name tables; the code treats it as unknown
        // artist or genre, and removeOrphans keeps it. The catch ignores the failure when these
        // rows already exist.
        try {
            db.execSQL("INSERT INTO artists VALUES (1,'')");
            db.execSQL("INSERT INTO genres  VALUES (1,'')");
            db.execSQL("INSERT INTO raw_artists VALUES (1,'')");
            db.execSQL("INSERT INTO raw_genres VALUES (1,'')");
        } catch (Throwable ignored) {
        }

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS ppp (" +
                        "_id INTEGER PRIMARY KEY," +
                        "title TEXT NOT NULL DEFAULT ''," +
                        "amount INTEGER NOT NULL DEFAULT 0," +
                        "duration INTEGER NOT NULL DEFAULT 0," +
                        "sort INTEGER NOT NULL DEFAULT -1" +
                        ")"
        );

        try {
            // Builds "(1),(2),...,(12)" and drops the last comma, reserving playlist ids 1 to 12.
            StringBuilder values = new StringBuilder();
            for (int i = 1; i <= 12; i++) {
                values.append('(').append(i).append("),");
            }
            values.deleteCharAt(values.length() - 1);
            db.execSQL("INSERT INTO ppp (_id) VALUES " + values);
        } catch (Throwable ignored) {
        }

        db.execSQL(buildPipsTableSql("pips", true));
    }

    /**
     * Creates the ppp row and its links in one transaction. insertPlaylist opens the same
     * database, so a later failure rolls back the new row too. Any failure returns -1.
     */
    private long createPlaylistWithSongs(String title, List songIds) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long playlistId = insertPlaylist(title);
            if (playlistId < 0L) {
                throw new Exception("exc here...");
            }

            long[] ids = new long[songIds.size()];
            for (int i = ids.length - 1; i >= 0; i--) {
                ids[i] = ((Long) songIds.get(i)).longValue();
            }

            if (!insertPlaylistSongs(db, playlistId, ids) || !updatePlaylistStats(db, playlistId)) {
                throw new Exception("exc here...");
            }

            db.setTransactionSuccessful();
            return playlistId;
        } catch (Throwable t) {
            t.printStackTrace();
            return -1L;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Compiled for each findSongIds call and closed by it.
     */
    private SQLiteStatement createSongIdStatement() {
        SQLiteDatabase db = getReadableDatabase();
        return db.compileStatement("SELECT _id FROM songs WHERE path_id=? AND filename=?");
    }

    private List getSongsForPlaylist(long playlistId) {
        // ORDER BY ROWID keeps pips insertion order. Songs marked deleted are left out, but
        // neither the duration threshold nor folder exclusion applies.
        String sql = SELECT_SONGS +
                " FROM (SELECT s_id FROM pips WHERE p_id=? ORDER BY ROWID) spl, songs s, raw_artists r_ar, albums al, paths p" +
                " WHERE spl.s_id = s._id            AND s.deleted=0           AND s.raw_artist_id=r_ar._id       AND s.album_id=al._id    AND s.path_id = p._id";
        return queryByIdParam(sql, playlistId);
    }

    /**
     * Strips a leading "/storage/" and, when expanded, puts the last folder on a second line.
     * "/storage/emulated/0/Music/" skips its trailing slash, finds the slash at 19 and gives
     * "emulated/0/" + "\n" + "Music". Unexpanded it gives "emulated/0/Music/".
     */
    private String getPathDisplayName(String path, boolean expanded) {
        int prefixOffset = 0;
        if (path.startsWith("/storage/")) {
            prefixOffset = 9;
        }

        String display = null;
        if (expanded) {
            int endIndex = path.length();
            int lastSlash = path.lastIndexOf('/');
            if (lastSlash == endIndex - 1) {
                lastSlash = path.lastIndexOf('/', lastSlash - 1);
                endIndex--;
            }
            // The split needs a slash after the stripped prefix; otherwise the single-line form is
            // used.
            if (lastSlash > prefixOffset) {
                display = path.substring(prefixOffset, lastSlash + 1) + "\n" +
                        path.substring(lastSlash + 1, endIndex);
            }
        }

        if (display == null) {
            if (prefixOffset > 0) {
                display = path.substring(prefixOffset);
            } else {
                display = path;
            }
        }
        return display;
    }

    /**
     * Compiles, runs and closes a write, returning the affected row count.
     */
    private int executeUpdate(SQLiteDatabase db, String sql) {
        SQLiteStatement stmt = db.compileStatement(sql);
        int updated = stmt.executeUpdateDelete();
        stmt.close();
        return updated;
    }

    /**
     * Same as executeUpdate with one long bound to the single placeholder.
     */
    private int executeUpdateWithId(SQLiteDatabase db, String sql, long value) {
        SQLiteStatement stmt = db.compileStatement(sql);
        stmt.bindLong(1, value);
        int updated = stmt.executeUpdateDelete();
        stmt.close();
        return updated;
    }

    /**
     * On a cache miss the interned name is inserted and the row id from executeInsert is cached.
     */
    private long getArtistId(String name) {
        Long id = (Long) artistIdCache.get(name);
        if (id == null) {
            String internedName = StringUtils.intern(name);
            insertArtistStmt.bindString(1, internedName);
            id = Long.valueOf(insertArtistStmt.executeInsert());
            artistIdCache.put(internedName, id);
        }
        return id.longValue();
    }

    /**
     * On a cache miss the folder row is inserted and its new id cached under the interned name.
     */
    private long getOrCreatePathId(String path) {
        Long id = (Long) pathIdCache.get(path);
        if (id == null) {
            String internedPath = StringUtils.intern(path);
            insertPathStmt.bindString(1, internedPath);
            id = Long.valueOf(insertPathStmt.executeInsert());
            pathIdCache.put(internedPath, id);
        }
        return id.longValue();
    }

    /**
     * Reads only the cache, giving -1 when the folder is unknown, and never inserts.
     */
    private long findPathId(String path) {
        Long id = (Long) pathIdCache.get(path);
        return id != null ? id.longValue() : -1L;
    }

    /**
     * Genre names are cached without interning.
     */
    private long getGenreId(String name) {
        Long id = (Long) genreIdCache.get(name);
        if (id == null) {
            insertGenreStmt.bindString(1, name);
            id = Long.valueOf(insertGenreStmt.executeInsert());
            genreIdCache.put(name, id);
        }
        return id.longValue();
    }

    /**
     * Picks the prepared select for the table. simpleQueryForLong throws SQLiteDoneException when
     * the name is absent, and other table names give -1.
     */
    private long findRawIdByName(String name, String table) {
        SQLiteStatement stmt = null;
        switch (table) {
            case "paths":
                stmt = selectPathIdStmt;
                break;
            case "raw_artists":
                stmt = selectRawArtistIdStmt;
                break;
            case "raw_genres":
                stmt = selectRawGenreIdStmt;
                break;
        }
        if (stmt != null) {
            stmt.bindString(1, name);
            return stmt.simpleQueryForLong();
        }
        return -1L;
    }

    /**
     * clear is set after orphan removal so cached names whose rows were purged are dropped before
     * reloading.
     */
    private void loadCaches(boolean clear) {
        if (clear) {
            pathIdCache.clear();
            artistIdCache.clear();
            genreIdCache.clear();
        }
        loadPathCache();
        loadArtistCache();
        loadGenreCache();
    }

    private void loadArtistCache() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, name FROM artists", null);
        while (cursor.moveToNext()) {
            String name = StringUtils.intern(cursor.getString(1));
            artistIdCache.put(name, Long.valueOf(cursor.getLong(0)));
        }
        cursor.close();
    }

    private void loadPathCache() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, name FROM paths", null);
        while (cursor.moveToNext()) {
            String name = StringUtils.intern(cursor.getString(1));
            pathIdCache.put(name, Long.valueOf(cursor.getLong(0)));
        }
        cursor.close();
    }

    private void loadGenreCache() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id, name FROM genres", null);
        while (cursor.moveToNext()) {
            genreIdCache.put(cursor.getString(1), Long.valueOf(cursor.getLong(0)));
        }
        cursor.close();
    }

    /**
     * Distinct genre names reached through map_genres from non-deleted songs in non-excluded
     * folders; the empty genre is left out by genre_id>1.
     */
    private String[] queryGenreNames() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT g.name FROM songs s, map_genres m, paths p, genres g " +
                "WHERE s.deleted=0 AND p.excl=0 AND s.path_id=p._id AND m.genre_id>1 " +
                "AND s.raw_genre_id=m.raw_genre_id AND g._id=m.genre_id GROUP BY m.genre_id";
        Cursor cursor = db.rawQuery(sql, null);
        Set genres = new HashSet();
        runStackGuard();
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            genres.add(name);
        }
        cursor.close();
        return (String[]) genres.toArray(new String[0]);
    }

    // Takes up to two codes from the shared ObjectStack and pushes one result per code taken.
    private void runStackGuard() {
        // Codes 1 and 21, and any code outside 1, -3, 7, 2 and 21, use up a round, while -3, 7 and
        // 2 do not, so the loop ends after two round-using codes. The level set after each code is
        // 2 for code 1 with a positive level, 4 below -32, 3 for codes 7 or 2 with a negative
        // level, and 0 otherwise.
        int rounds = 2;
        while (rounds > 0) {
            int code = (Integer) ObjectStack.boxedSign(1);
            int result = 0;
            if (code == 1) {
                rounds--;
                if (ObjectStack.getLevel() > 0) {
                    result = 2;
                }
            } else if (code == -3 || code == 7 || code == 2 || code == 21) {
                if (code == 21) {
                    rounds--;
                }
                if ((code == 7 || code == 2) && ObjectStack.getLevel() < 0) {
                    result = 3;
                }
                if (ObjectStack.getLevel() < -32) {
                    result = 4;
                }
            } else {
                rounds--;
            }
            ObjectStack.setLevel(result);
        }
    }

    /**
     * Splits the raw artist string into names and links each name's artists id to rawArtistId.
     * INSERT OR IGNORE skips pairs already linked.
     */
    private void insertArtistMappings(long rawArtistId, String artistString) {
        tagSet.clear();
        StringUtils.splitInto(tagSet, artistString, StringUtils.artistSeparators);
        if (tagSet.size() > 0) {
            Iterator iterator = tagSet.iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                insertArtistMapStmt.bindLong(1, rawArtistId);
                insertArtistMapStmt.bindLong(2, getArtistId(name));
                insertArtistMapStmt.executeInsert();
            }
        }
    }

    /**
     * Binds pairs in groups of five to match insertGenreMapStmt and pads the last group with (0,
     * 0). For 7 names, the 5th runs the first group; after the 7th, slots 2 to 4 are padded and
     * the second group runs.
     */
    private void insertGenreMappings(long rawGenreId, String genreString) {
        tagSet.clear();
        StringUtils.splitInto(tagSet, genreString, StringUtils.genreSeparators);
        int size = tagSet.size();
        if (size > 0) {
            int batchIndex = 0;
            Iterator iterator = tagSet.iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                size--;
                int offset = batchIndex * 2;
                insertGenreMapStmt.bindLong(offset + 1, rawGenreId);
                insertGenreMapStmt.bindLong(offset + 2, getGenreId(name));
                batchIndex++;
                if (batchIndex == 5) {
                    batchIndex = 0;
                    insertGenreMapStmt.executeInsert();
                } else if (size == 0) {
                    while (batchIndex % 5 != 0) {
                        offset = batchIndex * 2;
                        insertGenreMapStmt.bindLong(offset + 1, 0L);
                        insertGenreMapStmt.bindLong(offset + 2, 0L);
                        batchIndex++;
                    }
                    insertGenreMapStmt.executeInsert();
                    batchIndex = 0;
                }
            }
        }
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private int queryCount(String sql) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    /**
     * Resolves the raw artist, album artist, genre and album ids, then inserts (mode 1) or updates
     * (mode 2) the song and adds the map rows. An ignored insert gives -1, so the id is looked up
     * instead; an empty artist, for example, hits the seeded row and resolves to 1.
     */
    private void insertSongRecord(int mode, long songId, String path, String filename, String title,
                                  String artist, String album, String albumArtist, String genre,
                                  long dateAdd, long dateMod, int track, int year, int duration,
                                  long size, int rt) {
        insertRawArtistStmt.bindString(1, artist);
        long rawArtistId = insertRawArtistStmt.executeInsert();
        if (rawArtistId <= -1L) {
            rawArtistId = findRawIdByName(artist, "raw_artists");
        }

        long albumArtistId = rawArtistId;
        // An empty album artist falls back to the song's raw artist id, which then also keys the
        // album.
        if (!albumArtist.isEmpty()) {
            insertRawArtistStmt.bindString(1, albumArtist);
            albumArtistId = insertRawArtistStmt.executeInsert();
            if (albumArtistId <= -1L) {
                albumArtistId = findRawIdByName(albumArtist, "raw_artists");
            }
        }

        insertRawGenreStmt.bindString(1, genre);
        long rawGenreId = insertRawGenreStmt.executeInsert();
        if (rawGenreId <= -1L) {
            rawGenreId = findRawIdByName(genre, "raw_genres");
        }

        insertAlbumStmt.bindString(1, album);
        insertAlbumStmt.bindLong(2, albumArtistId);
        insertAlbumStmt.bindLong(3, year);
        long albumId = insertAlbumStmt.executeInsert();
        // The album already exists for this name and artist, so its stored year is kept.
        if (albumId < 0L) {
            selectAlbumIdStmt.bindString(1, album);
            selectAlbumIdStmt.bindLong(2, albumArtistId);
            albumId = selectAlbumIdStmt.simpleQueryForLong();
        }

        switch (mode) {
            case 1:
                long pathId = getOrCreatePathId(path);
                insertSongStmt.bindLong(1, pathId);
                insertSongStmt.bindString(2, filename);
                insertSongStmt.bindString(3, title);
                insertSongStmt.bindLong(4, rawArtistId);
                insertSongStmt.bindLong(5, rawGenreId);
                insertSongStmt.bindLong(6, albumArtistId);
                insertSongStmt.bindLong(7, albumId);
                insertSongStmt.bindLong(8, dateAdd);
                insertSongStmt.bindLong(9, dateMod);
                insertSongStmt.bindLong(10, track);
                insertSongStmt.bindLong(11, year);
                insertSongStmt.bindLong(12, duration);
                insertSongStmt.bindLong(13, size);
                insertSongStmt.bindLong(14, rt);
                insertSongStmt.executeInsert();
                break;
            case 2:
                updateSongStmt.bindString(1, title);
                updateSongStmt.bindLong(2, rawArtistId);
                updateSongStmt.bindLong(3, albumId);
                updateSongStmt.bindLong(4, albumArtistId);
                updateSongStmt.bindLong(5, rawGenreId);
                updateSongStmt.bindLong(6, dateMod);
                updateSongStmt.bindLong(7, track);
                updateSongStmt.bindLong(8, year);
                updateSongStmt.bindLong(9, duration);
                updateSongStmt.bindLong(10, size);
                updateSongStmt.bindLong(11, rt);
                updateSongStmt.bindLong(12, songId);
                updateSongStmt.executeUpdateDelete();
                break;
        }

        // Map rows follow the song write so the split names resolve to their artists and genres
        // ids; the album artist gets its own mappings.
        insertGenreMappings(rawGenreId, genre);
        insertArtistMappings(rawArtistId, artist);
        insertArtistMappings(albumArtistId, albumArtist);
        // A longer delay than other writes, so a stream of inserts ends in fewer notices.
        scheduleFlush(555L);
    }

    /**
     * Rebuilt only when the stored minimum changes. A minimum of 30 gives " s.deleted=0 AND
     * s.duration>=29 ", and 0 or less gives >=0.
     */
    private String getSongFilterClause() {
        int minDuration = AppPrefs.getMinDuration();
        if (minDuration != filterCacheKey) {
            filterClause = " s.deleted=0 AND s.duration>=" + Math.max(0, minDuration - 1) + " ";
            filterCacheKey = minDuration;
        }
        return filterClause;
    }

    /**
     * Holds the volume roots from StorageUtils and matches a path only when it equals one of them
     * exactly.
     */
    private static class PathFilter {
        final String[] excludedNames;

        public PathFilter(boolean includeRemovable) {
            excludedNames = StorageUtils.getVolumeRoots(includeRemovable);
        }

        public boolean isExcluded(String path) {
            for (String excluded : excludedNames) {
                if (excluded.equals(path)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Snapshot of every folder's excl flag, searched linearly. An id missing from the snapshot
     * counts as not excluded.
     */
    private static class PathExclusions {
        private final long[] pathIds;
        private final boolean[] excludedFlags;

        public PathExclusions(SQLiteDatabase db) {
            Cursor cursor = db.rawQuery("SELECT _id, excl FROM paths", null);
            int count = cursor.getCount();
            pathIds = new long[count];
            excludedFlags = new boolean[count];
            int index = 0;
            while (cursor.moveToNext()) {
                pathIds[index] = cursor.getLong(0);
                excludedFlags[index] = cursor.getInt(1) != 0;
                index++;
            }
            cursor.close();
        }

        public boolean isPathExcluded(long pathId) {
            for (int i = 0; i < pathIds.length; i++) {
                if (pathIds[i] == pathId) {
                    return excludedFlags[i];
                }
            }
            return false;
        }
    }
}
