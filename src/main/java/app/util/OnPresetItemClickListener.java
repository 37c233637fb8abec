/*
 * Reacts to a pick in the mode dialog using the enclosing button listener's shared state.
 */
package app.util;

import android.view.View;
import android.widget.AdapterView;

class OnPresetItemClickListener implements AdapterView.OnItemClickListener {
	final OnPresetClickListener listener;

	OnPresetItemClickListener(OnPresetClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView view, View itemView, int itemIndex, long id) {
		final OnPresetClickListener container = listener;
		TimePickerHelper.SelectionState selection = container.selection;
		// Picking the mode already selected does nothing. Otherwise the shared selection is
		// updated first, so confirm sees it, and then the label and picker layout are refreshed.
		if (itemIndex != selection.selected) {
			selection.selected = itemIndex;
			TimePickerHelper.refreshButtonLabel(
					container.helper, container.button, container.labels, itemIndex);
			TimePickerHelper.refreshPickers(
					container.helper, container.views, itemIndex,
					container.is24Hour, container.formatter);
		}
	}
}
