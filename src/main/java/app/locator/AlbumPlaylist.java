/*
 * Represents a playlist tied to a message id, with a subject and a body, and converts it to and
 * from a compact string. decode parses what payload writes: the id, a comma, one char holding the
 * subject length, the subject, then the body. Playlist.keyOf puts kind 2 in front, and
 * Playlist.parse sends that prefix back here.
 */
package app.locator;

public class AlbumPlaylist extends Playlist {
    public final long messageId;
    public String subject;
    public String body;

    public AlbumPlaylist(long messageId, String subject, String body) {
        this.messageId = messageId;
        this.subject = subject;
        this.body = body;
    }

    protected static AlbumPlaylist decode(String text) {
        int commaIndex = text.indexOf(',');

        // Without a comma there is no id, so an empty playlist with id -1 is returned.
        if(commaIndex <= -1)
            return new AlbumPlaylist(-1, "", "");

        // Stays -1 when the id text is not a number, and the guard below then rejects the text.
        long messageId = -1;

        try {
            messageId = Long.parseLong(text.substring(0, commaIndex));
        }catch(NumberFormatException e){
        }

        int subjectStart;
        String subject;

        // The subject's length is stored as a single char right after the comma
        if(messageId > -1 && text.length() > commaIndex + 1 &&
                text.length() > (commaIndex + 1) + (short)text.charAt(commaIndex + 1)) {

            // Example: for "12," then a char of value 5, then "helloBODY", the comma is at 2, so
            // subjectStart is 4, the subject is "hello" and the body is "BODY". The guard needs
            // the text to be longer than comma + 1 + length, which keeps the subject's end inside
            // the text.
            int subjectLength = (short)text.charAt(commaIndex + 1);
            subjectStart = commaIndex + 2;
            subject = text.substring(subjectStart, subjectStart + subjectLength);
            return new AlbumPlaylist(messageId, subject, text.substring(subjectStart + subjectLength));
        }else {
            return new AlbumPlaylist(-1, "", "");
        }
    }

    @Override
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }

        // Sameness rests on messageId alone, so subject and body may differ.
        return (other instanceof AlbumPlaylist) && ((AlbumPlaylist)other).messageId == this.messageId;
    }

    @Override
    public int kind() {
        return 2;
    }

    @Override
    protected String payload() {
        // The subject length is written as one char, the form decode reads back to split the
        // subject from the body.
        return "" + this.messageId + "," + (char)this.subject.length() + this.subject + this.body;
    }

    @Override
    public AlbumPlaylist duplicate() {
        return new AlbumPlaylist(messageId, subject, body);
    }

    @Override
    public String text() {
        return subject;
    }
}
