/*
 * Maps content and document URIs to file-system paths, finds which storage volume holds a path,
 * and resolves Storage Access Framework DocumentFile handles for files on secondary volumes. It
 * also carries small helpers for files, directories, bitmaps and assets. Volume lookup runs
 * through listVolumes, which reads StorageManager with the method that suits the API level, and
 * findVolume, buildExternalDocumentUri, findSafDocumentFile and matchesTreeUri build on it.
 * getPathFromUri keeps a one-entry cache in the static cachedUri/cachedPath pair and may call
 * itself once more on a nested URI. resolveDocumentFile tries persisted tree grants first, then
 * findStorageRoot's heuristics, and with an Activity and a non-negative request code it can ask
 * the user for folder access.
 */
package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Html;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import app.dialog.AlertBuilder;
import app.model.ObjectStack;
import app.model.Trip;
import app.music.ui.DrawableIds;
import app.music.ui.MediaUri;
import app.music.ui.ResourceIds;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mr.dzianis.music_player.App;

public abstract class StorageUtils {
    /**
     * Matches "/storage/" or "/mnt/media_rw/" followed by two groups of four uppercase hex digits
     * joined by a dash and then a slash, as in "/storage/1A2B-3C4D/". Callers accept a match only
     * when it starts at index 0.
     */
    public static final Pattern EXTERNAL_PATH_PATTERN = Pattern.compile("/((storage)|(mnt/media_rw))/[0-9A-F]{4}-[0-9A-F]{4}/");
    /**
     * One-entry memo for getPathFromUri: cachedUri holds the URI string and cachedPath its
     * resolved path. Both are cleared when a resolution yields null, so a cache hit never serves a
     * null that came from a failure.
     */
    private static String cachedPath, cachedUri;
    /**
     * Shared empty array that listFilesOrEmpty returns, so callers can loop over the result
     * without a null check.
     */
    private final static File[] NO_FILES = new File[0];
    /**
     * Filled by findStorageRoot during its total-space walk and MediaStore fallback. It is
     * printed, reported and reset to null only when that method's p flag is set.
     */
    private static StringBuilder debugLog;

    /**
     * Takes the suffix of the path from the first occurrence of the marker and returns it only if
     * that file exists. For example, "/external/file/storage/emulated/0/a.mp3" with "/storage/"
     * gives "/storage/emulated/0/a.mp3". It returns null when the marker is absent or the file is
     * missing.
     */
    private static String findStoragePath(String deviceAbsolutePath, String marker) {
        int start = deviceAbsolutePath.indexOf(marker);
        if (start > -1) {
            String path = deviceAbsolutePath.substring(start);
            File f = new File(path);
            if (f.exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * Returns the root paths of the readable removable volumes, in listVolumes order. The array is
     * empty when there are none or when StorageManager is unavailable.
     */
    public static String[] getVolumePaths(Context context) {
        List<VolumeInfo> volumes = getRemovableVolumes(context);
        String[] paths = new String[volumes.size()];
        for (int i = 0; i < volumes.size(); i++) {
            paths[i] = volumes.get(i).path;
        }
        return paths;
    }

    private static List<VolumeInfo> getRemovableVolumes(Context context) {
        return listVolumes(context, true);
    }

    /**
     * Guesses the mount root of file rf, whose canonical path is fpc (fpc may be null). It tries,
     * in order: the StorageManager volume, a veto for pre-loaded media, the volume regex, the
     * primary external directory, the storage environment variables, the app's external files
     * directories, a walk up the path by total space, and MediaStore storage roots. The first step
     * that produces a root wins, and null means none matched.
     */
    private static String findStorageRoot(Context ctx, File rf, String fpc) {
        String filePath = rf.getAbsolutePath();
        AppLogger.line("sffp: " + filePath);
        AppLogger.line("sffa: " + fpc);
        VolumeInfo vi = findVolume(ctx, rf);
        if (vi != null) {
            return vi.path;
        }
        // Files under the pre-loaded media folder get null here, so no later heuristic picks a
        // root for them.
        if (filePath.indexOf("/media/Pre-loaded/Music/") > -1) {
            return null;
        }
        // s is the index just past the regex's trailing slash, and substring(0, s - 1) drops that
        // slash. For example, "/storage/1A2B-3C4D/Music/x.mp3" gives s = 19 and returns
        // "/storage/1A2B-3C4D". The constructed exception is only reported as a diagnostic;
        // nothing is thrown.
        int s = matchVolumePrefixEnd(filePath);
        if (s > -1) {
            String p = filePath.substring(0, s - 1);
            AppLogger.line("fdsp: " + p);
            Exception e = new RuntimeException("trouble is");
            AppLogger.report(e);
            return p;
        }
        Exception e = new RuntimeException("trouble");
        AppLogger.report(e);
        // Every remaining step compares prefixes of the canonical path, so without fpc there is
        // nothing more to try.
        if (fpc == null) {
            return null;
        }

        // When the canonical path lies under the primary external storage directory, that
        // directory is returned and the case is logged and reported.
        File sd = Environment.getExternalStorageDirectory();
        if (sd != null) {
            String ss = sd.getPath();
            if (fpc.startsWith(ss)) {
                String m = "sffp: fpc: " + fpc;
                AppLogger.print(6, "F", m);
                e = new NullPointerException("ext=rem");
                AppLogger.report(e);
                return ss;
            }
        }
        // SECONDARY_STORAGE, or EXTERNAL_SDCARD_STORAGE when the first is unset or empty, may list
        // several roots joined by File.pathSeparator. The first root that is a string prefix of
        // fpc is returned.
        String usrPath = System.getenv("SECONDARY_STORAGE");
        if (usrPath == null || usrPath.isEmpty()) {
            usrPath = System.getenv("EXTERNAL_SDCARD_STORAGE");
        }

        if (usrPath != null && !usrPath.isEmpty()) {
            String[] snames = usrPath.split(File.pathSeparator);
            for (String name : snames) {
                if (fpc.startsWith(name)) {
                    return name;
                }
            }
        }
        // getExternalFilesDirs lists one directory per volume, including the primary one that
        // equals getExternalFilesDir; that entry and any null (unavailable) entries are skipped.
        // Each remaining entry is cut before "/Android/data" to get its volume root, so
        // "/storage/1A2B-3C4D/Android/data/pkg/files/external" becomes "/storage/1A2B-3C4D". The
        // root is canonicalized when possible.
        File dataRoot = ctx.getExternalFilesDir("external");
        File[] adirs = ctx.getExternalFilesDirs("external");
        for (File adir : adirs) {
            if (adir != null && !adir.equals(dataRoot)) {
                String ad = adir.getAbsolutePath();
                int i = ad.lastIndexOf("/Android/data");
                if (i > 0) {
                    ad = ad.substring(0, i);
                    try {
                        ad = new File(ad).getCanonicalPath();
                    } catch (Throwable t) {
                    }
                    if (fpc.startsWith(ad)) {
                        return ad;
                    }
                }
            }
        }

        // p records that a space query failed or that the MediaStore fallback ran. When p is set,
        // the collected debugLog is printed and reported before returning.
        boolean p = false;
        File rdrf = new File(fpc);
        debugLog = new StringBuilder();
        debugLog.append("sffp: p: ").append(rf.getPath()).append(", cp: ").append(fpc);
        long size = 0;
        try {
            // The total space at the file's own path is the reference value that each parent must
            // match during the walk below.
            size = rdrf.getTotalSpace();
            debugLog.append(", its:").append(size);
        } catch (Throwable ignored) {
            p = true;
            debugLog.append(", its exp");
        }
        settleLevel();
        // Walk up while the total space stays the same to find the mount root.
        int idx = fpc.length();
        String stpath = null;
        int i2 = 0;
        // Each pass searches for the previous slash at or before idx and tests that prefix. A
        // match moves idx just before the slash, so the next pass looks further up. For
        // "/storage/X/Music/a.mp3", the prefixes "/storage/X/Music", "/storage/X", "/storage" and
        // "" are tried, and stpath keeps the last prefix with the same space.
        while ((i2 = fpc.lastIndexOf('/', idx)) > -1) {
            String progress = fpc.substring(0, i2);
            rdrf = new File(progress);
            long usize;
            debugLog.append(",,").append(progress);
            try {
                usize = rdrf.getTotalSpace();
                debugLog.append("||").append(usize);
                // A zero or different total space ends the walk, because that prefix no longer
                // reports the same filesystem size.
                if (usize != 0 && usize == size) {
                    idx = i2 - 1;
                    stpath = progress;
                } else {
                    break;
                }
            } catch (Throwable ignored) {
                debugLog.append(", ts exp");
                p = true;
                break;
            }
        }
        // A blank prefix left by the walk counts as not found.
        if (stpath != null && stpath.trim().isEmpty()) {
            stpath = null;
        }
        if (stpath == null) {
            debugLog.append(", st-nl");
            String[] uris = null;
            try {
                Uri fu = MediaStore.Files.getContentUri("external");
                String[] fields = new String[]{"_data"};
                // The selection closes the parenthesis the provider puts around it and appends
                // GROUP BY storage_id. The query therefore yields one row per storage among
                // top-level (parent=0) entries. Each row's _data, with its last segment removed,
                // is collected as a candidate storage root.
                String where = "parent=0) GROUP BY (storage_id";
                Cursor cur = ctx.getContentResolver().query(fu, fields, where, null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        List<String> ps = new ArrayList<>(cur.getCount());
                        String path;
                        int sl;
                        do {
                            path = cur.getString(0);
                            if (path != null) {
                                sl = path.lastIndexOf('/');
                                if (sl > 0) {
                                    path = path.substring(0, sl);
                                    ps.add(path);
                                    debugLog.append(",,").append(path);
                                }
                            }
                        } while (cur.moveToNext());
                        if (ps.size() > 0) {
                            uris = ps.toArray(new String[ps.size()]);
                        }
                    }
                    cur.close();
                }
                // If the first query produced no roots, the same query runs a second time before
                // giving up.
                if (uris == null) {
                    cur = ctx.getContentResolver().query(fu, fields, where, null, null);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            List<String> ps = new ArrayList<>(cur.getCount());
                            String path;
                            int sl;
                            do {
                                path = cur.getString(0);
                                if (path != null) {
                                    sl = path.lastIndexOf('/');
                                    if (sl > 0) {
                                        path = path.substring(0, sl);
                                        ps.add(path);
                                        debugLog.append(",,").append(path);
                                    }
                                }
                            } while (cur.moveToNext());
                            if (ps.size() > 0) {
                                uris = ps.toArray(new String[ps.size()]);
                            }
                        }
                        cur.close();
                    }
                }
            } catch (Throwable t) {
                AppLogger.report(t);
            }
            if (uris != null) {
                // Every candidate is checked, so when several roots prefix fpc, the last matching
                // one in cursor order becomes the result.
                for (String turi : uris) {
                    if (fpc.startsWith(turi)) {
                        debugLog.append(", fx:: ").append(turi);
                        stpath = turi;
                    }
                }
            }
            // Reaching this fallback always sets p, so every MediaStore-based result, including
            // null, is logged and reported.
            p = true;
        } else {
            debugLog.append(", :: ").append(stpath);
        }
        if (p) {
            AppLogger.print(6, "F", debugLog.toString());
            Exception e3 = new NullPointerException();
            AppLogger.report(e3);
            debugLog = null;
        }
        return stpath;
    }

