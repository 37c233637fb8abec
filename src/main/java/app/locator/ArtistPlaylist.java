/*
 * Represents a playlist keyed by a thread id with a display label, stored as the id, a comma and
 * the label under kind 3, which Playlist.parse routes here.
 */
package app.locator;

public class ArtistPlaylist extends Playlist {
    public final long threadId;
    public final String label;

    public ArtistPlaylist(long threadId, String label) {
        this.threadId = threadId;
        this.label = label;
    }

    protected static ArtistPlaylist decode(String text) {
        int commaIndex = text.indexOf(',');
        long threadId = -1;

        if(commaIndex > -1) {
            try {
                threadId = Long.parseLong(text.substring(0, commaIndex));
            }catch(NumberFormatException e){
            }

            // Only the first comma splits, so a label may itself contain commas. An id that fails
            // to parse stays -1 while the label is still kept, e.g. "x,Rock" gives (-1, "Rock").
            return new ArtistPlaylist(threadId, text.substring(commaIndex + 1));
        }

        return new ArtistPlaylist(-1, "");
    }

    @Override
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }

        // Equal thread ids mean the same playlist, whatever the labels.
        return (other instanceof ArtistPlaylist) && ((ArtistPlaylist)other).threadId == this.threadId;
    }

    @Override
    public int kind() {
        return 3;
    }

    @Override
    protected String payload() {
        return "" + this.threadId + "," + this.label;
    }

    @Override
    public ArtistPlaylist duplicate() {
        return new ArtistPlaylist(threadId, label);
    }

    @Override
    public String text() {
        return label;
    }
}
