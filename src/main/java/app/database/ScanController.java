/*
 * Accepts media events for scanning and exposes a busy indicator.
 */
package app.database;

import androidx.lifecycle.LiveData;

public interface ScanController {
    void submit(MediaEvent event);
    LiveData getBusy();
}
