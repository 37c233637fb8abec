package app.adapter;

/** An artist row: name and song count. */
public class AlbumItem extends NamedItem {
    public AlbumItem(long id, String title, int art, int count) {
        // Duration starts at 0 until a caller sets it.
        super(id, title, count, 0L);
    }
}
