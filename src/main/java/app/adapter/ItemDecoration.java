/*
 * Draws a one-pixel line along the bottom of each visible row, over the row content. The line
 * follows the row's translation, so it moves with animating rows.
 */
package app.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A one-pixel divider under each row in the theme's divider colour; the last row gets one only if asked. */
public class ItemDecoration extends RecyclerView.ItemDecoration {
	private final Paint paint = new Paint();
	private final boolean lastRowToo;

	public ItemDecoration(boolean lastRowToo) {
		this.lastRowToo = lastRowToo;
		paint.setColor(0x1F808080);
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		int count = parent.getChildCount();
		// Compared with the adapter position, so the skip applies to the list's final item, not to
		// the last child on screen.
		int last = state.getItemCount() - 1;
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (!lastRowToo && parent.getChildAdapterPosition(child) == last) continue;
			float y = child.getBottom() + child.getTranslationY() - 1;
			canvas.drawRect(child.getLeft(), y, child.getRight(), y + 1, paint);
		}
	}
}
