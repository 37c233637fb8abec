package app.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.diff.ThemeColors;

import mr.dzianis.music_player.App;

/**
 * Themed list base: when the theme changes, the adapter's hook and every attached row's hook run
 * for the keys the adapter accepts (-1 = all keys). Each subclass names the same hooks its own
 * way; the names below hand on to one another, so overriding any one of them is enough.
 */
public abstract class BaseListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
	private RecyclerView recyclerView;

	/**
	 * The chain ends at isSupportedType, which accepts no key. An adapter that overrides none of
	 * these gets only the key -1 (all keys) updates.
	 */
	public boolean acceptsType(int key) {
		return isIconType(key);
	}

	public boolean isIconType(int key) {
		return isActionEnabled(key);
	}

	public boolean isActionEnabled(int key) {
		return handleKeyCode(key);
	}

	public boolean handleKeyCode(int key) {
		return isSupportedType(key);
	}

	public boolean isSupportedType(int key) {
		return false;
	}

	/**
	 * Adapter-level hook. In applyTheme it runs before any row's hook.
	 */
	public void onBindExtra(ThemeColors colors, int key, int value) {
		bindIcons(colors, key, value);
	}

	public void bindIcons(ThemeColors colors, int key, int value) {
	}

	/** Called by ThemeTints when the theme or one of its keys changes. */
	public void applyTheme(ThemeColors colors, int key, int value) {
		// Key -1 means every key changed, so it passes even when the adapter accepts no single
		// key.
		if (key != -1 && !acceptsType(key)) return;
		onBindExtra(colors, key, value);
		RecyclerView rv = recyclerView;
		// When detached there are no rows to repaint; only the adapter hook has run.
		if (rv == null) return;
		// Walks from the last child down. Only the rows attached right now get the hook.
		for (int i = rv.getChildCount(); i-- > 0; ) {
			RecyclerView.ViewHolder holder = rv.getChildViewHolder(rv.getChildAt(i));
			// Holders that do not extend BaseHolder are left as they are.
			if (holder instanceof BaseHolder) ((BaseHolder) holder).onBindMedia(colors, key, value);
		}
	}

	/**
	 * Marks every row changed with this payload, so the bind that takes payloads can do partial
	 * work.
	 */
	public void notifyPayloadChanged(int payload) {
		notifyItemRangeChanged(0, getItemCount(), payload);
	}

	public void notifyAllChanged(int payload) {
		notifyPayloadChanged(payload);
	}

	public void notifyPayload(int payload) {
		notifyPayloadChanged(payload);
	}

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		// Cleared so that applyTheme stops walking the rows of a list this adapter has left.
		this.recyclerView = null;
	}

	public static class BaseHolder extends RecyclerView.ViewHolder {
		public long boundId = -1;
		/** Serial of the theme colours this row was last painted with. */
		private int appliedSerial = -1;

		public BaseHolder(View itemView) {
			super(itemView);
		}

		/** Repaints the row with the current theme, e.g. after a bind. */
		public void refreshState() {
			// Key -1 stands for all keys, and the value passed is the row's view type.
			onBindMedia(App.instance().getAppState().getConfig(), -1, getItemViewType());
		}

		public void applyTheme() {
			refreshState();
		}

		public void refreshStyle() {
			refreshState();
		}

		/** True when the row already shows these colours, so only the per-row state needs work. */
		public boolean isSkipped(ThemeColors colors) {
			// The first call with a serial records it and returns false; later calls with the same
			// serial return true. Calling it changes state, so only the first check per colour set
			// sees false.
			if (colors.getSerial() == appliedSerial) return true;
			appliedSerial = colors.getSerial();
			return false;
		}

		public boolean isStale(ThemeColors colors) {
			return isSkipped(colors);
		}

		public boolean shouldSkipTheme(ThemeColors colors) {
			return isSkipped(colors);
		}

		public boolean isStyleApplied(ThemeColors colors) {
			return isSkipped(colors);
		}

		public boolean isThemeHandled(ThemeColors colors) {
			return isSkipped(colors);
		}

		/**
		 * The row side hands on onBindMedia to bindItem to onThemeChanged to applyStyle12 to
		 * applyTheme, so overriding any one link is enough.
		 */
		public void onBindMedia(ThemeColors colors, int key, int value) {
			bindItem(colors, key, value);
		}

		public void bindItem(ThemeColors colors, int key, int value) {
			onThemeChanged(colors, key, value);
		}

		public void onThemeChanged(ThemeColors colors, int key, int value) {
			applyStyle12(colors, key, value);
		}

		public void applyStyle12(ThemeColors colors, int key, int value) {
			applyTheme(colors, key, value);
		}

		public void applyTheme(ThemeColors colors, int key, int value) {
		}
	}
}
