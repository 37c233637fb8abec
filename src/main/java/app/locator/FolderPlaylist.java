/*
 * Represents a playlist built from a named path plus a flag, stored under kind 1 as one flag digit
 * followed by the name. A hash of the name is computed once at construction, and isSameAs uses it
 * as a quick reject before it compares the flag and the name.
 */
package app.locator;

import app.util.DensityUtils;
import app.util.StorageUtils;

public class FolderPlaylist extends Playlist {

    public String name;
    public boolean flagged;
    public final long hash;

    public FolderPlaylist(String name, boolean flagged) {
        this.name = name;
        this.flagged = flagged;
        this.hash = DensityUtils.hashString(name);
    }

    protected static FolderPlaylist decode(String text) {
        boolean flagged = false;

        if(text.length() > 0) {
            try {
                // Any digit other than 0 sets the flag. A non-digit first char leaves the flag
                // false, yet that char is still dropped from the name below: "1/a/b" gives a
                // flagged "/a/b" and "x/a" gives an unflagged "/a".
                flagged = Integer.parseInt(text.substring(0, 1)) != 0;
            }catch(NumberFormatException e){
            }

            return new FolderPlaylist(text.length() > 1 ? text.substring(1) : "", flagged);
        }else {
            return new FolderPlaylist("", false);
        }
    }

    @Override
    public boolean isSameAs(Playlist other) {
        if(other == this) {
            return true;
        }

        if((other instanceof FolderPlaylist)) {
            FolderPlaylist castItem = (FolderPlaylist)other;
            // Equal only when hash, flag and exact name all match; the name is compared too
            // because a long hash of arbitrary strings cannot be unique.
            return !(castItem.hash != this.hash || castItem.flagged != this.flagged || !castItem.name.equals(this.name));
        }else {
            return false;
        }
    }

    @Override
    public int kind() {
        return 1;
    }

    @Override
    protected String payload() {
        return "" + (flagged ? "1" : "0") + name;
    }

    @Override
    public FolderPlaylist duplicate() {
        return new FolderPlaylist(name, flagged);
    }

    @Override
    public String text() {
        // The shown text is what StorageUtils.getFileName returns for the stored name, not the
        // full name.
        return StorageUtils.getFileName(this.name);
    }
}
