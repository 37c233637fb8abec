package app.palette;

import app.dialog.AlertBuilder;
import app.diff.ThemeColors;
import mr.dzianis.music_player.ActivityMain;

/** Chooses which colour of the theme the editor changes: a list of the named colour slots. */
public abstract class PaletteDialog {

    public interface OnSlotPicked {
        void onSlotPicked(int slot, int[] choices);
    }

    /** choices are the slots that the list offers (all named ones when null); slot is the checked one. */
    public static void showPalette(ActivityMain activity, OnSlotPicked listener, int slot, int[] choices) {
        if (choices == null) {
            choices = new int[ThemeColors.colorNames.length];
            // Slot numbers start at 11: name i is slot i + 11, so the first name is slot 11 and
            // the third is slot 13.
            for (int i = 0; i < choices.length; i++) choices[i] = i + 11;
        }
        // A final copy, because the lambda cannot capture the reassigned parameter.
        final int[] slots = choices;
        CharSequence[] names = new CharSequence[slots.length];
        // Stays -1 when slot is not among the choices, so no row starts checked.
        int checked = -1;
        for (int i = 0; i < slots.length; i++) {
            names[i] = ThemeColors.nameFor(slots[i]);
            if (slots[i] == slot) checked = i;
        }
        AlertBuilder.create(activity)
                .setSingleChoiceItems(names, (parent, view, position, id) -> listener.onSlotPicked(slots[position], slots), checked)
                .show();
    }
}
