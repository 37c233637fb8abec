/*
 * Static Android helpers for the app's UI and system calls. Toasts are always shown on the main
 * thread, and a background probe picks one of two encrypted hosts in rotation. Version-aware
 * wrappers cover receivers, services, pending intents and activity starts, plus keyboard,
 * display-size, throttling, sharing and handler-thread helpers. Shared static state holds the
 * progress toast, a lazily created executor, cached toast offset and screen size, the last
 * throttled call time and the host rotation index. The ringtone flow runs downloadAndSetRingtone,
 * a copy on a new thread, a media scan, then a UI-thread step that dismisses the progress toast.
 */
package app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.crypto.TextCipher;
import app.model.Trip;
import app.music.ui.DimenIds;
import app.music.ui.ResourceIds;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.ActivityNull;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.MyFileProvider;

/**
 * Every member is static, so the class only groups helpers and is never instantiated.
 */
public abstract class UiUtils {

    /**
     * Main-looper handler reused by postToMainThreadDelayed, so posted work runs on the UI thread
     * whichever thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Toast shown while a ringtone is being set; downloadAndSetRingtone assigns it and
     * cancelProgressToast clears it.
     */
    private static Toast progressToast;
    /**
     * Created on the first runOnBackground call and kept for the life of the process.
     */
    private static ExecutorService executor;
    private static boolean busy;
    /**
     * Pixel offset for top or bottom toasts, computed once; a value below 1 means it is not yet
     * computed.
     */
    private static int toastYOffset;
    /**
     * True until loadFeatureFlag replaces it with the resource value.
     */
    private static boolean featureEnabled = true;
    /**
     * Cached smaller screen side; 0 means not yet measured.
     */
    private static int minScreenSize = 0;
    /**
     * Time of the last accepted call, shared by both throttle variants.
     */
    private static long lastCallTime = 0;
    /**
     * Starts at -1 so the first requestStatus increments it to 0 and uses the first host.
     */
    private static int hostIndex = -1;
    private static int pendingCount = 0;

    /**
     * Encrypted host entries, decrypted with key by TextCipher before probing; requestStatus uses
     * one entry per call.
     */
    private static final String[] hosts = {
        "bVuhFcvyCpqloM1Cyoz8w1EhGihdYflheFvvys8F9rk=",
        "TqQebER/jDISNuz92RMoEby48iBdsGo+0lFKEDXQ1FY="
    };

    // Key placeholder; supply the real 16-byte key.
    private static final byte[] key = new byte[16];



    /**
     * Returns the flag last stored by setBusy.
     */
    public static boolean isBusy(Activity ctx, boolean clearFlag) {
        return busy;
    }

    public static void setBusy(boolean value) {
        busy = value;
    }



    /**
     * Catching Throwable also absorbs the NullPointerException raised when no toast is pending, so
     * cancelling twice is harmless.
     */
    private static void cancelProgressToast() {
        try {
            progressToast.cancel();
        } catch (Throwable e) {}
        progressToast = null;
    }

