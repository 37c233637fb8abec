/*
 * Builds the library-folders dialog from the repository's per-folder song counts. On OK it writes
 * back which folders are included and which are excluded, then runs the caller's callback. The
 * folder list is read once and shared by the dialog and saveChoice, so checked positions index the
 * same list.
 */
package app.dialog;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import app.database.SongRepository;
import app.model.TextRecord;
import app.util.StorageUtils;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.R;

/**
 * The library-folders dialog: every folder that holds songs, checked when the library includes
 * it. OK stores the choice (unchecked folders are excluded) and then runs the caller's action.
 */
public abstract class DialogHelper {
	public static void show(Activity activity, Runnable onChanged) {
		final SongRepository storage = App.instance().getStorage();
		final List folders = storage.getPathCounts();
		CharSequence[] items = new CharSequence[folders.size()];
		List<Integer> included = new ArrayList<>();
		for (int i = 0; i < items.length; i++) {
			TextRecord folder = (TextRecord) folders.get(i);
			items[i] = StorageUtils.toDisplayPath(folder.key) + " (" + folder.count + ")";
			// A folder starts checked unless its record is flagged.
			if (!folder.flagged) included.add(i);
		}
		AlertBuilder.create(activity)
				.setTitle(R.string.library_folders)
				.setMultiChoiceItems(items, included)
				.setMultiChoicePositiveButton(R.string.ok, positions -> saveChoice(storage, folders, positions, onChanged))
				.setCancelButton(R.string.cancel)
				.show();
	}

	public static void confirm(Activity activity, Runnable onChanged) {
		show(activity, onChanged);
	}

	public static void confirmThen(Activity activity, Runnable onChanged) {
		show(activity, onChanged);
	}

	private static void saveChoice(SongRepository storage, List folders, int[] checked, Runnable onChanged) {
		boolean[] isChecked = new boolean[folders.size()];
		for (int position : checked) isChecked[position] = true;
		long[] included = new long[checked.length];
		// The sizes assume each checked position is distinct: with 5 folders and 2 checked,
		// included gets 2 slots and excluded gets 3.
		long[] excluded = new long[folders.size() - checked.length];
		for (int i = 0, in = 0, ex = 0; i < isChecked.length; i++) {
			long id = ((TextRecord) folders.get(i)).offset;
			if (isChecked[i]) included[in++] = id;
			else excluded[ex++] = id;
		}
		// Empty groups are skipped, so the repository is called at most twice, and onChanged runs
		// even when nothing is checked.
		if (included.length > 0) storage.setPathsExcluded(included, false);
		if (excluded.length > 0) storage.setPathsExcluded(excluded, true);
		onChanged.run();
	}
}
