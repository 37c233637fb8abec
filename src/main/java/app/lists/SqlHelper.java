package app.lists;

import java.util.List;

import app.adapter.ItemRow;
import app.model.TextRecord;

/** SQL text pieces and the folder-list clean-up of SongDatabase. */
public final class SqlHelper {
    /** "?,?,?" with n marks. */
    public static String placeholders(int n) {
        return repeat("?", n);
    }

    /** n copies of s joined by commas. */
    public static String repeat(String s, int n) {
        // The capacity covers n copies and n-1 commas. An n of 0 gives an empty string.
        StringBuilder sb = new StringBuilder(n * (s.length() + 1));
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Drops each folder (sorted by path) whose songs all lie in the one sub-folder that follows it, so that a chain
     * of folders holding nothing else shows once, as its deepest folder.
     */
    public static void compactList(List<TextRecord> list) {
        // Walks from the end, so a removal moves the next item down to i and the chain keeps
        // collapsing. Example: "a/", "a/b/", "a/b/c/", all with count 5, end as "a/b/c/".
        for (int i = list.size() - 2; i >= 0; i--) {
            TextRecord a = list.get(i), b = list.get(i + 1);
            // Equal counts mean no song of a lies outside b.
            if (a.count == b.count && b.key.startsWith(a.key)) list.remove(i);
        }
    }

    /** The same clean-up for the rows of the folder tree. */
    public static void normalizeList(List<ItemRow> list) {
        for (int i = list.size() - 2; i >= 0; i--) {
            ItemRow a = list.get(i), b = list.get(i + 1);
            if (a.trackNumber == b.trackNumber && b.path.startsWith(a.path)) list.remove(i);
        }
    }
}
