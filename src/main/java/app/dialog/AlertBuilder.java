package app.dialog;

import android.content.Context;
import android.widget.ProgressBar;

import mr.dzianis.music_player.ui.DDialog;

/** Makes the app's dialogs: each is a DDialog. */
public abstract class AlertBuilder {
	public static AlertDialogHolder create(Context context) {
		return new DDialog(context);
	}

	/**
	 * Another name for create; each call makes a new dialog.
	 */
	public static AlertDialogHolder with(Context context) {
		return create(context);
	}

	public static AlertDialogHolder builder(Context context) {
		return create(context);
	}

	/** A dialog that only shows a spinning progress bar; the caller dismisses it. */
	public static AlertDialogHolder showProgress(Context context) {
		// Cancel is blocked, so back and outside taps do not close it. Only the caller's dismiss
		// does.
		return create(context).setContent(new ProgressBar(context), false).blockCancel(true).show();
	}
}
