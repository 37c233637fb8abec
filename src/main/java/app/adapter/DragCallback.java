/*
 * Drives drag reordering of a RecyclerView's rows: up and down moves only, with no swipe and no
 * long-press start, so a drag begins only when the helper's startDrag is called. Each step goes to
 * the host, which moves the row. The first and latest positions are kept across steps, so on
 * release the host learns of one overall move.
 */
package app.adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag reorder of a list's rows (up and down, no swipe): each step moves the row in the adapter,
 * and the drop reports where the drag began and where it ended.
 */
public class DragCallback extends ItemTouchHelper.Callback {
	public interface SelectionHost extends app.adapter.SelectionHost {
	}

	private final app.adapter.SelectionHost host;
	/**
	 * -1 means no drag is in progress. dragFrom is set by the first accepted step, and both are
	 * reset on release.
	 */
	private int dragFrom = -1, dragTo = -1;

	public DragCallback(app.adapter.SelectionHost host) {
		this.host = host;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return false;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
		int fromPos = from.getBindingAdapterPosition(), toPos = to.getBindingAdapterPosition();
		// A step the host refuses is not recorded, and returning false leaves the row where it is.
		if (!host.onItemMove(fromPos, toPos)) return false;
		if (dragFrom < 0) dragFrom = fromPos;
		dragTo = toPos;
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
		super.onSelectedChanged(holder, actionState);
		if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) host.onItemSelected(holder);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		super.clearView(recyclerView, holder);
		host.onItemCleared(holder);
		// A drag that ends where it began, such as 3 to 5 and back to 3, reports no move. Both
		// positions are then reset so the next drag starts clean.
		if (dragFrom >= 0 && dragFrom != dragTo) host.onDragFinished(dragFrom, dragTo);
		dragFrom = dragTo = -1;
	}
}
