/*
 * Turns media-store content changes and storage mount, unmount and eject broadcasts into
 * MediaEvent objects for a single listener. The constructor registers both callbacks at once. A
 * content change becomes a path scan when its URI resolves to a file path, and a full scan
 * otherwise. Broadcasts that carry file URIs become mount or unmount events. Every event passes
 * through enqueue, which sends it straight to the listener while App.isActive(1) is true;
 * otherwise it buffers the event in pendingEvents and drops events made redundant by others, until
 * flush(true) releases them.
 */
package app.database;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import app.music.ui.MediaUri;

import java.util.ArrayList;
import java.util.List;

import app.util.UiUtils;

import mr.dzianis.music_player.App;

import media.MediaUris;

import app.database.MediaEvent.MountedEvent;
import app.database.MediaEvent.ScanAllEvent;
import app.database.MediaEvent.ScanPathEvent;
import app.database.MediaEvent.UnmountedEvent;

public class MediaChangeWatcher implements ChangeSource {

    private final Context context;
    /**
     * Events held while the app is inactive; flush(true) drains it from the end, so delivery is
     * newest first.
     */
    private final List<MediaEvent> pendingEvents;
    private ChangeListener listener;
    /**
     * Path of the last unmount sent, so an eject and the following unmount for the same volume
     * yield one event; a mount clears it.
     */
    private String lastPath;

    public MediaChangeWatcher(Context context) {
        this.pendingEvents = new ArrayList<>();
        this.context = context;
        registerObservers();
    }

    /**
     * Receives media-store notifications; all three onChange overloads funnel into the
     * three-argument one, and a missing URI arrives as null and yields a full scan.
     */
    private class ContentChangeObserver extends ContentObserver {
        ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChange(selfChange, uri, 0);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri, int flags) {
            // A URI that is not a media URI, or one whose path cannot be resolved, falls through
            // to a full rescan.
            if (uri != null && MediaUris.isMediaUri(uri)) {
                String path = MediaUris.resolvePath(context, uri);
                if (path != null) {
                    handleFileChanged(path);
                    return;
                }
            }
            handleScanAll();
        }
    }

    @Override
    public void flush(boolean confirm) {
        // With false the queue is left untouched, so the events stay pending for a later
        // flush(true).
        if (confirm) {
            while (!pendingEvents.isEmpty()) {
                // Taking from the tail keeps each removal cheap and sends events newest first,
                // e.g. queued A, B, C arrive as C, B, A.
                dispatch(pendingEvents.remove(pendingEvents.size() - 1));
            }
        }
    }

    @Override
    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    private void dispatch(MediaEvent event) {
        // Reads the field once so the null check and the call use the same listener.
        final ChangeListener listener = this.listener;
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    private void onEventQueued(MediaEvent event) {

    }

    /**
     * Linear search; true when the buffer holds no full scan that would already cover a path or
     * mount event.
     */
    private boolean noScanAllPending() {
        for (MediaEvent cachedEvent : pendingEvents) {
            if (cachedEvent instanceof ScanAllEvent) {
                return false;
            }
        }
        return true;
    }

    private void enqueue(MediaEvent event) {
        // Unless the app is active, events are kept for flush()
        if (!App.isActive(1)) {
            // A full scan supersedes everything buffered, so the queue collapses to this single
            // event.
            if (event instanceof ScanAllEvent) {
                pendingEvents.clear();
                pendingEvents.add(event);
                onEventQueued(event);
                return;
            }
            if (event instanceof ScanPathEvent) {
                // Dropped when a buffered full scan will cover it anyway.
                if (noScanAllPending()) {
                    pendingEvents.add(event);
                }
                onEventQueued(event);
                return;
            }
            if (event instanceof MountedEvent) {
                // Same rule as for path scans.
                if (noScanAllPending()) {
                    pendingEvents.add(event);
                }
                onEventQueued(event);
                return;
            }
            // An unmount is never buffered: it cancels pending mounts of the same path, then falls
            // through to immediate dispatch. Example: pending [Mounted /a, ScanPath /b] plus
            // Unmounted /a leaves [ScanPath /b] and sends Unmounted /a now.
            if (event instanceof UnmountedEvent) {
                String path = ((UnmountedEvent)event).path;
                // Walks backwards so remove(i) does not shift entries still to be visited.
                for (int i = pendingEvents.size(); i > 0; ) {
                    MediaEvent cachedEvent = pendingEvents.get(--i);
                    if (cachedEvent instanceof MountedEvent &&
                            ((MountedEvent) cachedEvent).path.equals(path))
                    {
                        pendingEvents.remove(i);
                    }
                }
            }
        }
        // Reached when the app is active, and for unmounts or any other event type when it is not.
        dispatch(event);
    }

    private void handleMounted(Uri data) {

        String path = pathFromUri(data);

        if (path != null) {
            // A mount resets duplicate suppression, so a later unmount of this path is reported
            // again.
            lastPath = null;
            enqueue(new MountedEvent(path));
        }
    }

    private void handleUnmounted(Uri data) {

        String path = pathFromUri(data);

        // Skips a repeat for the path just unmounted; e.g. EJECT then UNMOUNTED for /mnt/x produce
        // one UnmountedEvent.
        if (path != null && !path.equals(lastPath)) {
            lastPath = path;
            enqueue(new UnmountedEvent(path));
        }
    }

    /**
     * Returns the path of file-scheme URIs only; null data or any other scheme give null, and the
     * callers then send nothing.
     */
    private String pathFromUri(Uri data) {

        if (data != null) {

            String scheme = data.getScheme();

            if ("file".equalsIgnoreCase(scheme)) {
                return data.getPath();
            }
        }
        return null;
    }

    private void handleFileChanged(String path) {
        enqueue(new ScanPathEvent(path));
    }

    private void handleScanAll() {
        enqueue(new ScanAllEvent());
    }

    private void registerObservers() {

        // new Handler() binds to the looper of the constructing thread, so the constructor must
        // run on a thread that has one, and onChange runs there.
        ContentObserver observer = new ContentChangeObserver(new Handler());

        final ContentResolver resolver = context.getContentResolver();

        // The true argument also delivers changes to URIs below the media URI.
        resolver.registerContentObserver(MediaUri.getMediaUri(0),
                true, observer);

        IntentFilter f = new IntentFilter();

        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_EJECT);

        // Storage broadcasts carry a file URI; a filter without this data scheme would not match
        // them.
        f.addDataScheme("file");

        UiUtils.registerReceiverCompat(context, new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {

                // A null intent or action is ignored.
                String action = i != null ? i.getAction() : null;

                if (action == null) {
                    return;
                }

                switch (action) {
                    case Intent.ACTION_MEDIA_MOUNTED:
                    {
                        handleMounted(i.getData());
                        return;
                    }
                    // Eject and unmount are handled alike; lastPath collapses the pair into one
                    // event.
                    case Intent.ACTION_MEDIA_EJECT:
                    case Intent.ACTION_MEDIA_UNMOUNTED:
                    {
                        handleUnmounted(i.getData());
                        return;
                    }
                }
            }
        }, f, true);
    }
}
