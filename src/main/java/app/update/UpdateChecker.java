/*
 * Runs the update check as a small state machine whose current state and info are published as
 * UpdateEvents through LiveData. beginCheck fetches and parses the manifest on a worker thread,
 * then posts back to the main thread, where applyInfo picks state 10, 2 or 3. In state 3,
 * downloadUpdate enqueues an APK download in DownloadManager, and a second worker polls it. The
 * result comes back on the main thread, which either installs (state 5) or reports failure and
 * returns to 3. markDone runs onFinished once, and it also stops any running poll loop.
 */
package app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.music.ui.ResourceIds;
import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.UiUtils;
import app.util.LocaleHelper;
import app.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import mr.dzianis.music_player.App;
import mr.dzianis.music_player.MyFileProvider;

public class UpdateChecker implements WidgetSource {

    private UpdateInfo info;
    private final MutableLiveData<UpdateEvent> status;
    /**
     * Volatile because the poll loop reads it on a worker thread, and markDone sets it on the
     * calling thread.
     */
    private volatile boolean done = false;
    /**
     * Starts at 0 and is only written through setState, except once in handleResult.
     */
    private int state = 0;
    private final String locale;
    private final String localeExact;
    private Runnable onFinished;

    public UpdateChecker(Runnable onFinished) {
        this.onFinished = onFinished;
        // Seeded with the state-0 event so observers get a value at once.
        this.status = new MutableLiveData<>(currentEvent());
        Locale loc = Locale.getDefault();
        StringBuilder sb = new StringBuilder();
        sb.append("h_").append(loc.getLanguage());
        this.locale = sb.toString();
        // The builder is reused: locale is taken before the country is appended. For language "en"
        // and country "US", this gives "h_en" and "h_en_US". With an empty country, both keys are
        // "h_en".
        if (!loc.getCountry().isEmpty()) sb.append("_").append(loc.getCountry());
        this.localeExact = sb.toString();
    }

