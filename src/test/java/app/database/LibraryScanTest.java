/*
 * Robolectric tests of the media scan that fills the app's library. Each test writes audio files
 * under a mounted temporary volume, runs scan, and reads the results back through the storage
 * queries. addVolume runs before every test, so each test gets a fresh, empty volume and a 2 s
 * minimum duration.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.adapter.NamedItem;
import app.model.Trip;
import app.util.AppPrefs;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.nat.TestSongs;

@RunWith(RobolectricTestRunner.class)
public class LibraryScanTest {
	private File root;

	@Before
	public void addVolume() throws Exception {
		root = Files.createTempDirectory("volume").toFile();
		StorageManager sm = App.instance().getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("v", root, "Volume", Process.myUserHandle(), "mounted").build());
		// The scanner leaves out files shorter than this, in seconds.
		AppPrefs.setMinDuration(2);
	}

	@Test
	public void scanFillsTheLibraryLeavesShortFilesOutAndFindsNewOnes() throws Exception {
		TestSongs.song(new File(root, "A"), "1.wav", 3000, "One", "Ann", "First", "Rock");
		TestSongs.song(new File(root, "A"), "2.wav", 4000, "Two", "Ann", "First", "Rock");
		TestSongs.song(new File(root, "B/C"), "3.wav", 3000, "Three", "Bob", "Second", "Jazz");
		// 1000 ms is below the 2 s minimum, so this file never reaches the library.
		TestSongs.song(new File(root, "B"), "short.wav", 1000, "Short", "Bob", "Second", "Jazz");
		scan();
		// Sort 0 yields these by title: One, Three, Two. Each entry prints Trip's serviceId,
		// headsign, shortName and sequence, which here hold the title, artist, album and duration
		// given to TestSongs.song.
		assertEquals("[One Ann First 3000, Three Bob Second 3000, Two Ann First 4000]", songs());
		// Jazz counts 1 because the short file in B was dropped.
		assertEquals("[Rock 2, Jazz 1]", names(App.instance().getStorage().getGenresWithCounts()));
		assertEquals("[First 2, Second 1]", names(App.instance().getStorage().getAlbums()));

		// A second scan over a filled library must add the new file at the volume root beside the
		// three already stored.
		TestSongs.song(root, "4.wav", 3000, "Four", "Cy", "Third", "Pop");
		scan();
		assertEquals(4, App.instance().getStorage().querySongsBySort(0).size());
	}

	@Test
	public void fileThatTagLibCannotReadIsReadByTheFallbackReader() throws Exception {
		File odd = new File(root, "odd.m4a");
		// 64 zero bytes that TagLib cannot read, so the library gets only the retriever metadata
		// registered below.
		Files.write(odd.toPath(), new byte[64]);
		String path = odd.getAbsolutePath();
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Odd");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dee");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Fourth");
		scan();
		assertEquals("[Odd Dee Fourth 5000]", songs());
	}

	@Test
	public void folderWithBracketsInItsNameListsItsSongsAndThoseOfItsSubfolders() throws Exception {
		TestSongs.song(new File(root, "[2020] Live"), "1.wav", 3000, "One", "Ann", "First", "Rock");
		TestSongs.song(new File(root, "[2020] Live/CD2"), "2.wav", 3000, "Two", "Ann", "First", "Rock");
		scan();
		// true takes in subfolders as well, so the count of 2 covers the folder's own song and the
		// one in CD2. The brackets are literal characters of the path.
		assertEquals(2, App.instance().getStorage().getSongsByPath(new File(root, "[2020] Live").getPath(), true).size());
	}

	/** A full scan, then waits for the scanner to reach the path scan queued after it. */
	private static void scan() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		App.instance().getScanController().submit(new MediaEvent.ScanAllEvent());
		App.instance().enqueueRequest("/", false, ok -> done.countDown());
		// Fails the test after 20 s instead of hanging.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	private static String songs() {
		List<String> out = new ArrayList<>();
		for (Object o : App.instance().getStorage().querySongsBySort(0)) {
			Trip t = (Trip) o;
			out.add(t.serviceId + " " + t.headsign + " " + t.shortName + " " + t.sequence);
		}
		return out.toString();
	}

	private static String names(List<?> items) {
		List<String> out = new ArrayList<>();
		// Every item must be a NamedItem; title and count give entries such as "Rock 2".
		for (Object o : items) out.add(((NamedItem) o).title + " " + ((NamedItem) o).count);
		return out.toString();
	}
}
