package app.database;

/** Told once the path of a ScanPathEvent has been scanned; success means a row was written. */
public interface ScanCallback {
    void onComplete(boolean success);
}
