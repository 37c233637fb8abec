/*
 * Handles clicks on the timer mode button. It opens a single-choice dialog of mode labels,
 * anchored at the button's screen position, with the current selection checked. It carries the
 * helper, the picker views, the shared selection state, the clock format and the formatter. The
 * item listener it creates reads these from it to update the button label and the pickers when a
 * different mode is picked.
 */
package app.util;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import app.dialog.AlertBuilder;

class OnPresetClickListener implements View.OnClickListener {

    final TimePickerHelper helper;
    final Button button;
    final Context context;
    final CharSequence[] labels;
    final TimePickerHelper.SelectionState selection;
    final TimePickerHelper.PickerViews views;
    final boolean is24Hour;
    final NumberPicker.Formatter formatter;

    OnPresetClickListener(
            TimePickerHelper helper, Button button, Context context,
            CharSequence[] labels, TimePickerHelper.SelectionState selection,
            TimePickerHelper.PickerViews views, boolean is24Hour,
            NumberPicker.Formatter formatter) {
        this.helper = helper;
        this.button = button;
        this.context = context;
        this.labels = labels;
        this.selection = selection;
        this.views = views;
        this.is24Hour = is24Hour;
        this.formatter = formatter;
    }

    @Override
    public void onClick(View view) {
        int[] location = ViewUtils.getScreenLocation(button);
        AlertBuilder.create(context)
                .setSingleChoiceItems(labels, new OnPresetItemClickListener(this), this.selection.selected, null)
                .setAnchor(location)
                .show();
    }
}
