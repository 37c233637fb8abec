/*
 * Fills the song database with two songs in different folders, opens the library-folders dialog
 * and checks its contract. Every folder starts checked. Unchecking one folder and confirming
 * stores one excluded path and runs the callback.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.database.SongDatabase;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.R;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
	@Test
	public void libraryFoldersDialogExcludesTheUncheckedFolderAndRunsTheAction() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SongDatabase db = App.instance().getStorage();
		db.insertSong("/music/rock/", "1.mp3", "One", "Ann", "First", "Ann", "Rock", 0, 0, 1, 2000, 3000, 1, 0);
		db.insertSong("/music/jazz/", "2.mp3", "Two", "Bob", "Second", "Bob", "Jazz", 0, 0, 1, 2000, 3000, 1, 0);
		boolean[] ran = {false};
		DialogHelper.show(activity, () -> ran[0] = true);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.list);
		// All rows checked at first means no folder is excluded before the user acts.
		assertEquals(list.getCount(), list.getCheckedItemCount());
		int jazz = -1;
		// Finds the jazz row by its text instead of assuming a row order.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i).toString().contains("jazz")) jazz = i;
		}
		list.performItemClick(list.getChildAt(jazz), jazz, jazz);
		dialog.findViewById(R.id.positiveButton).performClick();
		// The action runs only after the button's posted work, hence the looper time before the
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ran[0]);
		assertEquals(1, db.countExcludedPaths());
	}
}
