/*
 * Represents the kind-0 playlist, identified by a folder id and carrying a folder name and a
 * priority that defaults to -1. Playlist.parse returns it as the fallback for empty or unknown
 * input. Among the shown subclasses it is the only one whose id Playlist's id helpers read. Its
 * payload is the id, the priority and the name joined by commas, which decode splits back.
 */
package app.locator;

import java.util.List;

public class ListSource extends Playlist {
    public final long folderId;
    public String folderName;
    public int priority;

    public ListSource(long folderId) {
        this.folderName = "";
        this.priority = -1;
        this.folderId = folderId;
    }

    public ListSource(long folderId, String folderName) {
        this.priority = -1;
        this.folderId = folderId;
        this.folderName = folderName;
    }

    public ListSource(long folderId, String folderName, List items) {
        this(folderId, folderName);
        // Stores the caller's list as is in the inherited items field.
        this.items = items;
    }

    public ListSource(long folderId, String folderName, int priority) {
        this(folderId, folderName);
        this.priority = priority;
    }

    protected static ListSource decode(String text) {
        long folderId = -1;
        int commaIndex = text.indexOf(',');
        String folderName = "";
        int priority = -1;

        if(commaIndex > -1) {
            try {
                folderId = Long.parseLong(text.substring(0, commaIndex));
            }catch(NumberFormatException e){
            }

            int prevIndex = commaIndex + 1;
            // Text with a single comma, such as "7,Inbox", has no second comma, so the name stays
            // "" and the priority stays -1.
            commaIndex = text.indexOf(',', prevIndex);

            if(commaIndex > -1) {
                try {
                    priority = Integer.parseInt(text.substring(prevIndex, commaIndex));
                }catch(NumberFormatException e){
                }

                // Example: "7,3,Inbox" yields folderId 7, priority 3 and name "Inbox". The name is
                // everything after the second comma, so it may contain commas.
                folderName = text.substring(commaIndex + 1);
            }
        }

        return new ListSource(folderId, folderName, priority);
    }

    @Override
    public boolean isSameAs(Playlist other) {
        if(other == this) {
            return true;
        }

        // Folders are matched by id alone.
        return (other instanceof ListSource) && ((ListSource)other).folderId == this.folderId;
    }

    @Override
    public int kind() {
        return 0;
    }

    @Override
    protected String payload() {
        return "" + this.folderId + "," + this.priority + "," + this.folderName;
    }

    @Override
    public ListSource duplicate() {
        // The copy gets the id, name and priority but not items, which fall back to the empty
        // default.
        return new ListSource(folderId, folderName, priority);
    }

    @Override
    public String text() {
        return folderName;
    }
}
