/*
 * Starts the music service and gives it one registered song so that a stream player exists. It
 * then opens the equalizer from the main screen and checks the panel's bars and its power switch
 * against EqualizerManager. After the service is destroyed, the same entry must show a toast and
 * no panel.
 */
package app.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import app.model.Trip;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ServiceMusic;

@RunWith(RobolectricTestRunner.class)
public class EqualizerPanelTest {
	/**
	 * About half a second in eight steps: each sleep lets the service's own threads post work, and
	 * each idle runs that work on the main looper.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 8; i++) {
			Thread.sleep(60);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void openedFromTheMainScreenItSwitchesThePlayingSessionsEqualizer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// READ_MEDIA_AUDIO is the permission ServiceCheck checks for from API 33, so the gate it
		// describes is already passed when the service starts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		List<Trip> songs = new ArrayList<>();
		Trip song = Trip.of(1, app.getFilesDir() + "/", "song.mp3", "Title", "Artist", "Album", -1, 60000, 0, 0, 0);
		// Robolectric's MediaPlayer plays only sources it has media info for; this registers a 60
		// s duration with no preparation delay under the song's key.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getKey()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		songs.add(song);
		org.robolectric.android.controller.ServiceController<ServiceMusic> controller = Robolectric.buildService(ServiceMusic.class).create().startCommand(0, 1);
		ServiceMusic service = controller.get();
		settle();
		App.instance().getRepository().setTracks(songs, 0, 2);
		settle();
		// A stream player existing shows that the track list reached the service.
		assertNotNull(service.getStreamPlayer());

		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		activity.showEqualizerDialog();
		settle();
		ViewGroup bands = activity.findViewById(ViewIds.eqBands);
				assertEquals(EqualizerManager.getBandCount(), bands.getChildCount());
		// The bass boost and virtualizer bars cover the effects' whole strength range.
		assertEquals(1000, ((SeekBar) activity.findViewById(ViewIds.eqPreamp)).getMax());
		assertEquals(1000, ((SeekBar) activity.findViewById(ViewIds.eqBalance)).getMax());
		// The panel's switch turns the equalizer of the playing session on and off.
		CompoundButton power = activity.findViewById(ViewIds.eqSwitch);
		// The state is read first, so the test works whichever way the switch starts.
		boolean before = EqualizerManager.isEnabled();
		power.performClick();
		settle();
		assertEquals(!before, EqualizerManager.isEnabled());
		assertEquals(!before, power.isChecked());
		// Destroying the service before the second open is what makes the equalizer unavailable.
		controller.destroy();
		settle();
		// With no service running, the menu's entry shows the equalizer-unavailable message instead of a panel.
		activity.getSlidePanels().removeAll(false);
		activity.showEqualizerDialog();
		settle();
		assertEquals(activity.getString(ResourceIds.eqUnavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getSlidePanels().hasPanels());
	}
}
