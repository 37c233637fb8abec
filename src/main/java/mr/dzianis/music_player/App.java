package mr.dzianis.music_player;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;

import androidx.lifecycle.LiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.AnalyticsTracker;
import app.util.LocaleHelper;
import app.database.MediaChangeWatcher;
import app.database.MediaEvent;
import app.database.MediaScanThread;
import app.database.ScanCallback;
import app.database.ScanController;
import app.database.SongDatabase;

import app.util.AppPrefs;
import app.util.UiUtils;
import app.music.ui.ScreenStateReceiver;
import player.AudioEffect;
import app.util.ArtworkCache;
import queue.PlayQueue;
import app.security.SecurityMonitor;
import app.security.TrialClock;

import app.util.SortOrderSetting;
import media.imagecache.CachePaths;
import media.imagecache.ThumbnailLoader;

/** The application: the shared objects that the services, screens and helpers reach through it. */
public class App extends Application {
	private static App instance;
	private static Handler callbackHandler;
	private static Handler workHandler;
	/** Counts of visible screens: [0] the main activity, [1] any of the app's activities. */
	private static final int[] activeCounts = new int[2];
	/** The last screen state that ScreenStateReceiver reported (2 = user present, 1 = on, 0 = off, -1 other). */
	private static int screenState = 2;
	private static int selected;
	private PlayQueue repository;
	private AudioEffect eventBus;
	private SecurityMonitor settings;
	private TrialClock trialClock;
	// The song library: its database, the watcher of storage changes and the scanner that they feed.
	private SongDatabase storage;
	private MediaChangeWatcher changeWatcher;
	private ScanController scanController;
	private boolean scannedAtStart;

	public static App instance() {
		return instance;
	}

	public static App getInstance() {
		return instance;
	}

	// Colour themes: one ThemeManager under both names.
	private app.diff.ThemeManager themeManager;

	public app.diff.ThemeManager getAppState() {
		if (themeManager == null) themeManager = new app.diff.ThemeManager();
		return themeManager;
	}

	public app.diff.ThemeManager getThemeManager() {
		return getAppState();
	}

	public static Context getContext() {
		return instance;
	}

	/** The playback speed that the player applies. */
	public synchronized AudioEffect getEventBus() {
		if (eventBus == null) eventBus = new AudioEffect();
		return eventBus;
	}

	/** The now-playing queue that ServiceMusic plays. */
	public PlayQueue getRepository() {
		return repository;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: getWrappedContext below wraps this instance, and the static getters return it
		// to whatever onCreate starts.
		instance = this;
		// The wrapped context is this application's (a host that makes a new one, as each test does, must not keep the last's).
		clearContextCache();
		AppPrefs.loadAll();
		// Wrapping loads LocaleHelper's labels (list names, app title), which the service and the lists read before any screen.
		getWrappedContext();
		// Until these two lines run, postDelayedTask and removeTask throw because workHandler is
		// still null.
		callbackHandler = new Handler(Looper.getMainLooper());
		// The thread is never quit, so it lives as long as the process.
		HandlerThread thread = new HandlerThread("AppWork");
		thread.start();
		workHandler = new Handler(thread.getLooper());
		// Made on the main thread, whose looper their handlers take.
		storage = SongDatabase.getInstance(this);
		changeWatcher = new MediaChangeWatcher(this);
		scanController = new MediaScanThread(changeWatcher, storage);
		// Loads the list kept from the last run, so after the storage.
		repository = new PlayQueue();
		CachePaths.init();
		registerScreenReceiver();
	}

	/** The first screen shown starts a scan of the whole storage; each later one, a scan of what changed meanwhile. */
	private void onScreenShown() {
		// Only the first shown screen since start-up queues the full scan; later ones just flush
		// the watcher.
		if (!scannedAtStart) {
			scannedAtStart = true;
			scanController.submit(new MediaEvent.ScanAllEvent());
		}
		changeWatcher.flush(true);
	}

	public SongDatabase getStorage() {
		return storage;
	}

	public ScanController getScanController() {
		return scanController;
	}

	/** True while the scanner walks the storage. */
	public LiveData getStateLiveData() {
		return scanController.getBusy();
	}

	/** Rescans one file (force: even when unchanged); the callback hears whether its row was written. */
	public void enqueueRequest(String path, boolean force, ScanCallback callback) {
		scanController.submit(new MediaEvent.ScanPathEvent(path, force, callback));
	}

	public static void sendLocalBroadcast(Intent intent) {
		// Delivered within this process only; other apps neither send nor hear these intents.
		LocalBroadcastManager.getInstance(instance).sendBroadcast(intent);
	}