    private void pollDownload(long enqueueVal, DownloadManager downloadManager, Handler handler) {
        final DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(enqueueVal);
        // 0 = downloaded, 1 = failed, -1 = still running
        int stat = -1;
        // Pending, running and paused statuses leave stat at -1, and so does a null cursor. The
        // loop then waits 333 ms and queries again, until the download ends or markDone sets done.
        while (stat < 0 && !done) {
            Cursor c = downloadManager.query(query);
            if (c != null) {
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    switch (c.getInt(columnIndex)) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            stat = 0;
                            break;
                        case DownloadManager.STATUS_FAILED:
                            stat = 1;
                            break;
                    }
                } else {
                    // A cursor with no row means the download id no longer exists, and that counts
                    // as a failure.
                    stat = 1;
                }
                c.close();
            }
            if (stat < 0) UiUtils.sleepQuietly(333L);
        }
        final int finalStat = stat;
        // The result is handed to the main thread. Then this worker's thread is quit, because
        // every worker handler is single-use.
        UiUtils.postToMainThread(() -> this.onDownloadStatus(finalStat));
        UiUtils.quitHandler(handler);
    }

    @Override
    public void startUpdateCheck() {
        beginCheck();
    }

    @Override
    public LiveData getStatus() {
        return status;
    }

    @Override
    public boolean isFinished(int kind) {
        // The answer comes from the checker's current state: the terminal states 2, 10, 12, 15 and
        // 16.
        return state == 2 || state == 10
                || state == 12 || state == 15
                || state == 16;
    }

    @Override
    public void dismissUpdate() {
        setState(15);
        // Storing this versionCode as declined, with the current time, feeds
        // AppPrefs.getUpdateVersionDeclined on the next check.
        recordCheck(info.versionCode);
        markDone();
        AppLogger.logEvent(AppLogger.UPDATE_DECLINE, "_d");
    }

    @Override
    public void installUpdate() {
        if (state == 5) {
            installCachedApk(App.getWrappedContext());
            AppLogger.logEvent(AppLogger.UPDATE_ACCEPT, "_i");
        }
    }

    @Override
    public boolean isInProgress() {
        return state == 0 || state == 1 ||
                state == 3 || state == 4 ||
                state == 5;
    }

    @Override
    public String getDownloadUrl() {
        return UpdateManifest.INSTANCE.downloadUrl(info.versionCode);
    }

    @Override
    public void downloadUpdate() {
        // Only valid from state 3, so calls after a download has started are ignored.
        if (state == 3) {
            setState(4);
            String url = getDownloadUrl();
            startDownload(App.getWrappedContext(), url);
            AppLogger.logEvent(AppLogger.UPDATE_ACCEPT, "_d");
        }
    }

    @Override
    public void ignoreUpdate() {
        setState(16);
        // A negative code makes recordCheck store only the check time.
        recordCheck(-1);
        markDone();
        AppLogger.logEvent(AppLogger.UPDATE_DECLINE, "_i");
    }

    private void onDownloadStatus(int stat) {
        handleResult(stat);
    }

    private void onInfoLoaded(UpdateInfo info) {
        applyInfo(info);
    }

    private void applyInfo(UpdateInfo info) {
        this.info = info;
        // A null info means the fetch threw, which gives 10. A positive versionCode means an
        // update is offered, which gives 3. Anything else gives 2. Only state 3 keeps the check
        // alive, so 2 and 10 end it through markDone.
        int newSt = info == null ? 10 : info.versionCode > 0 ? 3 : 2;
        setState(newSt);
        if (newSt != 3) markDone();
        if (info != null) AppLogger.log(AppLogger.UPDATE_CHECK);
    }

    private void loadInfo(int versionDeclined, Handler handler) {
        UpdateInfo info = fetchInfo(versionDeclined);
        UiUtils.postToMainThread(() -> this.onInfoLoaded(info));
        UiUtils.quitHandler(handler);
    }

    private void beginCheck() {
        // A second startUpdateCheck, or any call after the first, is ignored.
        if (state != 0) return;
        setState(1);
        int versionDeclined = AppPrefs.getUpdateVersionDeclined();
        Handler handler = createWorkerHandler();
        handler.post(() -> loadInfo(versionDeclined, handler));
    }

    private void setState(int newState) {
        this.state = newState;
        // postValue allows calls from any thread, but several posts made before the main thread
        // runs are coalesced, and only the last value is delivered.
        this.status.postValue(currentEvent());
    }

    private UpdateInfo fetchInfo(int versionDeclined) {
        HttpURLConnection urlConnection = null;
        BufferedReader in = null;
        try {
            // The system property "update.url" points the check at another server (stubs/UpdateServer).
            URL url = new URL(System.getProperty("update.url", "https://example-dev.example/Mezzo2/app/u"));
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(12000);
            urlConnection.setReadTimeout(12000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            in = new BufferedReader(new InputStreamReader(inputStream));

            UpdateInfo uInfo = new UpdateInfo();
            String line;

            while ((line = in.readLine()) != null) {
                char res = UpdateManifest.INSTANCE.parseLine(uInfo, line, versionDeclined, localeExact, locale);
                // parseLine returning 'R' means keep reading. Any other result stops parsing
                // immediately. 'N' clears the stored declined version, and 'I' records only the
                // check time.
                if (res == 'R') continue;
                if (res == 'N') {
                    recordCheck(0);
                } else if (res == 'I') {
                    recordCheck(-1);
                }
                return uInfo;
            }

            return uInfo;
        } catch (Throwable ignored) {

        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (urlConnection != null) try { urlConnection.disconnect(); } catch (Throwable ignored) {}
        }

        // Reached only when an exception was caught. applyInfo then maps this null to state 10.
        return null;
    }

    private void recordCheck(int verCode) {
        // The check time is always written. A positive code stores it as declined together with
        // that time, zero clears the declined record, and a negative code changes nothing else.
        long m = System.currentTimeMillis();
        AppPrefs.setUpdateCheckTime(m);
        if (verCode > 0) AppPrefs.setUpdateDeclined(m, verCode);
        else if (verCode == 0) AppPrefs.setUpdateDeclined(0L, 0);
    }
    private void installCachedApk(Context context) {
        installApk(context, getApkFile(context));
    }
    private void installApk(Context context, File file) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileURI = MyFileProvider.getShareUri(context, file);
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(fileURI).
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            Uri fileURI = Uri.fromFile(file);
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(fileURI, "application/vnd.android.package-archive").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The installer is started only if some activity resolves the intent.
        if (UiUtils.isIntentResolvable(context, intent)) UiUtils.startActivitySafely(context, intent);
    }

    private String getApkName() {
        return UpdateManifest.INSTANCE.apkName(info.versionCode);
    }

    private void startDownload(Context context, String url) {
        // The update directory is cleared first, so no older APK remains at the destination path.
        StorageUtils.deleteTree(getUpdateDir(context));
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
        r.setDescription(LocaleHelper.getFormattedString(context, ResourceIds.downloadDescription, LocaleHelper.appTitle))
                .setTitle(getApkName()).setVisibleInDownloadsUi(false)
                .setDestinationUri(Uri.fromFile(getApkFile(context)))
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false);
        DownloadManager downloadManager = ((DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE));
        if (downloadManager != null) {
            long enqueVal = downloadManager.enqueue(r);
            watchDownload(context, downloadManager, enqueVal);
        }
    }
    private File getUpdateDir(Context context) {
        return new File(context.getExternalCacheDir() + "/updates");
    }
    private File getApkFile(Context context) {
        return new File(getUpdateDir(context) + "/" + getApkName());
    }
    private Handler createWorkerHandler() {
        return UiUtils.createHandlerThread("U_d", 19, null);
    }
    private void watchDownload(Context context, DownloadManager downloadManager, long enqueVal) {
        Handler handler = createWorkerHandler();
        handler.post(() -> this.pollDownload(enqueVal, downloadManager, handler));
    }

    private void markDone() {
        // Idempotent, so onFinished runs once and its reference is dropped afterwards.
        if (done) return;
        done = true;
        Runnable r = onFinished;
        if (r != null) {
            r.run();
            onFinished = null;
        }
    }

    private void handleResult(int result) {
        // After the check has ended, a late poll result is dropped.
        if (done) return;
        if (result == 0) {
            setState(5);
            installCachedApk(App.getWrappedContext());
        } else if (result == 1) {
            // The failure state is delivered synchronously with setValue, which is allowed because
            // this runs on the main thread. If it were posted, the following postValue of state 3
            // would replace it before delivery, and the failure toast would never appear.
            this.state = 11;
            this.status.setValue(currentEvent());
            setState(3);
        } else {
            setState(12);
        }
    }

    private UpdateEvent currentEvent() {
        return new UpdateEvent(state, info);
    }
}
