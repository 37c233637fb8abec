/*
 * Keeps which list positions are selected, plus a select-mode flag that can be on while nothing is
 * selected; isActive combines the two, so callers treat clicks as toggles in either case.
 */
package app.adapter;

import android.util.SparseBooleanArray;

/**
 * Selection state for list adapters with selection support.
 */
public class SelectionState {

    private final SparseBooleanArray selected = new SparseBooleanArray();
    private boolean selectMode = false;

    public void clear() {
        selected.clear();
    }

    public SparseBooleanArray getSelected() {
        return selected;
    }

    /**
     * SparseBooleanArray keeps its keys in ascending order, so this is the lowest selected
     * position; the selection must not be empty.
     */
    public int getFirstSelected() {
        return selected.keyAt(0);
    }

    public int getLastSelected() {
        return selected.keyAt(selected.size() - 1);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public int[] getSelectedKeys() {
        int size = selected.size();
        int[] arr = new int[size];

        for (int k = 0; k < size; k++) {
            arr[k] = selected.keyAt(k);
        }
        return arr;
    }

    public boolean hasSelection() {
        return selected.size() > 0;
    }

    public boolean isActive() {
        return selectMode || selected.size() > 0;
    }

    public boolean isSelected(int index) {
        return selected.get(index);
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public boolean clearIfAny(int count) {
        if (hasSelection()) {
            clear();
            return true;
        }
        return false;
    }

    public void select(int index) {
        selected.put(index, true);
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Deselecting deletes the key instead of storing false, so size() always equals the number of
     * selected positions.
     */
    public void toggle(int index) {
        if (selected.get(index)) {
            selected.delete(index);
        } else {
            selected.put(index, true);
        }
    }
}
