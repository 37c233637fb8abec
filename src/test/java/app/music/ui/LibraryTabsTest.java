/*
 * Runs the main activity's five library tabs under Robolectric against three generated songs on a
 * temporary volume. setUp mounts the volume, writes the songs, builds the activity and waits until
 * both albums are stored, so each test starts from a loaded library. A test opens a tab with
 * showTab, reads its rows through texts and rowTexts, finds one with rowWith, then taps it,
 * long-presses it or picks entries in the latest dialog. waitFor, showTab and tapAndPlay each poll
 * in rounds that idle the main looper and then sleep 10 ms, for up to 1000 rounds.
 */
package app.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.util.AppPrefs;
import app.model.Trip;
import app.ui.IndexHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.R;
import mr.dzianis.music_player.nat.TestSongs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * The library's five tabs over songs by two artists on two albums (two genres, two folders): each
 * lists its items with their counts, a tap plays the item (its songs become the queue and its row
 * is marked), a long-press opens its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTabsTest {
	/**
	 * Built in setUp; showTab and findList reach the pager and the tab fragments through it.
	 */
	private ActivityMain activity;
	/**
	 * The folder mounted as the volume; the songs sit in its subfolders a and b, which the folders
	 * tab shows as rows.
	 */
	private File root;

	@Before
	public void setUp() throws Exception {
		// A fresh temporary directory per test, so no test sees another test's song files.
		root = Files.createTempDirectory("volume").toFile();
		StorageManager sm = App.instance().getSystemService(StorageManager.class);
		// Registers the folder with the shadow StorageManager as a mounted volume, which puts it
		// where the app's scan looks.
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("v", root, "Volume", Process.myUserHandle(), "mounted").build());
		// Set before the activity is built, so the first scan already applies it.
		AppPrefs.setMinDuration(2);
		// Folder a gets two Rock songs by Artist A on Album X and folder b one Jazz song by Artist
		// B on Album Y, so every tab has one row with count 2 and one with count 1.
		TestSongs.song(new File(root, "a"), "1.wav", 3000, "One", "Artist A", "Album X", "Rock");
		TestSongs.song(new File(root, "a"), "2.wav", 3000, "Two", "Artist A", "Album X", "Rock");
		TestSongs.song(new File(root, "b"), "3.wav", 3000, "Three", "Artist B", "Album Y", "Jazz");
		// Sets the screen height to 900dp; getChildAt only reaches rows RecyclerView has laid out,
		// so every row the tests look for must fit on screen.
		RuntimeEnvironment.setQualifiers("+h900dp");
		// The first screen shown scans the storage; the lists reload when the library changes.
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Waits for both albums to be stored before any tab is shown, or fails after about ten
		// seconds.
		waitFor(() -> App.instance().getStorage().getAlbums().size() == 2);
		// The library's change notice comes due: the tabs load these songs, not those of an earlier test.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void playlistsTabListsTheListsAndOpensOne() throws Exception {
		// insertPlaylist returns the new list's id, which is only checked below against a bound.
		long mix = App.instance().getStorage().insertPlaylist("Mix");
		FragmentUtils.resetFragments(activity, 2);
		RecyclerView list = showTab(0);
		// The tab can show its rows before Mix arrives, so the test waits for the row instead of
		// reading once.
		waitFor(() -> rowTexts(list).contains("Mix"));
		int row = rowWith(list, "Mix");
		// Mix's menu has eight entries, and the fifth, index 4, is Delete, which the last step of
		// this test picks.
		assertEquals("[Play, Open, Add songs, Rename, Delete, Sort order, Export, New playlist]", menuOf(list, row).toString());
		assertTrue(mix > 12);
		// Closing Mix's menu keeps it from staying open under All songs' menu, which opens next.
		ShadowDialog.getLatestDialog().dismiss();
		menuOf(list, rowWith(list, "All songs"));
		// Picks the first entry of All songs' menu; the wait below expects that to give the row's
		// title the accent colour of the playing item.
		chooseInLatestDialog(0);
		waitFor(() -> playing(list.getChildAt(rowWith(list, "All songs")), R.id.stateTitle));
		assertFalse(playing(list.getChildAt(rowWith(list, "Mix")), R.id.stateTitle));
		// A plain tap on a playlist row opens a dialog of its songs instead of playing it; All
		// songs lists all three.
		list.getChildAt(rowWith(list, "All songs")).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		ListAdapter songs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals(3, songs.getCount());
		menuOf(list, rowWith(list, "Mix"));
		// Index 4 is Delete, as the menu checked above shows; the wait then expects the Mix row to
		// disappear.
		chooseInLatestDialog(4);
		waitFor(() -> !rowTexts(list).contains("Mix"));
	}

	@Test
	public void albumsTabListsAlbumsAndPlaysOne() throws Exception {
		RecyclerView list = showTab(1);
		String rows = rowTexts(list);
		// Each row prints as its texts in layout order, here album, artist and song count.
		assertTrue(rows, rows.contains("[Album X, Artist A, 2]") && rows.contains("[Album Y, Artist B, 1]"));
		int row = rowWith(list, "Album X");
		// titles sorts, so queue order does not matter; both Album X songs must be queued and
		// Three must not.
		assertEquals("One,Two,", titles(tapAndPlay(list, row)));
		assertTrue(marked(list.getChildAt(row)));
		// Albums colour primaryText; the artists tab colours secondaryText and the genres tab
		// title.
		assertTrue(playing(list.getChildAt(row), R.id.primaryText));
		assertEquals("[Play, Add to playlist]", menuOf(list, row).toString());
		// Kept so the wait below can tell when entry 1, Add to playlist, has opened a new dialog.
		android.app.Dialog menu = ShadowDialog.getLatestDialog();
		chooseInLatestDialog(1);
		waitFor(() -> ShadowDialog.getLatestDialog() != menu);
		// Picks the first entry of the new dialog, then waits until querySongsBySort(1) returns
		// two songs, the number on Album X.
		chooseInLatestDialog(0);
		waitFor(() -> App.instance().getStorage().querySongsBySort(1).size() == 2);
	}

	@Test
	public void artistsTabListsArtistsAndPlaysOne() throws Exception {
		RecyclerView list = showTab(2);
		String rows = rowTexts(list);
		// Artist rows hold only the name and the count.
		assertTrue(rows, rows.contains("[Artist A, 2]") && rows.contains("[Artist B, 1]"));
		int row = rowWith(list, "Artist B");
		assertEquals("Three,", titles(tapAndPlay(list, row)));
		assertTrue(marked(list.getChildAt(row)));
		assertTrue(playing(list.getChildAt(row), R.id.secondaryText));
		assertEquals("[Play, Add to playlist]", menuOf(list, row).toString());
	}

	@Test
	public void genresTabListsGenresAndPlaysOne() throws Exception {
		RecyclerView list = showTab(3);
		String rows = rowTexts(list);
		assertTrue(rows, rows.contains("[Rock, 2]") && rows.contains("[Jazz, 1]"));
		int row = rowWith(list, "Rock");
		assertEquals("One,Two,", titles(tapAndPlay(list, row)));
		assertTrue(marked(list.getChildAt(row)));
		assertTrue(playing(list.getChildAt(row), R.id.title));
		assertEquals("[Play, Add to playlist]", menuOf(list, row).toString());
	}

	@Test
	public void foldersTabListsFoldersAndPlaysOne() throws Exception {
		RecyclerView list = showTab(4);
		String rows = rowTexts(list);
		// A folder row's text is the volume path with a slash, a line break, then the folder name;
		// so "\na, 2]" matches folder a with two songs.
		assertTrue(rows, rows.contains("\na, 2]") && rows.contains("\nb, 1]"));
		int row = rowWith(list, root.getPath() + "/\nb");
		assertEquals("Three,", titles(tapAndPlay(list, row)));
		assertTrue(marked(list.getChildAt(row)));
		assertEquals("[Play, Add to playlist]", menuOf(list, row).toString());
	}

	@Test
	public void songDeletedFromItsMenuLeavesTheDiskAndEveryTab() throws Exception {
		RecyclerView playlists = showTab(0);
		// Tapping All songs opens its songs in a dialog, whose list the loop below long-presses.
		playlists.getChildAt(rowWith(playlists, "All songs")).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		android.widget.ListView songs = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Three's menu (One, Three, Two), its fifth entry: Delete; cancelled first, then confirmed.
		for (int button : new int[]{R.id.negativeButton, R.id.positiveButton}) {
			// The listener is called directly with a null view and with 1 as both position and id.
			songs.getOnItemLongClickListener().onItemLongClick(songs, null, 1, 1);
			idle();
			chooseInLatestDialog(4);
			// The negative button keeps the file, the positive one deletes it.
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			// Half a second of main-looper time lets the deletion run before the file is checked.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
			// After the cancelled pass the file must still exist; after the confirmed pass it must
			// be gone.
			assertEquals(button == R.id.negativeButton, new File(root, "b/3.wav").exists());
		}
		// Text that only Three brought to tabs 1 to 4, in tab order; the last one matches folder b
		// by its line break and name.
		String[] gone = {"Album Y", "Artist B", "Jazz", "\nb, "};
		for (int tab = 1; tab < 5; tab++) {
			RecyclerView list = showTab(tab);
			String text = gone[tab - 1];
			// A tab may still show its old rows when shown, so the check waits for the reload.
			waitFor(() -> !rowTexts(list).contains(text));
		}
	}

	/** Clicks the entry of the latest dialog's list. */
	private void chooseInLatestDialog(int entry) {
		// The list shadow clicks the entry by position, then the main looper runs what the click
		// posted.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(entry);
		idle();
	}

	/** Index of the first row one of whose texts is text. */
	private int rowWith(RecyclerView list, String text) {
		// Searches laid-out children only, and the index returned is a child index, which callers
		// hand to getChildAt.
		for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) return i;
		throw new AssertionError(text + " not in " + rowTexts(list));
	}

	/**
	 * The condition is evaluated once more after the loop, so a timeout fails the assertion rather
	 * than passing silently.
	 */
	private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Shows the tab and waits until its list has loaded; returns the list. */
	private RecyclerView showTab(int tab) throws InterruptedException {
		ViewPager2 pager = activity.findViewById(R.id.pager);
		// false disables the smooth scroll, so the page changes at once.
		pager.setCurrentItem(tab, false);
		for (int i = 0; i < 1000; i++) {
			idle();
			RecyclerView list = findList(pager, tab);
			// Returns only when the adapter has items and at least one row is laid out, so rowWith
			// and rowTexts have rows to read right away.
			if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0) return list;
			Thread.sleep(10);
		}
		throw new AssertionError("tab " + tab + " shows no list");
	}

	private RecyclerView findList(ViewPager2 pager, int tab) {
		// ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, by
		// default the page's position.
		androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentByTag("f" + tab);
		// Null until the page's fragment exists and has a view; showTab keeps polling until then.
		View root = f == null ? null : f.getView();
		return root == null ? null : findRecycler(root);
	}

	private static RecyclerView findRecycler(View view) {
		// Depth-first search that returns the first RecyclerView found, the view itself included.
		if (view instanceof RecyclerView) return (RecyclerView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				RecyclerView found = findRecycler(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Runs only the tasks due now on the main looper; unlike idleFor it does not move the clock
	 * forward.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of a row, in layout order. */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A view's own text goes in before its children's, so nested layouts flatten into one list
		// in depth-first order.
		if (view instanceof TextView) out.add(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
		}
		return out;
	}

	private String rowTexts(RecyclerView list) {
		StringBuilder sb = new StringBuilder();
		// Rows join as bracketed lists, each followed by ';', e.g. a Rock row with two songs adds
		// "[Rock, 2];".
		for (int i = 0; i < list.getChildCount(); i++) sb.append(texts(list.getChildAt(i))).append(';');
		return sb.toString();
	}

	/** Taps the row and waits until the queue holds the songs that it plays. */
	private List<Trip> tapAndPlay(RecyclerView list, int row) throws InterruptedException {
		list.getChildAt(row).performClick();
		for (int i = 0; i < 1000; i++) {
			idle();
			// The repository's current change is read as the queue; an empty list means the tap
			// has not been handled yet.
			List<Trip> tracks = App.instance().getRepository().getChange().tracks;
			if (!tracks.isEmpty()) return tracks;
			Thread.sleep(10);
		}
		throw new AssertionError("nothing plays");
	}

	/** Long-presses the row and returns the entries of the menu that opens. */
	private List<String> menuOf(RecyclerView list, int row) {
		list.getChildAt(row).performLongClick();
		idle();
		// The menu is read from the latest dialog, which must be an AlertDialog with a list.
		ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
		List<String> out = new ArrayList<>();
		// Items print through String.valueOf, so the result reads like "[Play, Add to playlist]".
		for (int i = 0; i < items.getCount(); i++) out.add(String.valueOf(items.getItem(i)));
		return out;
	}

	/** The songs' titles in alphabetical order. */
	private static String titles(List<Trip> tracks) {
		List<String> titles = new ArrayList<>();
		// Each Trip's serviceId is taken as its title; the trailing comma makes one song read
		// "Three,".
		for (Trip t : tracks) titles.add(t.serviceId);
		java.util.Collections.sort(titles);
		return String.join(",", titles) + ",";
	}

	private static boolean marked(View row) {
		// A row counts as marked when its indicator view, an IndexHolder, holds a non-zero index.
		return ((IndexHolder) row.findViewById(ViewIds.indicator)).getIndex() != 0;
	}

	/** Whether the row's title (the view of that id) has the accent colour that marks the playing item. */
	private static boolean playing(View row, int title) {
		return ((TextView) row.findViewById(title)).getCurrentTextColor() == App.instance().getAppState().getColors().getColor(11);
	}
}
