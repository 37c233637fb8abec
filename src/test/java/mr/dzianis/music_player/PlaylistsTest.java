/*
 * Runs ActivityMain's playlist features under Robolectric against three songs written under the
 * external storage directory. setUp mounts that directory as a volume, builds the activity,
 * submits a full scan and an enqueued request, then waits for the request's callback and for the
 * app's state value to become false. Tests open a list through open, which returns the titles its
 * dialog shows, and act through songMenu, listMenu and clickItem on the latest dialog.
 * SystemPlaylists serves a fixed media-store playlist for the import test.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.adapter.NamedItem;
import app.adapter.TrackAdapter3;
import app.database.MediaEvent;
import app.locator.ListSource;
import app.model.Trip;
import app.util.AppPrefs;
import mr.dzianis.music_player.nat.TestSongs;

/** Playlists over three scanned songs: favourites, adding songs through the panel, removing a song, sharing it or making it the ringtone, the lists of played and added songs, importing an m3u or the system's playlists, exporting an m3u8. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
	private File root;
	private ActivityMain activity;

	@Before
	public void setUp() throws Exception {
		// Songs go straight under the external storage directory, so the share test's content URI
		// is built from external/music.
		root = Environment.getExternalStorageDirectory();
		StorageManager sm = App.instance().getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("v", root, "Volume", Process.myUserHandle(), "mounted").build());
		// Set before the activity and the scan, which apply it.
		AppPrefs.setMinDuration(2);
		TestSongs.song(new File(root, "music"), "1.wav", 3000, "One", "Ann", "First", "Rock");
		TestSongs.song(new File(root, "music"), "2.wav", 3000, "Two", "Ann", "First", "Rock");
		TestSongs.song(new File(root, "music"), "3.wav", 3000, "Three", "Bob", "Second", "Jazz");
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The latch lets setUp block, for up to 20 seconds, until the request's callback runs.
		CountDownLatch done = new CountDownLatch(1);
		App.instance().getScanController().submit(new MediaEvent.ScanAllEvent());
		App.instance().enqueueRequest("/", false, ok -> done.countDown());
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// Waits until the state value is FALSE; a null value keeps the wait going.
		waitFor(() -> Boolean.FALSE.equals(App.instance().getStateLiveData().getValue()));
	}

	@Test
	public void songMarkedFavouriteShowsInFavourites() throws Exception {
		// List 0, All songs, lists titles alphabetically, so position 2 is Two.
		assertEquals("[One, Three, Two]", open(0));
		songMenu(2, "Add to favourites");
		// List 1 holds the favourites; Two is its only song, at position 0, which the removal
		// below uses.
		assertEquals("[Two]", open(1));
		songMenu(0, "Remove from favourites");
		assertEquals("[]", open(1));
	}

	@Test
	public void songRemovedFromPlaylistLeavesIt() throws Exception {
		// A list of all songs from querySongsBySort(0); in the open list position 1 is Three.
		long mix = PlaylistDb.getInstance(activity).createPlaylist("Mix", App.instance().getStorage().querySongsBySort(0));
		assertEquals("[One, Three, Two]", open(mix));
		songMenu(1, "Remove from playlist");
		assertEquals("[One, Two]", open(mix));
	}

	@Test
	public void addSongsPanelAddsTheSongsPickedAfterASearch() throws Exception {
		long mix = PlaylistDb.getInstance(activity).createPlaylist("Mix", null);
		// With nothing picked yet the confirm button is hidden.
		assertEquals(View.GONE, addSongs(mix).findViewById(R.id.confirm).getVisibility());
		activity.onBackPressed();
		idle();
		// Back closes the panel and leaves no slide panels open.
		assertFalse(activity.getSlidePanels().hasPanels());
		View panel = addSongs(mix);
		RecyclerView list = panel.findViewById(R.id.list);
		((EditText) panel.findViewById(R.id.search)).setText("Ann");
		idle();
		assertEquals(2, list.getAdapter().getItemCount());
		List<String> picked = new ArrayList<>();
		// Records each row's serviceId before tapping it, so picked keeps the tap order.
		for (int i = 0; i < 2; i++) {
			picked.add(((TrackAdapter3) list.getAdapter()).getItemAt(i).serviceId);
			list.findViewHolderForAdapterPosition(i).itemView.performClick();
		}
		// A picked row is filled with its highlight: the row, which has no background, draws.
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertTrue(((app.ui.IndexHolder) row).getIndex() != 0 && !row.willNotDraw());
		// Confirming closes the panel; the playlist then holds the picked songs in the order they
		// were tapped.
		panel.findViewById(R.id.confirm).performClick();
		waitFor(() -> !activity.getSlidePanels().hasPanels());
		assertEquals(picked.toString(), open(mix));
		listMenu(mix, "Play");
		waitFor(() -> App.instance().getRepository().getChange().tracks.size() == 2);
		// Play queues them in that same order.
		assertEquals(picked, App.instance().getRepository().getChange().tracks.stream().map(t -> t.serviceId).collect(Collectors.toList()));
	}

	/** Picks "Add songs" in the playlist's menu; returns its panel once it lists the songs not in the playlist. */
	private View addSongs(long id) throws InterruptedException {
		listMenu(id, "Add songs");
		ViewGroup main = activity.findViewById(R.id.mainLayout);
		// The panel is taken as the last child of mainLayout, the one just added.
		View panel = main.getChildAt(main.getChildCount() - 1);
		// Mix holds none or few songs here, so waiting for three rows means the panel's list has
		// loaded.
		waitFor(() -> ((RecyclerView) panel.findViewById(R.id.list)).getAdapter().getItemCount() == 3);
		return panel;
	}

	private void listMenu(long id, String entry) {
		// Opens the playlist's menu straight from its details, then picks the entry by its label.
		activity.showListMenu(App.instance().getStorage().getPlaylistDetails(id));
		idle();
		clickItem(ShadowDialog.getLatestDialog(), entry);
	}

	@Test
	public void songSharedFromItsMenuGoesToASendIntent() throws Exception {
		open(0);
		songMenu(0, "Share");
		// The chooser intent carries the send intent in EXTRA_INTENT.
		Intent send = shadowOf(App.instance()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// FileProvider keeps the roots that it found (this test's folders) in a static cache: later tests find their own.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// 1.wav in the music folder maps to the provider's external root.
		assertEquals("content://mr.dzianis.music_player.fileprovider/external/music/1.wav", String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void ringtoneFromTheSongMenuIsACopyInTheRingtonesFolderSetAsThePhonesRingtone() throws Exception {
		open(0);
		songMenu(0, "Set as ringtone");
		// The copy is named ringtone.Mezzo2.mp3 even though its source is a .wav file.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "ringtone.Mezzo2.mp3");
		// Waits until the system's default ringtone points to the copy's file URI.
		waitFor(() -> Uri.fromFile(copy).equals(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)));
		// Byte-for-byte equal to the source file.
		assertArrayEquals(Files.readAllBytes(new File(root, "music/1.wav").toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void playedSongsShowInTheListsOfTheirNames() throws Exception {
		shadowOf(App.instance()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		for (int i = 1; i <= 3; i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(root + "/music/" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(6000, 0));
		// Starts the playback service, flags 0 and start id 1, so taps in the list can play.
		ServiceController<ServiceMusic> service = Robolectric.buildService(ServiceMusic.class).create().startCommand(0, 1);
		// One, Two, One, Three tapped in "All songs" ([One, Three, Two]), each played until a third of it counts.
		for (int position : new int[]{0, 2, 0, 1}) {
			open(0);
			ListView songs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			Object title = songs.getAdapter().getItem(position);
			// The play count before the tap; the loop ends once it rises, or after 100 rounds.
			long before = plays(title);
			songs.performItemClick(null, position, position);
			for (int i = 0; i < 100 && plays(title) == before; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Idles every live looper, not only the main one, in each round.
				for (Looper looper : ShadowLooper.getAllLoopers()) if (looper.getThread().isAlive()) shadowOf(looper).idle();
			}
			// The lists keep the time of a play in seconds: the next play comes a second later, before this song ends.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		service.destroy();
		// Newest first: Three, then One, played last at the third step, then Two.
		assertEquals("[Three, One, Two]", open(playlistId("Recently played")));
		// One has two plays and comes first; Three and Two, one play each, follow.
		assertEquals("[One, Three, Two]", open(playlistId("Most played")));
		open(playlistId("Recently added"));
		// All three scanned songs count as recently added.
		assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
	}

	/** How often the song is counted as played ("Most played" keeps the count in each song's index). */
	private static long plays(Object title) {
		// Returns the index of the first song in querySongsBySort(2) with that title, or 0 when
		// none matches.
		for (Object t : App.instance().getStorage().querySongsBySort(2)) if (title.equals(((Trip) t).serviceId)) return ((Trip) t).index;
		return 0;
	}

	@Test
	public void m3uNamingLibrarySongsImportsWithItsCounts() throws Exception {
		// A relative path, an absolute one and a missing file, so two songs import and one is
		// skipped, in file order.
		Files.write(new File(root, "mix.m3u").toPath(), ("#EXTM3U\n#PLAYLIST:Road\nmusic/3.wav\n" + root + "/music/1.wav\nmusic/gone.wav\n").getBytes());
		activity.showFolderPicker();
		idle();
		// The folder picker lists the m3u by its file name.
		clickItem(ShadowDialog.getLatestDialog(), "mix.m3u");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("2 songs imported, 1 skipped", ShadowToast.getTextOfLatestToast());
		// The #PLAYLIST line names the imported list.
		assertEquals("[Three, One]", open(playlistId("Road")));
	}

	@Test
	public void playlistExportsToAnM3u8ListingItsSongs() throws Exception {
		List<Trip> songs = App.instance().getStorage().querySongsBySort(0);
		// The first two songs of the sorted list, One and Three.
		long mix = PlaylistDb.getInstance(activity).createPlaylist("Mix", songs.subList(0, 2));
		listMenu(mix, "Export");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved to "));
		// The text after "Saved to " in the toast is the written file's path.
		File file = new File(String.valueOf(ShadowToast.getTextOfLatestToast()).substring("Saved to ".length()));
		// Header lines first, then each song's absolute path in list order.
		assertEquals(List.of("#EXTM3U", "#PLAYLIST:Mix", root + "/music/1.wav", root + "/music/3.wav"), Files.readAllLines(file.toPath()));
	}

	@Test
	public void systemPlaylistIsCopiedFromTheMediaStore() throws Exception {
		// Registers the provider under the "media" authority, the one MediaStore URIs use.
		Robolectric.setupContentProvider(SystemPlaylists.class, "media");
		// Audio id 101 maps to 2.wav and 102 to 1.wav; the members come back 101 then 102, so the
		// copied list reads Two, One.
		SystemPlaylists.paths = new String[]{root + "/music/2.wav", root + "/music/1.wav"};
		activity.showFolderPicker();
		idle();
		// The picker's label shows how many system playlists there are, here one.
		clickItem(ShadowDialog.getLatestDialog(), "System playlists (1)");
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("1 playlists copied", ShadowToast.getTextOfLatestToast());
		assertEquals("[Two, One]", open(playlistId("Car")));
	}

	/** The system's media provider with one playlist, "Car", of two songs (audio ids 101 and 102). */
	public static class SystemPlaylists extends ContentProvider {
		/**
		 * Static, so the test sets it before the app queries; only the audio rows read it.
		 */
		static String[] paths;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			// Values fill the projection's columns in order, so each query must ask for exactly as
			// many columns as its rows carry.
			MatrixCursor c = new MatrixCursor(projection);
			// Rows depend on the path's ending: members give audio ids, playlists gives one id and
			// name, any other path gives id and path rows.
			if (path.endsWith("/members")) {
				c.addRow(new Object[]{101});
				c.addRow(new Object[]{102});
			} else if (path.endsWith("/playlists")) c.addRow(new Object[]{5, "Car"});
			else {
				c.addRow(new Object[]{101, paths[0]});
				c.addRow(new Object[]{102, paths[1]});
			}
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static long playlistId(String name) {
		for (Object o : PlaylistDb.getInstance(App.instance()).getSourceList(true))
			if (name.equals(((NamedItem) o).title)) return ((NamedItem) o).id;
		throw new AssertionError(name + " not in the playlists");
	}

	/** Opens the list (ActivityMain.openList) and returns the titles that its dialog shows. */
	private String open(long id) throws InterruptedException {
		// Remembered so the wait can tell when the new list dialog is shown.
		Dialog before = ShadowDialog.getLatestDialog();
		activity.openList(new ListSource(id, "list"));
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++) out.add(String.valueOf(items.getItem(i)));
		return out.toString();
	}

	/** Long-presses the song at position in the open list's dialog and picks the menu entry. */
	private void songMenu(int position, String entry) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The listener is called directly, with a null view and the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		idle();
		clickItem(ShadowDialog.getLatestDialog(), entry);
	}

	private void clickItem(Dialog dialog, String entry) {
		// AlertDialogs give their list view; any other dialog is searched for R.id.list.
		ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : dialog.findViewById(R.id.list);
		// Measured at 320 wide and at most 470 tall so rows exist; an entry below that height
		// passes a null view to the click.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 320, list.getMeasuredHeight());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (entry.equals(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getChildAt(i), i, i);
				// Half a second of main-looper time lets the picked entry's work run before the
				// caller goes on.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return;
			}
		throw new AssertionError(entry + " not offered");
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 300 rounds, then one last check that fails the assertion if the condition still
		// does not hold.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
