/*
 * Loads square album-art thumbnails into DThImageView instances without doing the decoding in load
 * itself. load answers from memory when it can; otherwise it queues a PendingLoad keyed by the
 * view's instance id and signals the handler. The handler's thread drains the queue in
 * processQueue and loadAndShow, trying the memory cache, then the file at CachePaths.artPath, then
 * the album's sources, and writing the result back to disk. Bitmaps are posted to the main thread
 * and faded in only if the view keeps the same instance id and usageTracker still accepts it for
 * that art id. Each bitmap handed to a view holds one use in memoryCache until the view is rebound
 * or cancelled, and evicted bitmaps go to the decoder's pools.
 */
package media.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.util.UiUtils;
import app.util.BitmapLoader;
import app.util.BitmapLoader2;
import app.util.BitmapUtils;
import app.util.DensityUtils;
import app.util.ScreenUtils;
import app.util.StorageUtils;

import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ui.DThImageView;

import app.files.AlbumPaths;

import tracking.UsageTracker;

public class ThumbnailLoader implements ImageLoader, Handler.Callback {
    // marks ids known to have no image
    private static final Object emptyMarker = new Object();
    /**
     * Static, so each constructed loader overwrites it; init sets it to the thumbnail edge length
     * in pixels.
     */
    private static int sampleSize = 1;
    private final LinkedEntryQueue loadQueue = new LinkedEntryQueue();
    private final Object queueLock = new Object();
    private final ObjectPool<PendingLoad> loadPool = new ObjectPool<PendingLoad>(10, 3) {
        @Override
        public PendingLoad create() {
            return new PendingLoad();
        }
    };
    private Handler handler;
    private com.bumptech.glide.RequestManager glideRequests;
    private com.bumptech.glide.request.RequestOptions glideOptions;
    private final UsageTracker usageTracker = new UsageTracker();
    private final Object cacheLock = new Object();
    /**
     * Maps art ids to emptyMarker, the only value ever written to it, for ids whose load produced
     * no bitmap.
     */
    private final HashMap pendingMap = new HashMap();
    private int pendingCount = 0;
    private SizedLruCache memoryCache;
    private Bitmap placeholder;
    /**
     * Shares cacheLock, so pool operations and memoryCache updates never interleave.
     */
    private PooledBitmapDecoder decoder;

    public ThumbnailLoader(Context context) {
        init(context);
    }

    private void releaseViewBitmap(DThImageView iv) {
        // Releases the use held by whatever bitmap takeNewBitmap returns for this view.
        Bitmap bitmap = iv.takeNewBitmap();
        if (bitmap != null) {
            synchronized (cacheLock) {
                memoryCache.release(bitmap);
            }
        }
    }

    private void cacheBitmap(long artId, Bitmap bitmap) {
        synchronized (cacheLock) {
            // placeholderA stands for a known miss and is recorded in pendingMap, not in the
            // cache. A real bitmap is put with one use, for the view it will be posted to.
            if (bitmap == BitmapLoader2.placeholderA) {
                pendingMap.put(artId, emptyMarker);
            } else {
                memoryCache.putAndAcquire(artId, bitmap);
            }
        }
    }

    private void loadAndShow(int viewId, long artId, String album, WeakReference ref) {
        DThImageView im = (DThImageView) ref.get();
        // The load is skipped when the view has been collected or now carries another instance id.
        if (im != null && im.getInstanceId() == viewId) {
            String path = CachePaths.artPath(artId);
            Bitmap bitmap = getCached(artId);
            if (bitmap == null) {
                File cacheFile = new File(path);
                // The file may be empty, since storeBitmap writes an empty file when nothing
                // decoded.
                if (cacheFile.exists()) {
                    bitmap = decoder.decodeFile(cacheFile, path);
                } else {
                    AlbumPaths sources = App.instance().getStorage().getAlbumPaths(artId, true);
                    if (sources != null) {
                        Bitmap decoded = BitmapSources.decodeFromUrls(sources.names, album, glideRequests, glideOptions, sampleSize, null);
                        if (decoded == null) {
                            decoded = BitmapSources.decodeFromSources(sources.paths, glideRequests, glideOptions, sampleSize, null);
                        }
                        // placeholderB is never stored, so bitmap stays null and the id is marked
                        // as having no image.
                        if (decoded != BitmapLoader2.placeholderB) {
                            bitmap = BitmapSources.storeBitmap(path, decoded);
                        }
                    }
                }
                if (bitmap != null) {
                    cacheBitmap(artId, bitmap);
                    postToView(ref, bitmap, viewId, artId);
                } else {
                    // Any miss, including a null album lookup or a failed file decode, is
                    // remembered, so later loads skip the work until evict clears it.
                    cacheBitmap(artId, BitmapLoader2.placeholderA);
                }
            } else if (bitmap != BitmapLoader2.placeholderA) {
                postToView(ref, bitmap, viewId, artId);
            }
        }
    }

