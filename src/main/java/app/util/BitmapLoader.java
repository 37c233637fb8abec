/*
 * Loads bitmaps synchronously through Glide. thumbnailOptions builds square request options that
 * bypass the caches, loadBitmap applies options to a model, and loadBitmapWithRetry blocks on the
 * request. A null model returns null with no request.
 */
package app.util;

import android.graphics.Bitmap;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import app.image.QualityDownsample;
import app.image.SquareCenterCrop;

public abstract class BitmapLoader {
	/**
	 * Builds Glide request options for square thumbnails.
	 */
	public static RequestOptions thumbnailOptions(int sizePx) {
		// Both caches are skipped, so every call decodes again, and the bitmap is never
		// hardware-backed.
		return new RequestOptions()
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.override(sizePx, sizePx)
				.downsample(QualityDownsample.INSTANCE)
				.transform(SquareCenterCrop.INSTANCE)
				.disallowHardwareConfig();
	}

	private static Bitmap loadBitmapWithRetry(RequestBuilder<Bitmap> request) {
		// Up to seven attempts. Only OutOfMemoryError is retried: any other throwable returns null
		// at once, and running out of attempts also gives null.
		for (int repeat = 7; repeat-- > 0;) {
			try {
				// get() blocks the calling thread until Glide finishes.
				return request.submit().get();
			}
			catch (OutOfMemoryError e) {
				AppLogger.log("OOM: b r W: " + request.getOverrideWidth() +
						", R: " + repeat);
				AppLogger.logError(e);
			}
			catch (Throwable e) {
				return null;
			}
		}
		return null;
	}

	public static Bitmap loadThumbnail(RequestManager requestManager, Object model, int sizePx) {
		return model == null ? null : loadBitmap(requestManager, model, thumbnailOptions(sizePx));
	}

	public static Bitmap loadBitmap(RequestManager requestManager, Object model, RequestOptions options) {
		return model == null ? null :
				loadBitmapWithRetry(requestManager.asBitmap().apply(options).load(model));
	}
}
