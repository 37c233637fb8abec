/*
 * Deletes one user preset once the confirmation is accepted, then refreshes the open preset list
 * or, if none remain, closes it and hides the user-preset button.
 */
package app.music.ui;

import android.view.View;

class PresetRemoveClick implements View.OnClickListener {
    final int position;
    final PresetLongClickListener outer;

    PresetRemoveClick(
            PresetLongClickListener presetLongClickListener, int which) {
        outer = presetLongClickListener;
        position = which;
    }

    @Override
    public void onClick(View v) {
        // Nothing is updated when the manager reports that the removal failed.
        if (outer.manager.removePreset(position)) {
            String[] presets = outer.manager.getPresetNameList();
            // Update dialog list
            if (presets != null && presets.length > 0) {
                outer.dialog.updateItems(presets, outer.manager.findPreset());
            } else {
                outer.dialog.dismiss();
                // No more presets
                outer.panel.updatePresetButtonVisibility(outer.manager);
            }
            outer.panel.activity.refreshUi(false);
        }
    }
}