    /**
     * On API 24 and later it first asks StorageManager for the volume that holds the file.
     * Otherwise, or when that gives null, it returns the first readable listed volume whose path
     * is a string prefix of the file's absolute path, or null if none is.
     */
    public static VolumeInfo findVolume(Context ctx, File f) {
        if (Build.VERSION.SDK_INT >= 24) {
            VolumeInfo vi = findVolumeViaStorageManager(ctx, f);
            if (vi != null) {
                return vi;
            }
        }

        String filePath = f.getAbsolutePath();
        java.util.List<VolumeInfo> volumes = listVolumes(ctx, false);
        for (VolumeInfo v : volumes) {
            AppLogger.line("v: " + v.path);
            if (filePath.startsWith(v.path)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Asks StorageManager for the volume that contains f and reads its root through the reflective
     * getPathFile. It returns a VolumeInfo only when that root is readable. If reflection or the
     * call throws, it runs two rounds of ObjectStack level updates and returns null.
     */
    public static VolumeInfo findVolumeViaStorageManager(Context ctx,
                                                         File f) {
        StorageManager sm =
            (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return null;
        }
        StorageVolume sv = sm.getStorageVolume(f);
        if (sv == null) {
            return null;
        }

        try {
            Method pathMethod =
                StorageVolume.class.getMethod("getPathFile");
            File root = (File) pathMethod.invoke(sv);

            if (root.canRead()) {
                return new VolumeInfo(root.getAbsolutePath(),
                    sv.isPrimary(), sv.isRemovable());
            }
        } catch (Throwable t) {
            // Each of the two rounds reads boxedSign(1). A value of 1 sets the level to 2 when the
            // current level is positive, else 0. A value of 2 sets it to 3 when the level is
            // negative, else 0. Any other value sets 0.
            int nc = 2;
            while (nc-- > 0) {
                int sign = (Integer) ObjectStack.boxedSign(1);
                int level;
                if (sign != 1) {
                    level = sign == 2 && ObjectStack.getLevel() < 0 ? 3 : 0;
                } else {
                    level = ObjectStack.getLevel() > 0 ? 2 : 0;
                }
                ObjectStack.setLevel(level);
            }
        }
        return null;
    }

    /**
     * Builds the volume list by API level: 30 and later use the public getDirectory, 24 to 29 use
     * reflective getPathFile, and older versions use reflective getVolumeList and getPath. Only
     * volumes with a readable root are kept, and removableOnly drops non-removable ones. The
     * result is never null; it is empty when StorageManager is missing.
     */
    private static java.util.List<VolumeInfo> listVolumes(Context ctx,
                                                          boolean removableOnly) {
        java.util.List<VolumeInfo> volumes = new ArrayList<>(3);

        StorageManager sm =
            (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null) {
            return volumes;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    for (StorageVolume sv : sm.getStorageVolumes()) {
                        if (removableOnly && !sv.isRemovable()) {
                            continue;
                        }

                        // getDirectory returns null for a volume that is not mounted, so such
                        // volumes are skipped.
                        File dir = sv.getDirectory();
                        if (dir != null && dir.canRead()) {
                            volumes.add(new VolumeInfo(dir.getAbsolutePath(), sv.isPrimary(),
                                sv.isRemovable()));
                        }
                    }
                } else {
                    Method pathMethod = StorageVolume.class
                        .getMethod("getPathFile");

                    for (StorageVolume sv : sm.getStorageVolumes()) {
                        if (removableOnly && !sv.isRemovable()) {
                            continue;
                        }

                        File root = (File) pathMethod.invoke(sv);
                        if (root != null && root.canRead()) {
                            volumes.add(new VolumeInfo(root.getAbsolutePath(),
                                sv.isPrimary(), sv.isRemovable()));
                        }
                    }
                }
            } catch (Throwable t) {
                // On any reflection or access failure, the volumes gathered before the failure are
                // still returned.
                settleLevel();
            }

            return volumes;
        }

        // Before API 24: StorageManager.getVolumeList() via reflection.
        try {
            Class<?> volumeClass = Class.forName("android.os.storage.StorageVolume");
            Method getPathMethod = volumeClass.getMethod("getPath");
            Method isRemovableMethod = volumeClass.getMethod("isRemovable");
            Method isPrimaryMethod = volumeClass.getMethod("isPrimary");
            Method listMethod = StorageManager.class.getMethod("getVolumeList");

            for (StorageVolume sv : (StorageVolume[]) listMethod.invoke(sm)) {
                // The removable flag is read first so that, when filtering, non-removable volumes
                // are skipped before their path is read. A failure partway keeps the volumes
                // already added, because the catch below is empty.
                boolean removable = (Boolean) isRemovableMethod.invoke(sv);
                if (removableOnly && !removable) {
                    continue;
                }

                String pathValue = (String) getPathMethod.invoke(sv);
                if (pathValue != null && new File(pathValue).canRead()) {
                    volumes.add(new VolumeInfo(pathValue, (Boolean) isPrimaryMethod.invoke(sv),
                        removable));
                }
            }
            settleLevel();
        } catch (Throwable t) {
        }

        return volumes;
    }

    /**
     * Reports whether any activity can handle OPEN_DOCUMENT_TREE, which requestTreeAccess relies
     * on to prompt for a folder grant.
     */
    public static boolean canOpenDocumentTree(Context context) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return UiUtils.isIntentResolvable(context, intent);
    }

