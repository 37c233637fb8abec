/*
 * Builds album artwork for one track in several sizes for different consumers: the main screen, a
 * large and a small notification image, two widget sizes, a shared image, the lock screen and a
 * darkened blurred background. Callers pass a track to requestArt. Under LOCK, requestArt compares
 * it with currentRequest, bumps that request's version when it changes, sets the requested bit for
 * the asked kind and posts one handler message. handleMessage runs update, which loads a source
 * bitmap once per version through a chain of fallbacks, then asks nextKind for kinds in
 * screen-dependent priority order, scales each one, marks it ready and broadcasts a local intent.
 * getBitmap hands out a kind's bitmap only while the path matches and that kind is ready, and a
 * running update stops as soon as the version it started with is no longer current.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import java.io.File;

import com.bumptech.glide.request.RequestOptions;
import app.model.Cursor2;
import app.model.Trip;
import app.music.ui.DrawableIds;
import app.files.AlbumPaths;
import media.imagecache.BitmapSources;
import media.imagecache.CachePaths;
import mr.dzianis.music_player.ActivityL;
import mr.dzianis.music_player.App;

/**
 * Implements Handler.Callback so the handler built in init delivers updateMessage to
 * handleMessage, which is where all loading and scaling runs.
 */
public class ArtworkCache implements Handler.Callback {
    /**
     * Local broadcast actions, one per artwork kind, so receivers refresh only what changed.
     * sendUpdate picks one of them, and clear sends ACTION_UPDATE.
     */
    public static final String ACTION_MAIN = AppPackageNames.withAppPackage("a.c.r.main");
    public static final String ACTION_NOTIFICATION = AppPackageNames.withAppPackage("a.c.r.notification");
    public static final String ACTION_WIDGET_1 = AppPackageNames.withAppPackage("a.c.r.widget.1");
    public static final String ACTION_WIDGET_4 = AppPackageNames.withAppPackage("a.c.r.widget.4");
    public static final String ACTION_SHARED = AppPackageNames.withAppPackage("a.c.r.shared");
    public static final String ACTION_LOCKS = AppPackageNames.withAppPackage("a.c.r.locks");
    public static final String ACTION_UPDATE = AppPackageNames.withAppPackage("a.c.update.r");

    /**
     * updateSizes splits the gap between the short and long screen side into this many steps. A
     * covers quality equal to it lifts the size cap to the full long side.
     */
    public static int getDivisor() {
        return 2;
    }

    /**
     * Static, so it is shared by all instances. It guards currentRequest, pendingRequest, both
     * masks and the art fields wherever getBitmap reads them while update writes them.
     */
    private static final Object LOCK = new Object();
    /**
     * Each *Size field is a target side length in pixels set by updateSizes. The matching *Art
     * field is valid for the current version only while its bit is set in readyMask.
     */
    private int mainSize;
    private Bitmap mainArt;
    private int notiSize;
    private int notiSmallSize;
    private Bitmap notiArt;
    private Bitmap notiSmallArt;
    private int widget4Size;
    private int widget1Size;
    private Bitmap widget4Art;
    private Bitmap widget1Art;
    private int sharedSize;
    private Bitmap sharedArt;
    private int lockSize;
    private Bitmap lockArt;
    private Handler handler;
    private DisplayMetrics displayMetrics;
    /**
     * While false, nextKind serves only shared requests. onWidgetVisible and onWidgetHidden set
     * it, and init starts it from App.isScreenOn.
     */
    private boolean visible;
    private Bitmap blurArt;

    /**
     * Set by nextKind when it chooses a kind on its own without a request. After that kind is
     * built, update clears the flag and sends the broadcast only if the kind was also requested in
     * the meantime.
     */
    private boolean pendingWidget1;
    private boolean pendingWidget4;

    private boolean pendingMain;

    private boolean pendingLock;
    private Bitmap defaultBitmap;
    private Bitmap placeholderMain;
    private Bitmap placeholderNoti;
    private Bitmap placeholderNotiSmall;
    private Bitmap placeholderWidget4;
    private Bitmap placeholderWidget1;
    private Bitmap placeholderShared;
    private Bitmap placeholderLock;
    /**
     * The only message code. Calling removeMessages before each send merges a burst of requests
     * into a single update pass.
     */
    private final int updateMessage = 2;

    /**
     * context is assigned before init runs, because loadPlaceholders reads this.context through
     * getDefaultBitmap.
     */
    public ArtworkCache(Context context) {
        this.context = context;
        init(context);
    }

    /**
     * The order matters here. displayMetrics must be set before updateSizes reads it, and sizes
     * must exist before loadPlaceholders scales the widget placeholder to widget4Size. The paint
     * is a translucent black that darkens the blur bitmap.
     */
    public void init(Context c) {
        displayMetrics = c.getResources().getDisplayMetrics();
        updateSizes(c);
        handler = UiUtils.createHandlerThread("MC_Thread", 0, this);
        glideManager = Glide.with(App.instance());
        loadPlaceholders();
        visible = App.isScreenOn();
        paint.setColor(0x90000000);
    }

