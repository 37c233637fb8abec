package media.imagecache;

import android.app.ActivityManager;
import android.content.Context;

/** Byte budget of a memory cache: a fraction of the app's memory class, at least minBytes. */
public abstract class MemorySizer {
	public static int cacheSize(Context context, int minBytes, float fraction) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The memory class is taken as 16 MB when the service isn't available.
		int memoryMb = am != null ? am.getMemoryClass() : 16;
		// Long math keeps the MB-to-bytes product from overflowing int; e.g. 64 MB at fraction
		// 0.125 gives 8388608 bytes, raised to minBytes when smaller.
		return Math.max(minBytes, (int) (memoryMb * 1024L * 1024L * fraction));
	}
}
