package app.files;

/** A folder of the library: its paths row id and its path (with a trailing '/'). */
public class FolderItem {
    public final long id;
    /**
     * With the trailing '/', a prefix test matches only real sub-folders, not names that merely
     * start alike.
     */
    public final String path;

    public FolderItem(long id, String path) {
        this.id = id;
        this.path = path;
    }
}