    /**
     * Asks the media scanner to index the file, and the rest runs in the scan-completed callback;
     * all UI work there goes through runOnUiThread.
     */
    private static void scanAndSetRingtone(Activity activity, String targetPath, String trackName) {

        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Before API 29, marks the scanned row as ringtone, notification and alarm but not
                // music, matching the row by its _data column; from 29 on this update is skipped.
                if (Build.VERSION.SDK_INT < 29) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.TITLE, trackName);
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, trackName);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    // A null table URI for the path skips the update, and setting the ringtone
                    // still goes ahead.
                    Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    if (mediaUri != null) {
                        ContentResolver resolver = activity.getContentResolver();
                        resolver.update(mediaUri, values, "_data=?", new String[]{ path });
                    }
                }

                boolean success;
                // Any exception from setting the default ringtone becomes the Error toast rather
                // than escaping the scanner callback.
                try {
                    Activity current = activity;
                    RingtoneManager.setActualDefaultRingtoneUri(current, RingtoneManager.TYPE_RINGTONE, uri);
                    success = true;
                } catch (Exception e) {
                    success = false;
                }

                // Final copies let the inner Runnable capture the outcome.
                final String message = success ? "Done" : "Error";
                final boolean ok = success;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        UiUtils.showShortToast(message);
                        // The cast requires the caller to pass an ActivityMain; any other activity
                        // would throw ClassCastException here on success.
                        if (ok) ((ActivityMain) activity).refreshUiNow();
                    }
                });
            }
        };

        // Passing null MIME types lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(activity, new String[]{ targetPath }, null, listener);
    }

    private static String getRingtonesDirPath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        // A trailing slash lets a file name be appended directly.
        return dir.getAbsolutePath() + "/";
    }

    /**
     * Target name is fixed, so each call overwrites the previous ringtone file; call from the UI
     * thread, since the progress toast is built and shown here.
     */
    public static void downloadAndSetRingtone(final Activity activity, final Trip trip) {
        final String dir = getRingtonesDirPath();
        final String target = dir + "ringtone.Mezzo2.mp3";

        progressToast = buildToast("...", Toast.LENGTH_SHORT, Gravity.CENTER);
        progressToast.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Short-circuit means the copy from trip.getKey() is attempted only when the
                // directory exists or was created.
                boolean success = StorageUtils.ensureDirectory(dir)
                        && StorageUtils.copyFile(trip.getKey(), target);

                if (success) {
                    // Success leaves dismissing the progress toast to the scan callback; the
                    // failure branch below dismisses it itself.
                    setRingtone(activity, target, trip.serviceId);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            UiUtils.showShortToast("Error: I/O");
                        }
                    });
                }
            }
        }).start();
    }

    static void setRingtone(Activity activity, String targetPath, String trackName) {
        scanAndSetRingtone(activity, targetPath, trackName);
    }

    static void dismissProgress() {
        cancelProgressToast();
    }



    static void applySoftInputMode(Activity activity, boolean state) {
        setSoftInputMode(activity, state);
    }

    /**
     * Null activity or window is ignored; the mode forces the keyboard visible or hidden whenever
     * the window gains focus.
     */
    private static void setSoftInputMode(final Activity activity, boolean visible) {
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window != null) {
            int mode = visible
                    ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
            window.setSoftInputMode(mode);
        }
    }

    public static boolean isTablet(Context ctx) {
        // Read from a boolean resource, so the answer follows the resource qualifiers of the
        // current configuration.
        return ctx.getResources().getBoolean(DimenIds.isTablet);
    }



    public static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    /**
     * Caches the resource value, so isFeatureEnabled reflects it only after this has run once.
     */
    public static boolean loadFeatureFlag(Context ctx) {
        featureEnabled = ctx.getResources().getBoolean(DimenIds.featureEnabled);
        return featureEnabled;
    }



    /**
     * From API 33 a context-registered receiver must declare whether other apps may send to it;
     * older versions use the two-argument form. Returns the sticky intent if one matches.
     */
    public static Intent registerReceiverCompat(Context ctx, BroadcastReceiver r, IntentFilter f, boolean exported) {
        if (Build.VERSION.SDK_INT >= 33) {
            return ctx.registerReceiver(r, f, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        }
        return ctx.registerReceiver(r, f);
    }

    public static void startActivitySafely(Context ctx, Intent i) {
        try {
            ctx.startActivity(i);
        } catch (Throwable e) {
            AppLogger.info("Failed startActivity for: " + i);
            showShortToast("¯\\_(ツ)_/¯ - not found");
        }
    }

    public static void sendBroadcastSafely(Context ctx, Intent i) {
        try {
            ctx.sendBroadcast(i);
        } catch (RuntimeException e) {
            // Retry once; the logged text tells whether the retry succeeded.
            String text = "1,2";
            try {
                ctx.sendBroadcast(i);
                text = "1";
            } catch (RuntimeException x) {}
            AppLogger.log(6, "sendBroadcast", "failed: " + text);
            // The first exception is logged even when the retry succeeded.
            AppLogger.logException(e);
        }
    }

    public static void launchMainActivity(Context ctx) {
        // FLAG_IMMUTABLE exists only from API 23, so older versions pass no flags; any failure to
        // send is ignored.
        int f = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        try {
            PendingIntent.getActivity(ctx, 0, new Intent(ctx, ActivityMain.class), f).send();
        } catch (Throwable e) {}
    }

    public static void openBlankActivity(Context ctx) {
        Intent i = new Intent(ctx, ActivityNull.class);
        // NEW_TASK lets a non-activity context start the activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }



    public static boolean isPackageEnabled(Context ctx, String pkg) {
        try {
            if (TextUtils.isEmpty(pkg)) return false;
            PackageManager pm = ctx.getPackageManager();
            // Throws for a package that is not installed, which the catch turns into false; empty
            // or null names also give false.
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            return pm.getApplicationInfo(pkg, 0).enabled;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected(App.instance());
    }

    public static boolean isNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as disconnected.
        NetworkInfo nw = cm.getActiveNetworkInfo();
        return nw != null && nw.isConnected();
    }

    public static boolean checkNetwork() {
        return checkNetwork(App.instance());
    }

    public static boolean checkNetwork(Context ctx) {
        boolean isConnected = isNetworkConnected(ctx);
        // Shows the no-connection toast as a side effect before returning.
        if (!isConnected) showShortToast(ResourceIds.noConnection);
        return isConnected;
    }

    /**
     * With no connection, stores -1 and calls back synchronously on the caller's thread; otherwise
     * probes on a new thread and calls back on that thread, not the UI thread.
     */
    public static void requestStatus(final ResultCallback callback) {
        if (callback == null) return;

        ConnectivityManager cm = (ConnectivityManager) App.getWrappedContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nw = cm.getActiveNetworkInfo();
        if (nw == null || !nw.isConnected()) {
            App.setSelected(-1);
            callback.onResult(-1);
            return;
        }

        // Weak reference: if the caller drops the callback before the probe ends, the result is
        // only stored in App.
        final WeakReference<ResultCallback> weakCb = new WeakReference<ResultCallback>(callback);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] encHosts = getHosts();
                // Advances then wraps the index; with two hosts it goes -1 to 0, 0 to 1, and 1 to
                // 2 then 0.
                int idx = getCurrentIndex() + 1;
                setCurrentIndex(idx);
                idx %= getHosts().length;
                setCurrentIndex(idx);
                String decoded = TextCipher.decrypt(encHosts[idx], getKey());
                int result = probe(decoded);
                App.setSelected(result);
                ResultCallback cb = weakCb.get();
                if (cb != null) {
                    cb.onResult(result);
                }
            }
        }).start();
    }

    // 0 when the first line could be read, 1 on socket or security errors, -1 otherwise.
    private static int getProbeCode(String urlStr) {
        // Reading just the first line is enough; a reply with no lines still counts as 0.
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(urlStr).openStream()))) {
                reader.readLine();
            }
            return 0;
        } catch (UnknownHostException e) {
            return -1;
        } catch (SocketException e) {
            return 1;
        } catch (IOException e) {
            return -1;
        } catch (SecurityException e) {
            return 1;
        } catch (Throwable e) {
            AppLogger.logException(e);
            return -1;
        }
    }

    static String[] getHosts() {
        return hosts;
    }

    static int getCurrentIndex() {
        return hostIndex;
    }

    static void setCurrentIndex(int idx) {
        hostIndex = idx;
    }

    static byte[] getKey() {
        return key;
    }

    /**
     * Indirection over getProbeCode used by requestStatus.
     */
    static int probe(String urlStr) {
        return getProbeCode(urlStr);
    }

    public static int getMinScreenSize(Context ctx) {
        // Measured once from getSize, which leaves out system decorations; for 1080 by 2340 it
        // caches 1080.
        if (minScreenSize < 1) {
            Point screenSize = getDisplaySize(ctx, false);
            minScreenSize = Math.min(screenSize.x, screenSize.y);
        }
        return minScreenSize;
    }

    public static Point getDisplaySize(Context ctx, boolean real) {
        // An activity's own window manager is preferred; other contexts use the system service.
        WindowManager wm = (ctx instanceof Activity)
                ? ((Activity) ctx).getWindowManager()
                : (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        // real includes system bars through getRealSize; otherwise the usable app area is
        // returned.
        if (real) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        return point;
    }

    public static void startServiceSafely(Context ctx, Intent i) {
        AppLogger.info("FfS: i: " + i);
        try {
            ctx.startService(i);
        } catch (IllegalStateException e) {
            if (Build.VERSION.SDK_INT >= 26) {
                ctx.startForegroundService(i);
            }
        }
    }

    public static PendingIntent getServicePendingIntent(Context ctx, int requestCode, Intent i, int flags) {
        AppLogger.info("FfS: pi: " + i);
        // From API 26 the pending intent starts a foreground service, so it still works while the
        // app is in the background.
        if (Build.VERSION.SDK_INT >= 26) {
            return PendingIntent.getForegroundService(ctx, requestCode, i, flags);
        }
        return PendingIntent.getService(ctx, requestCode, i, flags);
    }



    public static boolean isPhone(Context ctx) {
        return !isTablet(ctx);
    }

    public static boolean isThrottled() {
        return isThrottled(444);
    }

    /**
     * A throttled call does not update lastCallTime, so with a 444 ms interval and calls every 100
     * ms, one call in every five passes.
     */
    public static boolean isThrottled(long intervalMillis) {
        long now = System.currentTimeMillis();
        long diff = now - lastCallTime;
        if (diff < intervalMillis) {
            return true;
        }
        lastCallTime = now;
        return false;
    }

    public static boolean isThrottledAndRecord() {
        return isThrottledAndRecord(444);
    }

    /**
     * Always records the call, so with 444 ms and calls every 100 ms every call after the first
     * stays throttled until a 444 ms gap occurs.
     */
    public static boolean isThrottledAndRecord(long intervalMillis) {
        long now = System.currentTimeMillis();
        long last = lastCallTime;
        lastCallTime = now;
        return now - last < intervalMillis;
    }

    public static Uri getPackageUri() {
        String pkg = App.getWrappedContext().getPackageName();
        // The package: URI points settings screens at this app.
        return Uri.parse("package:" + pkg);
    }

    public static void openPermissionSettings(Activity activity, String action) {
        Intent intent = new Intent(action)
                .setData(getPackageUri())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Started only if a matching exported activity exists; otherwise a toast is shown.
        startActivityIfExported(activity, intent, true);
    }

    public static void startActivityIfExported(Context ctx, Intent intent, boolean showToast) {
        if (isIntentExported(ctx, intent, showToast)) {
            ctx.startActivity(intent);
        }
    }

    public static boolean isIntentExported(Context ctx, Intent i, boolean showToast) {
        // Only exported activities can be started from here, so an unexported or missing match
        // returns false.
        ActivityInfo info = i.resolveActivityInfo(ctx.getPackageManager(), i.getFlags());
        if (info != null && info.exported) {
            return true;
        }
        if (showToast) {
            showShortToast("¯\\_(ツ)_/¯");
        }
        return false;
    }

    public static boolean isIntentResolvable(Context ctx, Intent intent) {
        // Unlike isIntentExported, the toast on failure is always shown.
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            return true;
        }
        showShortToast("¯\\_(ツ)_/¯");
        return false;
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void hideKeyboard(Activity activity) {
        // The content view's window token is needed to hide the keyboard.
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }
        }
        // Also sets the window mode to hidden, so the keyboard stays down when the window regains
        // focus.
        setSoftInputMode(activity, false);
    }

    public static void showKeyboard(final Activity activity, final View focusView) {
        if (activity == null) return;

        // Runs 99 ms later on the main thread, giving the view time to be attached and focusable
        // before the keyboard is requested.
        postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                UiUtils.applySoftInputMode(activity, true);
                View target = focusView;
                if (target != null) {
                    target.requestFocus();
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 99);
    }

    static void showToastNow(final CharSequence text, final int duration, final int gravity) {
        showToastOnMain(text, duration, gravity);
    }

    public static Toast buildToast(CharSequence text, int duration, int gravity) {
        App ctx = App.instance();
        Toast t = Toast.makeText(ctx, text, duration);
        // On API 25 the App instance adjusts the toast before it is shown.
        if (Build.VERSION.SDK_INT == 25) {
            ctx.fixToastContext(t);
        }
        int yOffset = 0;
        // Only top or bottom gravity gets a 32 dp vertical offset; with density 2.75 that is 88
        // px, while Gravity.CENTER keeps 0.
        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM || (gravity & Gravity.TOP) == Gravity.TOP) {
            if (toastYOffset < 1) {
                float density = DensityUtils.getDensity();
                toastYOffset = Math.round(density * 32.0f);
            }
            yOffset = toastYOffset;
        }
        // From API 30 setGravity has no effect on text toasts, so it is only applied below 30.
        if (Build.VERSION.SDK_INT < 30) {
            t.setGravity(gravity, 0, yOffset);
        }
        return t;
    }

    public static void openUrl(Context ctx, String urlStr) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(urlStr));
        if (isIntentResolvable(ctx, intent)) {
            ctx.startActivity(intent);
        }
    }

    private static void showToastOnMain(final CharSequence text, final int duration, final int gravity) {
        Looper mainLooper = Looper.getMainLooper();
        // On the main thread, shows at once and logs a failing show; elsewhere posts to the main
        // looper, where showToastNow re-enters this method.
        if (Looper.myLooper() == mainLooper) {
            Toast t = buildToast(text, duration, gravity);
            try {
                t.show();
            } catch (Throwable e) {
                AppLogger.logException(e);
            }
        } else {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    UiUtils.showToastNow(text, duration, gravity);
                }
            });
        }
    }

    private static void showToastResource(int resId, int duration, int gravity) {
        showToastOnMain(LocaleHelper.getAppString(resId), duration, gravity);
    }

    /**
     * Duration 1 is Toast.LENGTH_LONG and 0 is LENGTH_SHORT in these wrappers.
     */
    public static void showLongToast(CharSequence text) {
        showToastOnMain(text, 1, Gravity.CENTER);
    }

    public static void showToastCentered(CharSequence text) {
        // Long toast at the bottom, horizontally centred, raised by the cached offset below API
        // 30.
        showToastOnMain(text, 1, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static void showToastWithGravity(CharSequence text, int gravity) {
        showToastOnMain(text, 1, gravity);
    }

    public static void showShortToast(CharSequence text) {
        showToastOnMain(text, 0, Gravity.CENTER);
    }

    public static void showShortToastWithGravity(CharSequence text, int gravity) {
        showToastOnMain(text, 0, gravity);
    }

    public static void showLongToast(int resId) {
        showToastResource(resId, 1, Gravity.CENTER);
    }

    public static void showShortToast(int resId) {
        showToastResource(resId, 0, Gravity.CENTER);
    }

    /**
     * Returns an unshown toast; the caller must call show, and on the main thread.
     */
    public static Toast makeToast(int resId, int duration) {
        return makeToastWithGravity(resId, duration, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public static Toast makeToastWithGravity(int resId, int duration, int gravity) {
        return buildToast(LocaleHelper.getAppString(resId), duration, gravity);
    }

    /**
     * Fixed pool of two threads: at most two tasks run at once and the rest queue.
     */
    public static void runOnBackground(Runnable r) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        executor.execute(r);
    }

    public static void reloadFeatureFlag(Activity activity) {
        loadFeatureFlag(activity);
    }

    public static void sendEmail(Context ctx, String[] emails, String subject) {
        sendEmailWithBody(ctx, emails, subject, null);
    }

    public static void sendEmailWithBody(Context ctx, String[] emails, String subject, String emailBody) {
        // SENDTO with a mailto: URI limits handlers to email apps; if none resolves, nothing
        // happens.
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra("android.intent.extra.EMAIL", emails);
        intent.putExtra("android.intent.extra.SUBJECT", subject);
        if (emailBody != null) {
            intent.putExtra("android.intent.extra.TEXT", emailBody);
        }
        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            ctx.startActivity(intent);
        }
    }

    public static void postToMainThread(Runnable r) {
        postToMainThreadDelayed(r, -1);
    }

    public static void postToMainThreadDelayed(Runnable r, long delayMillis) {
        // A delay below 1 on the main thread runs the task inline; otherwise it is queued.
        // postToMainThread passes -1, so off the main thread it is posted for immediate delivery.
        if (delayMillis < 1 && isOnMainThread()) {
            r.run();
        } else {
            mainHandler.postDelayed(r, delayMillis);
        }
    }

    public static void shareFiles(Context ctx, String[] paths) {
        // An empty array does nothing; the loops below need at least one path.
        if (paths.length < 1) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>(paths.length);
        // From API 24 file URIs leaving the app throw FileUriExposedException, so content URIs
        // from MyFileProvider are used instead.
        if (Build.VERSION.SDK_INT >= 24) {
            for (String path : paths) {
                uris.add(MyFileProvider.getShareUri(ctx, new File(path)));
            }
        } else {
            for (String path : paths) {
                uris.add(Uri.fromFile(new File(path)));
            }
        }
        Intent shareIntent = new Intent();
        // One file uses ACTION_SEND with a single stream; more use ACTION_SEND_MULTIPLE with a
        // list.
        if (uris.size() == 1) {
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        shareIntent.setType("audio/*");
        ctx.startActivity(Intent.createChooser(shareIntent, null));
    }

    public static void sleepQuietly(long millis) {
        try {
            // An interrupt ends the sleep early and is dropped, clearing the thread's interrupt
            // status.
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    public static void quitHandler(Handler h) {
        if (h != null) {
            // Pending messages are dropped first, so quitSafely then stops the looper without
            // running queued work.
            h.removeCallbacksAndMessages(null);
            Looper l = h.getLooper();
            if (l != null) {
                l.quitSafely();
            }
        }
    }

    public static Handler createHandlerThread(String name, int priority, Handler.Callback cb) {
        HandlerThread ht = new HandlerThread(name, priority);
        // The thread must be started before getLooper, which waits until the looper is ready; pass
        // the result to quitHandler to stop the thread.
        ht.start();
        return new Handler(ht.getLooper(), cb);
    }

    /**
     * Receives the probe code from requestStatus, or -1 when there is no connection.
     */
    public interface ResultCallback {
        void onResult(int i);
    }
}
