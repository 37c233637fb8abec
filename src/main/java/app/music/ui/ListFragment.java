/*
 * Keeps a list's scroll spot across view recreation through BaseFragment's state hooks. It saves
 * the adapter position of the first visible row and that row's top offset, restores both into
 * fields, and scrolls there when onReady runs. Subclasses must assign layoutManager, and grids
 * store the offset relative to row height.
 */
package app.music.ui;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

public class ListFragment extends BaseFragment {
    protected LinearLayoutManager layoutManager;
    private int scrollPosition = 0;
    private int scrollOffset = 0;

    private void restoreScroll() {
        // Returns without scrolling when there is no manager or no items.
        if (layoutManager == null || layoutManager.getItemCount() == 0) {
            return;
        }

        View view = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
        if (view == null) {
            // We need to wait layout
            layoutManager.postOnAnimation(this::restoreScroll);
            return;
        }

        int offset = scrollOffset;

        if (layoutManager instanceof GridLayoutManager) {
            // The offset was saved as a fraction of the item height
            offset = (int) (view.getHeight() * (offset / 100000000f));
        }
        // Example: a saved grid value of -25,000,000 means a quarter row, so a row now 120 px tall
        // gives 120 × -0.25 = -30 px. Linear lists pass the saved pixel top unchanged.
        layoutManager.scrollToPositionWithOffset(scrollPosition, offset);
    }

    @Override
    protected void onRestoreState(Bundle state) {
        // Missing keys read as 0, which scrolls to the first item with no offset.
        scrollPosition = state.getInt("__po");
        scrollOffset = state.getInt("__of");
    }

    @Override
    protected void onSaveState(Bundle state) {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstVisibleItemPosition();

        View firstVisibleView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
        if (firstVisibleView == null) {
            // Returning here leaves the bundle empty, so BaseFragment keeps the previously saved
            // scroll spot.
            return;
        }
        state.putInt("__po", position);
        // This local shadows the field, which keeps the last restored offset.
        int scrollOffset = firstVisibleView.getTop();

        // Grids save the offset as a fraction of the item height
        if (layoutManager instanceof GridLayoutManager) {
            final int height = firstVisibleView.getHeight();
            // Example: a top of -30 on a 120 px row gives -0.25 × 1e8 = -25,000,000, which still
            // scales correctly if the row height changes.
            scrollOffset = (int) ((firstVisibleView.getTop() / (float) height) * 1E8f);
        }

        state.putInt("__of", scrollOffset);
    }

    @Override
    protected void onReady() {
        // Called only after BaseFragment found saved state, so a fragment without saved state does
        // not scroll here.
        restoreScroll();
    }
}
