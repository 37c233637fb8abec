/*
 * Supplies a ListView with icon-and-title rows built in code, taking titles and icon resource ids
 * from two parallel lists. A null title makes a thin, non-clickable divider. The two row kinds use
 * separate view types, so a recycled divider is never reused as a text row.
 */
package app.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import app.util.DensityUtils;

/**
 * Rows of an icon and a title for DDialog's menus (ItemMenu); a row without a title is a divider.
 * The checked row is shown in bold.
 */
public class IconListAdapter extends BaseAdapter {
	private final Context context;
	private final List icons;
	private final List texts;
	/**
	 * Position of the row shown in bold; a value outside the list marks no row.
	 */
	private final int checkedPosition;

	public IconListAdapter(Context context, List icons, List texts, int checkedPosition) {
		this.context = context;
		this.icons = icons;
		this.texts = texts;
		this.checkedPosition = checkedPosition;
	}

	@Override
	public int getCount() {
		return texts.size();
	}

	@Override
	public Object getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Divider rows report disabled so the list neither highlights nor clicks them. Because
		// areAllItemsEnabled returns false, the list asks about each row here.
		return texts.get(position) != null;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return texts.get(position) == null ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CharSequence text = (CharSequence) texts.get(position);
		if (text == null) {
			View divider = convertView != null ? convertView : new View(context);
			divider.setLayoutParams(new ViewGroup.LayoutParams(-1, DensityUtils.scaleToPxAtLeastOne(1f)));
			divider.setBackgroundColor(0x33888888);
			return divider;
		}
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		int pad = DensityUtils.scaleInt(16);
		// Vertical padding is three quarters of the horizontal: a pad of 32 px gives 24 px at top
		// and bottom.
		row.setPadding(pad, pad * 3 / 4, pad, pad * 3 / 4);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		row.setCompoundDrawablePadding(pad);
		// icons must hold an Integer at every text position; 0 leaves the row without an icon.
		int icon = (Integer) icons.get(position);
		row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
		row.setTypeface(null, position == checkedPosition ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
		row.setText(text);
		return row;
	}
}
