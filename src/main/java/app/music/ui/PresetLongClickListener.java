/*
 * Opens a delete confirmation when a user-preset row is long-pressed; it keeps the panel, manager
 * and list dialog so PresetRemoveClick can delete that position and refresh the same dialog.
 */
package app.music.ui;

import android.view.View;
import android.widget.AdapterView;

import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;

class PresetLongClickListener implements AdapterView.OnItemLongClickListener {
    final EqualizerManager manager;
    final AlertDialogHolder dialog;
    final EqualizerPanel panel;

    PresetLongClickListener(EqualizerPanel equalizerPanel,
                            EqualizerManager equalizerManager, AlertDialogHolder dialog2) {
        panel  = equalizerPanel;
        manager = equalizerManager;
        dialog = dialog2;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int which, long id) {
        // Show preset manager
        AlertBuilder.create(panel.activity).setTitle(ResourceIds.deletePreset)
                .setPositiveButton(ResourceIds.delete,
                        new PresetRemoveClick(this, which))
                .setNegativeButton(ResourceIds.cancel)
                .show();
        // Returning true consumes the long press so the row's normal click does not also fire.
        return true;
    }
}
