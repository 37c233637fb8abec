package scanner;

import android.util.Log;

import java.io.File;

/**
 * Walks a folder (and, when recursive, its sub-folders, hidden ones aside) and hands each file that
 * PathValidator accepts to the callback.
 */
public class ScanBatch {
    public interface FileCallback {
        void onFile(File file);
    }

    private final boolean recursive;
    private boolean quiet;

    public ScanBatch(boolean recursive) {
        this.recursive = recursive;
    }

    /** A quiet walk does not log the folders it cannot list. */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public void scanDirectory(String root, FileCallback callback) {
        walk(new File(root), callback);
    }

    private void walk(File dir, FileCallback callback) {
        File[] files = dir.listFiles();
        // listFiles gives null for a folder that cannot be read. That folder is skipped and the
        // walk goes on.
        if (files == null) {
            if (!quiet) Log.w("ScanBatch", "cannot list " + dir);
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                // A non-recursive walk reads only the root's own files. Folders whose names start
                // with a dot are never entered.
                if (recursive && !f.getName().startsWith(".")) walk(f, callback);
            } else if (PathValidator.isValid(f.getPath())) {
                callback.onFile(f);
            }
        }
    }
}
