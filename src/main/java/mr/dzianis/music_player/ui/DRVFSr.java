/*
 * Fast scroller that maps the list's scroll offset to the thumb's place when drawing and, when
 * touched, maps the finger's height to an adapter position. It needs attach, usually through
 * findAndAttach, before it draws or takes touches; until then touches fall through to views below
 * it.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Fast scroller for a RecyclerView: a strip beside the list that draws a thumb at the list's
 * scroll position and scrolls the list to the row under the finger while dragged.
 */
public class DRVFSr extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RecyclerView recyclerView;
	private View label;

	public DRVFSr(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default colour until setColor replaces it.
		paint.setColor(0x80808080);
	}

	/** Finds the scroller by id under root and attaches it to the list; null when the layout has none. */
	public static DRVFSr findAndAttach(View root, RecyclerView recyclerView, View label, int id) {
		DRVFSr scroller = root.findViewById(id);
		if (scroller != null) scroller.attach(recyclerView, label);
		return scroller;
	}

	public void attach(RecyclerView rv, View label) {
		this.recyclerView = rv;
		this.label = label;
		rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				// Redraws the thumb on every scroll, including scrolls this view starts.
				invalidate();
			}
		});
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		RecyclerView rv = recyclerView;
		if (rv == null) return;
		int range = rv.computeVerticalScrollRange(), extent = rv.computeVerticalScrollExtent();
		// A list that fits its view gets no thumb.
		if (range <= extent) return;
		// The thumb's length is the visible share of the list, never shorter than the strip is
		// wide. With height 1000, extent 500 and range 5000 it is 100, and offset 2250 puts its
		// top at 900 × 2250 / 4500 = 450.
		int height = getHeight(), thumb = Math.max(getWidth(), height * extent / range);
		float top = (height - thumb) * (float) rv.computeVerticalScrollOffset() / (range - extent);
		// Fills only the right two thirds of the strip.
		canvas.drawRect(getWidth() / 3f, top, getWidth(), top + thumb, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		RecyclerView rv = recyclerView;
		// Returns false unless a linear list with an adapter is attached, so the touch goes to
		// views below.
		if (rv == null || rv.getAdapter() == null || !(rv.getLayoutManager() instanceof LinearLayoutManager)) return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				int count = rv.getAdapter().getItemCount();
				// An empty list still takes the gesture, but there is nothing to scroll.
				if (count == 0) return true;
				// The floor of 1 avoids dividing by a zero height before layout. Touching at y 300
				// of 600 gives 0.5, so with 200 rows the list jumps to row 100.
				float fraction = Math.max(0f, Math.min(1f, event.getY() / Math.max(1, getHeight())));
				((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(Math.min(count - 1, (int) (fraction * count)), 0);
				// The label shows only while the finger is down.
				if (label != null) label.setVisibility(VISIBLE);
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (label != null) label.setVisibility(GONE);
				return true;
		}
		return false;
	}
}