    private void postToView(final WeakReference ref, final Bitmap bitmap, final int viewId, final long artId) {
        UiUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                DThImageView iv = (DThImageView) ref.get();
                if (iv != null && iv.getInstanceId() == viewId && usageTracker.isCurrent(viewId, artId)) {
                    ((DThImageView) iv).fadeTo(bitmap, 444L);
                } else {
                    // The bitmap is not shown, so its use is given back instead of staying pinned
                    // in the cache.
                    synchronized (cacheLock) {
                        memoryCache.release(bitmap);
                    }
                }
            }
        });
    }

    private Bitmap getCached(long artId) {
        synchronized (cacheLock) {
            // The marker is checked first. pendingMap keys are boxed Longs, which the autoboxed
            // artId matches.
            if (pendingMap.get(artId) == emptyMarker) {
                return BitmapLoader2.placeholderA;
            }
            return (Bitmap) memoryCache.get(artId);
        }
    }

    private void init(Context context) {
        Context appContext = context.getApplicationContext();
        // 48 is scaled by screen density and passed through roundUpToEven. Glide is asked for
        // twice this size, and the result is then reduced by makeThumbnail with this value.
        sampleSize = ScreenUtils.roundUpToEven((int) (48.0f * DensityUtils.getDensity()));
        int decoderSize = sampleSize;
        glideOptions = BitmapLoader.thumbnailOptions(decoderSize * 2);
        decoder = new PooledBitmapDecoder(sampleSize, 40, cacheLock);
        int cacheBytes = MemorySizer.cacheSize(appContext, 0x200000, 0.1f);
        // Sizes are bitmap byte counts and hits move to the recent end. Every eviction,
        // replacement or removal hands the old bitmap to decoder.releaseBitmap.
        memoryCache = new SizedLruCache(cacheBytes, true) {
            @Override
            protected void entryEvicted(boolean evicted, Object key, Object value, Object newValue) {
                onEvicted(evicted, (Long) key, (Bitmap) value, (Bitmap) newValue);
            }

            @Override
            public int sizeOf(Object value) {
                return byteCountOf((Bitmap) value);
            }

            protected void onEvicted(boolean evicted, Long key, Bitmap value, Bitmap newValue) {
                super.entryEvicted(evicted, key, value, newValue);
                decoder.releaseBitmap(value);
            }

            public int byteCountOf(Bitmap value) {
                return value.getByteCount();
            }
        };
        handler = UiUtils.createHandlerThread("DCI_Thread", 0, this);
        glideRequests = com.bumptech.glide.Glide.with(App.instance());
        // handleMessage returns false for what 0; only what 1 drains the queue.
        handler.sendEmptyMessage(0);
    }

    private void processQueue() {
        while (true) {
            int viewId;
            long artId;
            String album;
            WeakReference ref;
            synchronized (queueLock) {
                // Fields are copied and the PendingLoad goes back to the pool inside the lock, so
                // the slow load runs without holding queueLock.
                PendingLoad pending = (PendingLoad) loadQueue.poll();
                if (pending == null) {
                    return;
                }
                viewId = pending.viewId;
                artId = pending.artId;
                album = pending.album;
                ref = pending.viewRef;
                loadPool.release(pending);
            }
            loadAndShow(viewId, artId, album, ref);
        }
    }

    @Override
    public void setPlaceholder(Context context, int drawableRes) {
        Bitmap raw = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        placeholder = BitmapUtils.scaleBitmapDefault(raw, sampleSize, sampleSize, true);
    }

    @Override
    public void clear() {
        usageTracker.clear();
        handler.removeMessages(1);
        synchronized (queueLock) {
            PendingLoad pending;
            while ((pending = (PendingLoad) loadQueue.poll()) != null) {
                loadPool.release(pending);
            }
        }
        synchronized (cacheLock) {
            // Clearing all use counts makes every cached bitmap evictable, including bitmaps views
            // still show.
            memoryCache.clearUseCounts();
        }
    }

    @Override
    public void cancel(View target) {
        DThImageView iv = (DThImageView) target;
        int viewId = iv.getInstanceId();
        synchronized (queueLock) {
            Request r = (PendingLoad) loadQueue.removeByKey(viewId);
            if (r != null) {
                loadPool.release((PendingLoad) r);
            }
        }
        usageTracker.release(viewId);
        releaseViewBitmap(iv);
    }

    @Override
    public void load(View target, long artId, String album) {
        DThImageView iv = (DThImageView) target;
        int viewId = iv.getInstanceId();
        usageTracker.track(viewId, artId);
        // The view's previous bitmap is released before the new lookup, so its use does not
        // linger.
        releaseViewBitmap(iv);
        Bitmap cached = getCached(artId);
        if (cached == null) {
            iv.setPlaceholder(placeholder, 0x22FFFFFF);
            PendingLoad pending;
            synchronized (queueLock) {
                // A view has at most one queued request: an earlier one is reused and re-added at
                // the tail with the new art id.
                PendingLoad existing = (PendingLoad) loadQueue.removeByKey(viewId);
                pending = existing != null ? existing : (PendingLoad) loadPool.acquire();
                loadQueue.add(pending.init(viewId, artId, album, new WeakReference<Object>(iv)));
            }
            // Removing before sending keeps at most one what 1 message queued, and a single
            // processQueue pass drains the whole queue.
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        } else if (cached == BitmapLoader2.placeholderA) {
            // A known miss shows the placeholder and queues nothing.
            iv.setPlaceholder(placeholder, 0x22FFFFFF);
        } else {
            // The hit already holds a use from getCached and is shown with a zero-length fade.
            iv.fadeTo(cached, 0L);
        }
    }

    @Override
    public void evict(long artId) {
        // The disk file, the miss marker and the memory entry are all dropped, so the next load
        // decodes from the sources again.
        String path = CachePaths.artPath(artId);
        StorageUtils.deleteFileAtPath(path);
        synchronized (cacheLock) {
            pendingMap.remove(artId);
            memoryCache.remove(artId);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            processQueue();
            return true;
        }
        return false;
    }
}
