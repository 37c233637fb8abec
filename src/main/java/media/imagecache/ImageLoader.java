package media.imagecache;

import android.content.Context;
import android.view.View;

/** Loads list thumbnails by art id into views, off the main thread. */
public interface ImageLoader {
	void setPlaceholder(Context context, int drawableRes);

	void clear();

	void cancel(View target);

	void load(View target, long artId, String album);

	void evict(long artId);
}
