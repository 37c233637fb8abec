/*
 * Checks that Lyrics reads an .lrc file lying beside a song, given as a Trip over a temporary
 * folder, and exposes its text, timestamps and line offsets.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Trip;
import mr.dzianis.music_player.nat.TestSongs;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
	@Test
	public void lrcBesideTheSongGivesTheLinesInTimeOrderWithTwoOrThreeDigitFractions() throws Exception {
		File dir = Files.createTempDirectory("lrc").toFile();
		File song = TestSongs.wav(dir, "song.wav", 5000);
		// The [ar:] tag yields no line. "[00:01.00][00:02.50]" gives one line at two times, and
		// .250 has three fraction digits.
		Files.write(new File(dir, "song.lrc").toPath(),
				"[ar:Someone]\n[00:03.00]third\n[00:01.00][00:02.50]first and again\n[00:04.250]last\n".getBytes(StandardCharsets.UTF_8));
		Trip trip = Trip.of(1, dir.getPath() + "/", "song.wav", "Song", "Artist", "Album", 1, 5000, 0, 0, 0);

		Lyrics lyrics = new Lyrics(trip);

		assertTrue(lyrics.isLoaded() && lyrics.hasText());
		assertEquals("\nfirst and again\nfirst and again\nthird\nlast\n", lyrics.getText());
		// The leading empty line gets time 0.
		assertArrayEquals(new long[]{0, 1000, 2500, 3000, 4250}, lyrics.times);
		// Each offset is where the line of the same index ends, past its newline: the empty first
		// line ends at 1, the first "first and again" at 17, and "last" at 44, the text's length.
		assertArrayEquals(new int[]{1, 17, 33, 39, 44}, lyrics.lineOffsets);
	}
}
