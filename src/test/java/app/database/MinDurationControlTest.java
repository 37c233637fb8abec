/*
 * Checks end to end that the minimum-duration button on the main screen filters the library. Two
 * songs are scanned from a temporary storage volume, and the button's dialog then sets a new
 * minimum. The song count and the stored preference must both follow.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.util.AppPrefs;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.R;
import mr.dzianis.music_player.nat.TestSongs;

@RunWith(RobolectricTestRunner.class)
public class MinDurationControlTest {
	@Test
	public void minimumDurationSetOnTheMainScreenHidesShorterSongs() throws Exception {
		File root = Files.createTempDirectory("volume").toFile();
		// Registering the temporary folder as a mounted volume is what lets the library find the
		// test songs written into it.
		shadowOf(App.instance().getSystemService(StorageManager.class))
				.addStorageVolume(new StorageVolumeBuilder("v", root, "Volume", Process.myUserHandle(), "mounted").build());
		AppPrefs.setMinDuration(2);
		TestSongs.song(root, "a.wav", 3000, "A", "Ann", "First", "Rock");
		TestSongs.song(root, "b.wav", 5000, "B", "Ann", "First", "Rock");
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Button count = activity.findViewById(R.id.songCount);
		waitFor(() -> count.getText().toString().equals("Songs: 2"));

		Button minDuration = activity.findViewById(R.id.minDuration);
		minDuration.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = ((TextInputLayout) dialog.findViewById(R.id.inputLayout)).getEditText();
		field.setText("4");
		dialog.findViewById(R.id.positiveButton).performClick();
		// Worked case: typing 4 stores 4000 ms, so the 3000 ms song drops out and only the 5000 ms
		// song is still counted.
		waitFor(() -> count.getText().toString().equals("Songs: 1"));
		assertEquals("Min. 4 s", minDuration.getText().toString());
		assertEquals(4000, AppPrefs.getMinDuration());
	}

	/**
	 * Waits up to 300 rounds of 50 ms looper time plus a 10 ms real sleep, then asserts, so a
	 * condition still false after that fails the test.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
