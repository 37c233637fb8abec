/*
 * Robolectric tests of ServiceMusic, driven through its public calls, the notification, a
 * media-button broadcast, audio focus, the sleep timer and taps on the main screen's list of
 * scanned songs. setUp registers three 60 s songs with ShadowMediaPlayer and records every player
 * the service creates, so playingTitle can tell which song has really started. The two waiting
 * helpers move time differently: settle idles every live looper between real sleeps, while paced
 * also moves the main looper's clock 100 ms per step, which the playback of the short scanned
 * songs depends on. Commands after the first wait 450 ms, through afterGuard or an explicit sleep.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import app.database.MediaEvent;
import app.locator.ListSource;
import app.model.Trip;
import app.util.AppPrefs;
import mr.dzianis.music_player.nat.TestSongs;
import queue.PlayQueue;

/** ServiceMusic as the app starts it (a start without an action), playing a queue of three 60 s songs, or a list tapped on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMusicTest {
	private static final int DURATION = 60000;
	private final List<Trip> songs = new ArrayList<>();
	/**
	 * Copy-on-write, so playingTitle can iterate while the create listener adds a player from
	 * another thread.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	private Application app;
	private ServiceController<ServiceMusic> controller;
	private ServiceMusic service;
	private ActivityController<ActivityMain> main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		for (int i = 0; i < 3; i++) {
			// The files are never written. addMediaInfo below registers a 60000 ms duration for
			// each song's key, and ShadowMediaPlayer prepares from that.
			Trip song = Trip.of(i + 1, app.getFilesDir() + "/", "song" + i + ".mp3", "Title " + i, "Artist " + i, "Album", -1, DURATION, 0, 0, 0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getKey()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
			songs.add(song);
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Flags 0 and start id 1; the commands delivered by hand later use id 2.
		controller = Robolectric.buildService(ServiceMusic.class).create().startCommand(0, 1);
		service = controller.get();
	}

	/** The main screen leaves (the app counts it in front for later tests otherwise), and the service stops. */
	@After
	public void tearDown() {
		if (main != null) main.pause().stop().destroy();
		controller.destroy();
	}

	/** Lets the service's worker threads and the main looper run until the condition holds (at most 10 s). */
	private boolean settle(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Runs what is due on every looper: a background looper that waits on the stand-in clock
			// does not wake up when the test moves the clock on.
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper.getThread().isAlive()) shadowOf(looper).idle();
			}
		}
		return condition.getAsBoolean();
	}

	private boolean isPlaying(int index) throws InterruptedException {
		// Compares with ==, so the current Trip must be the very object from songs, not an equal
		// copy.
		return settle(() -> service.isPlaying() && ServiceMusic.getCurrentState() == songs.get(index));
	}

	private boolean isPaused() throws InterruptedException {
		return settle(() -> !service.isPlaying());
	}

	/** Waits out the service's 444 ms guard against repeated commands, then gives the command. */
	private void afterGuard(Runnable command) throws InterruptedException {
		Thread.sleep(450);
		command.run();
	}

	private void playFrom(int index) throws InterruptedException {
		// Playback starts through the queue alone; nothing here calls the service, so isPlaying
		// waits for it to react.
		App.instance().getRepository().setTracks(songs, index, 2);
		assertTrue(isPlaying(index));
	}

	private Notification notification() {
		// Each new foreground notification replaces the last, so this reads the newest one.
		return shadowOf(service).getLastForegroundNotification();
	}

	@Test
	public void playsTheListFromTheTappedSong() throws Exception {
		playFrom(1);
	}

	@Test
	public void pauseResumeNextPreviousAndSeekActOnThePlayer() throws Exception {
		playFrom(0);
		afterGuard(service::togglePlayback);
		assertTrue(isPaused());
		afterGuard(service::togglePlayback);
		assertTrue(isPlaying(0));
		afterGuard(service::skipToNext);
		assertTrue(isPlaying(1));
		afterGuard(service::skipToPrevious);
		assertTrue(isPlaying(0));
		service.seekTo(30000);
		// A 1000 ms tolerance around 30000, since the player keeps running between the seek and
		// the read.
		assertEquals(30000, service.getPosition(), 1000);
	}

	/** The current song's title while the stand-in player has it playing, else null. */
	private String playingTitle() {
		Trip song = ServiceMusic.getCurrentState();
		for (ShadowMediaPlayer player : players) {
			// The player must be started and hold the current song's source. A paused player with
			// the same source gives null.
			if (player.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(song.getKey()).equals(player.getDataSource())) {
				// For the scanned songs serviceId holds the title, which is why the tests compare
				// it with names such as "Three".
				return service.isPlaying() ? song.serviceId : null;
			}
		}
		return null;
	}

	/** The phone's clock runs on (as the start command paces it) until the condition holds, at most 20 s. */
	private static boolean paced(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			// Clock time and real time advance together, so timers on the main looper and work on
			// other threads both make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** The music folder of a mounted volume that the app's scanner walks; songs of 2 s or more count. */
	static File musicFolder(Application app) throws Exception {
		File root = Files.createTempDirectory("volume").toFile();
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
				new StorageVolumeBuilder("v", root, "Volume", Process.myUserHandle(), "mounted").build());
		// With the 2 s minimum, the 3000 ms files written by scannedList are kept.
		AppPrefs.setMinDuration(2);
		return new File(root, "music");
	}

	/** The device scanned, and the main screen's list of all its songs. */
	static ListView allSongs(ActivityMain activity) throws Exception {
		CountDownLatch scanned = new CountDownLatch(1);
		App.instance().getScanController().submit(new MediaEvent.ScanAllEvent());
		// Queued after the full scan, this request's callback marks the end of the scan.
		App.instance().enqueueRequest("/", false, ok -> scanned.countDown());
		assertTrue(scanned.await(20, TimeUnit.SECONDS));
		// The dialog seen before is kept, so the wait ends only when openList has shown a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.openList(new ListSource(0, "list"));
		assertTrue(paced(() -> ShadowDialog.getLatestDialog() != before));
		// The cast expects an androidx AlertDialog and throws ClassCastException if some other
		// dialog came up.
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Three songs scanned from the device, the player's song ms long; the main screen's list of them all (One, Three, Two). */
	private ListView scannedList(int ms) throws Exception {
		File music = musicFolder(app);
		for (String title : new String[]{"One", "Two", "Three"}) {
			File song = TestSongs.song(music, title + ".wav", 3000, title, "Ann", "First", "Rock");
			// The file on disk lasts 3000 ms for the scanner, while the player is given ms, so
			// each test chooses playback length apart from the scan.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		}
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		ListView list = allSongs(main.get());
		// Tests tap position 1 expecting Three, so that is checked here first.
		assertEquals("Three", String.valueOf(list.getAdapter().getItem(1)));
		return list;
	}

	/** Three 3 s songs scanned from the device; a tap on one in the list of all songs plays it, then the next, then stops. */
	@Test
	public void aFinishedSongMovesOnToTheNextAndTheListsEndStops() throws Exception {
		ListView list = scannedList(3000);
		// No view, position 1, id 1: a tap on Three.
		list.performItemClick(null, 1, 1);
		assertTrue(paced(() -> "Three".equals(playingTitle())));
		// When Three finishes, Two plays next in the list's title order, not in file order.
		assertTrue(paced(() -> "Two".equals(playingTitle())));
		// After Two, the list's last song, playback stops instead of wrapping to One.
		assertTrue(paced(() -> !service.isPlaying()));
		// A second later it still rests on the list's last song.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Thread.sleep(1000);
		assertEquals("Two", ServiceMusic.getCurrentState().serviceId);
		assertFalse(service.isPlaying());
	}

	/** The system hands the service to the main screen's binding. */
	private void bindMain() {
		for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
			// Completes the main screen's binding by hand, with the binder the service returns
			// from onBind.
			connection.onServiceConnected(new ComponentName(app, ServiceMusic.class), service.onBind(new Intent(app, ServiceMusic.class)));
		}
	}

	/** The list's second song played a while and paused; the app ends, and when it starts again, the song goes on from there. */
	@Test
	public void theQueueItsSongAndPositionComeBackAfterARestart() throws Exception {
		scannedList(60000).performItemClick(null, 1, 1);
		assertTrue(paced(() -> "Three".equals(playingTitle())));
		bindMain();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Thread.sleep(3000);
		// The play button toggles, so on a playing song it pauses.
		main.get().findViewById(R.id.play).performClick();
		assertTrue(isPaused());
		int position = service.getPosition();
		// About 3 s of clock and real time passed, so at least 2000 ms into the 60 s song is
		// expected.
		assertTrue(position >= 2000);
		main.pause().stop().destroy();
		// The activity and then the service are torn down, as when the process ends.
		controller.destroy();
		// A new process: its queue is made with the app, and the main screen starts the service.
		Field queue = App.class.getDeclaredField("repository");
		queue.setAccessible(true);
		// Reflection swaps in a fresh PlayQueue, so only what the app saved can bring the song
		// back.
		queue.set(app, new PlayQueue());
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		Intent start;
		// Runs every start request the new main screen made, in order; the last controller is the
		// one kept.
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			controller = Robolectric.buildService(ServiceMusic.class, start).create().startCommand(0, 1);
		}
		service = controller.get();
		bindMain();
		TextView title = main.get().findViewById(R.id.playerTitle);
		// The title comes back before any play request, so it is read from saved state.
		assertTrue(paced(() -> "Three".equals(title.getText().toString())));
		afterGuard(() -> main.get().findViewById(R.id.play).performClick());
		assertTrue(paced(() -> "Three".equals(playingTitle())));
		// The restored position must be within 1500 ms of where playback paused.
		assertEquals(position, service.getPosition(), 1500);
		afterGuard(() -> main.get().findViewById(R.id.next).performClick());
		// Next from Three goes to Two, as before the restart.
		assertTrue(paced(() -> "Two".equals(playingTitle())));
	}

	@Test
	public void theNotificationShowsTheTitleWithWorkingActions() throws Exception {
		playFrom(2);
		assertTrue(settle(() -> "Title 2".equals(notification().extras.getString(Notification.EXTRA_TITLE))));
		// The second action is expected to pause. Its PendingIntent only queues a service start,
		// which the test then delivers by hand after waiting out the guard.
		notification().actions[1].actionIntent.send();
		Intent command = shadowOf(app).getNextStartedService();
		Thread.sleep(450);
		// Start id 2 follows the 1 used in setUp.
		service.onStartCommand(command, 0, 2);
		assertTrue(isPaused());
	}

	@Test
	public void aMediaButtonClickTogglesPlay() throws Exception {
		playFrom(0);
		// A HEADSETHOOK key-down sent to the receiver, which must turn it into a service start
		// that the test then picks up.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, ReceiverRemoteControl.class)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
		shadowOf(Looper.getMainLooper()).idle();
		Intent command = shadowOf(app).getNextStartedService();
		Thread.sleep(450);
		service.onStartCommand(command, 0, 2);
		assertTrue(isPaused());
	}

	@Test
	public void losingAudioFocusPauses() throws Exception {
		playFrom(0);
		// Called directly, as AudioManager would call it on a permanent loss.
		service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(isPaused());
	}

	@Test
	public void theSleepTimerStopsPlayback() throws Exception {
		playFrom(0);
		service.setSleepTimer(System.currentTimeMillis() + 5000, 0);
		// Runs the main-looper tasks that fall due within 6 s, past the 5 s deadline.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(isPaused());
	}

	/** A sleep timer of one song rests at that song's end; played again, the song then moves on to the next as usual. */
	@Test
	public void aSleepTimerOfOneSongPausesOnceAtItsEnd() throws Exception {
		scannedList(3000).performItemClick(null, 0, 0);
		assertTrue(paced(() -> "One".equals(playingTitle())));
		service.setSleepTimer(0L, 1);
		assertTrue(paced(() -> !service.isPlaying()));
		// The pause comes at One's end with One still current; playback does not move on to Three.
		assertEquals("One", ServiceMusic.getCurrentState().serviceId);
		afterGuard(service::togglePlayback);
		// Played again, One ends and Three, next in title order, starts as usual.
		assertTrue(paced(() -> "Three".equals(playingTitle())));
	}
}
