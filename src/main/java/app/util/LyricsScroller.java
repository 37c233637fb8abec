/*
 * Keeps a lyrics view in step with playback: it highlights the line for the current position and
 * scrolls a ScrollView so that position sits a chosen fraction down the viewport. load builds
 * Lyrics on a worker handler and posts the callback to the main thread. stop() must be called
 * afterwards to clear the cursors and lower the loading and stopped gates; until then every update
 * is ignored. Highlight and scroll each keep their own cursor (line index plus its [start, end)
 * time window), so a position inside the current window needs no search.
 */
package app.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.widget.ScrollView;
import android.widget.TextView;

import app.model.Trip;
import mr.dzianis.music_player.App;

public class LyricsScroller {
    private ScrollView scrollView;
    private TextView textView;

    /**
     * Both gates start set; updates run only after stop() clears them.
     */
    private boolean loading = true;
    private boolean stopped = true;
    private boolean paused = false;
    private Lyrics lyrics;
    /**
     * Single static span objects: setSpan on an already attached span moves it, so only one line
     * carries the highlight at a time.
     */
    private static final Object highlightSpan = new ForegroundColorSpan(0xFFFFFFFF);
    private static final Object shadowSpan = new ShadowSpan(16, 0, 0, 0xFFFFFFFF);
    private int timeStartIdx = -1;
    private int timeEndIdx = -1;
    private long timeStart = -1;
    private long timeEnd = -1;
    private int timeIndex = -1;
    private boolean hasLyrics = false;
    private long position = 0;
    /**
     * Scroll cursor, following the same scheme as the highlight cursor; scrollTop and scrollBottom
     * cache that line's pixel span.
     */
    private int scrollIndex = -1;
    private long scrollStart = -1;
    private long scrollEnd = -1;
    private int scrollTop = -1;
    private int scrollBottom = -1;
    /**
     * Fraction of the viewport height at which the current time is placed; 0 keeps it at the top
     * edge.
     */
    private float scrollRatio;

    /**
     * Inverse of scrollToTime: maps the pixel scrollRatio down the viewport back to a time and
     * stores it in position.
     */
    private void scrollToLine() {
        if (loading || stopped || !hasLyrics) return;
        Layout layout;
        if ((layout = textView.getLayout()) == null) return;
        int st = scrollView.getScrollY() + (int) (scrollView.getHeight() * scrollRatio);
        int l = layout.getLineForVertical(st);
        int x = layout.getLineStart(l);
        boolean found = false;
        long t = 0;
        final int[] lineOffs = lyrics.lineOffsets;
        final int lineCount = lineOffs.length;
        for (int i = 0; i < lineCount; i++) {
            int lo = lineOffs[i];
            if (x < lo) {
                found = true;
                int j = i;
                // i is the lyrics line containing text offset x. j ends as i+1, or as i on the
                // last line, so t1..t2 is line i's window except on the last line, which reuses
                // the previous window. Lyrics with a single line return without changing position.
                if (j + 1 >= lineCount) j--;
                if (j < 0 || (j += 1) >= lineCount) return;
                long t1 = lyrics.times[j - 1], t2 = lyrics.times[j];
                if (i == 0) lo = 0;
                else lo = lineOffs[i - 1];
                int t3 = layout.getLineTop(layout.getLineForOffset(lo));
                int t4 = layout.getLineBottom(layout.getLineForOffset(lineOffs[i] - 1));
                t = t1 + (long) ((t2 - t1) * ((float) (st - t3) / (t4 - t3)));
                break;
            }
        }
        if (found) {
            position = t;
        }
    }

    private void resetTime() {
        timeStartIdx = -1;
        timeEndIdx = -1;
        timeStart = -1;
        timeEnd = -1;
        timeIndex = -1;
        position = 0;
        resetScroll();
    }

    private void resetScroll() {
        scrollIndex = -1;
        scrollStart = -1;
        scrollEnd = -1;
        scrollTop = -1;
        scrollBottom = -1;
    }

    public LyricsScroller attach(ScrollView scrollView, TextView textView) {
        this.scrollView = scrollView;
        this.textView = textView;
        return this;
    }

    public long getPosition() {
        return position;
    }

    public String getLyricsText() {
        return lyrics.getText();
    }