    /**
     * Identifies a track by path, album and mediaId. version only ever grows, through update, and
     * update and isCurrent compare it to detect newer requests.
     */
    public static class Request {
        String album, path;
        long mediaId;
        private long version;

        /**
         * A copy built here starts at version 0. Only currentRequest's version is ever compared.
         */
        Request(String path, String album, long mediaId) {
            this.path = path;
            this.album = album;
            this.mediaId = mediaId;
        }

        /**
         * reset leaves version untouched, so versions of currentRequest never go backwards.
         */
        Request() {
            reset();
        }

        void reset() {
            path = album = "";
            mediaId = -1;
        }

        /**
         * Returns 1 for a different track (mediaId or album differ), 0 for an exact match and -1
         * when only the path changed. For example, a stored (p1, A, 5) checked against (p2, A, 5)
         * gives -1. The album argument must be non-null because equals is called on it.
         */
        int check(String path, String album, long mediaId) {
            if (this.mediaId != mediaId || !album.equals(this.album)) {
                return 1;
            }
            return path.equals(this.path) ? 0 : -1;
        }

        Request copy() {
            return new Request(path, album, mediaId);
        }

        /**
         * The version bump is what makes an in-flight update pass for the older version stop at
         * its next isCurrent check.
         */
        void update(String path, String album, long mediaId) {
            this.path = path;
            this.album = album;
            this.mediaId = mediaId;
            version++;
        }

        long getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    /**
     * Final and mutated in place under LOCK. pendingRequest holds a copy of the previous request
     * only while a path-only change waits for update.
     */
    private final Request currentRequest = new Request();
    private Request pendingRequest;

    private int screenState = SCREEN_UNKNOWN;
    private Context context;
    private int maxSize;
    private boolean widgetSquare;
    /**
     * True when currentArt came from AlbumArtLoader.loadBitmap, which loads by path. requestArt
     * then treats a path change as a new track.
     */
    private boolean fromCache = false;
    /**
     * The version whose source is in currentArt. update reloads the source only when the current
     * version differs from this.
     */
    private long lastRequestId = -1;
    private RequestManager glideManager;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The source bitmap, loaded with maxSize. Every kind is scaled down from it.
     */
    private Bitmap currentArt;

    /**
     * Delays the pass by 555 ms and replaces any queued message, so repeated calls run update
     * once.
     */
    public void onWidgetVisible() {
        visible = true;
        handler.removeMessages(updateMessage);
        handler.sendEmptyMessageDelayed(updateMessage, 555);
    }

    /**
     * Uses the Trip's getKey as the path, shortName as the album and sortKey as the mediaId.
     */
    public void requestItem(int i, Trip t) {
        requestArt(i, t.getKey(), t.shortName, t.sortKey);
    }

    public void requestArt(int where, String path, String album, long mediaId) {
        // With no path, the kind is broadcast at once without queueing any work, and getBitmap
        // then returns that kind's placeholder.
        if (path == null || path.isEmpty()) {
            sendUpdate(where);
            return;
        }
        synchronized (LOCK) {
            int val = currentRequest.check(path, album, mediaId);
            // A source loaded from the old path can't serve a new path, so when fromCache is set a
            // path-only change becomes a new-track change that drops all art.
            if (val == -1 && fromCache) {
                val = 1;
            }
            switch (val) {
                // A new track bumps the version and clears every art field and both masks.
                case 1:
                    currentRequest.update(path, album, mediaId);
                    resetState();
                    break;
                case 0:
                    // Same track: if this kind is already ready, a broadcast alone is enough.
                    // Otherwise control falls through to queue the work.
                    if (isReady(where)) {
                        sendUpdate(where);
                        return;
                    }
                    break;
                case -1:
                    // Path-only change: the old request is kept and the masks are zeroed, but the
                    // art fields stay. update can then fall back to the old source if nothing
                    // loads from the new path.
                    pendingRequest = currentRequest.copy();
                    currentRequest.update(path, album, mediaId);
                    readyMask = 0;
                    requestedMask = 0;
                    break;
            }
            // Every case that reaches this point marks the kind requested and posts a single
            // message.
            setRequested(where, true);
            handler.removeMessages(updateMessage);
            handler.sendEmptyMessage(updateMessage);
        }
    }

    public void setScreenState(int t) {
        screenState = t;
    }

    /**
     * Does not bump the version, so the next requestArt sees a mismatch (case 1) and bumps it
     * there.
     */
    public void reset() {
        resetState();
        currentRequest.reset();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Any other message code returns false, so the Handler's default handling applies.
        if (msg.what != updateMessage) {
            return false;
        }
        update();
        return true;
    }

