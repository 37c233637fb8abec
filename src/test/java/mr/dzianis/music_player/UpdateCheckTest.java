/*
 * Drives the app's update check from start to finish. Each test writes a manifest to a temporary
 * file, serves it through UpdateServer, points the update.url property at it and starts
 * ActivityMain, so the activity's UpdateChecker asks that server. Progress is followed by polling
 * the kind of the checker's status event while the main looper is advanced. The offer dialog is
 * worked by searching its view tree for a text. Preferences are cleared before each test, and the
 * property, the flavor and the server are restored or closed afterwards, so no test leaks into the
 * next.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.music.ui.ResourceIds;
import app.update.UpdateChecker;
import app.update.UpdateEvent;
import app.util.AppPrefs;
import update.UpdateServer;

/** The update check that ActivityMain starts, asking the stand-in update server (stubs/update) as installed version 18. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * Read when each test instance is built, so stopServer can put back whatever URL the build
	 * supplied.
	 */
	private final String defaultUrl = System.getProperty("update.url");
	private UpdateServer server;

	@Before
	public void freshPrefs() {
		// commit writes synchronously, so the preferences are already empty when the activity
		// starts.
		AppPrefs.getPrefs().edit().clear().commit();
	}

	@After
	public void stopServer() {
		// Clearing, not setting, is needed for the null case, since System.setProperty throws on a
		// null value.
		if (defaultUrl != null) System.setProperty("update.url", defaultUrl);
		else System.clearProperty("update.url");
		System.clearProperty("app.flavor");
		if (server != null) server.close();
	}

	private UpdateChecker startApp(String manifest) throws Exception {
		File file = File.createTempFile("manifest", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
		// The URL is read back from server.url() rather than built from the port given here.
		server = new UpdateServer(file, 0);
		// Set before the activity is built, so the checker it creates asks this server.
		System.setProperty("update.url", server.url());
		return Robolectric.buildActivity(ActivityMain.class).setup().get().updateChecker;
	}

	private static void awaitState(UpdateChecker checker, int kind) throws InterruptedException {
		// Polls at most 500 times, about 5 seconds. Each round sleeps 10 ms of real time so the
		// server thread can answer, then advances the main looper 10 ms so that posted status
		// updates are delivered.
		for (int i = 0; i < 500 && ((UpdateEvent) checker.getStatus().getValue()).kind != kind; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		// Repeats the check after the loop, so a timeout fails with the kind that was actually
		// reached.
		assertEquals(kind, ((UpdateEvent) checker.getStatus().getValue()).kind);
	}

	/** The offer's Update tapped: the id of the download that the checker then waits on. */
	private static long tapUpdate(UpdateChecker checker, DownloadManager downloads) throws InterruptedException {
		awaitState(checker, 3);
		dialogView(TextView.class, "Update").performClick();
		awaitState(checker, 4);
		// An unfiltered query lists every download. The first row is taken as the one just
		// enqueued.
		Cursor enqueued = downloads.query(new DownloadManager.Query());
		assertTrue(enqueued.moveToFirst());
		long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
		enqueued.close();
		return id;
	}

	/** The first view of the latest dialog of that type whose text holds the given text (any, if null). */
	private static View dialogView(Class<?> type, String text) {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, text);
	}

	private static View find(View v, Class<?> type, String text) {
		// The cast assumes a TextView type whenever text is given. CheckBox qualifies as a
		// subclass.
		if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return v;
		// Depth-first and pre-order, so the first match in layout order wins.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	@Config(qualifiers = "de")
	public void offerShowsTheNotesInTheDeviceLanguageAndLaterStoresTheDecline() throws Exception {
		// vc=19 is above the installed 18. Under the de qualifier the h_de notes are expected in
		// the dialog, not h or h_fr.
		UpdateChecker checker = startApp("vc=19\nvt=17,18\nh=New in %1$d\nh_de=Neu: schneller\nh_fr=Nouveau\n");
		awaitState(checker, 3);
		assertNotNull(dialogView(TextView.class, "Neu: schneller"));
		((CheckBox) dialogView(CheckBox.class, null)).setChecked(true);
		dialogView(TextView.class, "Cancel").performClick();
		awaitState(checker, 15);
		// The declined version stored is the manifest's vc, 19.
		assertEquals(19, AppPrefs.getUpdateVersionDeclined());
	}

	@Test
	public void updateDownloadsTheApkAndStartsItsInstall() throws Exception {
		System.setProperty("app.flavor", "github");
		UpdateChecker checker = startApp("vc=19\nh=Version %1$d\n");
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// The inner shadowOf gives the shadow DownloadManager, and the outer one gives the shadow
		// of the request enqueued under that id.
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(tapUpdate(checker, downloads)));
		assertTrue(request.getUri().toString().endsWith("/v19/mezzo2_v19.apk"));
		File apk = new File(request.getDestination().getPath());
		// Built from the same file provider URI as the download destination, so filterEquals can
		// match the intent the checker starts.
		Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(MyFileProvider.getShareUri(app, apk));
		ResolveInfo installer = new ResolveInfo();
		installer.activityInfo = new ActivityInfo();
		installer.activityInfo.packageName = "com.android.packageinstaller";
		installer.activityInfo.name = "InstallStart";
		// Registers an installer so the install intent resolves under Robolectric.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(install, installer);
		// Completing the download lets the checker move on and start the install.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		awaitState(checker, 5);
		assertTrue(install.filterEquals(shadowOf(app).getNextStartedActivity()));
	}

	@Test
	public void downloadRemovedFromTheDownloadsSaysItFailedAndOffersTheUpdateAgain() throws Exception {
		System.setProperty("app.flavor", "github");
		UpdateChecker checker = startApp("vc=19\nh=Version %1$d\n");
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Removing the enqueued download must bring the offer back, with a failure toast.
		downloads.remove(tapUpdate(checker, downloads));
		awaitState(checker, 3);
		assertEquals(app.getString(ResourceIds.downloadFailed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sameVersionIsNoUpdate() throws Exception {
		UpdateChecker checker = startApp("vc=18\nh=Version %1$d\n");
		awaitState(checker, 2);
		// A check that found nothing newer leaves no further check due.
		assertFalse(AppPrefs.isUpdateCheckDue());
	}

	@Test
	public void unreachableServerFails() throws Exception {
		// Port 0 cannot be connected to, so the request fails and the check stays due.
		System.setProperty("update.url", "http://127.0.0.1:0/Mezzo2/app/u");
		UpdateChecker checker = Robolectric.buildActivity(ActivityMain.class).setup().get().updateChecker;
		awaitState(checker, 10);
		assertTrue(AppPrefs.isUpdateCheckDue());
	}
}
