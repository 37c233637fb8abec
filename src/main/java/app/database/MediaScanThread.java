/*
 * Runs library scans on its own handler thread and writes the results into SongRepository. Events
 * arrive from the ChangeSource it registers with, or from submit. onEvent posts each one as
 * message 1, so handleEvent runs on that thread, one event at a time. Unmounts mark a path
 * deleted, mounts and full scans walk storage volumes, and path scans check one file against its
 * stored row. Callbacks supplied through submit are kept as waiters under a lock and fired once
 * the matching path scan ends, while busyState is true during a volume walk.
 */
package app.database;

import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.util.StorageUtils;
import app.util.UiUtils;

import mr.dzianis.music_player.nat.Nat;
import mr.dzianis.music_player.nat.NativeMetadataReader;
import mr.dzianis.music_player.nat.MetadataExtractor;

import scanner.PathValidator;
import scanner.ScanBatch;

import app.database.MediaEvent.MountedEvent;
import app.database.MediaEvent.ScanAllEvent;
import app.database.MediaEvent.ScanPathEvent;
import app.database.MediaEvent.UnmountedEvent;

public class MediaScanThread
    implements ScanController, Handler.Callback, ChangeSource.ChangeListener {

    private interface ScanWaiter {
        boolean accept(String path, int result);
    }

    /**
     * Guarded by its own monitor: added to from whatever thread calls submit, removed from on the
     * handler thread.
     */
    private final List<ScanWaiter> waiters;
    private final Nat tagReader;

    private Handler handler;
    private boolean recursive;
    private final SongRepository database;
    private final MutableLiveData busyState;
    private final ChangeSource source;
    private final MetadataExtractor metadata;

    public MediaScanThread(ChangeSource source, SongRepository database) {
        this.waiters = new ArrayList<>(3);
        this.tagReader = NativeMetadataReader.create();
        this.metadata = new MetadataExtractor();
        this.recursive = true;
        this.source = source;
        this.database = database;
        // Creates the worker thread named FSCThread; messages sent to this handler are processed
        // by handleMessage.
        this.handler = UiUtils.createHandlerThread("FSCThread",
            19, this);
        this.busyState = new MutableLiveData();
        // Done after handler is assigned, since onEvent posts through it.
        this.source.setListener(this);
    }

    private void handleEvent(MediaEvent event) {

        if (event instanceof UnmountedEvent) {
            UnmountedEvent ev = (UnmountedEvent) event;
            database.markPathDeleted(ev.path);
            return;
        }
        if (event instanceof MountedEvent) {
            // Limits the walk to the volume whose root equals the mounted path.
            scanPathOrAll(((MountedEvent) event).path);
            return;
        }
        if (event instanceof ScanPathEvent) {
            ScanPathEvent ev = (ScanPathEvent) event;
            int result = scanPath(ev.path, ev.force);
            if (ev.hasCallback) {
                // submit already moved the callback into waiters, so only hasCallback remains on
                // the event.
                notifyWaiters(ev.path, result);
            }
            return;
        }
        if (event instanceof ScanAllEvent) {
            scanPathOrAll(null);
        }
    }

    /**
     * Result 0 means a row was written and 1 that nothing was read or written; dbId -1 means no
     * row exists yet. The last repository argument records which reader supplied the tags (1
     * fallback, 0 native).
     */
    private int scanFile(File file, String path, long dbId, int existingDirty) {
        // Native tag reader failed; fall back to the Java reader
        if (readNative(path, true) != 0) {
            if (dbId == -1L) {
                if (metadata.readBasic(path) != 0) {
                    return 1;
                }
                // Dates are stored in seconds; e.g. 1234567 ms becomes 1234 s.
                long modifiedSeconds = file.lastModified() / 1000L;
                long length = file.length();
                database.insertSong(metadata.directory,
                        metadata.fileName, metadata.title,
                        metadata.artist, metadata.album,
                        metadata.albumArtist, metadata.genre,
                        modifiedSeconds, modifiedSeconds,
                        metadata.trackNumber, metadata.year,
                        metadata.duration, length, 1);
                return 0;
            }
            // The fallback updates an existing row only when existingDirty is neither -1 nor 1;
            // scanEntry passes -1 or 1, so during a volume walk a known file whose native read
            // fails is left as is, e.g. a changed row with id 7 yields 1.
            if (existingDirty != -1 && existingDirty != 1) {
                if (metadata.readBasic(path) != 0) {
                    return 1;
                }
                long lastModified = file.lastModified() / 1000L;
                long length = file.length();
                database.insertSongWithPlaylist(dbId, metadata.title, metadata.artist,
                    metadata.album, metadata.albumArtist, metadata.genre, lastModified,
                    metadata.trackNumber, metadata.year, metadata.duration, length, 1);
                return 0;
            }
            return 1;
        }
        int duration = tagReader.i3;
        long lastModified = file.lastModified() / 1000L;
        long length = file.length();
        if (dbId == -1L) {
            database.insertSong(
                tagReader.s010, tagReader.s001,
                tagReader.s1, tagReader.s2, tagReader.s3,
                tagReader.s4, tagReader.s5,
                lastModified, lastModified,
                tagReader.i1, tagReader.i2,
                duration, length, 0);
            return 0;
        }
        database.insertSongWithPlaylist(dbId,
            tagReader.s1, tagReader.s2,
            tagReader.s3, tagReader.s4, tagReader.s5,
            lastModified, tagReader.i1, tagReader.i2,
            duration, length, 0);
        return 0;
    }

    private void addWaiter(ScanWaiter waiter) {
        synchronized (waiters) {
            if (!waiters.contains(waiter)) {
                waiters.add(waiter);
            }
        }
    }

    /**
     * Fires the callback only for its own path, reporting success when the scan returned 0;
     * returning true tells notifyWaiters to drop the waiter.
     */
    private static boolean notifyMatch(String target, ScanCallback callback, String path, int result) {
        if (target.equals(path)) {
            callback.onComplete(result == 0);
            return true;
        }
        return false;
    }

    /**
     * Called by ScanBatch for each file found on a volume walk. In updated, -1 marks a file
     * already current and any other value the row to refresh. An absent path is new: it reuses a
     * row id from deleted if the file was missing earlier, else it is inserted. A path in forced
     * is then rescanned with existingDirty 1.
     */
    private void scanEntry(HashMap<String, Long> updated,
                           HashMap<String, Long> deleted,
                           HashMap<String, Long> forced,
                           File entry) {
        String path = entry.getAbsolutePath();
        Long dbId = updated.get(path);
        if (dbId == null || dbId != -1L) {
            if (dbId == null) {
                dbId = deleted.get(path);
            }
            scanFile(entry, path, dbId != null ? dbId : -1L, -1);
        }
        dbId = forced.get(path);
        if (dbId != null) {
            scanFile(entry, path, dbId, 1);
        }
    }

    /**
     * Iterates backwards so removing a fired waiter does not skip the next one; every waiter
     * matching the path fires, not just the first.
     */
    private void notifyWaiters(String path, int result) {
        synchronized (waiters) {
            for (int i = waiters.size(); i > 0; ) {
                ScanWaiter waiter = waiters.get(--i);
                if (waiter.accept(path, result)) {
                    waiters.remove(i);
                }
            }
        }
    }

    /**
     * Result 0 means the native read succeeded.
     */
    private int readNative(String path, boolean ignore) {
        tagReader.s0 = path;
        return tagReader.m1();
    }

    /**
     * Returns 2 when nothing was scanned (invalid path, no cursor, missing file, or an unchanged
     * file without force), else the scanFile result.
     */
    private int scanPath(String path, boolean force) {
        File file = new File(path);
        path = file.getAbsolutePath();
        if(!PathValidator.isValid(path)) {
            return 2;
        }
        boolean exists = file.exists();
        long dbId = -1L;
        long dbModified = -1L;
        boolean forceFlag;
        int existingDirty = -1;
        Cursor c = database.findSongsByFile(file);
        if (c == null) {
            return 2;
        }
        // forceFlag first records whether a row exists, then is replaced by column 2 of that row.
        if((forceFlag = c.moveToNext())) {
            dbId = c.getLong(0);
            dbModified = c.getLong(1);
            forceFlag = c.getLong(2) != 0;
            existingDirty = c.getInt(3);
        }
        c.close();
        if (!exists) {
            // A vanished file with a stored row is marked deleted.
            if (dbId != -1L) {
                database.updateSongsDeleted(null,
                    Collections.singletonList(dbId));
            }
            return 2;
        }
        // Unchanged since the last scan
        if (existingDirty == 0) {
            // Stored seconds are scaled to milliseconds to compare; e.g. stored 1234 matches only
            // a file time of exactly 1234000.
            if (file.lastModified() == dbModified * 1000L) {
                if (forceFlag) {
                    // When column 2 is nonzero, the unchanged row is passed as active to
                    // updateSongsDeleted even if no rescan follows.
                    database.updateSongsDeleted(Collections.singletonList(dbId),
                            null);
                }
                if(!force) {
                    return 2;
                }
            }
        }
        return scanFile(file, path, dbId, existingDirty);
    }

    private void scanPathOrAll(String path) {
        scanLibrary(path);
    }

    /**
     * Called with null for every volume, or with a volume root to scan only that volume; any other
     * path matches no volume, and only markMissingSongs runs.
     */
    private void scanLibrary(String ragnge) {
        // postValue because this runs on the worker thread, not the main thread.
        busyState.postValue(true);

        final List<StorageUtils.VolumeInfo> volumes = StorageUtils.getAllVolumes();
        final ScanBatch session = new ScanBatch(recursive);

        session.setQuiet(true);

        for (StorageUtils.VolumeInfo vol : volumes) {

            String volumePath = vol.path;

            if (ragnge != null && !ragnge.equals(volumePath)) {
                continue;
            }

            // Columns read below: 0 row id, 1 stored modification time in seconds, 2 folder, 3
            // file name, 4 and 5 flags.
            Cursor cursor = database.getSongsUnderPath(volumePath);

            int count = cursor.getCount();
            List<Long> mediaIds = new ArrayList<>(count);
            List<Long> deletedIds = new ArrayList<>();
            // Sized so count entries fit at load factor 1.0 without rehashing, e.g. 100 rows give
            // capacity 133.
            HashMap<String, Long> updatedMap = new HashMap<>(33 + count, 1.0f);
            HashMap<String, Long> deletedMap = new HashMap<>();
            HashMap<String, Long> forcedMap = new HashMap<>();

            while (cursor.moveToNext()) {

                String folderPath = cursor.getString(2);
                String filePath = cursor.getString(3);
                long hiddenFlag = cursor.getLong(4);
                long rowId = cursor.getLong(0);
                File finalFile = new File(folderPath, filePath);

                String finalPath = finalFile.getAbsolutePath();

                if (finalFile.exists()) {
                    // Column 5 set forces a rescan: -1 keeps the first pass in scanEntry from
                    // touching the file, and forcedMap rescans it.
                    if (cursor.getInt(5) != 0) {
                        updatedMap.put(finalPath, -1L);
                        forcedMap.put(finalPath, rowId);
                    } else {
                        long lastModified = cursor.getLong(1);
                        if (finalFile.lastModified() == lastModified * 1000L) {
                            // A nonzero hiddenFlag on a present, unchanged file puts it on the
                            // list passed as active.
                            if (hiddenFlag != 0) {
                                mediaIds.add(rowId);
                            }
                            updatedMap.put(finalPath, -1L);
                        } else {
                            updatedMap.put(finalPath, rowId);
                        }
                    }
                } else {
                    // Only rows with hiddenFlag 0 are newly marked deleted; deletedMap lets
                    // scanEntry reuse the row if the walk still finds the path.
                    if (hiddenFlag == 0) {
                        deletedIds.add(rowId);
                    }
                    deletedMap.put(finalPath, rowId);
                }

            }
            cursor.close();
            // Applies both lists in one call: mediaIds as active, deletedIds as deleted.
            database.updateSongsDeleted(mediaIds, deletedIds);

            MediaScanThread self = this;

            // The lambda captures this volume's maps, which are built fresh for each volume.
            session.scanDirectory(volumePath,
                    file -> self.scanEntry(updatedMap, deletedMap, forcedMap, file));
        }
        // Runs after the loop, even when ragnge filtered all volumes out.
        database.markMissingSongs(volumes);
        busyState.postValue(false);
    }

    @Override
    public void submit(MediaEvent event) {
        if (event instanceof ScanPathEvent) {
            ScanPathEvent pathEv = (ScanPathEvent) event;
            // Taking the callback removes it from the event, so it fires only through the waiter.
            ScanCallback cb = pathEv.takeCallback();
            if (cb != null) {
                final String target = pathEv.path;
                // The waiter is registered before the event is posted, so it exists before the
                // worker can finish the scan.
                addWaiter((p, r) -> notifyMatch(target, cb, p, r));
            }
        }
        onEvent(event);
    }

    @Override
    public LiveData getBusy() {
        return busyState;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Other message codes return false, leaving them to the Handler's default handling.
        if (msg.what == 1) {
            handleEvent((MediaEvent) msg.obj);
            return true;
        }
        return false;
    }

    @Override
    public void onEvent(MediaEvent event) {
        final Handler handler = this.handler;
        // Posts to the worker thread; events are handled in the order sent.
        handler.sendMessage(handler.obtainMessage(1, event));
    }
}
