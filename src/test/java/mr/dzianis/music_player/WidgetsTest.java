/*
 * Checks the 4x1 and 1x1 home-screen widgets against a playing ServiceMusic.
 * ShadowAppWidgetManager creates the widgets and renders them as a launcher would. The tests poll
 * for the title and the red cover art, tap buttons, and hand the resulting command to the service.
 * One test checks that the art is missing while ActivityMain is in front and appears once the
 * activity stops. Another checks that the settings' 4x1 customise entry opens ActivityW showing
 * the song. The controller fields let tearDown take the activity and then the service down.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import app.model.Trip;
import app.music.ui.PlayerPrefsFragment;
import mr.dzianis.music_player.nat.TestSongs;

/** The home-screen widgets, placed as a launcher places them while ServiceMusic plays, and their settings screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * Robolectric's application for the current test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every test sets this before tearDown destroys it.
	 */
	private ServiceController<ServiceMusic> player;
	private ServiceMusic service;
	/**
	 * Set only by tests that open the main screen; a test that destroys the screen itself sets
	 * this back to null.
	 */
	private ActivityController<ActivityMain> main;

	/** ServiceMusic, started as the app starts it, plays two songs of a folder whose cover is red. */
	private void play() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		File dir = Files.createTempDirectory("w").toFile();
		redCover(dir);
		List<Trip> songs = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			// Both songs sit in dir, next to the cover that redCover wrote, and each is 60000 ms
			// long.
			Trip song = Trip.of(i + 1, dir + "/", "song" + i + ".mp3", "Title " + i, "Artist " + i, "Album", 71, 60000, 0, 0, 0);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getKey()), new ShadowMediaPlayer.MediaInfo(60000, 0));
			songs.add(song);
		}
		player = Robolectric.buildService(ServiceMusic.class).create().startCommand(0, 1);
		service = player.get();
		App.instance().getRepository().setTracks(songs, 0, 2);
		// Waits until the service reports playing before any widget is placed.
		assertTrue(settle(() -> service.isPlaying()));
	}

	private static void redCover(File dir) throws Exception {
		BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		// Every pixel is pure red, so the centre pixel that showsRedArt samples is red at any
		// scale.
		for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) red.setRGB(x, y, 0xFF0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		Files.write(new File(dir, "cover.jpg").toPath(), png.toByteArray());
	}

	/** The main screen leaves (ArtworkCache makes widget art only while it is not in front), and the player stops. */
	@After
	public void tearDown() {
		// Only when a test left the main screen open.
		if (main != null) main.pause().stop().destroy();
		player.destroy();
	}

	/** Lets time pass, in step with real time, until the condition holds (at most 10 s). */
	private static boolean settle(BooleanSupplier condition) throws InterruptedException {
		// At most 200 rounds of a 50 ms real sleep plus 50 ms of looper time.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return condition.getAsBoolean();
	}

	private static String title(View widget) {
		return ((TextView) widget.findViewById(R.id.title)).getText().toString();
	}

	private static boolean showsRedArt(View widget) {
		Drawable art = ((ImageView) widget.findViewById(R.id.cover)).getDrawable();
		Bitmap b = art instanceof BitmapDrawable ? ((BitmapDrawable) art).getBitmap() : null;
		// 0xFFFF0000 is opaque red, the colour of redCover. A missing drawable or one that is not
		// a bitmap counts as not red.
		return b != null && b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == 0xFFFF0000;
	}

	/** Taps a widget's button: the launcher sends its pending intent, which starts ServiceMusic with the command. */
	private void tap(View widget, int button) throws InterruptedException {
		widget.findViewById(button).performClick();
		// The same 450 ms wait the lock-screen test uses to get past ServiceMusic's 444 ms repeat
		// window.
		Thread.sleep(450);
		// Robolectric records the started service's intent instead of delivering it, so it is
		// handed on by hand with start id 2.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
	}

	@Test
	public void widgetsShowThePlayingSongWithItsArtAndControlIt() throws Exception {
		play();
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget runs the receiver's update and inflates the layout; getViewFor then returns
		// that view by the id.
		int big = launcher.createWidget(ReceiverWidget4.class, R.layout.widget_4x1);
		int small = launcher.createWidget(ReceiverWidget1.class, R.layout.widget_1x1);
		assertEquals("Title 0", title(launcher.getViewFor(big)));
		// The art arrives later than the title, so it is polled.
		assertTrue(settle(() -> showsRedArt(launcher.getViewFor(big)) && showsRedArt(launcher.getViewFor(small))));

		tap(launcher.getViewFor(big), R.id.btnNext);
		// getViewFor is called inside each poll, so the latest update is read.
		assertTrue(settle(() -> "Title 1".equals(title(launcher.getViewFor(big)))));
		tap(launcher.getViewFor(small), R.id.btnPlayPause);
		assertTrue(settle(() -> !service.isPlaying()));
	}

	@Test
	public void aSongTappedInTheMainScreenShowsItsArtOnTheWidgetsOnceTheScreenLeaves() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		// A tagged WAV in the device's music folder, made and found through ServiceMusicTest's
		// helpers.
		File song = TestSongs.song(ServiceMusicTest.musicFolder(app), "One.wav", 3000, "One", "Ann", "First", "Rock");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		redCover(song.getParentFile());
		player = Robolectric.buildService(ServiceMusic.class).create().startCommand(0, 1);
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
		int big = launcher.createWidget(ReceiverWidget4.class, R.layout.widget_4x1);
		int small = launcher.createWidget(ReceiverWidget1.class, R.layout.widget_1x1);
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		// Taps the first row of the all-songs list, which starts that song.
		ServiceMusicTest.allSongs(main.get()).performItemClick(null, 0, 0);
		assertTrue(settle(() -> "One".equals(title(launcher.getViewFor(big)))));
		// With the main screen in front, the widget has no red art yet.
		assertFalse(showsRedArt(launcher.getViewFor(big)));
		main.pause().stop();
		assertTrue(settle(() -> showsRedArt(launcher.getViewFor(big)) && showsRedArt(launcher.getViewFor(small))));
		// Destroyed here and cleared, so tearDown does not pause and stop it again.
		main.destroy();
		main = null;
	}

	@Test
	public void settingsCustomiseOpensTheFourByOneWidget() throws Exception {
		play();
		main = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain activity = main.get();
		activity.findViewById(R.id.menuButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.menu_settings));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		PlayerPrefsFragment settings = (PlayerPrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.prefsContainer);
		// The preference starts ActivityW; Robolectric records the intent, and the activity is
		// built from it.
		settings.findPreference("p_w_customize_4x1").performClick();
		ActivityW screen = Robolectric.buildActivity(ActivityW.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The customise screen shows the widget with the playing song's title.
		assertEquals("Title 0", title(screen.findViewById(android.R.id.content)));
	}
}
