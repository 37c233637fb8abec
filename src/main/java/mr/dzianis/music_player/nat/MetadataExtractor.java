/*
 * Reads the tags and stream properties of one audio file into public fields, which callers read
 * after a call returns. Each read first resets every field to its empty default, then fills in
 * what the platform retriever reports, using the file name as the title when no title tag exists.
 * readFull also loads the embedded picture, plus the bitrate, sample rate and channel count of the
 * first track; readBasic stops after the tags. An instance holds the result of only its latest
 * read.
 */
package mr.dzianis.music_player.nat;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

public class MetadataExtractor {
    /**
     * Strings are "" rather than null after reset, so callers can use them without null checks.
     */
    public String fileName, directory, genre, albumArtist, album, artist, title;
    /**
     * channels, sampleRate and bitrate stay -1 when unknown, and so does duration until it is
     * read; year and trackNumber stay 0.
     */
    public int year, trackNumber, duration, channels, sampleRate, bitrate;
    public byte[] picture;

    public MetadataExtractor() {
        reset();
    }

    // Returns 0 on success, 1 when no duration or directory was found, 2 on a read error.
    private int readMetadata(String path, int flags) {
        reset();
        final long startTime = System.currentTimeMillis();
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            final String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (null == durationStr) {
                return 1;
            }
            // A non-numeric duration throws, and the outer catch turns that into a return of 2.
            duration = Integer.parseInt(durationStr);
            final int end = path.lastIndexOf('/') + 1;
            // A path with no slash returns 1, but by then duration has already been set.
            if (end <= 0)
                return 1;

            // directory keeps its trailing slash: "/music/a.mp3" splits into "/music/" and
            // "a.mp3".
            directory = path.substring(0, end);
            fileName = path.substring(end);

            final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);

            if (null != title) {
                this.title = title;
            } else {
                // Only the last extension is stripped: "a.b.mp3" becomes "a.b", and "readme" stays
                // "readme".
                final int titleEnd = fileName.lastIndexOf('.');
                this.title = fileName.substring(0, titleEnd > -1 ? titleEnd : fileName.length());
            }
            if (null != artist) {
                this.artist = artist;
            }
            if (null != album) {
                this.album = album;
            }
            if (null != albumArtist) {
                this.albumArtist = albumArtist;
            }
            if (null != genre) {
                this.genre = genre;
            }

            String trackStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
            String yearStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

            if (trackStr != null) {
                trackStr = trackStr.trim();
                int t = 0;
                // Only leading digits count, so "3/12" gives 3 and "A1" leaves trackNumber at 0.
                while (t < trackStr.length() && trackStr.charAt(t) >= '0' && trackStr.charAt(t) <= '9') {
                    t++;
                }
                if (t > 0) {
                    try {
                        trackNumber = Integer.parseInt(trackStr.substring(0, t));
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (yearStr != null) {
                yearStr = yearStr.trim();
                int t = 0;
                while (t < yearStr.length() && yearStr.charAt(t) >= '0' && yearStr.charAt(t) <= '9') {
                    t++;
                }
                // Exactly four leading digits are needed: "1999-05-01" gives 1999, while "99" and
                // "19990" are ignored.
                if (t == 4) {
                    try {
                        year = Integer.parseInt(yearStr.substring(0, t));
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Only readFull passes 4; any other value skips the picture, the bitrate and the
            // extractor pass below.
            if (flags == 4) {
                picture = retriever.getEmbeddedPicture();
                final String bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (bitrateStr != null) {
                    try {
                        // The retriever reports bits per second, so 320000 becomes 320.
                        bitrate = Integer.parseInt(bitrateStr) / 1000;
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
            return 2;
        }
        if (flags != 4)
            return 0;

        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Only the first track is inspected; its bit rate, when present, replaces the
            // retriever's value above.
            final MediaFormat format = extractor.getTrackFormat(0);

            try {
                bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE) / 1000;
            } catch (Throwable ignored) {
            }
            try {
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            } catch (Throwable ignored) {
            }
            // A missing channel count throws into the catch below, and the method still returns 0
            // with whatever it has read so far.
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch (Throwable ignored) {
        } finally {
            extractor.release();
        }
        return 0;
    }

    public int readFull(String path) {
        return readMetadata(path, 4);
    }

    public int readBasic(String path) {
        return readMetadata(path, 1);
    }

    /**
     * Called at the start of every read, so fields never mix values from two files.
     */
    public void reset() {
        fileName = directory = genre = albumArtist = album = artist = title = "";
        year = 0;
        trackNumber = 0;
        duration = channels = sampleRate = bitrate = -1;
        picture = null;
    }
}
