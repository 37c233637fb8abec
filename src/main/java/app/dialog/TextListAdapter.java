package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text rows for DDialog's lists. Mode 1: multiple choice (check boxes), 2: single choice (radio
 * buttons), 3: plain rows. types, when given, holds a style per row: 0 plain, 1 bold, 2 dimmed.
 */
public class TextListAdapter extends ArrayAdapter<CharSequence> {
	private final int[] types;

	public TextListAdapter(Context context, int mode, CharSequence[] items, int[] types) {
		// The array is copied into an ArrayList, because Arrays.asList is fixed-size and the
		// adapter's add and remove would throw on it.
		this(context, mode, new ArrayList<>(Arrays.asList(items)), types);
	}

	public TextListAdapter(Context context, int mode, List items, int[] types) {
		super(context, mode == 1 ? android.R.layout.simple_list_item_multiple_choice
				: mode == 2 ? android.R.layout.simple_list_item_single_choice
				: android.R.layout.simple_list_item_1, items);
		this.types = types;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// types may be null or shorter than the list. Typeface and alpha are both set on every
		// styled bind, since a recycled row may carry another row's style.
		if (types != null && position < types.length && view instanceof TextView) {
			TextView text = (TextView) view;
			text.setTypeface(null, types[position] == 1 ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
			text.setAlpha(types[position] == 2 ? 0.5f : 1f);
		}
		return view;
	}
}
