package mr.dzianis.music_player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

/**
 * The start command (see README): Robolectric plays the phone. It puts the audio files of the folder named by
 * -Dstart.music into the device's music folder, grants the manifest's permissions, launches the app and
 * ActivityMain, starts and binds the services that the app asks for, lets the app run until idle, then writes a
 * PNG of the screen to -Dstart.png and prints the texts visible on it. Run by build/start.sh, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The parent of the music folder is the shared storage that is mounted as the primary
		// volume.
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		// The phone's shared storage (the folder of its public directories), the volume that the app's scanner walks.
		shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
				music.getParentFile(), "Internal storage", Process.myUserHandle(),
				Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		music.mkdirs();
		String from = System.getProperty("start.music");
		// With no property, or a path that is not a folder, nothing is copied and the app starts
		// with no songs.
		File[] files = from == null ? null : new File(from).listFiles();
		if (files != null) {
			for (File file : files) {
				// Subfolders are not walked.
				if (!file.isFile()) continue;
				File to = new File(music, file.getName());
				Files.copy(file.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(to.getAbsolutePath()),
						new ShadowMediaPlayer.MediaInfo(durationMs(to), 0));
			}
		}
		ShadowApplication shadowApp = shadowOf(app);
		String[] permissions = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		// requestedPermissions is null when the manifest asks for none.
		if (permissions != null) shadowApp.grantPermissions(permissions);

		Activity activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		List<Service> services = new ArrayList<>();
		Set<ServiceConnection> connected = new HashSet<>();
		// 50 rounds of 100 ms, about 5 s; a service started in one round can start or bind others
		// in the next.
		for (int round = 0; round < 50; round++) {
			Intent started;
			while ((started = shadowApp.getNextStartedService()) != null) {
				services.add(startService(started));
			}
			// A copy, so that bindings made during the callbacks wait for the next round.
			for (ServiceConnection connection : new ArrayList<>(shadowApp.getBoundServiceConnections())) {
				// A connection found before any service exists is not marked, so it is tried again
				// next round.
				if (services.isEmpty() || !connected.add(connection)) continue;
				for (Service service : services) {
					// Each connection is handed every service that returns a binder, whichever one
					// it asked for.
					IBinder binder = service.onBind(new Intent(app, service.getClass()));
					if (binder != null) {
						connection.onServiceConnected(new ComponentName(app, service.getClass()), binder);
					}
				}
			}
			// The phone's clock runs on: tasks posted with a delay (the library's change notices) come due.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(100);
		}

		// The activity's window, then each window over it (dialogs, overlays), where each stands on the screen.
		View root = activity.getWindow().getDecorView();
		// Anything outside the activity's window size is cut from the bitmap.
		List<View> windows = new ArrayList<>();
		windows.add(root);
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (view != root) windows.add(view);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View window : windows) {
			int[] at = new int[2];
			// Each window is drawn at its own place on the screen; save and restore keep the
			// shifts from adding up.
			window.getLocationOnScreen(at);
			canvas.save();
			canvas.translate(at[0], at[1]);
			window.draw(canvas);
			canvas.restore();
		}
		// The default is screen.png in the working folder.
		String png = System.getProperty("start.png", "screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + new File(png).getAbsolutePath());
		System.out.println("Visible texts:");
		for (View window : windows) printTexts(window);
	}

	private static Service startService(Intent intent) throws Exception {
		// The service's class comes from the intent's component.
		@SuppressWarnings("unchecked")
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** The duration that the MediaPlayer stand-in reports: read from the file's own header. */
	private static int durationMs(File file) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
			// Frames times 1000 over the frame rate, with the multiply done in long: 132300 frames
			// at 44100 Hz give 3000 ms.
			return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		} catch (Exception e) {
			// A file whose header cannot be read gets 0 ms.
			return 0;
		}
	}

	private static void printTexts(View view) {
		// A hidden view and all its children are skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