    public Bitmap getItemBitmap(int i, Trip t) {
        return getBitmap(i, t.getKey());
    }

    /**
     * Returns null when the path is not the current request's, so a caller can tell the art is not
     * for its track yet. Both notification sizes depend on the single ARTWORK_NOTI ready bit. A
     * kind not listed, including ARTWORK_NOTI itself, returns null.
     */
    public Bitmap getBitmap(int i, String path) {
        synchronized (LOCK) {
            if (path == null || path.isEmpty()) {
                return getPlaceholder(i);
            }
            if (!currentRequest.path.equals(path)) {
                return null;
            }
            Bitmap val = null;
            switch (i) {
                case ARTWORK_MAIN:
                    if (isReady(i)) {
                        val = mainArt;
                    }
                    break;
                case ARTWORK_NOTI_LARGE:
                    if (isReady(ARTWORK_NOTI)) {
                        val = notiArt;
                    }
                    break;
                case ARTWORK_NOTI_SMALL:
                    if (isReady(ARTWORK_NOTI)) {
                        val = notiSmallArt;
                    }
                    break;
                case ARTWORK_WIDGET_4:
                    if (isReady(i)) {
                        val = widget4Art;
                    }
                    break;
                case ARTWORK_WIDGET_1:
                    if (isReady(i)) {
                        val = widget1Art;
                    }
                    break;
                case ARTWORK_SHARED:
                    if (isReady(i)) {
                        val = sharedArt;
                    }
                    break;
                case ARTWORK_LOCKS:
                    if (isReady(i)) {
                        val = lockArt;
                    }
                    break;
                case ARTWORK_BLUR:
                    if (isReady(i)) {
                        val = blurArt;
                    }
                    break;
            }
            return val;
        }
    }

