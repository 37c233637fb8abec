/*
 * Keeps a multi-choice list as three lists: all items sorted by name, the selected items, and the
 * visible items, which are unselected and match the current filter. setItems must run first. It
 * parses the selected values from a delimited string, drops repeats, and creates one item per
 * value. setFilter rebuilds the visible list from all items. setSelected moves one item between
 * the selected and visible lists and keeps the visible list in the sorted order.
 */
package app.picker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.util.StringUtils;

import text.SortOrders;
import text.StringMatcher;

public class ChipSelectionModel {

	private List items;
	public List selectedItems;
	public List visibleItems;
	/**
	 * Starts empty, so setFilter("") right after setItems returns early without rebuilding.
	 */
	private String filter = "";

	private static int compareByName(ListItem a, ListItem b) {
		return SortOrders.compareStrings((String) a.value, (String) b.value);
	}

	// Splits the text and drops repeated parts
	private List splitUnique(String text, char[] delimiters) {
		// Null or empty input gives an empty list that cannot be modified.
		if (text == null || text.isEmpty() || delimiters == null) {
			return Collections.emptyList();
		}

		List parts = new ArrayList();
		StringUtils.splitInto(parts, text, delimiters);
		int count = parts.size();
		// For "a,b,a,a" the parts are [a,b,a,a]; at i=0 the a at j=2 is removed, the next a shifts
		// into j=2, and decrementing j and count rechecks it, leaving [a,b].
		for (int i = 0; i < count; i++) {
			String current = (String) parts.get(i);
			for (int j = i + 1; j < count; j++) {
				if (current.equals(parts.get(j))) {
					parts.remove(j);
					count--;
					j--;
				}
			}
		}
		return parts;
	}

	public void setFilter(String query) {
		// The same query as before keeps the current visible list untouched.
		if (query.equals(filter)) {
			return;
		}
		filter = query;

		List matches;
		// With no query and nothing selected, every item is visible, so a plain copy is enough.
		if (query.isEmpty() && selectedItems.isEmpty()) {
			matches = new ArrayList(items);
		} else {
			matches = new ArrayList();
			boolean empty = query.isEmpty();
			Iterator iterator = items.iterator();
			while (iterator.hasNext()) {
				ListItem item = (ListItem) iterator.next();
				if ((empty || StringMatcher.matches((String) item.value, query)) && !selectedItems.contains(item)) {
					matches.add(item);
				}
			}
		}
		visibleItems = matches;
	}

	public ListItem findById(int serial) {
		Iterator iterator = items.iterator();
		while (iterator.hasNext()) {
			ListItem item = (ListItem) iterator.next();
			if (item.serial == serial) {
				return item;
			}
		}
		return null;
	}

	public void setItems(String[] values, String selectedValues, char[] delimiters) {
		List selected = splitUnique(selectedValues, delimiters);
		List allItems = new ArrayList(values.length + selected.size());

		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			// A value that is also selected is skipped here, so it gets exactly one item, created
			// below, even when it is absent from values.
			if (!selected.contains(value)) {
				allItems.add(new ListItem(value));
			}
		}

		// Copied before the selected items join, so the visible list starts as the unselected
		// items only.
		visibleItems = new ArrayList(allItems);
		selectedItems = new ArrayList(selected.size());

		int j = 0;

		while (j < selected.size()) {
			selectedItems.add(new ListItem((String) selected.get(j)));
			j++;
		}

		allItems.addAll(selectedItems);
		Comparator comparator = (Comparator<ListItem>) (a, b) -> compareByName(a, b);
		Collections.sort(allItems, comparator);
		Collections.sort(visibleItems, comparator);
		items = allItems;
	}

	public void setSelected(ListItem item, boolean selected) {
		if (selected) {
			visibleItems.remove(item);
			selectedItems.add(item);
		} else {
			selectedItems.remove(item);
			if (filter.isEmpty() || StringMatcher.matches((String) item.value, filter)) {
				// Insert right after the nearest preceding item that is still visible
				int current = items.indexOf(item);
				int prev = -1;
				while (--current >= 0) {
					prev = visibleItems.indexOf(items.get(current));
					if (prev > -1) {
						break;
					}
				}
				visibleItems.add(prev + 1, item);
			}
		}
	}
}
