/*
 * Hides the keyboard and shows a dialog through DialogHelper, handing it a StatusUpdater that
 * rewrites this listener's button with the storage count when run.
 */
package mr.dzianis.music_player;

import android.view.View;
import android.widget.Button;

import app.dialog.DialogHelper;
import app.util.UiUtils;

class StatusClickListener implements View.OnClickListener {

    final ActivityMain activity;
    final Button button;

    StatusClickListener(ActivityMain activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        UiUtils.hideKeyboard(activity);
        DialogHelper.show(activity, new StatusUpdater(this));
    }
}