    /**
     * Runs on the handler thread in three phases: it loads the source when the version changed,
     * falls back to placeholders when there is no source, and otherwise loops over nextKind
     * scaling one kind per turn.
     */
    private void update() {
        long version = currentRequest.getVersion();
        if (version != lastRequestId) {
            // Path-only change. A successful load replaces the source, drops all derived art and
            // recycles the old source later. A failed load restores the previous source and its
            // fromCache flag.
            if (pendingRequest != null) {
                Bitmap cached = currentArt;
                boolean cached_fromCache = fromCache;
                currentArt = null;
                fromCache = false;
                Bitmap b = AlbumArtLoader.loadBitmap(currentRequest.path, maxSize);
                if (b != null) {
                    currentArt = b;
                    fromCache = true;
                    mainArt = notiArt = notiSmallArt = widget4Art = widget1Art = lockArt = sharedArt = blurArt = null;
                    if (cached != null) {
                        BitmapUtils.recycleLater(cached);
                    }
                } else {
                    currentArt = cached;
                    fromCache = cached_fromCache;
                }
                pendingRequest = null;
            } else {
                Bitmap old = currentArt;
                currentArt = null;
                if (old != null) {
                    BitmapUtils.recycleLater(old);
                }
                fromCache = false;
                Bitmap b = AlbumArtLoader.loadBitmap(currentRequest.path, maxSize);
                if (b != null) {
                    currentArt = b;
                    fromCache = true;
                } else {
                    String path = CachePaths.miniPath(currentRequest.mediaId);
                    File f = new File(path);
                    if (f.exists()) {
                        currentArt = decodeFile(f, path);
                    }
                    if (currentArt == null) {
                        // The folder is the path up to its last slash, so "/music/A/01.mp3" gives
                        // "/music/A". A path without a slash skips every folder-based lookup and
                        // leaves currentArt null.
                        int slashIdx = currentRequest.path.lastIndexOf('/');
                        if (slashIdx > -1) {
                            final String folder = currentRequest.path.substring(0, slashIdx);
                            Uri uri = AlbumArtLoader.findCoverUri(folder, currentRequest.album);
                            if (uri != null) {
                                b = loadGlide(uri, maxSize);
                                currentArt = b;
                            } else {
                                AlbumPaths info = App.instance().getStorage().getAlbumPaths(currentRequest.mediaId, false);
                                if (info != null) {
                                    RequestOptions opt = BitmapLoader.thumbnailOptions(maxSize);
                                    b = BitmapSources.decodeFromUrls(info.names, currentRequest.album, glideManager, opt, maxSize, folder);
                                    if (b == null) {
                                        b = BitmapSources.decodeFromSources(info.paths, glideManager, opt, maxSize, currentRequest.path);
                                        // The placeholderB sentinel counts as no result, so it is
                                        // neither stored nor scaled.
                                        if (b == BitmapLoader2.placeholderB) {
                                            b = null;
                                        }
                                    }
                                    currentArt = b;
                                }
                            }
                            // A bitmap found through the folder or album sources is written to the
                            // mini path, so the next request for this mediaId finds it at the file
                            // step.
                            if (currentArt != null) {
                                BitmapSources.storeBitmap(path, currentArt);
                            }
                        }
                    }
                }
            }
            // Recording the version means later passes for the same version skip loading and only
            // build the kinds still outstanding.
            clearPending();
            lastRequestId = version;
        }
        Bitmap input = currentArt;
        if (input == null) {
            synchronized (LOCK) {
                // Placeholders are applied only if no newer request arrived while loading.
                if (isCurrent(version)) {
                    usePlaceholders();
                }
            }
            return;
        } else if (input.getWidth() < 2) {
            Bitmap newInput = Bitmap.createBitmap(2, 1, input.getConfig());
            newInput.eraseColor(input.getPixel(0, (int) (input.getHeight() * 0.5)));
            currentArt = newInput;
            BitmapUtils.recycleLater(input);
            input = newInput;
        }
        int ret;
        // nextKind runs under LOCK, but scaling runs outside it so getBitmap is not blocked. Each
        // case re-checks isCurrent under LOCK before marking ready, and returns if the version
        // moved on. A continue inside the switch moves on to the next nextKind.
        while (true) {
            synchronized (LOCK) {
                ret = nextKind(version);
            }
            if (ret == 0) {
                break;
            }
            final Bitmap bmp = input;
            Bitmap lastArt = null;
            switch (ret) {
                case ARTWORK_NOTI:
                    // resolveBitmap gives null for a size of 0, and ensurePlaceholder then fills
                    // the field. The small image reuses the large one under the new notification
                    // style, and one broadcast covers both.
                    notiArt = lastArt = resolveBitmap(bmp, notiSize, "Noti");
                    if (!isCurrent(version)) {
                        return;
                    }
                    ensurePlaceholder(ARTWORK_NOTI_LARGE);
                    if (AppPrefs.shouldUseNewNotiStyle()) {
                        notiSmallArt = notiArt;
                    } else {
                        notiSmallArt = lastArt = scaleSmall(bmp, notiSmallSize, "Noti_s");
                    }
                    synchronized (LOCK) {
                        if (!isCurrent(version)) {
                            return;
                        }
                        ensurePlaceholder(ARTWORK_NOTI_SMALL);
                        markReady(ARTWORK_NOTI);
                    }
                    sendUpdate(ARTWORK_NOTI);


                    break;

                case ARTWORK_WIDGET_4:
                    widget4Art = lastArt = resolveBitmap(bmp, widget4Size, "Wg_4");
                    synchronized (LOCK) {
                        if (!isCurrent(version)) {
                            return;
                        }
                        ensurePlaceholder(ret);
                        markReady(ret);

                        // The pending flag means nextKind built this widget unasked. Unless it was
                        // requested in the meantime, continue skips the broadcast and leaves the
                        // widget silently ready.
                        if (pendingWidget4) {
                            pendingWidget4 = false;
                            if (!isRequested(ret)) {
                                continue;
                            }
                            setRequested(ret, false);
                        }
                    }
                    sendUpdate(ret);
                    break;
                case ARTWORK_WIDGET_1:
                    lastArt = widget1Art = scaleSmall(bmp, widget1Size, "Wg_1");
                    synchronized (LOCK) {
                        if (!isCurrent(version)) {
                            return;
                        }
                        ensurePlaceholder(ret);
                        markReady(ret);

                        if (pendingWidget1) {
                            pendingWidget1 = false;
                            if (!isRequested(ret)) {
                                continue;
                            }
                            setRequested(ret, false);
                        }
                    }
                    sendUpdate(ret);

                    break;
                case ARTWORK_MAIN:
                    mainArt = lastArt = resolveBitmap(bmp, mainSize, "Main");
                    synchronized (LOCK) {
                        if (!isCurrent(version)) {
                            return;
                        }
                        ensurePlaceholder(ret);
                        markReady(ret);

                        if (pendingMain) {
                            pendingMain = false;
                            if (!isRequested(ret)) {
                                continue;
                            }
                            setRequested(ret, false);
                        }
                    }
                    sendUpdate(ret);
                    break;

                case ARTWORK_SHARED:
                    sharedArt = lastArt = resolveBitmap(bmp, sharedSize, "Shrd");
                    synchronized (LOCK) {
                        if (!isCurrent(version)) {
                            return;
                        }
                        ensurePlaceholder(ret);
                        markReady(ret);
                    }

                    sendUpdate(ret);

                    break;
                case ARTWORK_LOCKS:
                    lockArt = lastArt = resolveBitmap(bmp, lockSize, "Lock");
                    synchronized (LOCK) {
                        if (!isCurrent(version)) {
                            return;
                        }
                        ensurePlaceholder(ret);
                        markReady(ret);

                        if (pendingLock) {
                            pendingLock = false;
                            if (!isRequested(ret)) {
                                continue;
                            }
                            setRequested(ret, false);
                        }
                    }
                    sendUpdate(ret);
                    break;
                case ARTWORK_BLUR:
                    // Keeps the screen's aspect ratio with the longer side at 64 dp in pixels.
                    // With density 2 on a 1080x1920 screen, this gives h = 128 and w =
                    // (1080/1920)*128 = 72.
                    int w = displayMetrics.widthPixels;
                    int h = displayMetrics.heightPixels;

                    final int blurSizePixels = Math.round(DensityUtils.getDensity() * 64);

                    if (w < h) {
                        w = (int) ((float) w / h * blurSizePixels);
                        h = blurSizePixels;
                    } else {
                        h = (int) ((float) h / w * blurSizePixels);
                        w = blurSizePixels;
                    }
                    blurArt = lastArt = BitmapUtils.scaleBitmapOrNull(currentArt, w, h, Bitmap.Config.ARGB_8888, false);

                    // The translucent paint darkens the scaled copy before StackBlur blurs it. The
                    // blur kind is never broadcast and has no placeholder.
                    Canvas canvas = new Canvas(lastArt);
                    canvas.drawRect(0, 0, lastArt.getWidth(), lastArt.getHeight(), paint);
                    // Detaches the bitmap from the canvas once drawing is done.
                    canvas.setBitmap(null);

                    StackBlur.blur(lastArt, 12);
                    synchronized (LOCK) {
                        if (!isCurrent(version)) {
                            return;
                        }
                        markReady(ret);
                    }
                    break;
            }
        }
    }

