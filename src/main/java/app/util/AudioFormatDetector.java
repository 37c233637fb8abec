/*
 * Identifies an audio container by reading at most the first 12 bytes of a file and checking fixed
 * byte signatures. It returns a short format name, or null when the file cannot be read or nothing
 * matches. A file shorter than 12 bytes leaves the unread buffer bytes at zero.
 */
package app.util;

import java.io.FileInputStream;
import java.io.InputStream;

public abstract class AudioFormatDetector {
	
	/**
	 * Compares bytes with buf starting at offset p, so p plus bytes.length must not exceed 12. For
	 * example, offset 1 with seven bytes reaches index 7.
	 */
	private static boolean matchBytesAt(byte[] buf, int p, byte... bytes) {
		for(int i = 0; i < bytes.length; ++i) {
			if(buf[i + p] != bytes[i]) {
				return false;
			}
		}
		return true;
	}

	// Identifies the container by the magic bytes at the start of the file
	public static String detectFormat(String s) {
		byte[] buf = new byte[12];
		try(InputStream is = new FileInputStream(s)) {
			is.read(buf);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		}
		// Dispatches on the first byte. A case whose follow-up bytes fail breaks out to the ftyp
		// check below, not straight to null.
		switch(buf[0]) {
		case (byte)0xFF: {
			if(buf[1] == (byte)0xF1 || buf[1] == (byte)0xF9) {
				return "aac";
			}
			break;
		}
		case 'I': {
			if(matchBytesAt(buf, 1, (byte)'D', (byte)'3')) {
				return "mp3";
			}
			break;
		}

		case '#': {
			if(matchBytesAt(buf, 1, (byte)'!', (byte)'A', (byte)'M', (byte)'R')) {
				return "amr";
			}
			break;
		}

		case 'O': {
			if(buf[1] == 'g' && buf[2] == 'g' && buf[3] == 'S') {
				return "ogg";
			}
			break;
		}
		case 'R': {
			if(buf[1] == 'I' && buf[2] == 'F' && buf[3] == 'F') {
				return "wav";
			}
			break;
		}
		case 'f': {
			if(matchBytesAt(buf, 1, (byte)'L', (byte)'a', (byte)'C', (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x22)) {
				return "flac";
			}
			break;
		}

		case 'W': {
			if(matchBytesAt(buf, 1, (byte)'A', (byte)'V', (byte)'E', (byte)'f', (byte)'m', (byte)'t', (byte)' ')) {
				return "wav";
			}
			break;
		}
		}
		// An ftyp marker at offset 4 means an MP4-family file. For example, "isom" at offset 8
		// matches neither brand and still yields "m4a".
		if(matchBytesAt(buf, 4, (byte)'f', (byte)'t', (byte)'y', (byte)'p')) {
			if(matchBytesAt(buf, 8, (byte)'M', (byte)'4', (byte)'A', (byte)' ')) {
				return "m4a";
			}
			if(matchBytesAt(buf, 8, (byte)'3', (byte)'g', (byte)'p')) {
				return "3gp";
			}
			return "m4a";
		}
		return null;
	}
}
