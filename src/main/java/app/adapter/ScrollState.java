package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Keeps a row at its place on screen across a change of the list above it. */
public abstract class ScrollState {
	/** The top of the row at position relative to the list's top; 0 when the row is not laid out. */
	public static int getOffset(RecyclerView recyclerView, int position) {
		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
		View view = lm == null ? null : lm.findViewByPosition(position);
		// Measured from inside the top padding, the same origin that scrollToPositionWithOffset
		// uses. Passing this value to scrollTo therefore puts the row back in place.
		return view == null ? 0 : view.getTop() - recyclerView.getPaddingTop();
	}

	public static void scrollTo(RecyclerView recyclerView, int position, int offset) {
		// Other layout managers are left unscrolled.
		if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
			((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
		}
	}
}