    private boolean isRequested(int i) {
        return (requestedMask & i) != 0;
    }

    /**
     * A size of 0 yields null. Before scaling, it reuses an already ready bitmap of the same size
     * from another kind, so equal sizes share one object.
     */
    private Bitmap resolveBitmap(Bitmap input, int size, String tag) {
        if (size == 0) {
            return null;
        }
        Bitmap got = getCached(size);
        if (got == null) {
            got = scaleBitmap(input, size, tag);
        }
        return got;
    }

    private Bitmap loadGlide(Object any, int size) {
        return BitmapLoader.loadThumbnail(glideManager, any, size);
    }

    private Bitmap scaleBitmap(Bitmap input, int size, String tag) {
        return BitmapUtils.scaleBitmapDefault(input, size, size, false);
    }

    /**
     * Scales down in two steps, first to twice the target and then to the target. For example, 136
     * goes through 272 first. orientationMatters is true only when the first step produced a new
     * bitmap.
     */
    private Bitmap scaleSmall(Bitmap input, int size, String tag) {
        Bitmap result = scaleBitmap(input, size * 2, tag);
        boolean orientationMatters = result != input;
        return BitmapUtils.scaleBitmapDefault(result, size, size, orientationMatters);
    }

    /**
     * Leaves currentArt, fromCache and the pending flags untouched.
     */
    private void resetState() {
        mainArt = notiArt = notiSmallArt = widget4Art = widget1Art = lockArt = sharedArt = blurArt = null;
        requestedMask = readyMask = 0;
    }

    private void clearPending() {
        pendingMain = pendingWidget1 = pendingWidget4 = pendingLock = false;
    }

    /**
     * Both are bit sets of ARTWORK_* flags. requestedMask holds the kinds asked for and not yet
     * served, and readyMask holds the kinds whose art field is valid for the current version.
     */
    private int requestedMask;
    private int readyMask;

    /**
     * min starts as the smaller of 600 and the short side, and max is the long side. A covers
     * quality of 0 keeps min, quality 2 sets min to max, and any other value adds quality*step.
     * With 1080x1920, diff is 1320 and step is 660, so quality 1 gives min 1260. Every size is
     * capped at min.
     */
    private void updateSizes(Context context) {
        final DisplayMetrics m = displayMetrics;
        float screenSize = 600;
        float min = Math.min(screenSize, Math.min(m.widthPixels, m.heightPixels));
        float max = Math.max(m.widthPixels, m.heightPixels);

        float density = DensityUtils.getDensity();

        updateMainSize();
        widget4Size = ScreenUtils.getMaxArtSize(context);
        notiSize = ScreenUtils.roundUpToEven((int) (133.2f * density + 0.5f));
        widget1Size = ScreenUtils.roundUpToEven((int) (68 * density));
        notiSmallSize = ScreenUtils.roundUpToEven((int) (64 * density));

        lockSize = ActivityL.computeCoverSize(DensityUtils.getDensity(), displayMetrics.widthPixels, displayMetrics.heightPixels);

        // Under now-playing mode 1, the lock screen image is at least as large as the main one.
        if (AppPrefs.getNowPlaying() == 1) {
            lockSize = Math.max(mainSize, lockSize);
        }

        // 320 dp truncated to a multiple of 10. Density 1.33 gives 425, which becomes 420.
        sharedSize = (int) (320 * density);
        sharedSize -= sharedSize % 10;

        widgetSquare = sharedSize == widget4Size;

        int sizeDiff = (int) max - (int) min;
        int step = sizeDiff / getDivisor();

        final int quality = AppPrefs.getCoversQuality();
        if (quality != 0) {
            if (quality == getDivisor()) {
                min = max;
            } else {
                min += quality * step;
            }
        }

        // Rounds an odd cap up to the next even number before capping the sizes.
        if (min % 2 != 0) {
            min++;
        }

        if (mainSize > min) {
            mainSize = (int) min;
        }
        if (notiSize > min) {
            notiSize = (int) min;
        }
        if (notiSmallSize > min) {
            notiSmallSize = (int) min;
        }
        if (widget4Size > min) {
            widget4Size = (int) min;
        }
        if (widget1Size > min) {
            widget1Size = (int) min;
        }
        if (sharedSize > min) {
            sharedSize = (int) min;
        }
        if (lockSize > min) {
            lockSize = (int) min;
        }

        // The source is loaded at the largest of these sizes, so those kinds are never scaled up
        // from it.
        maxSize = Math.max(Math.max(mainSize, widget4Size), Math.max(sharedSize, lockSize));
    }

