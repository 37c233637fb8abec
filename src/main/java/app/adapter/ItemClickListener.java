package app.adapter;

import android.view.View;

/** Row clicks of the list adapters, by adapter position. */
public interface ItemClickListener {
	void onItemClick(View view, int position);

	boolean onItemLongClick(View view, int position);
}