    /**
     * Immutable snapshot of a volume root and its flags. Callers take substring(path.length() + 1)
     * of paths inside the volume, which assumes path has no trailing slash and the child path
     * continues with "/".
     */
    public static class VolumeInfo {
        public final String path;
        public final boolean primary;
        public final boolean removable;

        VolumeInfo(String path, boolean primary, boolean removable) {
            this.path = path;
            this.primary = primary;
            this.removable = removable;
        }
    }

    /**
     * Returns a file path for a URI from the downloads, external-storage or media document
     * providers, or for file: and content: URIs. A non-null result is memoized by URI string. It
     * calls itself once more when the provider returns a URI instead of a path, or when the query
     * string carries a nested URI. Results marked by dup, missing files and failures are logged
     * and reported before returning.
     */
    public static String getPathFromUri(Context context, Uri fileUri) {
        if (fileUri == null) {
            return null;
        }
        String uripath = fileUri.toString();
        if (uripath.equals(cachedUri)) {
            return cachedPath;
        }
        File extfd = Environment.getExternalStorageDirectory();
        String filePath, debugHeader = "";
        // The primary external storage root is the base for most candidate paths built below.
        String storageRoot = extfd != null ? extfd.getAbsolutePath() : "";
        // Set for album-art content paths, which skip the path heuristics and the existence check
        // at the end.
        boolean isAa = false;
        // set when the resolution is logged and reported
        boolean dup;
        // True only for document URIs; it is used only in the diagnostic log.
        boolean isFromEmulatedRoot = true;
        String ndocumentId;
        if (DocumentsContract.isDocumentUri(context, fileUri)) {
            String auth = fileUri.getAuthority();
            String docid = DocumentsContract.getDocumentId(fileUri);
            if ("com.android.providers.downloads.documents".equals(auth)) {
                // A "raw:" document id carries the absolute path right after the four-character
                // prefix, as in "raw:/storage/emulated/0/Download/a.mp3".
                if (docid.startsWith("raw:")) {
                    filePath = docid.substring(4);
                    debugHeader = "D:raw";
                } else {
                    filePath = null;
                    debugHeader = "D:";
                }
                // Next, the provider's display name is tried under the primary Download folder,
                // kept only if that file exists.
                if (filePath == null) {
                    String name = queryDisplayName(context, fileUri);
                    if (name != null) {
                        filePath = ifExists(storageRoot + "/Download/" + name);
                        debugHeader = "D:d";
                    }
                }
                if (filePath == null) {
                    // Last, the document id is appended as a numeric id to each legacy downloads
                    // content URI, and its _data column is queried. A non-numeric id makes
                    // parseLong throw, which skips that prefix.
                    String[] contentUriPrefixesToTry = new String[]{"content://downloads/public_downloads", "content://downloads/all_downloads", "content://downloads/my_downloads"};
                    for (String contentUriPrefix : contentUriPrefixesToTry) {
                        debugHeader = "D:" + contentUriPrefix;
                        Uri contentUri;
                        try {
                            contentUri = ContentUris.withAppendedId(Uri.parse(contentUriPrefix), Long.parseLong(docid));
                        } catch (Throwable ignored) {
                            settleLevel();
                            contentUri = null;
                        }
                        if (contentUri != null && (filePath = getDataPath(context, contentUri)) != null) {
                            break;
                        }
                    }
                }
            } else if ("com.android.externalstorage.documents".equals(auth)) {
                // Document ids here are "volume:relative". "primary:Music/a.mp3" becomes
                // storageRoot + "/Music/a.mp3", and "1A2B-3C4D:Music/a.mp3" becomes
                // "/storage/1A2B-3C4D/Music/a.mp3". Either is kept only if the file exists.
                final int i = docid.indexOf(':');
                if (i > -1) {
                    final String isp = docid.substring(0, i);
                    String vpath = docid.substring(i + 1);
                    filePath = "primary".equalsIgnoreCase(isp) ?
                        ifExists(storageRoot + "/" + vpath) : ifExists("/storage/" + isp + "/" + vpath);
                } else {
                    filePath = null;
                }
                debugHeader = "E:";
            } else if ("com.android.providers.media.documents".equals(auth)) {
                final int i = docid.indexOf(':');
                debugHeader = "M:";
                if (i > -1) {
                    // Media ids are "type:id". Only image and audio types map to a MediaUri
                    // collection that is then queried by _id; other types give null.
                    final String type = docid.substring(0, i);
                    final String id = docid.substring(i + 1);

                    Uri mcu;
                    if ("image".equalsIgnoreCase(type)) {
                        mcu = MediaUri.getMediaUri(5);
                    } else if ("audio".equalsIgnoreCase(type)) {
                        mcu = MediaUri.getMediaUri(0);
                    } else {
                        mcu = null;
                    }

                    if (mcu != null) {
                        filePath = queryDataColumn(context, mcu, "_id=?", new String[]{id});
                    } else {
                        filePath = null;
                    }
                } else {
                    filePath = null;
                }
            } else {
                filePath = null;
            }
            // For any authority, a "raw:" id still yields its embedded path when nothing else
            // resolved. dup marks that result so it is logged and reported.
            if (filePath == null && docid.startsWith("raw:")) {
                AppLogger.line("DU:0raw.");
                filePath = docid.substring(4);
                dup = true;
            } else {
                dup = false;
            }
        } else {
            String scheme = fileUri.getScheme();
            // A file: URI's path is taken as is; its existence is only checked at the end.
            if ("file".equalsIgnoreCase(scheme)) {
                filePath = fileUri.getPath();
                dup = false;
            } else if ("content".equalsIgnoreCase(scheme)) {
                String auth = fileUri.getAuthority();
                ndocumentId = fileUri.getPath();
                // For the "downloads" authority, the display name is tried under the Download
                // folder. dup is set in every case so the outcome is reported.
                if ("downloads".equals(auth)) {
                    String name = queryDisplayName(context, fileUri);
                    if (name != null) {
                        filePath = ifExists(storageRoot + "/Download/" + name);
                    } else {
                        filePath = null;
                    }
                    dup = true;
                } else {
                    filePath = null;
                    dup = false;
                }
                if (filePath == null) {
                    filePath = getDataPath(context, fileUri);
                    AppLogger.line("query clmn p: " + filePath);
                    if (filePath != null && (filePath.startsWith("content://") || filePath.startsWith("file://"))) {
                        AppLogger.line("   dc ---");
                        AppLogger.line("      u: " + fileUri);
                        AppLogger.line("     up: " + fileUri.getPath());
                        Exception e = new TypeNotPresentException("dc path", null);
                        AppLogger.report(e);
                        Uri furi = Uri.parse(filePath);
                        if (!furi.equals(fileUri)) {
                            return getPathFromUri(context, furi);
                        }
                    }
                }
                // The URI path is the source for the heuristics below; paths of length 0 or 1 fall
                // through to the query-string scan. An album-art path sets isAa and skips all the
                // heuristics.
                if (ndocumentId != null && ndocumentId.length() > 1) {
                    isAa = ndocumentId.startsWith("/external/audio/albumart/");
                    if (!isAa && filePath == null) {
                        // For "/external" paths, the first segment after "/external" starts the
                        // tail: "/external/audio/media/12" gives "/audio/media/12". The tail is
                        // tried under storageRoot and then under "/storage".
                        filePath = findStoragePath(ndocumentId, "/storage/");
                        if (filePath == null && ndocumentId.startsWith("/external")) {
                            int si = ndocumentId.indexOf('/', "/external".length());
                            if (si > -1) {
                                String tails = ndocumentId.substring(si);
                                filePath = ifExists(storageRoot + tails);
                                if (filePath == null) {
                                    filePath = ifExists("/storage" + tails);
                                }
                            }
                        }
                        if (filePath == null) {
                            filePath = findStoragePath(ndocumentId, "/mnt/");
                        }
                        if (filePath == null) {
                            filePath = findStoragePath(ndocumentId, "/sdcard/");
                        }
                        if (filePath == null) {
                            filePath = findStoragePath(ndocumentId, "/removable/");
                        }
                        if (filePath == null) {
                            filePath = findStoragePath(ndocumentId, "/data/");
                        }
                        if (filePath == null && ndocumentId.startsWith("/downloads/")) {
                            // substring(10) keeps the slash after "/downloads", so
                            // "/downloads/a.mp3" gives "/a.mp3". That is tried as storageRoot +
                            // "/Download/a.mp3" and then as storageRoot + "/a.mp3".
                            String name = ndocumentId.substring(10);
                            filePath = ifExists(storageRoot + "/Download" + name);
                            if (filePath == null) {
                                filePath = ifExists(storageRoot + name);
                            }
                        }
                        if (filePath == null && ndocumentId.startsWith("/bluetooth/")) {
                            // substring(10) drops "/bluetooth" and keeps its trailing slash, so
                            // "/bluetooth/a.mp3" is tried as storageRoot + "/a.mp3".
                            filePath = ifExists(storageRoot + ndocumentId.substring(10));
                        }
                        if (filePath == null) {
                            filePath = ifExists(storageRoot + ndocumentId);
                        }
                        // Drops the first segment, so "/x/Music/a.mp3" is tried as storageRoot +
                        // "/Music/a.mp3".
                        if (filePath == null) {
                            int si = ndocumentId.indexOf('/', 1);
                            if (si > -1) {
                                filePath = ifExists(storageRoot + ndocumentId.substring(si));
                            }
                        }
                        // Short paths are tried in the Download folder: a single segment "/a.mp3"
                        // and a two-segment "/x/a.mp3" both map to Download/a.mp3. Deeper paths
                        // are not tried here.
                        if (filePath == null) {
                            int si = ndocumentId.indexOf('/', 1);
                            if (si < 0) {
                                filePath = ifExists(storageRoot + "/Download" + ndocumentId);
                            } else if (ndocumentId.indexOf('/', si + 1) < 0) {
                                filePath = ifExists(storageRoot + "/Download" + ndocumentId.substring(si));
                            }
                        }
                        // Any result from these heuristics is marked so it is logged and reported.
                        dup = true;
                    }
                } else {
                    String query = fileUri.getQuery();
                    if (query != null) {
                        ndocumentId = extractUriFromQuery(query);
                        AppLogger.line("   qr ---");
                        AppLogger.line("      u: " + fileUri);
                        AppLogger.line("     up: " + fileUri.getPath());
                        AppLogger.line(" Q Path: " + ndocumentId);
                        Exception e = new TypeNotPresentException("qr path", null);
                        AppLogger.report(e);
                        if (ndocumentId != null) {
                            Uri furi = Uri.parse(ndocumentId);
                            if (!furi.equals(fileUri)) {
                                return getPathFromUri(context, furi);
                            }
                        }
                    }
                }
            } else {
                filePath = null;
                dup = false;
            }
            isFromEmulatedRoot = false;
        }
        // A non-null path is cached even when the file is missing. An existing path returns
        // silently unless dup is set; a missing one (album art excepted) is logged. A null result
        // clears the cache and returns silently only for album art without dup. Every other
        // outcome is logged and reported, using distinct exception types for a null and a non-null
        // result.
        if (filePath != null) {
            cachedUri = uripath;
            cachedPath = filePath;
            if (!isAa && !new File(filePath).exists()) {
                AppLogger.line("--- NOT Exists");
            } else if (!dup) {
                return filePath;
            }
        } else {
            cachedPath = null;
            cachedUri = null;
            if (isAa && !dup) {
                return filePath;
            }
        }
        AppLogger.line("idu: " + isFromEmulatedRoot);
        AppLogger.line("  h: " + debugHeader);
        AppLogger.line("  u: " + fileUri);
        AppLogger.line(" up: " + fileUri.getPath());
        AppLogger.line("path: " + filePath);
        if (filePath == null) {
            Exception e = new TypeNotPresentException("cpue", null);
            AppLogger.report(e);
        } else {
            Exception e = new ArrayStoreException("cpuenn");
            AppLogger.report(e);
        }
        return filePath;
    }