    /**
     * Mode 0 uses the long screen side. Any other mode uses the short side minus 32 dp, so
     * 1080x1920 at density 3 gives 1080 - 96 = 984.
     */
    private void updateMainSize() {
        if (AppPrefs.getNowPlaying() == 0) {
            mainSize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        } else {
            int padding = (int) (32.0f * DensityUtils.getDensity());
            mainSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - padding;
        }
    }

    /**
     * Called under LOCK. Marks every kind except blur ready with its placeholder and broadcasts
     * each one. Blur stays not ready, so getBitmap returns null for it.
     */
    private void usePlaceholders() {
        mainArt = placeholderMain;
        markReady(ARTWORK_MAIN);
        sendUpdate(ARTWORK_MAIN);

        notiArt = placeholderNoti;
        notiSmallArt = placeholderNotiSmall;
        markReady(ARTWORK_NOTI);
        sendUpdate(ARTWORK_NOTI);

        widget1Art = placeholderWidget1;
        markReady(ARTWORK_WIDGET_1);
        sendUpdate(ARTWORK_WIDGET_1);

        widget4Art = placeholderWidget4;
        markReady(ARTWORK_WIDGET_4);
        sendUpdate(ARTWORK_WIDGET_4);

        sharedArt = placeholderShared;
        markReady(ARTWORK_SHARED);
        sendUpdate(ARTWORK_SHARED);

        lockArt = placeholderLock;
        markReady(ARTWORK_LOCKS);
        sendUpdate(ARTWORK_LOCKS);
    }

    /**
     * Fills an art field left null, for example by a size of 0, before the kind is marked ready.
     * The placeholder itself is null if the default resource failed to decode.
     */
    private void ensurePlaceholder(int which) {
        switch (which) {
            case ARTWORK_MAIN:
                if (mainArt == null) {
                    mainArt = getPlaceholder(which);
                }
                break;
            case ARTWORK_NOTI_SMALL:
                if (notiSmallArt == null) {
                    notiSmallArt = getPlaceholder(which);
                }
                break;
            case ARTWORK_NOTI_LARGE:
                if (notiArt == null) {
                    notiArt = getPlaceholder(which);
                }
                break;
            case ARTWORK_WIDGET_4:
                if (widget4Art == null) {
                    widget4Art = getPlaceholder(which);
                }
                break;
            case ARTWORK_WIDGET_1:
                if (widget1Art == null) {
                    widget1Art = getPlaceholder(which);
                }
                break;
            case ARTWORK_SHARED:
                if (sharedArt == null) {
                    sharedArt = getPlaceholder(which);
                }
                break;
            case ARTWORK_LOCKS:
                if (lockArt == null) {
                    lockArt = getPlaceholder(which);
                }
                break;
        }
    }

    /**
     * Clears the requested bit and returns the kind, so nextKind can hand it out in a single step.
     */
    private int consume(int which) {
        setRequested(which, false);
        return which;
    }

