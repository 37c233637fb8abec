/*
 * Represents a playlist keyed by a reply id with its reply text, stored as the id, a comma and the
 * text under kind 4, which Playlist.parse routes here.
 */
package app.locator;

public class GenrePlaylist extends Playlist {
    public final long replyId;
    public String replyText;

    public GenrePlaylist(long replyId, String replyText) {
        this.replyId = replyId;
        this.replyText = replyText;
    }

    protected static GenrePlaylist decode(String text) {
        int commaIndex = text.indexOf(',');
        long replyId = -1;

        if(commaIndex > -1) {
            try {
                replyId = Long.parseLong(text.substring(0, commaIndex));
            }catch(NumberFormatException e){
            }

            // Splitting at the first comma keeps any commas in the reply text. An id that cannot
            // be parsed stays -1, so "abc,hi" gives (-1, "hi").
            return new GenrePlaylist(replyId, text.substring(commaIndex + 1));
        }

        return new GenrePlaylist(-1, "");
    }

    @Override
    public boolean isSameAs(Playlist other) {
        if(other == this){
            return true;
        }

        // Only replyId decides sameness; replyText is ignored.
        return (other instanceof GenrePlaylist) && ((GenrePlaylist)other).replyId == this.replyId;
    }

    @Override
    public int kind() {
        return 4;
    }

    @Override
    protected String payload() {
        return "" + this.replyId + "," + this.replyText;
    }

    @Override
    public GenrePlaylist duplicate() {
        return new GenrePlaylist(replyId, replyText);
    }

    @Override
    public String text() {
        return replyText;
    }
}