    /**
     * Opens the file in "rw" mode, takes an exclusive lock and releases it. It returns true only
     * if all of that succeeds. "rw" mode creates the file when it does not exist, so probing a
     * missing path leaves an empty file behind.
     */
    public static boolean isWritableFile(File file) {
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            FileChannel channel = raf.getChannel();

            FileLock lock = channel.lock();
            lock.release();

            channel.close();
            raf.close();
            return true;
        } catch (Throwable ignored){
            return false;
        }
    }

    /**
     * Returns true at once when the file already passes the probe. Otherwise it tries
     * setWritable(true) and returns false if that reports failure; an exception from that call is
     * ignored. Then it probes a second time.
     */
    public static boolean ensureWritable(String path) {
        File file = new File(path);
        if (isWritableFile(file)) {
            return true;
        }

        try {
            if (!file.setWritable(true)) {
                return false;
            }
        } catch (Throwable t) {
        }

        return isWritableFile(file);
    }

    public static boolean ensureWritableLegacy(String path) {
        // On API 30 and later this returns false without touching the file; below that it behaves
        // like ensureWritable.
        return Build.VERSION.SDK_INT < 30 && ensureWritable(path);
    }

    /**
     * Returns the index just past the volume prefix when the path starts with it, else -1. For
     * example, "/storage/1A2B-3C4D/Music" gives 19: nine characters for "/storage/", nine for the
     * id, and one for the slash. find(0) takes the first match anywhere, so a first match that
     * does not start at 0 also gives -1.
     */
    public static int matchVolumePrefixEnd(String filePath) {
        Matcher ma = EXTERNAL_PATH_PATTERN.matcher(filePath);
        if (ma.find(0)) {
            int s = ma.start();
            if (s == 0) {
                return ma.end();
            }
        }
        return -1;
    }

    private static void launchActivityForResult(Activity act, Intent intent, int requestCode) {
        // The result comes back to act's onActivityResult under requestCode; requestTreeAccess
        // starts the folder picker this way.
        act.startActivityForResult(intent, requestCode);
    }


    public static File[] listFilesOrEmpty(File address) {
        // listFiles returns null for non-directories and on I/O errors. It is retried once, and a
        // second null becomes the shared empty array.
        File[] files = address.listFiles();
        if (files == null) {
            files = address.listFiles();
        }
        return files != null ? files : NO_FILES;
    }

    public static List<VolumeInfo> getAllVolumes() {
        return listVolumes(App.getWrappedContext(), false);
    }

    /**
     * The first pass counts volumes with a non-empty path, and the second fills an array of
     * exactly that size in the same order. With c set, each path gets a trailing slash if it lacks
     * one: "/storage/emulated/0" becomes "/storage/emulated/0/".
     */
    public static String[] getVolumeRoots(boolean c) {
        List<VolumeInfo> svList = getAllVolumes();
        int count = 0, tt = 0;
        for (VolumeInfo vi : svList) {
            if (vi.path != null) {
                if (!vi.path.isEmpty()) {
                    ++count;
                }
            }
        }
        String[] pathes = new String[count];
        for (VolumeInfo vi : svList) {
            if (vi.path != null) {
                if (!vi.path.isEmpty()) {
                    pathes[tt++] = c && !vi.path.endsWith("/") ? vi.path + '/' : vi.path;
                }
            }
        }
        return pathes;
    }

    public static boolean ensureParentDirs(String tempFilePath) {
        File f = new File(tempFilePath);
        File folder = f.getParentFile();
        // True when the parent directory exists or when either of two mkdirs attempts creates it.
        return folder.exists() ||
            folder.mkdirs() ||
            folder.mkdirs();
    }

    /**
     * Returns the last path segment with its leading "/", ignoring trailing slashes.
     */
    public static String getFileName(String path) {
        // Trailing slashes are skipped first. "/a/b/" gives i2 = 4 and a slash at 2, so the result
        // is "/b". An empty path, an all-slash path or a path without any slash gives "/".
        int i2 = path.length();
        while (i2 > 0 && path.charAt(i2 - 1) == '/') {
            --i2;
        }
        int i1;
        if (i2 > 0 && (i1 = path.lastIndexOf('/', i2 - 1)) > -1) {
            return path.substring(i1, i2);
        }
        return "/";
    }

    public static String getParentPath(String path) {
        return getParentPath(path, true);
    }

    public static String getParentPath(String path, boolean asFolder) {
        // The search starts at length - 2, so a trailing slash on the path itself is ignored, and
        // the result keeps its trailing slash. "/a/b/c" gives "/a/b/" and "/a/b/" gives "/a/". For
        // "/a", asFolder true gives "/", while false gives null because the slash is at index 0.
        // Empty and one-character paths give null.
        int i1 = path.lastIndexOf('/', path.length() - 2);
        if (i1 > (asFolder ? -1 : 0)) {
            return path.substring(0, i1 + 1);
        }
        return null;
    }

    public static String getParentFolderName(String path) {
        String name;
        // The text between the last two slashes, so "/a/b/c.mp3" gives "b". With fewer than two
        // slashes, as in "/c.mp3", the result is "?".
        int i2, i1 = path.lastIndexOf('/');
        if (i1 > -1 && (i2 = path.lastIndexOf('/', i1 - 1)) > -1) {
            name = path.substring(i2 + 1, i1);
        } else {
            name = "?";
        }
        return name;
    }

    public static String getDataPath(Context c, Uri dataArgument) {
        // Queries the _data column of the URI's first row with no selection; see queryDataColumn.
        return queryDataColumn(c, dataArgument, null, null);
    }

    /**
     * Returns the _data value of the first row that matches the selection, or null when there is
     * no cursor, no row, no such column, or an exception. The cursor is closed in every case.
     * settleLevel runs after each call, whether the query succeeded or not.
     */
    public static String queryDataColumn(Context c, Uri dataArgument, String where, String[] whereArgs) {
        ContentResolver resolver = c.getContentResolver();
        String[] projection = {"_data"};
        Cursor cursor = null;
        String path = null;
        try {
            // up to two attempts while the provider returns no cursor
            for (int attempt = 2; attempt > 0 && cursor == null; attempt--) {
                cursor = resolver.query(dataArgument, projection, where, whereArgs, null);
            }
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_data");
                // getColumnIndex gives -1 when the provider lacks _data, and that case leaves path
                // null.
                if (columnIndex > -1) {
                    path = cursor.getString(columnIndex);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        settleLevel();
        return path;
    }

    /**
     * @param requestCode -1 just for search, > -1 for getting rights.
     */
    private static DocumentFile resolveDocumentFile(final Context context,
                                                    String fullPath,
                                                    int requestCode) {
        // The canonical path resolves symlinks and relative parts so that later prefix comparisons
        // match volume roots. If canonicalization fails, the lookup ends with null.
        File anyFile = new File(fullPath);
        String filePath;
        try {
            filePath = anyFile.getCanonicalPath();
        } catch (Throwable ignored) {
            return null;
        }
        DocumentFile ssdf = resolveSafDocumentFile(context, anyFile, filePath);
        // The folder prompt appears only for an Activity with a non-negative code and only when
        // lookup fails. The method still returns null then; any grant arrives later through that
        // Activity's onActivityResult.
        if (ssdf == null && requestCode > -1 && context instanceof Activity) {
            requestTreeAccess((Activity) context,
                requestCode, fullPath);
        }
        return ssdf;
    }

    public static void requestTreeAccess(Activity activity, int requestCode, String fullPath) {
        File anyFile = new File(fullPath);
        // The message shows the file's parent folder in formatPathHtml's indented form. On API 26
        // and later, the picker opens at the file's own document URI, because
        // buildExternalDocumentUri is called with directory false. If that URI cannot be built,
        // the case is logged and reported and the picker opens without a start location.
        String folder = formatPathHtml(anyFile.getParent());
        String text = LocaleHelper.getFormattedString(activity, ResourceIds.grantFolderAccess, folder);
        Intent e = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        String initialLocation = null;
        if (Build.VERSION.SDK_INT >= 26) {
            Uri initialUri = buildExternalDocumentUri(activity, fullPath, false);
            if (initialUri != null) {
                e.putExtra("android.provider.extra.INITIAL_URI", initialUri);
            } else {
                initialLocation = "fgdu: " + fullPath;
                AppLogger.line(initialLocation);
                Exception e2 = new NullPointerException(initialLocation);
                AppLogger.report(e2);
            }
        }

        // The picker starts only when the user confirms the dialog, so requestCode reaches
        // onActivityResult only after that choice.
        AlertBuilder.create(activity)
            .setIcon(DrawableIds.folderAccess)
            .setMessage(Html.fromHtml(text))
            .setOnPositive(() -> launchActivityForResult(activity, e, requestCode))
            .show();
    }

    /**
     * Shortens paths for display. "/storage/emulated/0/Music" becomes "~/Music".
     * "/storage/1A2B-3C4D/Music" becomes "SD-card/Music", because ma.end() - 1 keeps the slash
     * after the volume id. Other paths, and null, are returned unchanged.
     */
    public static String toDisplayPath(String fullPath) {
        if (fullPath != null) {
            String POI = "/storage/emulated/0";
            if (fullPath.startsWith(POI)) {
                return '~' + fullPath.substring(POI.length());
            }

            Matcher ma = EXTERNAL_PATH_PATTERN.matcher(fullPath);
            if (ma.find(0)) {
                if (ma.start() == 0) {
                    POI = "SD-card";
                    fullPath = POI + fullPath.substring(ma.end() - 1);
                }
            }
        }
        return fullPath;
    }

    /**
     * @param directory when true, the uri points to the folder that contains the path
     */
    static Uri buildExternalDocumentUri(Context ctx, String filePath, boolean directory) {
        // The volume id is "primary" for the primary volume. Otherwise it is the last segment of
        // the volume path, but only when that path matches the volume pattern, so
        // "/storage/1A2B-3C4D" gives "1A2B-3C4D". Other secondary volumes and files on no known
        // volume give null.
        VolumeInfo vi = findVolume(ctx, new File(filePath));
        if (vi == null) {
            return null;
        }

        String dev;
        if (vi.primary) {
            dev = "primary";
        } else {
            dev = null;
            int matchedEnd = matchVolumePrefixEnd(vi.path + '/');
            if (matchedEnd > -1) {
                int lastSlash = vi.path.lastIndexOf('/');
                if (lastSlash > -1) {
                    dev = vi.path.substring(lastSlash + 1);
                }
                settleLevel();
            }
        }

        if (dev != null) {
            // docObj is the path relative to the volume root, cut at the last slash when directory
            // is true. "/storage/emulated/0/Music/a.mp3" on the primary volume gives
            // "Music/a.mp3". Uri.encode turns that slash into %2F, so the document part reads
            // "primary%3AMusic%2Fa.mp3".
            int targetLen = directory ? filePath.lastIndexOf('/') : filePath.length();
            if (targetLen <= -1) {
                targetLen = filePath.length();
            }
            String docObj = filePath.substring(vi.path.length() + 1, targetLen);
            String external = "content://com.android.externalstorage.documents/document/" + dev + "%3A" + Uri.encode(docObj);
            return Uri.parse(external);
        }
        return null;
    }

    /**
     * Renders the display path as HTML, one segment per line, each indented one more &nbsp; than
     * the previous. The result starts and ends with <br>.
     */
    public static String formatPathHtml(String path) {
        if (path == null) {
            return null;
        }
        path = toDisplayPath(path);
        StringBuilder sb = new StringBuilder(),
            spaces = new StringBuilder();
        // Splitting "~/Music/Rock" gives "~", "Music" and "Rock", which render as
        // "<br>~<br>&nbsp;· Music<br>&nbsp;&nbsp;· Rock<br>". A leading slash produces an empty
        // first segment, so the first real name is already indented once.
        String[] segments = path.split("/");
        for (String segment : segments) {
            if (sb.length() > 0) {
                spaces.append("&nbsp;");
                sb.append("<br>").append(spaces).append("· ");
            } else {
                sb.append("<br>");
            }
            sb.append(segment);
        }
        sb.append("<br>");
        return sb.toString();
    }

    /**
     * Shows both localized storage messages in one short toast, separated by a newline.
     */
    private static void showStorageError(Context context) {
        UiUtils.showShortToast(LocaleHelper.getString(context, ResourceIds.storageNotWritable)
            + '\n' + LocaleHelper.getString(context, ResourceIds.storageAccessHint));
    }

    private static String getTreeId(Uri uri) {
        return DocumentsContract.getTreeDocumentId(uri);
    }

    /**
     * Builds a tree document URI for the file from a persisted write grant covering its volume and
     * path. It returns the DocumentFile only when fromSingleUri returns non-null and it exists.
     */
    private static DocumentFile findSafDocumentFile(Context context, File filePath) {
        final String fullPath = filePath.getAbsolutePath();
        VolumeInfo vi = findVolume(context, filePath);
        String dev = null, pointPath = null;
        if (vi != null) {
            // pointPath is the path after the volume root and its slash.
            // "/storage/1A2B-3C4D/Music/a.mp3" gives dev "1A2B-3C4D" and pointPath "Music/a.mp3".
            // The primary volume always uses dev "primary", whatever its path.
            pointPath = fullPath.substring(vi.path.length() + 1);
            if (!vi.primary) {
                int lastSlash = vi.path.lastIndexOf('/');
                if (lastSlash > -1) {
                    dev = vi.path.substring(lastSlash + 1);
                }
            } else {
                dev = "primary";
            }
        }
        if (dev != null && pointPath != null) {
            String treeId = findPersistedTreeId(context, dev, pointPath);
            if (treeId != null) {
                // The document id has the same "volume:relative" form that the external-storage
                // provider uses, as in "primary:Music/a.mp3". appendPath encodes the colon and
                // slashes.
                String docId = dev + ':' + pointPath;
                Uri uri = new Uri.Builder().scheme("content")
                    .authority("com.android.externalstorage.documents")
                    .appendPath("tree")
                    .appendPath(treeId)
                    .appendPath("document")
                    .appendPath(docId)
                    .build();
                DocumentFile df = DocumentFile.fromSingleUri(context, uri);
                if (df != null && df.exists()) {
                    return df;
                }
            }
        }
        return null;
    }

    /**
     * Copies an asset to the given file.
     */
    public static boolean copyAsset(String assetName, String destinationFile) {
        // Both streams are closed by try-with-resources. A missing asset or any I/O failure gives
        // false, and a partly written destination file stays in place.
        try (InputStream is = App.instance().getAssets().open(assetName);
             OutputStream fos = new FileOutputStream(destinationFile)) {

            copyStream(is, fos);

            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns the path unchanged when something exists there, else null; the many fallbacks in
     * getPathFromUri chain on this.
     */
    private static String ifExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            return path;
        }
        return null;
     }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies in 1 KB chunks until read reports end of stream. It closes neither stream; that
        // is left to the callers.
        byte[] buf = new byte[1024];
        int read;
        while ((read = is.read(buf)) > 0) {
            os.write(buf, 0, read);
        }
    }

    /**
     * @return true if whole content was copied and the stream was closed.
     */
    public static boolean copyFileTo(String srcPath, OutputStream out) {
        // This method owns out: after the null check it closes out on every path, including copy
        // failures. A failure to open the source, copy, or close gives false.
        if (out == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(srcPath)) {
            copyStream(in, out);
        } catch (Throwable t) {
            try {
                out.close();
            } catch (Throwable ignore) {
            }
            return false;
        }
        try {
            out.close();
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public static boolean saveBitmap(String path,
                                     Bitmap bitmap,
                                     Bitmap.CompressFormat format,
                                     int quality) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The boolean from compress is not checked, so true only means the file was opened and
            // closed without an exception.
            bitmap.compress(format, quality, out);
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    public static boolean copyFile(String src,
                                   String dest) {
        OutputStream out;
        try {
            // Opening the destination creates or truncates it. The stream is then handed to
            // copyFileTo, which closes it.
            out = new FileOutputStream(dest);
        } catch (Throwable t) {
            return false;
        }
        return copyFileTo(src, out);
    }

    /**
     * Saves the bitmap as PNG if it has alpha, as JPEG otherwise.
     */
    public static boolean saveBitmapAuto(String path, Bitmap bitmap) {
        Bitmap.CompressFormat format = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // Quality 95 applies to JPEG; PNG compression is lossless and ignores it.
        return saveBitmap(path, bitmap, format, 95);
    }

    /**
     * Tries delete() on the DocumentFile twice, or otherwise deletes the file at trip.getKey(). Returns
     * true when both arguments are null.
     */
    public static boolean canDeleteFile(DocumentFile nativeFile, Trip trip) {
        if (nativeFile != null) {
            // The second delete runs only when the first returns false. When nativeFile is null,
            // trip's key is used as a file path.
            return nativeFile.delete() || nativeFile.delete();
        } else if (trip != null) {
            File fallback = new File(trip.getKey());
            return deleteFileOrRetry(fallback);
        }
        return true;
    }

    public static String getCacheDirPath() {
        Context context = App.getContext();
        // Prefers the app's external cache directory and falls back to the internal one when
        // external storage is unavailable. The trailing slash lets callers append file names
        // directly.
        File file = context.getExternalCacheDir();
        if (file == null) {
            file = context.getCacheDir();
        }
        return file.getAbsolutePath() + '/';
    }

    public static String getExternalCacheDirPath() {
        // Returns null rather than falling back when external storage is unavailable.
        File ecd = App.getContext().getExternalCacheDir();
        if (ecd != null) {
            return ecd.getAbsolutePath() + '/';
        }
        return null;
    }

    public static boolean ensureDirectory(String folderPath) {
        File folder = new File(folderPath);
        // True when the folder exists or the first mkdirs succeeds. Otherwise the result of a
        // second mkdirs attempt is returned.
        if (folder.exists())
            return true;
        else if (!folder.mkdirs())
            return folder.mkdirs();
        return true;
    }

    public static boolean deleteFile(File file) {
       try {
            // A SecurityException or other throwable from delete counts as failure instead of
            // propagating.
            return file.delete();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean deleteFileOrRetry(File file) {
        // The second attempt runs only when the first returns false.
        return deleteFile(file)
            || deleteFile(file);
    }

    public static boolean deleteFileAtPath(String cleanPath) {
        File file = new File(cleanPath);
        return deleteFileOrRetry(file);
    }

    public static boolean deleteTreeContents(File folder) {
        // Depth-first: each subdirectory is emptied and then deleted. It stops at the first
        // failure, leaving the remaining entries in place. An empty or unreadable folder returns
        // true.
        File[] files = listFilesOrEmpty(folder);
        for (File file : files) {
            if (file.isDirectory()) {
                if (!deleteTreeContents(file)
                    || !deleteFileOrRetry(file)) {
                    return false;
                }
            } else {
                if (!deleteFileOrRetry(file)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void clearDirectory(File folder) {
        // Best effort: failures are ignored and every entry is attempted, in reverse listing
        // order. Each array slot is cleared as it is handled, so the array no longer holds that
        // entry during the deeper recursion.
        File[] files = listFilesOrEmpty(folder);
        for (int i = files.length - 1; i >= 0; --i) {
            File cf = files[i];
            files[i] = null;
            if (cf.isDirectory()) {
                clearDirectory(cf);
            }
            deleteFileOrRetry(cf);
        }
    }

    public static boolean deleteTree(File folder) {
        // The folder itself is deleted only after all its contents were removed.
        return deleteTreeContents(folder)
            && deleteFileOrRetry(folder);
    }

    public static boolean createFile(String path) {
        File file = new File(path);
        try {
            // Returns false when the file already exists. An I/O exception gets one retry, and a
            // second failure gives false.
            return file.createNewFile();
        } catch (Throwable t) {
            try {
                return file.createNewFile();
            } catch (Throwable th2) {
                return false;
            }
        }
    }

     public static boolean deletePath(String path) {
        // Makes a single delete attempt with no retry, unlike deleteFileAtPath.
        File file = new File(path);
        return deleteFile(file);
    }

    private static String findPersistedTreeId(Context context,
                                              String dev,
                                              String pointPath) {
        // Scans the persisted write grants for a tree id of the form "dev:sub" and returns the
        // first one that covers the file. An empty sub covers the whole volume. Otherwise
        // pointPath must start with sub plus "/": "primary:Music" covers "Music/a.mp3" but not
        // "Musicx/a.mp3".
        ContentResolver contentResolver = context.getContentResolver();
        List<UriPermission> perms = contentResolver.getPersistedUriPermissions();
        for (UriPermission permission : perms) {
            if (!permission.isWritePermission()) {
                continue;
            }

            Uri uri = permission.getUri();
            if (uri == null) {
                continue;
            }

            String treeId = getTreeId(uri);
            int delimiter = treeId.indexOf(':');
            if (delimiter <= -1) {
                continue;
            }

            String key = treeId.substring(0, delimiter);
            if (dev.equals(key)) {
                if (++delimiter == treeId.length()) {
                    return treeId;
                } else {
                    String vpath = treeId.substring(delimiter);
                    if (pointPath.startsWith(vpath + '/')) {
                        return treeId;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks that a path lies inside the granted tree. For "primary" trees, only the first primary
     * volume is consulted. For any other tree, the first non-primary volume whose root prefixes
     * the path is used, without comparing its id to dev. If no root is found, root is null and the
     * comparison string starts with "null/", which an absolute path does not match.
     */
    private static boolean matchesTreeUri(Context context, Uri uri, String path) {
        String treeId = getTreeId(uri);
        int delimiter = treeId.indexOf(':');
        if (delimiter < 0) {
            return false;
        }
        String dev = treeId.substring(0, delimiter);
        List<VolumeInfo> volumes = listVolumes(context, false);
        String root = null;
        if ("primary".equalsIgnoreCase(dev)) {
            // only the first primary volume is considered
            for (VolumeInfo vi : volumes) {
                if (vi.primary) {
                    if (path.startsWith(vi.path)) {
                        root = vi.path;
                    }
                    break;
                }
            }
        } else {
            for (VolumeInfo vi : volumes) {
                if (!vi.primary && path.startsWith(vi.path)) {
                    root = vi.path;
                    break;
                }
            }
        }
        return path.startsWith(root + "/" + treeId.substring(delimiter + 1));
    }


    private static DocumentFile resolveSafDocumentFile(final Context context,
                                                       File rf,
                                                       String fpc) {
        // A direct lookup through a matching persisted grant is tried first. Only when it fails do
        // the storage-root heuristics and the tree walk below run.
        DocumentFile nativeFile = findSafDocumentFile(context, rf);

        if (nativeFile != null) {
            return nativeFile;
        }

        String sdroot, tag;
        sdroot = findStorageRoot(context, rf, fpc);
        DocumentFile df = null;
        if (sdroot == null) {
            showStorageError(context);
            return null;
        }

        File sdf = new File(sdroot);
        File sdd = Environment.getExternalStorageDirectory();
        final String currentSmallState = Environment.getExternalStorageState();
        Exception e;
        // The outer branch is entered when the primary external storage is not mounted, its total
        // space differs from the candidate root's, or the root is not the primary path. Inside it,
        // a root equal to the primary path, or one with the same total space, is rejected. The
        // else branch rejects the case of a mounted primary storage that is the root itself.
        // Either way a rejection shows the storage error and returns null.
        if (!Environment.MEDIA_MOUNTED.equals(currentSmallState)
            && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(currentSmallState)
            || sdd.getTotalSpace() != sdf.getTotalSpace()
            || !sdroot.equals(sdd.getAbsolutePath())
        ) {
            try {
                if (sdroot.equals(sdd.getAbsolutePath())) {
                    showStorageError(context);
                    tag = "fdf: 2 fpc: " + fpc;
                    AppLogger.print(6, "F", tag);
                    e = new NullPointerException("ext=rem");
                    AppLogger.report(e);
                    return null;
                } else {
                    if (sdd.getTotalSpace() == sdf.getTotalSpace()) {
                        showStorageError(context);
                        tag = "fdf: 3 fpc: " + fpc;
                        AppLogger.print(6, "F", tag);
                        e = new NullPointerException("ext=rem");
                        AppLogger.report(e);
                        return null;
                    }
                }
            } catch (Throwable t) {
                // A failure while comparing total space is logged and reported, but the lookup
                // continues with the grant scan.
                tag = "fdf: 4 fpc: " + fpc;
                AppLogger.print(6, "F", tag);
                AppLogger.report(t);
            }
        } else {
            showStorageError(context);
            tag = "fdf: 1 fpc: " + fpc;
            AppLogger.print(6, "F", tag);
            e = new NullPointerException("ext=rem");
            AppLogger.report(e);
            return null;
        }
        // auri is the canonical path relative to the root. "/storage/1A2B-3C4D/Music/a.mp3" under
        // "/storage/1A2B-3C4D" gives "Music/a.mp3". This assumes fpc starts with sdroot followed
        // by a slash.
        String auri = fpc.substring(sdroot.length() + 1);
        settleLevel();
        // The file's size and modification time are captured once and used to confirm that the
        // document found in a tree is the same file.
        long rfLen = rf.length();
        long rfLm = rf.lastModified();
        ContentResolver contentResolver = context.getContentResolver();
        List<UriPermission> perms = contentResolver.getPersistedUriPermissions();
        for (UriPermission permission : perms) {
            if (!permission.isWritePermission()) {
                continue;
            }

            Uri uri = permission.getUri();
            if (uri == null || !matchesTreeUri(context, uri, rf.getAbsolutePath())) {
                continue;
            }
            // A tree URI path such as "/tree/1A2B-3C4D:Music" yields the subfolder "Music" after
            // the colon. Stripping it from "Music/a.mp3" leaves "/a.mp3", whose empty first
            // segment is skipped below.
            String documentPath = uri.getPath();
            int delimiter = documentPath.indexOf(':');
            if (delimiter < 0) {
                continue;
            }
            documentPath = documentPath.substring(delimiter + 1);
            String q = auri;
            if (auri.startsWith(documentPath)) {
                q = auri.substring(documentPath.length());
            }
            df = DocumentFile.fromTreeUri(context, uri);
            if (df == null) {
                continue;
            }
            String[] sliceIds = q.split("/");
            for (String sliceId : sliceIds) {
                if (!sliceId.isEmpty()) {
                    // Descends one name at a time through the tree with findFile; a missing
                    // segment ends the walk for this grant with df null.
                    df = df.findFile(sliceId);
                    if (df == null) {
                        break;
                    }
                }
            }
            // A document is returned at once only when its length and modification time match the
            // file. Otherwise the loop continues, and the value left in df from the last grant
            // tried is returned; it may be null or a name match with different metadata.
            if (df != null && rfLen == df.length() && rfLm == df.lastModified()) {
                return df;
            }
        }
        return df;
    }

    public static DocumentFile findDocumentFile(Context context, String path) {
        // Lookup only: a request code of -1 never opens the folder-access prompt.
        return resolveDocumentFile(context, path, -1);
    }

    public static DocumentFile requestDocumentFile(Activity activity, String path, int requestCode) {
        // Passing the Activity with requestCode enables the folder-access prompt when no document
        // is found.
        return resolveDocumentFile(activity, path, requestCode);
    }

    public static String readChangeLog(Context ctx) {
        // Returns the change log asset as one string, with lines joined by "<br>" for HTML
        // display.
        return readAssetText(ctx, "changes.log", "<br>");
    }

    /**
     * Reads an asset as text, joining lines with the given separator;
     * the first "[CURRENT]" marker is replaced with the release tag.
     */
    public static String readAssetText(Context ctx,
                                       String assetName,
                                       String newLineNote) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream is = ctx.getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int m = 1;
            String line;
            int dx;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append(newLineNote);
                }
                // m drops to 0 after the first replacement, so later markers stay as they are. The
                // literal replaces the nine characters of "[CURRENT]", and the text before and
                // after the marker is kept. A read error is printed, and the text gathered so far
                // is returned.
                if (m > 0
                    && (dx = line.indexOf("[CURRENT]")) > -1) {
                    m = 0;
                    sb.append(line.substring(0, dx));
                    sb.append("\ud83c\uddfa\ud83c\udde6 2024.11.11");
                    sb.append(line.substring(dx + 9));
                } else {
                    sb.append(line);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return sb.toString();
    }

    private static String queryDisplayName(Context c, Uri fileUri) {
        // Returns the provider's display name from the first row, or null when there is no cursor,
        // row or column. Exceptions from the query are not caught here and reach the caller.
        Cursor qr = c.getContentResolver().query(fileUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        String name = null;
        if (qr != null) {
            if (qr.moveToFirst()) {
                int ni = qr.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (ni > -1) {
                    name = qr.getString(ni);
                }
            }
            qr.close();
        }
        return name;
    }

    private static String extractUriFromQuery(String query) {
        int qi, nqi = 0;
        while (true) {
            if ((qi = query.indexOf('=', nqi)) <= -1) {
                return null;
            }
            ++qi;
            if (query.startsWith("file://", qi) || query.startsWith("content://", qi)) {
                int ti = query.indexOf('=', qi);
                if (ti < 0) {
                    ti = query.length();
                }
                return query.substring(qi, ti);
            }
            nqi = qi;
        }
    }

    // Adjusts the shared ObjectStack level twice.
    private static void settleLevel() {
        // Two rounds of reading boxedSign(1). For 1, the level becomes 2 when it is positive, else
        // 0. For 2 or 7, it becomes 3 when negative, else 0. For -3 or 21, it becomes 0. In those
        // last four cases, a level below -32 makes it 4 instead. Any other value sets the level to
        // 0.
        int nc = 2;
        while (nc-- > 0) {
            int max;
            switch ((Integer) ObjectStack.boxedSign(1)) {
                case 1:
                    max = ObjectStack.getLevel() > 0 ? 2 : 0;
                    ObjectStack.setLevel(max);
                    continue;
                case 2:
                case 7:
                    max = ObjectStack.getLevel() < 0 ? 3 : 0;
                    break;
                case -3:
                case 21:
                    max = 0;
                    break;
                default:
                    ObjectStack.setLevel(0);
                    continue;
            }
            if (ObjectStack.getLevel() < -32) {
                max = 4;
            }
            ObjectStack.setLevel(max);
        }
    }
}