    /**
     * Picks the next artwork kind to prepare for the given request version, or 0 when nothing is left.
     */
    private int nextKind(long version) {
        // A stale version returns 0, which ends update's loop.
        if (!isCurrent(version)) {
            return 0;
        }
        final int state = screenState;
        final boolean main = App.isActive(0);
        final boolean noti = App.isActive(1);

        // While hidden, only a shared request is served. Every other requested bit stays set for a
        // later pass.
        if (!visible) {
            if (isRequested(ARTWORK_SHARED)) {
                return consume(ARTWORK_SHARED);
            }
            return 0;
        }
        if (state == SCREEN_ON) {
            if (isRequested(ARTWORK_NOTI)) {
                return consume(ARTWORK_NOTI);
            }
        }

        // Blur is built without being requested, right after a screen-on notification request, on
        // every visible pass until it is ready.
        if (!isReady(ARTWORK_BLUR)) {
            return ARTWORK_BLUR;
        }
        // While ActivityL is visible, the lock image is served if requested, or else built ahead
        // and flagged pending.
        if (ActivityL.isVisible()) {
            if (isRequested(ARTWORK_LOCKS)) {
                return consume(ARTWORK_LOCKS);
            }
            if (!isReady(ARTWORK_LOCKS)) {
                pendingLock = true;
                return ARTWORK_LOCKS;
            }
        }
        // With the screen off and main inactive, requested widgets come first, then widgets that
        // are not yet ready are built ahead.
        if (state == SCREEN_OFF && !main) {
            if (isRequested(ARTWORK_WIDGET_1)) {
                return consume(ARTWORK_WIDGET_1);
            }
            if (isRequested(ARTWORK_WIDGET_4)) {
                return consume(ARTWORK_WIDGET_4);
            }

            if (!isReady(ARTWORK_WIDGET_1)) {
                pendingWidget1 = true;
                return ARTWORK_WIDGET_1;
            }

            if (!isReady(ARTWORK_WIDGET_4)) {
                pendingWidget4 = true;
                return ARTWORK_WIDGET_4;
            }
        }
        // While main is active, a requested main image comes first. Main is built ahead only when
        // the notification is also active.
        if (main) {
            if (isRequested(ARTWORK_MAIN)) {
                return consume(ARTWORK_MAIN);
            }
            if (!isReady(ARTWORK_MAIN) && noti) {
                pendingMain = true;
                return ARTWORK_MAIN;
            }
            if (isRequested(ARTWORK_NOTI)) {
                return consume(ARTWORK_NOTI);
            }
        }

        // From here on only requested kinds are served. Bits this path can't reach, such as the
        // lock image when ActivityL is hidden, stay set and the method returns 0.
        if (requestedMask == 0) {
            return 0;
        }

        // While the keyguard is locked, only notification and shared requests are served here.
        if (App.isKeyguardLocked()) {
            if (isRequested(ARTWORK_NOTI)) {
                return consume(ARTWORK_NOTI);
            }
            if (isRequested(ARTWORK_SHARED)) {
                return consume(ARTWORK_SHARED);
            }
        } else {
            if (!main) {
                if (isRequested(ARTWORK_WIDGET_1)) {
                    return consume(ARTWORK_WIDGET_1);
                }

                if (isRequested(ARTWORK_WIDGET_4)) {
                    return consume(ARTWORK_WIDGET_4);
                }
            }
            if (isRequested(ARTWORK_NOTI)) {
                return consume(ARTWORK_NOTI);
            }
            if (isRequested(ARTWORK_MAIN)) {
                return consume(ARTWORK_MAIN);
            }

            if (isRequested(ARTWORK_SHARED)) {
                return consume(ARTWORK_SHARED);
            }
        }
        return 0;
    }

    /**
     * For example, with requestedMask 33 (MAIN|WIDGET_1), setRequested(1, false) leaves 32.
     */
    private void setRequested(int where, boolean req) {
        requestedMask = req ? requestedMask | where : requestedMask & ~where;
    }

    private void markReady(int which) {
        readyMask |= which;
    }

    private boolean isReady(int which) {
        return (readyMask & which) != 0;
    }

    private boolean isCurrent(long version) {
        return currentRequest.getVersion() == version;
    }

    /**
     * Kinds without an action, such as the notification sizes and blur, return without
     * broadcasting.
     */
    private void sendUpdate(int i) {
        String action;
        switch (i) {
            case ARTWORK_MAIN:
                action = ACTION_MAIN;
                break;
            case ARTWORK_NOTI:
                action = ACTION_NOTIFICATION;
                break;
            case ARTWORK_WIDGET_1:
                action = ACTION_WIDGET_1;
                break;
            case ARTWORK_WIDGET_4:
                action = ACTION_WIDGET_4;
                break;
            case ARTWORK_SHARED:
                action = ACTION_SHARED;
                break;
            case ARTWORK_LOCKS:
                action = ACTION_LOCKS;
                break;
            default:
                return;
        }
        App.sendLocalBroadcast(new Intent(action));
    }

    /**
     * Searches main, large notification, widget4, shared and lock in that order. A size match
     * counts only while that kind's ready bit is set.
     */
    private Bitmap getCached(int size) {
        if (size == mainSize && isReady(ARTWORK_MAIN)) {
            return mainArt;
        }
        if (size == notiSize && isReady(ARTWORK_NOTI_LARGE)) {
            return notiArt;
        }
        if (size == widget4Size && isReady(ARTWORK_WIDGET_4)) {
            return widget4Art;
        }
        if (size == sharedSize && isReady(ARTWORK_SHARED)) {
            return sharedArt;
        }
        if (size == lockSize && isReady(ARTWORK_LOCKS)) {
            return lockArt;
        }
        return null;
    }

