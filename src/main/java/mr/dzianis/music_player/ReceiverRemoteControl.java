/*
 * Turns a media-button broadcast into one ServiceMusic command. Only key-down events are read, so
 * a press yields a single command and its key-up is dropped; other actions and unlisted keys are
 * ignored.
 */
package mr.dzianis.music_player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * The media session's media-button receiver: a button pressed while no session is active starts
 * ServiceMusic with the matching command.
 */
public class ReceiverRemoteControl extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A broadcast without a key event returns here before any key code is read.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String command;
		switch (event.getKeyCode()) {
			// A headset's single button toggles, like play/pause.
			case KeyEvent.KEYCODE_HEADSETHOOK:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				command = ServiceMusic.ACTION_PLAY_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				command = ServiceMusic.ACTION_PLAY;
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
			// Stop has no command of its own and pauses instead.
			case KeyEvent.KEYCODE_MEDIA_STOP:
				command = ServiceMusic.ACTION_PAUSE;
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				command = ServiceMusic.ACTION_NEXT;
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				command = ServiceMusic.ACTION_PREV;
				break;
			default:
				return;
		}
		// Only reached when a case above has set the command.
		ServiceMusic.sendCommandForeground(command);
	}
}
