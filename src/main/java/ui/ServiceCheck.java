package ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The gate before playback reads the library's files: the app must hold the permission to read
 * audio (READ_MEDIA_AUDIO from API 33, READ_EXTERNAL_STORAGE before). When it does not, the
 * service opens the main screen and a screen asks for it.
 */
public class ServiceCheck {
	static String permission() {
		// READ_MEDIA_AUDIO exists only from API 33. Older versions still use
		// READ_EXTERNAL_STORAGE.
		return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
	}

	public static boolean verify(Context context) {
		return ContextCompat.checkSelfPermission(context, permission()) == PackageManager.PERMISSION_GRANTED;
	}

	/** Asks for the permission when it is missing and returns false; the caller then does nothing. */
	public static boolean isAvailable(Activity activity) {
		if (verify(activity)) {
			return true;
		}
		// 5 is the request code returned to the activity's onRequestPermissionsResult. The answer
		// arrives later, so the caller gets false now.
		ActivityCompat.requestPermissions(activity, new String[]{permission()}, 5);
		return false;
	}
}