    /**
     * If the default bitmap fails to decode, every placeholder stays null. The widget4 placeholder
     * is scaled only when the default exceeds widget4Size on either side, and widget1 shares it.
     */
    private void loadPlaceholders() {
        Bitmap defaultBitmap = getDefaultBitmap(context);
        if (defaultBitmap == null) return;

        placeholderMain = placeholderNoti = placeholderNotiSmall = defaultBitmap;

        placeholderWidget4 = defaultBitmap.getHeight() <= widget4Size && defaultBitmap.getWidth() <= widget4Size
                ? defaultBitmap : scaleBitmap(defaultBitmap, widget4Size, "Placeholder");

        placeholderWidget1 = placeholderWidget4;

        placeholderShared = placeholderLock = defaultBitmap;
    }

    /**
     * Decodes once and keeps the result in the field. A failed decode is retried on the next call.
     */
    private Bitmap getDefaultBitmap(Context context) {
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.DRAWABLE_DEFAULT);
        }
        return defaultBitmap;
    }

    private Bitmap getPlaceholder(int i) {
        switch (i) {
            case ARTWORK_MAIN:
                return placeholderMain;
            case ARTWORK_NOTI_SMALL:
                return placeholderNotiSmall;
            case ARTWORK_NOTI_LARGE:
                return placeholderNoti;
            case ARTWORK_WIDGET_4:
                return placeholderWidget4;
            case ARTWORK_WIDGET_1:
                return placeholderWidget1;
            case ARTWORK_SHARED:
                return placeholderShared;
            case ARTWORK_LOCKS:
                return placeholderLock;
            default:
                return null;
        }
    }

    /**
     * Decodes only when readJpegSize reports start or end above 1. selected chooses ARGB_8888, and
     * otherwise RGB_565 is used.
     */
    private Bitmap decodeFile(File f, String path) {
        Cursor2 cursor = BitmapUtils.readJpegSize(f);
        if (cursor.start > 1 || cursor.end > 1) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = cursor.selected ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            return BitmapLoader2.decodeFileWithRetry(path, opt);
        }
        return null;
    }

    // Artwork kinds are bit flags; the notification flag covers a large and a small bitmap.
    private static final int SCREEN_OFF = 2, SCREEN_ON = 1, SCREEN_UNKNOWN = -1, ARTWORK_MAIN = 1, ARTWORK_NOTI = 2,
            ARTWORK_NOTI_LARGE = 4, ARTWORK_NOTI_SMALL = 8, ARTWORK_WIDGET_4 = 64, ARTWORK_WIDGET_1 = 32,
            ARTWORK_SHARED = 128, ARTWORK_LOCKS = 256, ARTWORK_BLUR = 512;

    /**
     * Re-requests every kind that had a non-null bitmap, then drops those bitmaps while keeping
     * currentArt and blurArt. Callers clear readyMask first, so getBitmap returns null until
     * update rebuilds each kind and nextKind rebuilds blur.
     */
    private void clear() {
        if (mainArt != null) {
            setRequested(ARTWORK_MAIN, true);
        }
        if (notiArt != null) {
            setRequested(ARTWORK_NOTI, true);
        }
        if (widget4Art != null) {
            setRequested(ARTWORK_WIDGET_4, true);
        }
        if (widget1Art != null) {
            setRequested(ARTWORK_WIDGET_1, true);
        }
        if (sharedArt != null) {
            setRequested(ARTWORK_SHARED, true);
        }
        if (lockArt != null) {
            setRequested(ARTWORK_LOCKS, true);
        }
        mainArt = null;
        notiArt = null;
        notiSmallArt = null;
        widget4Art = null;
        widget1Art = null;
        sharedArt = null;
        lockArt = null;

        App.sendLocalBroadcast(new Intent(ACTION_UPDATE));

        handler.removeMessages(updateMessage);
        handler.sendEmptyMessage(updateMessage);
    }

    /**
     * Keeps the current version, so update reuses the loaded source and only rescales it to the
     * new sizes.
     */
    public void reload(Context context) {
        updateSizes(context);
        readyMask = 0;
        clear();
    }

    /**
     * Empties the directory CachePaths.miniPath(-1) names. It then bumps the version with
     * unchanged values and clears pendingRequest, so update reloads the source through the full
     * new-track fallback chain.
     */
    public void resetAndReload(Context context) {
        StorageUtils.clearDirectory(new File(CachePaths.miniPath(-1)));
        currentRequest.update(currentRequest.path, currentRequest.album, currentRequest.mediaId);
        pendingRequest = null;
        updateSizes(context);
        readyMask = 0;
        clear();
    }

    /**
     * Queued messages are not cancelled. The next pass will serve only shared requests.
     */
    public void onWidgetHidden() {
        visible = false;
    }
}
