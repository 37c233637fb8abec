/*
 * Tests a write-then-read round trip of tags through Nat on a generated WAV file. It then checks
 * that reading a file that does not exist gives a nonzero result.
 */
package mr.dzianis.music_player.nat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NatTest {
	@Test
	public void writesAndReadsTagsOfAFile() throws Exception {
		File dir = Files.createTempDirectory("nat").toFile();
		String path = TestSongs.wav(dir, "a.wav", 3000).getPath();
		Nat w = NativeMetadataReader.open(path);
		w.s1 = "Title ☂";
		w.s2 = "Artist";
		w.s3 = "Album";
		w.s4 = "Album Artist";
		w.s5 = "Rock";
		w.s6 = "la la";
		w.i1 = 7;
		w.i2 = 2001;
		w.b1 = new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3};
		// The mask sets all nine low bits (511), one for each field set above, and 0 means the
		// write succeeded.
		assertEquals(0, w.m2(1 | 2 | 4 | 8 | 16 | 32 | 64 | 128 | 256));

		Nat r = NativeMetadataReader.read(path);
		assertEquals(0, r.m1());
		// The reader splits the path into a directory that keeps its trailing slash and a bare
		// file name.
		assertEquals(dir.getPath() + "/", r.s010);
		assertEquals("a.wav", r.s001);
		assertEquals("Title ☂|Artist|Album|Album Artist|Rock|la la", String.join("|", r.s1, r.s2, r.s3, r.s4, r.s5, r.s6));
		assertEquals(7, r.i1);
		assertEquals(2001, r.i2);
		// 3000, 8000 and 1 are the length in ms, the sample rate and the channel count that
		// TestSongs.wav wrote.
		assertEquals(3000, r.i3);
		assertEquals(8000, r.i8);
		assertEquals(1, r.i9);
		assertArrayEquals(w.b1, r.b1);

		// Repointing s0 at a path with no file makes m1 fail with a nonzero code.
		r.s0 = dir.getPath() + "/missing.mp3";
		assertNotEquals(0, r.m1());
	}
}
