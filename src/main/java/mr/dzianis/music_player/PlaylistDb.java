/*
 * Keeps a one-table key/value store in a local SQLite database and passes most playlist operations
 * on to `App.instance().getStorage()`, reading the system MediaStore only to list and import its
 * playlists. `getInstance` creates the single helper with double-checked locking on the
 * application context, and the constructor opens the database at once so the table exists before
 * first use. Ids 0 to 4 stand for built-in lists, and 1 is favorites; `loadItem` builds those
 * itself and asks storage for any other id. `syncPlaylists` joins `getPlaylists`-style entries
 * with `queryAudioIds` and `queryPaths`, then recreates each playlist in storage from the file
 * paths found.
 */
package mr.dzianis.music_player;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import app.adapter.NamedItem;
import app.model.ObjectStack;
import app.model.TimedEntry;
import app.model.Trip;
import app.music.ui.MediaUri;
import app.locator.AlbumPlaylist;
import app.locator.ArtistPlaylist;
import app.locator.FolderPlaylist;
import app.locator.GenrePlaylist;
import app.locator.ListSource;
import app.locator.Playlist;
import androidx.documentfile.provider.DocumentFile;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.LocaleHelper;
import app.util.LyricsSource;
import app.util.PlaylistLoader;
import app.util.StorageUtils;
import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistDb extends SQLiteOpenHelper {

    private final Context context;

    /**
     * Written only inside `getInstance` under `lock`; `volatile` makes the unlocked first null
     * check see a fully built helper.
     */
    private static volatile PlaylistDb instance = null;
    private static final Object lock = new Object();

    public static class PlaylistEntry {
        public final long id;
        public final String name;

        public PlaylistEntry(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Status 0 carries added and skipped counts; `importFile` uses 1 when the file cannot be
     * parsed and 2 when storage cannot create the playlist.
     */
    public static class ImportResult {
        public final int status;
        public int addedCount, skippedCount;

        public ImportResult(int status) {
            this.status = status;
        }

        public ImportResult(int added, int skipped) {
            this.addedCount = added;
            this.skippedCount = skipped;
            this.status = 0;
        }
    }

    /**
     * Filled by `checkState`: `matched` when `StorageUtils.canDeleteFile` accepts the file,
     * `inPlaylist` only if the storage delete then succeeds too.
     */
    public static class ItemState {
        boolean matched = false;
        boolean inPlaylist = false;
    }

    /**
     * Projection order matters: `queryPaths` reads the id at index 0 and the data path at index 1.
     */
    private static final String	columns[] = {
        MediaStore.Audio.Playlists._ID,
        MediaStore.Audio.PlaylistsColumns.DATA};

    private PlaylistDb(Context context)
    {
        // Version 1 with an empty `onUpgrade`, so raising the version would leave the existing
        // table unchanged.
        super(context.getApplicationContext(), "MyDB", null, 1);
        this.context = context.getApplicationContext();
        // Opening the database here runs `onCreate` during construction rather than on the first
        // read or write.
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // The UNIQUE constraint on `ciw` is what lets `storeValue` use INSERT OR REPLACE to
        // overwrite a key instead of adding a second row.
        String q = "CREATE TABLE tsw (" +
                "ciw INTEGER UNIQUE, csw TEXT, cvw INTEGER)";
        db.execSQL(q);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static Cursor query(ContentResolver resolver, Uri uri, String[] projection){
        return queryRetry(resolver, uri, projection, null, null, null);
    }
    /**
     * Retries exactly once when the resolver returns null; the result can still be null, and every
     * caller checks for that.
     */
    private static Cursor queryRetry(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sort){
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sort);
        if(cursor == null) cursor = resolver.query(uri, projection, selection, selectionArgs, sort);
        return cursor;
    }

    /**
     * Always works on list id 1, the favorites list: liking adds the song there, and unliking
     * passes it to `updateSongsInList` for that list.
     */
    private boolean updateStatus(long id, boolean like){
        boolean ok;
        if(like) ok = App.instance().getStorage().addSongsToPlaylistById(1L, new long[]{id});
        else ok =App.instance().getStorage().updateSongsInList(1L, new long[]{ id });
        return ok;
    }

    public boolean isFavorite(Trip i){
        return App.instance().getStorage().isFavorite(i.rowId);
    }

    /**
     * Returns the new state or -1 on failure; for example, if the song is not a favorite then
     * `was` is 0, `was ^ 1` is 1, the song is added, and 1 is returned.
     */
    public int toggleFavorite(Trip i){
        int was = isFavorite(i) ? 1 : 0;
        if(!updateStatus(i.rowId, (was ^ 1) != 0)) return -1;
        return was ^ 1;
    }

    public static boolean isPlaybackLocked(){
        return AppPrefs.getFileBrowseMode() == 1 || AppPrefs.isFoldersModeOn();
    }

    public static boolean isRandomAllowed(){
        return AppPrefs.getFileBrowseMode() != 1 && !AppPrefs.isFoldersModeNone();
    }

    /**
     * Fills the array from the last index down, but each slot keeps its list position, so ids come
     * out in list order; an empty list gives an empty array.
     */
    public static long[] toIdArray(List<Trip> list){
        long[] a = new long[list.size()];
        for(int i = a.length; i>0;){
            i -=1;
            a[i] = list.get(i).rowId;
        }
        return a;
    }

    /**
     * The fixed built-in entries always come first in the order 0, 4, 3, 2, 1, followed by the
     * storage playlists.
     */
    public List<NamedItem> getSourceList(boolean onlyMusic){
        ArrayList<NamedItem> list = new ArrayList<NamedItem>();
        list.add(new NamedItem(0L, LocaleHelper.listName0));
        list.add(new NamedItem(4L, LocaleHelper.listName4));
        list.add(new NamedItem(3L, LocaleHelper.listName3));
        list.add(new NamedItem(2L, LocaleHelper.listName2));
        list.add(new NamedItem(1L, LocaleHelper.favoritesName));
        list.addAll(App.instance().getStorage().getPlaylists());
        return list;
    }

    /**
     * With `all` false, only the titles of storage playlists are returned, with no built-in names.
     */
    public List<String> getNames(boolean all){
        ArrayList<String> list = new ArrayList<String>();
        if(all) {
            list.add(LocaleHelper.listName0);
            list.add(LocaleHelper.listName4);
            list.add(LocaleHelper.listName3);
            list.add(LocaleHelper.listName2);
            list.add(LocaleHelper.favoritesName);
        }
        List<NamedItem> listData = App.instance().getStorage().getPlaylists();
        for(int i=0; i < listData.size(); i+=1)
            list.add(listData.get(i).title);
        return list;
    }

    /**
     * Removes the first entry with the given id, scanning from the end, then puts favorites first;
     * when the id is favorites itself, nothing is removed or added.
     */
    public List<NamedItem> getOtherPlaylists(long id){
        List<NamedItem> list = App.instance().getStorage().getPlaylists();
        if(id != 1L){
            for(int i = list.size(); i > 0;){
                i -= 1;
                if(list.get(i).id == id){
                    list.remove(i);
                    break;
                }
            }
            list.add(0, new NamedItem(1L, LocaleHelper.favoritesName));
        }
        return list;
    }

    public List<PlaylistEntry> getPlaylists(){
        ArrayList<PlaylistEntry> list = new ArrayList<PlaylistEntry>();

        ContentResolver resolver = context.getContentResolver();
        // `MediaUri.getMediaUri(1)` is queried for id and name, read back by column index 0 and 1.
        final Cursor cursor = query(resolver, MediaUri.getMediaUri(1),
                new String[]{MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME});
        if(cursor != null){
            int nullId = 0;
            for(;cursor.moveToNext();){
                String name = cursor.getString(1);
                // A null name is reported and replaced, so rows get "No name 1", "No name 2" and
                // so on in cursor order.
                if(name == null){
                    AppLogger.report(new NullPointerException("pl name is null..."));
                    name = "No name " + (nullId+=1);
                }
                list.add(new PlaylistEntry(cursor.getLong(0), name));
            }
            cursor.close();

        }
        return list;
    }

    public ListSource getItem(long id){
        return loadItem(id, false);
    }

    /**
     * The cache entry for the resolved list is cleared, so the freshly loaded items replace any
     * cached copy.
     */
    public Playlist resolve(Playlist source){
        Playlist list = resolveSource(source);
        App.instance().getCacheHolder().clear(list);
        return list;
    }

    /**
     * Each list kind is duplicated and given freshly queried items, so `source` itself is not
     * refilled; kind 0 reloads by `folderId`, and any unknown kind gives null.
     */
    private Playlist resolveSource(Playlist source){
        switch(source.kind()){
            case 4:
                GenrePlaylist g = ((GenrePlaylist)source).duplicate();
                g.items = App.instance().getStorage().getSongsByGenre(g.replyId);
                return g;
            case 3:
                ArtistPlaylist a = ((ArtistPlaylist)source).duplicate();
                a.items = App.instance().getStorage().getSongsByArtist(a.threadId);
                return a;
            case 1:
                FolderPlaylist f = ((FolderPlaylist)source).duplicate();
                f.items = App.instance().getStorage().getSongsByPath(f.name, f.flagged);
                return f;
            case 2:
                AlbumPlaylist l = ((AlbumPlaylist)source).duplicate();
                l.items = App.instance().getStorage().getSongsByAlbum(l.messageId);
                return l;
            case 0:
                return loadItem(((ListSource)source).folderId, false);
            default:
                return null;
        }
    }

    /**
     * Only ids 0 to 4 get a name here; ids 5 to 12 leave `name` null and, like larger ids, fall
     * through to `getPlaylistDetails`.
     */
    private ListSource loadItem(long id, boolean cacheAllowed){
        if(id <= 12) {
            String name = null;
            switch((int)id){
                case 0: name =  LocaleHelper.listName0; break;
                case 1: name = LocaleHelper.favoritesName; break;
                case 2: name = LocaleHelper.listName2; break;
                case 3: name = LocaleHelper.listName3; break;
                case 4: name = LocaleHelper.listName4; break;
            }
            if(name != null){
                return new ListSource(id, name, App.instance().getStorage().querySongsBySort(id));
            }
        }
        return App.instance().getStorage().getPlaylistDetails(id);
    }

    public void setMode(long id, int mode_0_or_1){
        App.instance().getStorage().setPlaylistOrder(id, mode_0_or_1);
    }

    /**
     * Every value is bound as a string, with `toHistory` in the integer column `cvw`; any failure
     * is swallowed and nothing is stored.
     */
    public void storeValue(long key, String value, int toHistory){
        try {
            getWritableDatabase().execSQL("INSERT OR REPLACE INTO tsw VALUES (?,?,?)", new String[]{
                    String.valueOf(key), value, String.valueOf(toHistory)
            });
        } catch(Throwable t){ }
    }

    /**
     * The key goes straight into the SQL text as a number; a missing key returns null.
     */
    public String getStoredValue(long key){
        long t = System.currentTimeMillis();
        String q = "SELECT csw FROM tsw WHERE ciw=" + key;
        Cursor cursor = getReadableDatabase().rawQuery(q, null);
        String value = null;
        if(cursor.moveToFirst()){
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    /**
     * For example, 10 time tags plus 2 other lines with 9 songs added gives `ImportResult(9, 3)`,
     * because everything not added counts as skipped; a file with no time tags creates nothing and
     * reports all its lines as skipped.
     */
    public ImportResult importFile(File source){
        LyricsSource parser = PlaylistLoader.parsePlaylist(source);
        if(parser == null) return new ImportResult(1);

        if(parser.timeTags.isEmpty()) return new ImportResult(0, parser.lines.size());

        String a[] = new String[parser.timeTags.size()];
        for(int i=0; i< parser.timeTags.size(); i+=1)
            a[i] = ((TimedEntry) parser.timeTags.get(i)).label;
        long playlistId = App.instance().getStorage().createPlaylistFromPaths(parser.source, a);
        if(playlistId < 0) return new ImportResult(2);

        int addedSize = App.instance().getStorage().getPlaylistAmount(playlistId);
        int skipped = (parser.timeTags.size() + parser.lines.size()) - addedSize;
        return new ImportResult(addedSize, skipped);
    }

    /**
     * Returns 1 on success and -1 when storage reports failure.
     */
    public int addToPlaylist(long playlistId, List<Trip> list){
        long[] a = toIdArray(list);
        boolean ok = App.instance().getStorage().addSongsToPlaylistById(playlistId, a);
        return ok? 1 : -1;
    }

    public long createPlaylistFrom(String name, List<Trip> list){
        return createPlaylist(name, list);
    }

    public long createPlaylist(String name, List<Trip> a){
        // A null or empty list still creates the playlist, just with no songs added.
        return createPlaylistByIds(name, a==null||a.isEmpty()? null : toIdArray(a));
    }

    /**
     * Returns -1 when adding the ids fails, even though `insertPlaylist` already ran.
     */
    public long createPlaylistByIds(String name, long[] ids){
        long id = App.instance().getStorage().insertPlaylist(name);
        if(ids != null && !App.instance().getStorage().addSongsToPlaylistById(id, ids))
            return -1;
        return id;
    }

    /**
     * Sends the entry's item ids in their current order together with its `priority`.
     */
    public boolean savePlaylist(ListSource entry){
        long[] a = toIdArray(entry.items);

        return App.instance().getStorage().replacePlaylist(entry.folderId, a, entry.priority);
    }

    /**
     * Returns paths in the same order as `ids`, dropping ids MediaStore did not return; it returns
     * null when the cursor is null or has no rows.
     */
    private String[] queryPaths(long[] ids){
        String paths[] = null;
        // `joinLongs` output is placed into an SQL `IN (...)` selection, so `ids` should not be
        // empty.
        String s = "" + MediaStore.Audio.Media._ID + " IN (" +
            StringUtils.joinLongs(ids) + ')';
        final Cursor cursor = queryRetry(context.getContentResolver(),
                MediaUri.getMediaUri(0), columns, s, null, null);
        if (cursor != null) {
            if(cursor.getCount() > 0){
                paths = new String[ids.length];
                // updates the shared ObjectStack state before the paths are read
                int round = 2;
                while (true) {
                    int nextRound = round - 1;
                    if (round <= 0) {
                        break;
                    }
                    int top = (Integer) ObjectStack.boxedSign(1);
                    int state;
                    resolved: {
                        deep: {
                            if (top != -3) {
                                negative: {
                                    if (top != 7) {
                                        if (top != 21) {
                                            if (top != 1) {
                                                if (top == 2) {
                                                    break negative;
                                                }
                                            } else if (ObjectStack.getLevel() > 0) {
                                                round = nextRound;
                                                state = 2;
                                                break resolved;
                                            }
                                            round = nextRound;
                                            state = 0;
                                            break resolved;
                                        }
                                        round = nextRound;
                                        state = 0;
                                        break deep;
                                    }
                                }
                                if (ObjectStack.getLevel() < 0) {
                                    state = 3;
                                } else {
                                    state = 0;
                                }
                            } else {
                                state = 0;
                            }
                        }
                        if (ObjectStack.getLevel() < -32) {
                            state = 4;
                        }
                    }
                    ObjectStack.setLevel(state);
                }
                // Each row is matched to the first equal id by a linear scan, so the work grows
                // with rows times ids.
                for(;cursor.moveToNext();){
                    long id = cursor.getLong(0);
                    for(int i=0; i<ids.length; i+=1){
                        if(id == ids[i]) {
                            paths[i] = cursor.getString(1);
                            break;
                        }
                    }
                }
                // Compacts in place while keeping order: `[p5, null, p7]` becomes `[p5, p7]`, then
                // the array is cut to length 2.
                int count = 0;
                for(int i=0; i< paths.length; i+=1){
                    String path = paths[i];
                    if(path != null) paths[count++] = path;
                }
                if(count < paths.length)
                    paths = Arrays.copyOfRange(paths, 0, count);
            }
            cursor.close();
        }
        return paths;
    }

    /**
     * Playlists with no members are skipped; if paths come back null for one playlist, the method
     * stops with false, and playlists already created stay created.
     */
    public boolean syncPlaylists(List<PlaylistEntry> list){

        ContentResolver resolver = context.getContentResolver();
        for(PlaylistEntry p : list){
            long[] ids = queryAudioIds(resolver, p.id);

            if(ids == null) continue;
            String[] paths = queryPaths(ids);
            if(paths == null) return false;;
            App.instance().getStorage().createPlaylistFromPaths(p.name, paths);
        }
        return  true;
    }


    /**
     * The storage delete is tried only after `canDeleteFile` approves the file.
     */
    public ItemState checkState(DocumentFile file, Trip i){
        ItemState s = new ItemState();
        if(StorageUtils.canDeleteFile(file, i)){
            s.matched = true;
            if(App.instance().getStorage().deleteSongsByFileIds(new long[]{i.rowId}))
                s.inPlaylist = true;
        }
        return  s;
    }

    public static PlaylistDb getInstance(Context context){
        if(instance == null) synchronized (lock){
            if(instance == null){
                instance = new PlaylistDb(context.getApplicationContext());
            }
        }
        return instance;
    }

    /**
     * Reads member audio ids of a playlist on the "external" volume in its default member order;
     * it returns null when the cursor is null or there are no members.
     */
    private long[] queryAudioIds(ContentResolver r, long id){
        final Cursor cursor = queryRetry(r, MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                null, null,
                MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
        long[] list = null;
        if(cursor != null){
            int c = cursor.getCount();
            if(c > 0){
                list = new long[c];
                // The array is sized from `getCount`, and the loop stops when the cursor runs out.
                for(int i=0; cursor.moveToNext(); i+=1){
                    list[i] = cursor.getLong(0);
                }
            }
            cursor.close();
        }
        return list;
    }

}
