/*
 * Opens a number dialog prefilled with the saved minimum duration in seconds. The
 * CountdownCallback it passes reads this listener's activity and button fields to apply the chosen
 * value, so both fields must stay set.
 */
package mr.dzianis.music_player;

import android.view.View;
import android.widget.Button;

import app.music.ui.ResourceIds;

import app.util.AppPrefs;
import app.util.TextInputDialogs;

class CountdownClickListener implements View.OnClickListener {

    final ActivityMain activity;
    final Button button;

    CountdownClickListener(ActivityMain activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        int seconds = AppPrefs.getMinDurationSec();

        TextInputDialogs.showLongInputDialog(activity,
                ResourceIds.minDurationTitle,
                ResourceIds.minDurationHint,
                seconds,
                new CountdownCallback(this)
        );
    }
}
