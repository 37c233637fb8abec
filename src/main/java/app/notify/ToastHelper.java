package app.notify;

import android.content.Context;
import android.widget.Toast;

import mr.dzianis.music_player.App;
import mr.dzianis.music_player.R;

/** Short toasts that confirm a saved setting; the code says which one (16: the playback speed). */
public abstract class ToastHelper {
	public static void showToast(Context context, int code) {
		// Only code 16 has a toast; any other code does nothing.
		if (code == 16) {
			Toast.makeText(context, R.string.playback_speed_saved, Toast.LENGTH_SHORT).show();
		}
	}

	/** Shows the toast of the given code now when asked to (codes without a toast show none). */
	public static void requestUpdate(int code, boolean now) {
		// With now false, nothing is shown and nothing is kept for later.
		if (now) showToast(App.getContext(), code);
	}
}
