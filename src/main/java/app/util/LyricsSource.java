/*
 * Holds a source string and two untyped lists in final fields, set once by a constructor visible
 * only within this package.
 */
package app.util;

import java.util.List;

public class LyricsSource {
    public final String source;
    public final List timeTags;
    public final List lines;

    LyricsSource(String source, List timeTags, List lines) {
        this.source = source;
        this.timeTags = timeTags;
        this.lines = lines;
    }

}
