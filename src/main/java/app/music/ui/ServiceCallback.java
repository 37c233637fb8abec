/*
 * Callback that receives the music service once it is ready.
 */
package app.music.ui;

import mr.dzianis.music_player.ServiceMusic;

public interface ServiceCallback {

    void onServiceReady(ServiceMusic serviceMusic);

}
