package app.files;

import java.util.List;

/** Where an album's art may be found: its folders (names) and its songs' files (paths). */
public class AlbumPaths {
    /**
     * Raw lists: the element types rest on whoever fills them.
     */
    public List names;
    public List paths;
}
