/*
 * RecyclerView adapter that shows ListItem values as text rows and forwards row clicks and long
 * clicks to an ItemListener. setItems replaces the list and redraws every row. Row ids are the
 * items' serials, which is how rows keep their identity once setSelectable turns stable ids on. A
 * bind whose payload list holds the integer 7 only refreshes the row's state, without rebinding
 * its text. Each holder checks its position against the current list before calling the listener.
 */
package app.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import app.music.ui.LayoutIds;
import app.music.ui.ViewIds;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TagListAdapter extends BaseListAdapter {

	private ItemListener listener;
	/**
	 * Starts empty, so the item count is zero before setItems.
	 */
	private List items = Collections.emptyList();

	public interface ItemListener {

		boolean onItemLongClick(ListItem item);

		void onItemClick(ListItem item);
	}

	static List getItems(TagListAdapter adapter) {
		return adapter.items;
	}

	static ItemListener getListener(TagListAdapter adapter) {
		return adapter.listener;
	}

	@Override
	public boolean isSupportedType(int f) {
		return f == 11 || f == 30;
	}

	public void bindItem(ItemViewHolder viewHolder, int i) {
		viewHolder.bindText((ListItem) this.items.get(i));
		viewHolder.refreshState();
	}

	public void bindPayloads(ItemViewHolder viewHolder, int i, List list) {
		// A non-empty payload list means a partial update: only payload 7 refreshes the state, and
		// every other payload is ignored.
		if (!list.isEmpty()) {
			Iterator it = list.iterator();

			while (it.hasNext()) {
				Object next = it.next();
				if ((next instanceof Integer) && ((Integer) next).intValue() == 7) {
					viewHolder.refreshState();
				}
			}
			return;
		}
		// An empty payload list falls back to the full bind, which ends in bindItem.
		super.onBindViewHolder(viewHolder, i, list);
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.tagItem, viewGroup, false));
	}

	/** Rows keep their ids (the items' serials) across updates. */
	public void setSelectable(boolean selectable) {
		// RecyclerView only lets this change while the adapter has no observers, so it must be
		// called before the adapter is attached.
		setHasStableIds(selectable);
	}

	public void setListener(ItemListener itemListener) {
		this.listener = itemListener;
	}

	public void setItems(List list) {
		this.items = list;
		// Everything is redrawn, so no per-row change animations run.
		notifyDataSetChanged();
	}

	class ItemViewHolder extends BaseListAdapter.BaseHolder implements View.OnClickListener, View.OnLongClickListener {

		private final TextView label;

		ItemViewHolder(View view) {
			super(view);
			this.label = (TextView) view.findViewById(ViewIds.tagText);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		private void notifyItemClicked() {
			int position = getBindingAdapterPosition();
			// Checked again because the list may have been replaced during the click delay.
			if (position > -1 && position < TagListAdapter.getItems(TagListAdapter.this).size() && TagListAdapter.getListener(TagListAdapter.this) != null) {
				TagListAdapter.getListener(TagListAdapter.this).onItemClick((ListItem) TagListAdapter.getItems(TagListAdapter.this).get(position));
			}
		}

		@Override
		public void applyTheme(ThemeColors themeColors, int i, int i2) {
			if (isThemeHandled(themeColors)) {
				return;
			}
			ThemeTints.setTextColorIfEnabled(themeColors, i, 30, this.label);
			ThemeTints.applyPlainBackgrounds(themeColors, i, this.itemView);
		}

		void bindText(ListItem listItem) {
			this.label.setText((CharSequence) listItem.value);
		}

		@Override
		public void onClick(final View view) {
			if (TagListAdapter.getListener(TagListAdapter.this) != null) {
				int position = getBindingAdapterPosition();
				if (position > -1 && position < TagListAdapter.getItems(TagListAdapter.this).size()) {
					// The click is reported 111 ms later; notifyItemClicked reads the position
					// again at that point, so it reports whatever item sits at that position then.
					view.postDelayed(() -> notifyItemClicked(), 111L);
				}
			}
		}

		@Override
		public boolean onLongClick(View view) {
			if (TagListAdapter.getListener(TagListAdapter.this) != null) {
				int position = getBindingAdapterPosition();
				if (position > -1 && position < TagListAdapter.getItems(TagListAdapter.this).size()) {
					// The listener's answer decides whether the long click is consumed.
					return TagListAdapter.getListener(TagListAdapter.this).onItemLongClick((ListItem) TagListAdapter.getItems(TagListAdapter.this).get(position));
				}
			}
			return false;
		}
	}

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public long getItemId(int i) {
		// With stable ids on, the serials must be unique for rows to be told apart.
		return ((ListItem) this.items.get(i)).serial;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindItem((ItemViewHolder) viewHolder, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i, List list) {
		bindPayloads((ItemViewHolder) viewHolder, i, list);
	}
}
