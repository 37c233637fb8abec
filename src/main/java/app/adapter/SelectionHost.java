package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The adapter side of a drag reorder (DragCallback). The adapters name the hooks two ways; each
 * first name hands on to the second, so an adapter overrides whichever it uses.
 */
public interface SelectionHost {
	/**
	 * Return false to refuse the step; DragCallback then records nothing for it.
	 */
	boolean onItemMove(int from, int to);

	default void onItemSelected(RecyclerView.ViewHolder holder) {
		onDragStarted(holder);
	}

	default void onDragStarted(RecyclerView.ViewHolder holder) {
	}

	default void onItemCleared(RecyclerView.ViewHolder holder) {
		onDragFinished(holder);
	}

	default void onDragFinished(RecyclerView.ViewHolder holder) {
	}

	/**
	 * DragCallback calls this only when the drop lands at a position other than where the drag
	 * began.
	 */
	default void onDragFinished(int from, int to) {
		onItemMoved(from, to);
	}

	default void onItemMoved(int from, int to) {
	}
}
