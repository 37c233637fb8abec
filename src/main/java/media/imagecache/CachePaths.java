/*
 * Holds the four cache directory paths and builds per-id file paths inside them. init must run
 * before any path method, because the directory fields stay null until then. init puts each
 * directory under the external cache dir when StorageUtils reports one, otherwise it uses a bare
 * relative name, and it asks StorageUtils to create each directory.
 */
package media.imagecache;

import app.util.StorageUtils;

public abstract class CachePaths {
    private static String artDir;
    private static String coverLargeDir;
    private static String coverSmallDir;
    private static String miniDir;

    /**
     * An id of -1 returns the directory itself; any other id is appended as decimal text, so 42
     * gives the directory path followed by 42.
     */
    public static String miniPath(long id) {
        return id == -1L ? miniDir : miniDir + id;
    }

    public static String artPath(long id) {
        return id == -1L ? artDir : artDir + id;
    }

    public static String coverSmallPath(long id) {
        return id == -1L ? coverSmallDir : coverSmallDir + id;
    }

    public static String coverLargePath(long id) {
        return id == -1L ? coverLargeDir : coverLargeDir + id;
    }

    public static void init() {
        String cacheDir = StorageUtils.getExternalCacheDirPath();
        if (cacheDir != null) {
            coverSmallDir = cacheDir + "cvrss/";
            coverLargeDir = cacheDir + "cvrsa/";
        } else {
            coverSmallDir = "cvrss/";
            coverLargeDir = "cvrsa/";
        }
        StorageUtils.ensureDirectory(coverSmallDir);
        StorageUtils.ensureDirectory(coverLargeDir);
        if (cacheDir != null) {
            artDir = cacheDir + "ala/";
        } else {
            artDir = "ala/";
        }
        StorageUtils.ensureDirectory(artDir);
        if (cacheDir != null) {
            miniDir = cacheDir + "mn/";
        } else {
            miniDir = "mn/";
        }
        StorageUtils.ensureDirectory(miniDir);
    }
}
