package app.diff;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Loads drawables by resource id as their own mutable copies, so that tinting one does not tint
 * every other user of the same resource; null when the id does not resolve.
 */
public abstract class DrawableProvider {
	public static Drawable load(Context context, int resId) {
		// A missing or unreadable resource comes back as null instead of throwing, so every caller
		// must handle null.
		try {
			Drawable drawable = ContextCompat.getDrawable(context, resId);
			return drawable == null ? null : drawable.mutate();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * getDrawable, loadDrawable and loadIcon are the same load under other names.
	 */
	public static Drawable getDrawable(Context context, int resId) {
		return load(context, resId);
	}

	public static Drawable loadDrawable(Context context, int resId) {
		return load(context, resId);
	}

	public static Drawable loadIcon(Context context, int resId) {
		return load(context, resId);
	}
}
