/*
 * Sorts, filters and reorders lists of Trip rows. sortBy maps a sort code to one of the static
 * comparators. Those comparators chain into shared tie-break helpers and into the natural string
 * comparison compareNaturalWithExtension. The public flags useTrackNumber and ratingTieBreak are
 * read on every comparison and change those chains. The filters never remove rows: they set each
 * Trip's dirty flag to true for a miss and false for a match, then return the same list.
 * getSortLabel and isSortableColumn supply short labels for sort codes 0, 1, 2, 3 and 8.
 */
package app.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mr.dzianis.music_player.App;

import app.locator.Playlist;
import app.model.ObjectStack;
import app.model.Trip;
import text.SortOrders;
import text.StringMatcher;

// Flags, comparators and list sort/filter helpers.
public abstract class AppFlags {
    /**
     * When true, rows with equal shortName are ordered by rank through
     * compareTrackNumberThenTitle; when false, by serviceId.
     */
    public static boolean useTrackNumber = true;
    /**
     * When true, rows with equal headsign are ordered by year, larger first, before the artist
     * chain; it is read on each comparison.
     */
    public static boolean ratingTieBreak = false;

    /**
     * Orders by getYear with the larger year first; ties pass to compareArtistThenTrack.
     */
    private static final Comparator byRating = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            return compareRating(a, b);
        }
    };
    /**
     * Natural order of serviceId, where runs of digits compare by numeric value.
     */
    private static final Comparator byTitle = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            return compareNatural(a.serviceId, b.serviceId);
        }
    };
    /**
     * Orders by headsign, then by year or by artist depending on ratingTieBreak.
     */
    private static final Comparator byAlbum = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            return compareAlbum(a, b);
        }
    };

    /**
     * Orders by shortName, then by rank or by serviceId depending on useTrackNumber.
     */
    private static final Comparator byArtist = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            return compareArtist(a, b);
        }
    };
    private static final Comparator byTrackNumber = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            // Ascending sequence; equal values fall back to serviceId so equal numbers still get a
            // stable text order.
            int aa = a.sequence;
            int bb = b.sequence;
            return aa == bb ? SortOrders.compareStrings(a.serviceId, b.serviceId) : aa > bb ? 1 : -1;
        }
    };

    private static final Comparator byDateAdded = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            // Larger startTime first: aa < bb returns 1, which puts b ahead.
            long aa = a.startTime;
            long bb = b.startTime;
            return aa == bb ? SortOrders.compareStrings(a.serviceId, b.serviceId) : aa < bb ? 1 : -1;
        }
    };

    private static final Comparator byDuration = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            // Larger endTime() first, with ties ordered by serviceId.
            return a.endTime() == b.endTime() ? SortOrders.compareStrings(a.serviceId, b.serviceId) : a.endTime() < b.endTime() ? 1 : -1;
        }
    };

    private static final Comparator byPosition = new Comparator<Trip>() {
        @Override
        public int compare(Trip a, Trip b) {
            // Ascending rank, computed by subtraction.
            return a.rank - b.rank;
        }
    };

    /**
     * Natural order of getStopId with the part after its last '.' compared last, then natural
     * order of getRouteName.
     */
    private static final Comparator byName = (Comparator<Trip>) (a, b) -> compareNamesNatural(a, b);

    static int compareArtist(Trip a, Trip b) {
        return compareArtistThenTrack(a, b);
    }

    static int compareAlbum(Trip a, Trip b) {
        return compareAlbumThenArtist(a, b);
    }

    static int compareRating(Trip a, Trip b) {
        return compareRatingThenArtist(a, b);
    }

    /**
     * Clears the dirty flag on every row; applyFilter calls this for a null or empty query so
     * every row counts as a match.
     */
    public static void deselectAll(List<Trip> trips) {
        for (Trip trip : trips) {
            trip.setDirty(false);
        }
    }

    private static int compareArtistThenTrack(Trip a, Trip b) {
        int result = SortOrders.compareStrings(a.shortName, b.shortName);
        // An equal shortName falls to rank order when useTrackNumber is set, otherwise straight to
        // serviceId.
        return result == 0 ? (useTrackNumber ? compareTrackNumberThenTitle(a, b) : SortOrders.compareStrings(a.serviceId, b.serviceId)) : result;
    }

    private static int compareAlbumThenArtist(Trip a, Trip b) {
        int result = SortOrders.compareStrings(a.headsign, b.headsign);
        return result == 0 ? (ratingTieBreak ? compareRatingThenArtist(a, b) : compareArtistThenTrack(a, b)) : result;
    }

    private static int compareTrackNumberThenTitle(Trip a, Trip b) {
        int aa = a.rank;
        int bb = b.rank;
        // Rank decides only when the ranks differ and at least one is 1 or more. Ranks 3 and 5
        // give -2, while 3 against 0 gives -1, so a positive rank comes before a zero or negative
        // one. Equal ranks, or ranks both 0 or below, fall to serviceId.
        if (aa != bb && (aa >= 1 || bb >= 1)) {
            if (aa > 0 && bb > 0) {
                return aa - bb;
            }
            return aa >= bb ? -1 : 1;
        }
        return SortOrders.compareStrings(a.serviceId, b.serviceId);
    }

    // compare strings numeric or natural way
    public static int compareNatural(String s1, String s2) {
        return compareNaturalWithExtension(s1, s2, false);
    }

    /**
     * Walks both strings in step. Digit runs found in both are compared by value, and other
     * characters go through SortOrders.compareFull. With isFile, l12 and l22 mark the last '.',
     * and a name with no dot counts as all base.
     */
    public static int compareNaturalWithExtension(String s1, String s2, boolean isFile) {
        int l1 = s1.length();
        int l2 = s2.length();
        int l12 = isFile ? s1.lastIndexOf('.') : l1;
        int l22 = isFile ? s2.lastIndexOf('.') : l2;
        if (l12 < 0) {
            l12 = l1;
        }
        if (l22 < 0) {
            l22 = l2;
        }
        int onlyFf1 = 0;
        int onlyFf2 = 0;
        int i1 = 0;
        int i2 = 0;
        while (i1 < l1 && i2 < l2) {
            // Once either side reaches its extension, the base lengths minus the leading zeros
            // skipped so far decide. After an equal 'a', "a.txt" returns 1 - 2 and sorts before
            // "ab.txt".
            if ((i1 >= l12 || i2 >= l22) && l12 - onlyFf1 != (l22 - onlyFf2)) {
                return l12 - onlyFf1 - (l22 - onlyFf2);
            }
            char c1 = s1.charAt(i1);
            char c2 = s2.charAt(i2);
            if (c1 >= '0' && c1 <= '9' && c2 >= '0' && c2 <= '9') {
                // digit runs: compare their length without leading zeros, then digit by digit
                int i12 = i1 + 1;
                int i22 = i2 + 1;
                // bf1 and bf2 stay true while only zeros have been seen; numb1 and numb2 count
                // those leading zeros, including the first digit when it is '0'.
                boolean bf1 = c1 == '0';
                boolean bf2 = c2 == '0';
                int[] numb1 = {0};
                int[] numb2 = {0};
                if (bf1) {
                    numb1[0] = 1;
                }
                if (bf2) {
                    numb2[0] = 1;
                }
                // A digit run ends at the first non-digit or at the extension boundary, not at the
                // string end.
                while (i12 < l12) {
                    char d1 = s1.charAt(i12);
                    if (d1 < '0' || d1 > '9') {
                        break;
                    }
                    i12++;
                    if (bf1) {
                        if (d1 == '0') {
                            numb1[0]++;
                        } else {
                            bf1 = false;
                        }
                    }
                }
                while (i22 < l22) {
                    char d2 = s2.charAt(i22);
                    if (d2 < '0' || d2 > '9') {
                        break;
                    }
                    i22++;
                    if (bf2) {
                        if (d2 == '0') {
                            numb2[0]++;
                        } else {
                            bf2 = false;
                        }
                    }
                }
                // Counts significant digits per run: for "007" numb1 is 2 and numb11 is 1, and for
                // "10" numb22 is 2, so the shorter significant run is the smaller number and 1 - 2
                // = -1 results.
                int numb11 = i12 - i1 - numb1[0];
                int numb22 = i22 - i2 - numb2[0];
                if (numb11 != numb22) {
                    int passes = 2;
                    while (passes > 0) {
                        int level;
                        int value = (Integer) ObjectStack.boxedSign(1);
                        switch (value) {
                            case -3:
                                level = 0;
                                if (ObjectStack.getLevel() < -32) {
                                    level = 4;
                                }
                                break;
                            case 2:
                            case 7:
                                level = ObjectStack.getLevel() < 0 ? 3 : 0;
                                if (ObjectStack.getLevel() < -32) {
                                    level = 4;
                                }
                                break;
                            case 21:
                                passes--;
                                level = 0;
                                if (ObjectStack.getLevel() < -32) {
                                    level = 4;
                                }
                                break;
                            case 1:
                                passes--;
                                level = ObjectStack.getLevel() > 0 ? 2 : 0;
                                break;
                            default:
                                passes--;
                                level = 0;
                                break;
                        }
                        ObjectStack.setLevel(level);
                    }
                    return numb11 - numb22;
                }
                if (numb1[0] > 0) {
                    // Skips leading zeros but keeps one when the run is all zeros. For "007" keep
                    // is 0 and i1 moves 2 places to '7'; for "000" keep is 1 and i1 lands on the
                    // last '0'.
                    int keep = i1 + numb1[0] < i12 ? 0 : 1;
                    if (keep != numb1[0]) {
                        i1 += numb1[0] - keep;
                        c1 = s1.charAt(i1);
                    }
                }
                if (numb2[0] > 0) {
                    int keep = i2 + numb2[0] < i22 ? 0 : 1;
                    if (keep != numb2[0]) {
                        i2 += numb2[0] - keep;
                        c2 = s2.charAt(i2);
                    }
                }
                // Both runs now have the same significant length, so they are compared digit by
                // digit. The loop stops at the end of a run with the index on its last digit, and
                // the i1++ and i2++ below step past it.
                while (c1 == c2) {
                    int next1 = i1 + 1;
                    if (next1 >= i12) {
                        break;
                    }
                    int next2 = i2 + 1;
                    if (next2 >= i22) {
                        break;
                    }
                    c1 = s1.charAt(next1);
                    c2 = s2.charAt(next2);
                    i1 = next1;
                    i2 = next2;
                }
                if (c1 != c2) {
                    return c1 - c2;
                }
                // The skipped zeros are added here so the base-length check compares lengths
                // without them. "a01.txt" and "a1.txt" then count as equal, their extensions
                // match, and l1 - l2 = 1 puts "a1.txt" first.
                onlyFf1 += numb1[0];
                onlyFf2 += numb2[0];
            } else {
                // Non-digit characters, or a digit facing a non-digit, are compared by
                // SortOrders.compareFull.
                int come = SortOrders.compareFull(c1, c2);
                if (come != 0) {
                    return come;
                }
            }
            i1++;
            i2++;
        }
        // One string ended while all else was equal: the shorter sorts first, and the result is 0
        // only when both lengths match.
        return l1 - l2;
    }

    private static int compareRatingThenArtist(Trip a, Trip b) {
        // Year descending through b - a; equal years fall to the artist chain.
        return a.getYear() == b.getYear() ? compareArtistThenTrack(a, b) : b.getYear() - a.getYear();
    }

    /**
     * Gives a short label for a row under a sort code, or null when the row, its field or the code
     * yields none; the codes handled match isSortableColumn.
     */
    public static String getSortLabel(Trip t, int column) {
        if (t != null) {
            if (column == 0) {
                return firstChar(t.serviceId);
            } else if (column == 1) {
                return firstChar(t.headsign);
            } else if (column == 2) {
                return firstChar(t.shortName);
            } else if (column == 3) {
                return t.getYear() > 0 ? String.valueOf(t.getYear()) : null;
            } else if (column == 8) {
                String s = t.getStopId();
                if (s.isEmpty()) {
                    return null;
                }
                int i = 1;
                // A leading digit run of up to 4 characters becomes the label, so "2021 Live"
                // gives "2021" and "12345" gives "1234"; otherwise only the first character is
                // used.
                if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
                    while (i < 4 && s.length() > i && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                        i++;
                    }
                }
                return t.getStopId().substring(0, i);
            }
        }
        return null;
    }

    public static boolean isSortableColumn(int column) {
        return column == 0 || column == 1 || column == 2 || column == 3 || column == 8;
    }

    public static List filterByQuery(Playlist p, String query) {
        // Searches the file name and folder instead of the text fields only when the playlist has
        // kind 1 and the cache holder reports a count of 8 for it.
        return applyFilter(p.items, query, p.hasKind(1) && App.instance().getCacheHolder().getCount(p) == 8);
    }

    public static List filterList(List items, String query) {
        return applyFilter(items, query, false);
    }

    private static List applyFilter(List items, String query, boolean searchInPath) {
        // A miss sets dirty to true and a match sets it to false, and the same list object is
        // returned.
        if (query == null || query.isEmpty()) {
            deselectAll(items);
        } else if (searchInPath) {
            for (Trip t : (List<Trip>) items) {
                boolean contains = StringMatcher.matches(t.getStopId(), query);
                if (!contains) {
                    String path = t.getRouteName();
                    // Takes the last folder name from a path that ends in one separator: for
                    // "/music/rock/", pos2 is 6 and the substring is "rock".
                    int pos2 = path.lastIndexOf('/', path.length() - 2);
                    contains = StringMatcher.matches(path.substring(pos2 + 1, path.length() - 1), query);
                }
                t.setDirty(!contains);
            }
        } else {
            for (Trip t : (List<Trip>) items) {
                // A hit in serviceId, headsign or shortName clears the flag.
                t.setDirty(!(StringMatcher.matches(t.serviceId, query) || StringMatcher.matches(t.headsign, query) || StringMatcher.matches(t.shortName, query)));
            }
        }
        return items;
    }

    private static String firstChar(String s) {
        return (s == null || s.length() <= 0) ? null : s.substring(0, 1);
    }

    /**
     * Unknown codes, 4 among them, return without touching the list; code 0 keeps byTitle.
     */
    public static void sortBy(int first, List rows) {
        Comparator c = byTitle;
        if (first == 0) {
            // already assigned
        } else if (first == 1) {
            c = byAlbum;
        } else if (first == 2) {
            c = byArtist;
        } else if (first == 3) {
            c = byRating;
        } else if (first == 5) {
            c = byTrackNumber;
        } else if (first == 6) {
            c = byDateAdded;
        } else if (first == 7) {
            c = byDuration;
        } else if (first == 8) {
            c = byName;
        } else if (first == 20) {
            c = byPosition;
        } else {
            return;
        }
        // Collections.sort can throw when a comparator breaks its contract or an element is not a
        // Trip. In that case the list is re-sorted by title after logging, and a second failure is
        // swallowed.
        try {
            Collections.sort(rows, c);
        } catch (Throwable err) {
            UiUtils.showToastWithGravity(LocaleHelper.appTitle + ": Sorting failed: " + first, 48);
            AppLogger.log(6, "T", "Sorting failed: type: " + first + ", size: " + rows.size());
            AppLogger.logError(err);
            try {
                Collections.sort(rows, byTitle);
            } catch (Throwable ignored) {
            }
        }
    }

    private static int compareNamesNatural(Trip a, Trip b) {
        // Compares file names with the part from the last '.' checked after the base; equal names
        // fall to the route name.
        int comRes = compareNaturalWithExtension(a.getStopId(), b.getStopId(), true);
        return comRes == 0 ? compareNatural(a.getRouteName(), b.getRouteName()) : comRes;
    }

    /**
     * Moves one element by adjacent swaps, so the elements in between shift by one: moving from 1
     * to 3 on [A, B, C, D] gives [A, C, D, B]. Both indices must be in range, and equal indices
     * change nothing.
     */
    public static void moveElement(List<Trip> list, int from, int to) {
        if (from < to) {
            while (from < to) {
                Collections.swap(list, from, from + 1);
                from++;
            }
            return;
        }
        while (from > to) {
            Collections.swap(list, from, from - 1);
            from--;
        }
    }
}
