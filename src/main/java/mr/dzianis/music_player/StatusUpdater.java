/*
 * When run, sets the listener's button label to the storage-count string filled with the storage's
 * total count.
 */
package mr.dzianis.music_player;

import app.music.ui.ResourceIds;

class StatusUpdater implements Runnable {

    final StatusClickListener listener;

    StatusUpdater(StatusClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.button.setText(listener.activity.getString(ResourceIds.storageCount, App.instance().getStorage().getTotalCount()));
    }
}
