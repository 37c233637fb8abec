package app.adapter;

/** A row of the library's lists (playlists; the base of the album, artist and genre rows): id, name, song count. */
public class NamedItem {
    public final long id;
    public final String title;
    /**
     * Unlike id and title, count and duration can be filled in after the row is made.
     */
    public int count;
    public long duration;

    public NamedItem(long id, String title) {
        // Count and duration start at 0.
        this(id, title, 0, 0L);
    }

    public NamedItem(long id, String title, int count, long duration) {
        this.id = id;
        this.title = title;
        this.count = count;
        this.duration = duration;
    }
}
