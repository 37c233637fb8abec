/*
 * Row of track data; pathHash is computed once from path at construction with
 * DensityUtils.hashString, and trackNumber is the only field that can change later.
 */
package app.adapter;

import app.util.DensityUtils;

public class ItemRow {
    public final long id;
    public final long pathHash;
    public final String path;
    public final String title;
    public final String artist;
    public int trackNumber;

    public ItemRow(long id, String path, String title, String artist, int trackNumber) {
        this.id = id;
        this.pathHash = DensityUtils.hashString(path);
        this.path = path;
        this.title = title;
        this.artist = artist;
        this.trackNumber = trackNumber;
    }

}
