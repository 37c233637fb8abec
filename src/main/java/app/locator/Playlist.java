/*
 * Base type for the playlist kinds, each identified by a one-digit kind and a payload string of
 * its own. keyOf writes the kind digit followed by the payload, and parse reads that digit to pick
 * the subclass decoder for the rest, so a key turns back into an equivalent playlist. The
 * remaining helpers test the kind and, for kind 0, the ListSource folder id.
 */
package app.locator;

import flags.Flags;
import java.util.Collections;
import java.util.List;

public abstract class Playlist {
    /**
     * Defaults to a shared immutable empty list, so code that needs entries assigns a new list
     * here instead of adding to this one.
     */
    public List items = Collections.emptyList();

    public static Playlist parse(String text) {
        if(text == null || text.isEmpty())
            return new ListSource(0L);

        final Playlist source;
        // Only the first char selects the kind. A non-digit there makes Integer.parseInt throw,
        // which is not caught here, while the digits 5 to 9 fall to the default.
        switch(Integer.parseInt(text.substring(0, 1))) {
            case 0: {
                source = ListSource.decode(text.substring(1));
                break;
            }
            case 1: {
                source = FolderPlaylist.decode(text.substring(1));
                break;
            }
            case 2: {
                source = AlbumPlaylist.decode(text.substring(1));
                break;
            }
            case 3: {
                source = ArtistPlaylist.decode(text.substring(1));
                break;
            }
            case 4: {
                source = GenrePlaylist.decode(text.substring(1));
                break;
            }
            default: {
                source = new ListSource(0L);
            }
        }

        return source;
    }

    public static String keyOf(Playlist playlist) {
        // Example: an ArtistPlaylist with id 42 and label "Bob" gives "342,Bob", which parse sends
        // to case 3 with "42,Bob".
        return "" + playlist.kind() + playlist.payload();
    }

    protected abstract String payload();
    public abstract boolean isSameAs(Playlist other);
    public abstract int kind();
    public abstract Playlist duplicate();
    public abstract String text();

    public boolean isZeroFlag() {
        // The cast relies on kind 0 meaning ListSource, as it does for the subclasses shown.
        return isKindZero() && Flags.isSpecial(((ListSource)this).folderId);
    }

    public boolean hasKind(int kind) {
        return kind() == kind;
    }

    public boolean isKindZero(){
        return kind() == 0;
    }

    public boolean hasId(long id) {
        return isKindZero() && ((ListSource)this).folderId == id;
    }

    public boolean isSmallId() {
        return isKindZero() && Flags.isSmall(((ListSource)this).folderId);
    }

    public boolean isSpecial() {
        return isKindZero() && Flags.isSpecial(((ListSource)this).folderId);
    }

    public boolean kindDiffers(int kind) {
        return kind() != kind;
    }
}
