/*
 * Flow layout whose onMeasure and onLayout apply the same wrap rule: a child starts a new row when
 * it would cross the padded width and its row already holds something, so measured size and
 * placement agree. Measuring only sums sizes, while layout first finds where a row ends and then
 * places it, which END alignment needs. GONE children take no space.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows, left to right, starting a new row when the next child does not
 * fit; children and rows are itemSpacing apart. Gravity END aligns each row to the right.
 */
public class DFlowLayout extends ViewGroup {
	private int itemSpacing;
	private int gravity = Gravity.START;

	public DFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemSpacing(int spacing) {
		itemSpacing = spacing;
		requestLayout();
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// With no width limit the children never wrap and form one row.
		int maxWidth = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, rowHeight = 0, height = 0, widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthSpec, heightSpec);
			int w = child.getMeasuredWidth();
			// The x > 0 test keeps a child wider than maxWidth in its own row instead of wrapping
			// forever. With maxWidth 100, spacing 10 and widths 40, 40, 40, x goes 50, then 100,
			// and the third wraps since 100 + 40 > 100.
			if (x > 0 && x + w > maxWidth) {
				height += rowHeight + itemSpacing;
				x = 0;
				rowHeight = 0;
			}
			x += w + itemSpacing;
			// x carries a trailing spacing, taken off here, so the example's first row is 90 wide.
			widest = Math.max(widest, x - itemSpacing);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The last row is added without spacing below it.
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthSpec), resolveSize(height, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		// In a right-to-left layout START resolves to RIGHT, so rows align right there while
		// children still run left to right.
		boolean end = (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
		int y = getPaddingTop(), start = 0;
		while (start < getChildCount()) {
			int x = 0, rowHeight = 0, stop = start;
			for (; stop < getChildCount(); stop++) {
				View child = getChildAt(stop);
				if (child.getVisibility() == GONE) continue;
				// stop ends on the child that did not fit, which starts the next row; since the
				// first visible child always fits, every pass moves start forward.
				if (x > 0 && x + child.getMeasuredWidth() > maxWidth) break;
				x += child.getMeasuredWidth() + itemSpacing;
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			}
			// Shifts the row by the free width; a lone child wider than maxWidth gets no shift.
			int left = getPaddingLeft() + (end ? Math.max(0, maxWidth - (x - itemSpacing)) : 0);
			for (int i = start; i < stop; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) continue;
				child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				left += child.getMeasuredWidth() + itemSpacing;
			}
			y += rowHeight + itemSpacing;
			start = stop;
		}
	}
}
