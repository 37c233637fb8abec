package app.dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu for a dialog's list: each row an id, a title and an icon (0 for none). DDialog.setMenu
 * shows titles and icons; the list's click gives the row, and idAt(row) the caller's id.
 */
public class ItemMenu {
	/**
	 * add keeps the three lists the same length, and a row's index is its position in all three.
	 */
	public final List<Integer> ids = new ArrayList<>();
	public final List<CharSequence> titles = new ArrayList<>();
	public final List<Integer> icons = new ArrayList<>();

	public ItemMenu add(int id, CharSequence title, int icon) {
		ids.add(id);
		titles.add(title);
		icons.add(icon);
		return this;
	}

	public ItemMenu add(int id, CharSequence title) {
		return add(id, title, 0);
	}

	public ItemMenu addItem(int id, CharSequence title, int icon) {
		return add(id, title, icon);
	}

	/** A divider row: no title, id -1. */
	public ItemMenu addSeparator() {
		// The null title makes IconListAdapter draw the row as a divider that cannot be clicked.
		return add(-1, null, 0);
	}

	public int lastIndex() {
		return ids.size() - 1;
	}

	public int idAt(int position) {
		// A divider row gives -1.
		return ids.get(position);
	}

	public int getActionAt(int position) {
		return idAt(position);
	}
}
