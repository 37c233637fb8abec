/*
 * Builds WAV files byte by byte, so tests need no bundled audio, and song then tags them through
 * Nat.
 */
package mr.dzianis.music_player.nat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Writes silent 8 kHz mono WAV files for the tests, tagged through Nat's writer. */
public final class TestSongs {
	public static File wav(File dir, String name, int ms) throws IOException {
		dir.mkdirs();
		// Mono 8-bit sound at 8 kHz takes 8 bytes per millisecond, so 3000 ms gives 24000 data
		// bytes.
		int n = 8 * ms;
		// 44 is the canonical header size: 12 bytes for RIFF, 24 for the fmt chunk and 8 for the
		// data chunk header.
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF's size counts all bytes after its own 8, hence 36 + n. The fmt fields are PCM
		// format 1, one channel, 8000 Hz, a byte rate of 8000, a block align of 1 and 8 bits.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
				.putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
		byte[] silence = new byte[n];
		// Unsigned 8-bit PCM centres on 128, so this is silence.
		Arrays.fill(silence, (byte) 128);
		b.put(silence);
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	/** A WAV of the given length whose title, artist, album and genre are set. */
	public static File song(File dir, String name, int ms, String title, String artist, String album, String genre)
			throws IOException {
		File f = wav(dir, name, ms);
		Nat nat = NativeMetadataReader.open(f.getAbsolutePath());
		nat.s1 = title;
		nat.s2 = artist;
		nat.s3 = album;
		nat.s5 = genre;
		// A nonzero result from m2 means the tags were not written.
		if (nat.m2(1 | 2 | 4 | 64) != 0) throw new IOException("not tagged: " + f);
		return f;
	}
}
