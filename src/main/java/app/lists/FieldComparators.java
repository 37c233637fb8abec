/*
 * Holds shared comparators for sorting lists. Title comparisons ignore case, while folder records
 * and folder-tree rows compare their paths exactly.
 */
package app.lists;

import java.util.Comparator;

import app.adapter.AlbumEntry;
import app.adapter.ItemRow;
import app.adapter.NamedItem;
import app.model.TextRecord;

/** The orders of SongDatabase's lists. */
public final class FieldComparators {
    private static final Comparator<String> TEXT = String.CASE_INSENSITIVE_ORDER;

    /**
     * Uses natural String order, which is case-sensitive, so a folder's path sorts before any path
     * that extends it.
     */
    public static final Comparator<TextRecord> textRecords = (a, b) -> a.key.compareTo(b.key);
    public static final Comparator<ItemRow> pathItems = (a, b) -> a.path.compareTo(b.path);
    /** By album title. */
    public static final Comparator<AlbumEntry> albumsDefault = (a, b) -> TEXT.compare(a.title, b.title);
    /** By artist, then album title. */
    public static final Comparator<AlbumEntry> albumsAlt = (a, b) -> {
        int r = TEXT.compare(a.subtitle, b.subtitle);
        return r != 0 ? r : TEXT.compare(a.title, b.title);
    };
    /** Most songs first, then by name. */
    public static final Comparator<NamedItem> artistsByCount = (a, b) -> {
        // The arguments are swapped to give descending counts, so 12 songs comes before 3. Equal
        // counts fall back to the case-insensitive name.
        int r = Integer.compare(b.count, a.count);
        return r != 0 ? r : TEXT.compare(a.title, b.title);
    };
    public static final Comparator<NamedItem> genresByCount = artistsByCount;
    public static final Comparator<NamedItem> playlists = (a, b) -> TEXT.compare(a.title, b.title);
}
