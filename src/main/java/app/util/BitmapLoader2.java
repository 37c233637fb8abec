/*
 * Decodes image files inside a retry loop that catches OutOfMemoryError, and holds two separate
 * 1x1 ALPHA_8 bitmaps for use as placeholders.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class BitmapLoader2 {
	public final static Bitmap placeholderA = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	public final static Bitmap placeholderB = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
	
	// Retries decoding up to 7 times while running out of memory
	public static Bitmap decodeFileWithRetry(String path, BitmapFactory.Options options) {
		// Stays null when every attempt fails, when a Throwable other than OutOfMemoryError ends
		// the loop, or when decodeFile itself returns null.
		Bitmap bitmap = null;
		int retries = 7;
		try {
			while (retries-- > 0) {
				try {
					bitmap = BitmapFactory.decodeFile(path, options);
					break;
				} catch (OutOfMemoryError e) {
					AppLogger.log("OOM: dfso ---");
					AppLogger.logError(e);
				}
			}
		} catch (Throwable e) {
		}
		
		return bitmap;
	}
}
