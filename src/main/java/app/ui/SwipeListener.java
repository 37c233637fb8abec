/*
 * Callbacks for a swipe on a sheet view: start, progress and end.
 */
package app.ui;

import android.view.View;

public interface SwipeListener {
    void onSwipeStart(final View sheet, final float v);
    void onSwipe(final View sheet, final float v);
    void onSwipeEnd(final View sheet);
}
