package app.adapter;

/** A genre row: name and song count. */
public class GenreEntry extends NamedItem {
    public GenreEntry(long id, String title, int count) {
        super(id, title, count, 0L);
    }
}
