/*
 * Receives the number chosen in the minimum-duration dialog. It saves the number, writes it into
 * the listener's button label and asks the main activity to refresh with 60.
 */
package mr.dzianis.music_player;

import app.music.ui.ResourceIds;

import app.util.AppPrefs;
import app.util.TextInputDialogs;

class CountdownCallback implements TextInputDialogs.IntCallback {

    final CountdownClickListener listener;

    CountdownCallback(CountdownClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onValueSelected(int value) {
        AppPrefs.setMinDuration(value);
        listener.button.setText(listener.activity.getString(ResourceIds.minDurationSummary, value));
        listener.activity.refreshAfterSettingsChange(60);
    }
}