	public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		LocalBroadcastManager.getInstance(instance).registerReceiver(receiver, filter);
	}

	public static void unregisterLocalReceiver(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(instance).unregisterReceiver(receiver);
	}

	/** Runs the task on the background handler after the delay. */
	public static void postDelayedTask(Runnable task, long delayMs) {
		workHandler.postDelayed(task, delayMs);
	}

	public static void removeTask(Runnable task) {
		workHandler.removeCallbacks(task);
	}

	public static Handler getCallbackHandler() {
		return callbackHandler;
	}

	public Handler getWorkHandler() {
		return workHandler;
	}

	/** 0: the main activity is visible; 1: any screen of the app is visible. */
	public static boolean isActive(int kind) {
		return activeCounts[kind] > 0;
	}

	public static void adjustActivityCount(boolean resumed, boolean isMain) {
		int delta = resumed ? 1 : -1;
		// Clamped at zero, so a pause without a matching resume cannot leave a count negative.
		// From 0, a pause keeps 0, and a resume then gives 1, active.
		if (isMain) activeCounts[0] = Math.max(0, activeCounts[0] + delta);
		activeCounts[1] = Math.max(0, activeCounts[1] + delta);
		// Runs on every resume, not only the first, and only once onCreate has made the watcher.
		if (resumed && instance != null && instance.changeWatcher != null) instance.onScreenShown();
	}

	public static void setPlaybackState(int state) {
		screenState = state;
	}

	public static boolean isScreenOn() {
		// Every state but 0 counts as on, including -1.
		return screenState != 0;
	}

	public static boolean isKeyguardLocked() {
		// Locked while off (0) or on but not yet unlocked (1); 2 and -1 count as unlocked.
		return screenState == 0 || screenState == 1;
	}

	/** The result of the network probe (UiUtils.requestStatus): -1 no network, 1 blocked. */
	public static void setSelected(int value) {
		selected = value;
	}

	public static int getSelected() {
		return selected;
	}

	/** The licence manager: the premium unlock and its offers. */
	public SecurityMonitor getSettings() {
		if (settings == null) settings = new SecurityMonitor();
		return settings;
	}

	public TrialClock getTrialClock() {
		if (trialClock == null) trialClock = new TrialClock(this);
		return trialClock;
	}

	// Plumbing: the locale-wrapped context, the analytics tracker, the API 25 toast fix.
	private static Context wrappedContext;
	private AnalyticsTracker tracker;

	/** The app context in the language that the settings choose (LocaleHelper), made once. */
	public static Context getWrappedContext() {
		if (wrappedContext == null) wrappedContext = LocaleHelper.wrapContext(instance);
		return wrappedContext;
	}

	/** After a language change: the next getWrappedContext() wraps again. */
	public static void clearContextCache() {
		wrappedContext = null;
	}

	/** Firebase crash reports and analytics: AppLogger's events and error reports, and the consent dialog's switches (setModes). */
	public synchronized AnalyticsTracker getTrackLoader() {
		if (tracker == null) tracker = new AnalyticsTracker(this);
		return tracker;
	}

	/** API 25 throws BadTokenException from a toast whose window is gone: its handler swallows that. */
	public void fixToastContext(Toast toast) {
		try {
			// The field names are private framework internals. On a version without them, the
			// catch below leaves the toast as it was.
			Field tnField = Toast.class.getDeclaredField("mTN");
			tnField.setAccessible(true);
			Object tn = tnField.get(toast);
			Field handlerField = tn.getClass().getDeclaredField("mHandler");
			handlerField.setAccessible(true);
			final Handler handler = (Handler) handlerField.get(tn);
			// Same looper, so the toast's messages stay on the thread that showed it; only
			// BadTokenException is dropped.
			handlerField.set(tn, new Handler(handler.getLooper()) {
				@Override
				public void dispatchMessage(android.os.Message msg) {
					try {
						handler.handleMessage(msg);
					} catch (WindowManager.BadTokenException ignored) {
					}
				}
			});
		} catch (Exception ignored) {
		}
	}

	// Library browsing: the list thumbnail loaders and the lists' sort modes.
	private ThumbnailLoader mediaCache, mediaIndex;
	private SortOrderSetting cacheHolder;

	/** Album art thumbnails of the album rows, keyed by album id. */
	public synchronized ThumbnailLoader getMediaCache() {
		if (mediaCache == null) mediaCache = new ThumbnailLoader(this);
		return mediaCache;
	}

	/** The second thumbnail loader, for the rows of single tracks (queue, track lists), with its own cache and placeholder. */
	public synchronized ThumbnailLoader getMediaIndex() {
		if (mediaIndex == null) mediaIndex = new ThumbnailLoader(this);
		return mediaIndex;
	}

	/** The sort mode of each kind of list; resolved lists are sorted by it. */
	public synchronized SortOrderSetting getCacheHolder() {
		if (cacheHolder == null) cacheHolder = new SortOrderSetting(this);
		return cacheHolder;
	}

	// Now playing: the cover art in each size, made once for the application.
	private ArtworkCache serviceController;

	public static synchronized ArtworkCache getServiceController() {
		// Throws if called before onCreate sets instance. It locks the class, not the App object
		// that the instance getters lock; each lock guards only its own field.
		if (instance.serviceController == null) instance.serviceController = new ArtworkCache(instance);
		return instance.serviceController;
	}

	// Lock screen: ScreenStateReceiver hears the screen go on and off and the user unlock for the app's life, and shows or finishes ActivityL.
	private void registerScreenReceiver() {
		// Screen on and off broadcasts reach only receivers registered in code, which is why this
		// one is registered here. It stays registered for the process's life.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		UiUtils.registerReceiverCompat(this, new ScreenStateReceiver(this), filter, false);
	}
}
