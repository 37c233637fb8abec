/*
 * Reads, writes, clears and counts an integer value held on a Playlist.
 */
package app.util;

import app.locator.Playlist;

public interface ValueAccessor {
    int getValue(Playlist playlist);
    void setValue(Playlist playlist, int value);
    void clear(Playlist playlist);
    int getCount(Playlist playlist);
}
