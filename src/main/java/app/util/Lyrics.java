/*
 * Loads a track's lyrics, preferring text from native metadata and falling back to a sibling .lrc
 * file whose time tags are parsed and sorted. On the .lrc path, readLrcFile also fills times,
 * lineOffsets and timing, so each timed line maps to a character range of the returned text.
 * times[q] is line q's start time, and the line occupies lineOffsets[q-1] (or 0) up to
 * lineOffsets[q]-1. Only the .lrc path sets loaded, so text taken from metadata stays unloaded.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import androidx.collection.LongSparseArray;
import app.model.Trip;
import mr.dzianis.music_player.nat.NativeMetadataReader;
import mr.dzianis.music_player.nat.Nat;

public class Lyrics {
    public long[] times;
    public int[] lineOffsets;
    public LongSparseArray timing;
    private boolean loaded = false;
    private String text;
    /**
     * Milliseconds added to each time tag. An [offset:] tag changes it only for tags read after
     * it, and reset does not clear it, so it carries into a later load on the same object.
     */
    private long offsetMs = 0;

    public Lyrics(Trip track) {
        load(track);
    }

    public static String normalizeNewlines(String val) {
        // Turns CRLF and lone CR into LF, so "a\r\nb\rc" becomes "a\nb\nc".
        return val == null ? null : val.replaceAll("\\r\\n?", "\n");
    }

    private void reset() {
        loaded = false;
        text = null;
    }

    private String readLrcFile(File file) {
        int i, j;
        long l;
        List<String> tagsList;
        List<Long> timesList;
        String str;
        timing = new LongSparseArray();

        StringBuilder ret = new StringBuilder();
        // Any exception, including a NumberFormatException from a malformed tag, abandons the
        // file. loaded stays false and an empty string is returned, because ret is filled only
        // after the loop.
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            timesList = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                // Only lines whose first character is '[' are considered; plain text lines and
                // blank lines are dropped.
                i = line.length() > 0 && line.charAt(0) == '[' ? 0 : -1;
                if (i > -1) {
                    j = line.indexOf(']', i + 1);
                    if (j > -1) {
                        // Metadata tags such as [ar:...] are skipped here, and an [offset:...] tag
                        // updates offsetMs for the lines that follow.
                        if (parseOffsetTag(line, i, j)) {
                            continue;
                        }
                        tagsList = new ArrayList<>();
                        // a line may start with several time tags in a row
                        do {
                            tagsList.add(line.substring(i + 1, j));
                            i = j + 1;
                        } while (line.length() > i && line.charAt(i) == '[' && (j = line.indexOf(']', j + 2)) >= 0);
                        if (j > -1) {
                            long[] tagsTimes = parseTimes(tagsList, offsetMs);
                            str = line.substring(j + 1).trim();
                            for (long tagsTime : tagsTimes) {
                                // parseTimes leaves -1 for tags without ':', and a negative offset
                                // can push times below zero; both cases are discarded. A repeated
                                // time keeps the later line's text in timing but appears twice in
                                // timesList.
                                if (tagsTime >= 0) {
                                    timesList.add(tagsTime);
                                    timing.put(tagsTime, str);
                                }
                            }
                        }
                    }
                }
            }
            reader.close();
            int n = timesList.size();
            if (n > 0) {
                Collections.sort(timesList);

                // Makes times[0] equal 0 with an empty line, so any non-negative position falls
                // within some line.
                if (n > 0 && timesList.get(0) != 0) {
                    timesList.add(0, 0L);
                    timing.put(0L, "");
                }

                times = new long[timesList.size()];
                lineOffsets = new int[timesList.size()];
                for (int q = 0; q < times.length; q++) {
                    times[q] = l = timesList.get(q);
                    ret.append((String) timing.get(l));
                    ret.append('\n');
                    // Example: lines "" at 0 and "Hi" at 5000 give the text "\nHi\n" and
                    // lineOffsets [1, 4].
                    lineOffsets[q] = ret.length();
                }
            }
            loaded = true;
        } catch (Throwable e) {
            // ignore
        }
        return ret.toString();
    }

    private static long[] parseTimes(List<String> tags, long offsetMs) {
        long ret[] = new long[tags.size()];
        Arrays.fill(ret, -1);
        long mins;
        long secs;
        long ms;
        int ts;
        int ti = 0;
        for (String tag : tags) {
            ts = tag.indexOf(':');
            if (ts < 0) continue;
            int dp = tag.indexOf('.');
            mins = Integer.parseInt(tag.substring(0, ts), 10);
            if (dp > -1) {
                secs = Integer.parseInt(tag.substring(ts + 1, dp), 10);
                // The fraction is read as hundredths. "01:02.50" gives 62000 + 500 = 62500 ms, and
                // a three-digit fraction such as ".500" is read as milliseconds, giving 500 ms.
                String frac = tag.substring(dp + 1);
                ms = Integer.parseInt(frac, 10) * (frac.length() == 3 ? 1 : 10);
            } else {
                secs = Integer.parseInt(tag.substring(ts + 1), 10);
                ms = 0;
            }
            // "[02:03]" with zero offset gives (120 + 3) * 1000 = 123000.
            ret[ti++] = offsetMs + (60 * mins + secs) * 1000 + ms;
        }
        return ret;
    }

    private boolean parseOffsetTag(String s, int i, int j) {
        // A first character above '9' (a letter, or the ']' of "[]") marks a non-time tag, which
        // is always reported as consumed.
        if (s.charAt(i + 1) > '9') {
            // The length check ensures at least one character follows "offset:" before parsing.
            if (j - i > 8 && s.substring(i + 1, i + 8).compareToIgnoreCase("offset:") == 0)
                offsetMs = Integer.parseInt(s.substring(i + 8, j), 10);
            return true;
        }
        return false;
    }

    public String getText() { return text; }
    public boolean hasText() { return text != null && text.length() > 0; }
    public boolean isLoaded() { return loaded; }

    public void load(Trip track) {
        // This local shadows the field, which is written only at the end, so getText returns null
        // until load finishes.
        String text = null;
        String key = track.getKey();
        reset();
        try {
            Nat nat = NativeMetadataReader.read(key);
            // Any failure in the native read is swallowed, leaving text null so the .lrc fallback
            // runs.
            if (nat.m1() == 0) {
                text = normalizeNewlines(nat.s6);
            }
        } catch (Throwable e) {
            // ignore
        }
        if (text == null || text.isEmpty()) {
            int i = key.lastIndexOf('.');
            if (i > 0) {
                // "/music/a.mp3" becomes "/music/a.lrc". Keys with no dot, or whose only dot is at
                // index 0, skip the fallback.
                String fileName = key.substring(0, i) + ".lrc";
                File file = new File(fileName);
                if (file.exists()) {
                    text = readLrcFile(file);
                }
            }
        }
        // Empty results are stored as null, so hasText is false in both cases.
        this.text = (text == null || text.isEmpty()) ? null : text;
    }
}
