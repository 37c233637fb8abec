/*
 * Maps a playlist to a sort code and persists changes to it. List kinds 1–4 and folders 0 and 4
 * use slots of a static six-entry array, saved through AppPrefs as a string of raw char codes.
 * Folders with an id above 12 keep their own value in PlaylistDb. getCount resolves the code, and
 * clear sorts the items by it through AppFlags.sortBy.
 */
package app.util;

import android.content.Context;

import app.locator.ListSource;
import app.locator.Playlist;
import mr.dzianis.music_player.PlaylistDb;

public class SortOrderSetting implements ValueAccessor {
    private Context context;
    
    /**
     * Static, so all instances share it and each constructor's prefs load overwrites it. Slots: 0
     * kind 1, 1 kind 2, 2 kind 3, 3 kind 4, 4 folder 0, 5 folder 4.
     */
    private static short[] sortKeys = { 0, 20, 2, 1, 0, 6 };
    private static final int SORT_KEY_COUNT = sortKeys.length;
    
    public SortOrderSetting(Context context) {
        this.context = context;
        String sk = AppPrefs.getSorting();
        int n = Math.min(sk.length(), SORT_KEY_COUNT);
        for (int i = 0; i < n; i++)
            sortKeys[i] = (short) Math.max(0, Math.min((short) sk.charAt(i), 9));
        AppFlags.ratingTieBreak = AppPrefs.getPrefs().getBoolean("p_sort_year_album", false);
    }
    
    @Override
    public int getValue(Playlist playlist) {
        int ret = getCount(playlist);
        // Kind 2 reports -1 here, although getCount gives it 20.
        if (playlist.kind() == 2) ret = -1;
        return ret;
    }
    
    @Override
    public void setValue(Playlist playlist, int value) {
        int i = -1;
        int k = playlist.kind();
        if (k == 0) {
            long id = ((ListSource) playlist).folderId;
            // Ids above 12 are saved per playlist; folder ids 1–12 other than 4 map to no slot and
            // are ignored.
            if (id > 12) {
                PlaylistDb.getInstance(context).setMode(id, value);
                return;
            } else if (id == 0L) {
                i = 4;
            } else if (id == 4L) {
                i = 5;
            }
        } else if (k == 1) {
            i = 0;
        } else if (k == 2) {
            i = 1;
        } else if (k == 3) {
            i = 2;
        } else if (k == 4) {
            i = 3;
        }
        if (i > -1) {
            // Stored unclamped, so a value above 9 is read back as 9 by the next constructor.
            sortKeys[i] = (short) value;
            StringBuilder sb = new StringBuilder(SORT_KEY_COUNT);
            for (short code : sortKeys) {
                sb.append((char) code);
            }
            AppPrefs.setSorting(sb.toString());
        }
    }
    
    @Override
    public void clear(Playlist playlist) {
        AppFlags.sortBy(getCount(playlist), playlist.items);
    }
    
    @Override
    public int getCount(Playlist playlist) {
        int ret = 0;
        int k = playlist.kind();
        if (k == 0) {
            long id = ((ListSource) playlist).folderId;
            if (id > 12)
                ret = ((ListSource) playlist).priority;
            else if (id == 0L)
                ret = sortKeys[4];
            else if (id == 4L)
                ret = sortKeys[5];
            else
                ret = -1;
        } else if (k == 1) {
            ret = sortKeys[0];
        } else if (k == 2) {
            // Kind 2 always sorts by 20, whatever sortKeys[1] holds.
            ret = 20;
        } else if (k == 3) {
            ret = sortKeys[2];
        } else if (k == 4) {
            ret = sortKeys[3];
        }
        return ret;
    }
}
