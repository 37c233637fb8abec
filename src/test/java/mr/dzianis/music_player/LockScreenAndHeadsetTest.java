/*
 * Plays two 60 s songs through ServiceMusic and checks how broadcasts reach the app. Screen-off
 * starts ActivityL when the app is paid and the keyguard is secure, and starts nothing without
 * that. The lock screen's buttons change playback, and user-present finishes it. A headset plug
 * starts playback when the plug action is set to start. Robolectric only records the services the
 * app starts, so runStartedCommand hands each command to the service by hand. settle polls with
 * real sleeps between main-looper drains until playback reaches the expected state.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.model.Trip;
import app.music.ui.ViewIds;
import app.util.AppPrefs;
import store.BillingService;

/** The lock-screen player that the screen's broadcasts show and finish, and the headset's plug action. */
// ActivityL fits its texts to the screen by their line height, which only real fonts give.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenAndHeadsetTest {
	/**
	 * The queue given to the repository; isPlaying compares the service's current song with these
	 * objects by identity.
	 */
	private final List<Trip> songs = new ArrayList<>();
	private Application app;
	private ServiceMusic service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		for (int i = 0; i < 2; i++) {
			// Ids 1 and 2, 60000 ms long, keyed by a path under the app's files directory.
			Trip song = Trip.of(i + 1, app.getFilesDir() + "/", "song" + i + ".mp3", "Title " + i, "Artist " + i, "Album", -1, 60000, 0, 0, 0);
			// ShadowMediaPlayer rejects data sources it has no media info for; this info is 60000
			// ms long with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getKey()), new ShadowMediaPlayer.MediaInfo(60000, 0));
			songs.add(song);
		}
		// Flags 0 and start id 1; the commands handed on later use start id 2.
		service = Robolectric.buildService(ServiceMusic.class).create().startCommand(0, 1).get();
		App.instance().getRepository().setTracks(songs, 0, 2);
	}

	@After
	public void tearDown() {
		// Clears the paid flag that the lock-screen test sets, so it does not carry over into the
		// tests that follow.
		BillingService.setPaid(false);
	}

	private boolean settle(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 s. If the condition never holds it returns false,
		// and the caller's assertTrue fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	private boolean isPlaying(int index) throws InterruptedException {
		return settle(() -> service.isPlaying() && ServiceMusic.getCurrentState() == songs.get(index));
	}

	/** Hands the command that the app started to the service, once its 444 ms guard against repeats is over. */
	private void runStartedCommand() throws InterruptedException {
		Intent command = shadowOf(app).getNextStartedService();
		// 450 ms outlasts that window.
		Thread.sleep(450);
		service.onStartCommand(command, 0, 2);
	}

	private void broadcast(String action) {
		// Receivers run on the main looper, so it is drained before checking what they did.
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenOffShowsThePlayingSongWhoseButtonsControlPlaybackUntilTheUserUnlocks() throws Exception {
		BillingService.setPaid(true);
		// Together with the paid flag above, this is what the next test leaves out, and there
		// screen-off starts nothing.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
		assertTrue(isPlaying(0));
		broadcast(Intent.ACTION_SCREEN_OFF);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityL.class.getName(), started.getComponent().getClassName());
		// Robolectric records the started activity but does not launch it, so it is built from the
		// recorded intent.
		ActivityL lock = Robolectric.buildActivity(ActivityL.class, started).setup().get();
		assertEquals("Title 0", ((TextView) lock.findViewById(ViewIds.titleText)).getText().toString());

		lock.findViewById(ViewIds.nextButton).performClick();
		runStartedCommand();
		assertTrue(isPlaying(1));
		// The lock screen's title follows the service's song change, so it is polled.
		assertTrue(settle(() -> "Title 1".equals(((TextView) lock.findViewById(ViewIds.titleText)).getText().toString())));
		lock.findViewById(ViewIds.playButton).performClick();
		runStartedCommand();
		assertTrue(settle(() -> !service.isPlaying()));

		broadcast(Intent.ACTION_USER_PRESENT);
		// The unlock broadcast finishes the lock screen.
		assertTrue(lock.isFinishing());
	}

	@Test
	public void withoutTheUnlockScreenOffShowsNothing() throws Exception {
		assertTrue(isPlaying(0));
		broadcast(Intent.ACTION_SCREEN_OFF);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aHeadsetPlugInStartsPlaybackWhenItsActionIsPlay() throws Exception {
		assertTrue(isPlaying(0));
		Thread.sleep(450);
		service.togglePlayback();
		assertTrue(settle(() -> !service.isPlaying()));
		// The settings' headset action "start playback" (2), which starts the service that listens for the plug.
		AppPrefs.setHeadsetPlugAction(2);
		ServicePlug.update(app, 2);
		// Action 2 asks to start ServicePlug; Robolectric only records the request, so the service
		// is then created by hand.
		assertEquals(ServicePlug.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Robolectric.buildService(ServicePlug.class).create();

		// Reports a wired headset as an output device, to match the plug broadcast's state 1.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Collections.singletonList(
				AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()));
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Gives the plug handling a second of looper time before the command it started is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		runStartedCommand();
		assertTrue(isPlaying(0));
	}
}