    public boolean hasLyricsText() {
        return lyrics.hasText();
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isLyricsReady() {
        return hasLyrics;
    }

    /**
     * textView must hold a Spannable, or the cast below throws.
     */
    public void updateHighlight(long pos) {
        if (loading || stopped || !hasLyrics) return;
        if (textView.getLayout() == null) return;
        int i = -1;
        if (pos >= timeEnd) {
            boolean found = false;
            final int timeCount = lyrics.times.length;
            for (int j = timeIndex + 1, k; j + 1 < timeCount; j = k) {
                k = j + 1;
                long t2 = lyrics.times[k];
                if (pos >= t2) continue;
                i = j;
                timeStart = lyrics.times[j];
                timeEnd = t2;
                found = true;
                break;
            }
            // Past the last start time, the last line holds until Long.MAX_VALUE.
            if (!found) {
                i = timeCount - 1;
                timeStart = lyrics.times[i];
                timeEnd = Long.MAX_VALUE;
            }
        } else if (pos < timeStart) {
            // Backward seek: steps down from the current line until a start time at or before pos.
            // Since times[0] is 0, any pos >= 0 finds one.
            for (int k = timeIndex; k > 0; ) {
                long t1 = lyrics.times[i = k - 1];
                if (pos >= t1) {
                    timeStart = t1;
                    timeEnd = lyrics.times[k];
                    break;
                }
                k = i;
                i = -1;
            }
        } else {
            i = timeIndex;
        }
        if (i < 0) return;
        // Same line as before, so the spans are already in place.
        if (i == timeIndex) return;
        timeIndex = i;
        // Line i spans from lineOffsets[i-1] up to its newline at lineOffsets[i]-1, which is
        // excluded.
        int starti = (i == 0 ? 0 : lyrics.lineOffsets[i - 1]);
        int endi = lyrics.lineOffsets[i] - 1;
        Spannable spannable = (Spannable) textView.getText();
        spannable.setSpan(shadowSpan, starti, endi, 0);
        spannable.setSpan(highlightSpan, starti, endi, 0);
    }

    public void scrollToTime(long pos) {
        if (loading || stopped || !hasLyrics) return;
        // While paused, scrolling and position tracking stop, but highlighting continues.
        if (paused) return;
        Layout layout;
        if ((layout = textView.getLayout()) == null) return;
        int i = -1;
        if (pos >= scrollEnd) {
            boolean found = false;
            final int timeCount = lyrics.times.length;
            for (int j = scrollIndex + 1, k; j + 1 < timeCount; j = k) {
                k = j + 1;
                long t2 = lyrics.times[k];
                if (pos >= t2) continue;
                i = j;
                scrollStart = lyrics.times[j];
                scrollEnd = t2;
                found = true;
                break;
            }
            if (!found) {
                i = timeCount - 1;
                scrollStart = lyrics.times[i];
                scrollEnd = Long.MAX_VALUE;
            }
        } else if (pos < scrollStart) {
            for (int k = scrollIndex; k > 0; ) {
                long t1 = lyrics.times[i = k - 1];
                if (pos >= t1) {
                    scrollStart = t1;
                    scrollEnd = lyrics.times[k];
                    break;
                }
                k = i;
                i = -1;
            }
        } else {
            i = scrollIndex;
        }
        if (i < 0) return;
        // The pixel span is recomputed only when the line changes.
        if (i != scrollIndex) {
            scrollIndex = i;
            int starti = (i == 0 ? 0 : lyrics.lineOffsets[i - 1]);
            int endi = lyrics.lineOffsets[i] - 1;
            i = layout.getLineForOffset(starti);
            int endLine = layout.getLineForOffset(endi);
            scrollTop = layout.getLineTop(i);
            scrollBottom = layout.getLineBottom(endLine);
        }
        int st = (int) (scrollView.getHeight() * scrollRatio);
        // Interpolates within the line by elapsed time, then subtracts st so that point lands
        // scrollRatio down the viewport. Top 100, bottom 160, window 5000..9000 and pos 7000 give
        // 130; with height 1000 and ratio 0.3 this becomes scrollTo(0, -170). On the last line
        // scrollEnd is Long.MAX_VALUE, so the fraction is effectively 0 and the view rests at the
        // line top.
        int t = scrollTop + (int) ((float) (pos - scrollStart) / (scrollEnd - scrollStart) * (scrollBottom - scrollTop)) - st;
        scrollView.scrollTo(0, t);
        position = pos;
    }

    public void load(final Trip track, final Runnable onLoaded) {
        loading = true;
        App.instance().getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                Lyrics lyrics = new Lyrics(track);
                // The new Lyrics replaces the old one and stopped is set again, so updates stay
                // off until stop() runs.
                stopped = true;
                LyricsScroller.this.lyrics = lyrics;
                // Requiring both text and loaded means only lyrics parsed from an .lrc file, which
                // then always have times and lineOffsets, drive highlighting and scrolling.
                hasLyrics = lyrics.hasText() && lyrics.isLoaded();
                UiUtils.postToMainThread(onLoaded);
            }
        });
    }

    public void setPaused(boolean pause) {
        // Resuming first reads the current scroll offset back into position.
        if (paused && !pause) scrollToLine();
        paused = pause;
    }

    public LyricsScroller setScrollRatio(float ratio) {
        scrollRatio = ratio;
        return this;
    }

    public void stop() {
        resetTime();
        stopped = false;
        loading = false;
    }

    /**
     * Paints text with a shadow layer; with zero offset and white colour, it draws a white halo
     * around the highlighted line.
     */
    private static class ShadowSpan extends CharacterStyle {
        private final int radius;
        private final int dy;
        private final int dx;
        private final int shadowColor;

        ShadowSpan(int radius, int dx, int dy, int shadowColor) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.shadowColor = shadowColor;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setShadowLayer(radius, dx, dy, shadowColor);
        }
    }
}
