/*
 * Makes a single-line text view that scrolls overflowing text as a marquee, endlessly and without
 * needing focus.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DASTextView extends AppCompatTextView {
    public DASTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupMarquee();
    }

    private void setupMarquee() {
        setSingleLine(true);
        setHorizontallyScrolling(true);
        setMarqueeRepeatLimit(-1);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setHorizontalFadingEdgeEnabled(true);
    }

    @Override
    public boolean isFocused() {
        // A marquee scrolls only in a focused or selected view, so always reporting focus keeps
        // the text moving.
        return true;
    }
}
