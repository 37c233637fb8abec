package app.adapter;

/** An album row: title, artist (subtitle) and song count. */
public class AlbumEntry extends NamedItem {
    public final String subtitle;

    public AlbumEntry(long id, String title, String subtitle, int count) {
        // The song count goes to NamedItem; duration starts at 0.
        super(id, title, count, 0L);
        this.subtitle = subtitle;
    }
}
