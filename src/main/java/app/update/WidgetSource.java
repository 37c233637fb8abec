package app.update;

import androidx.lifecycle.LiveData;

/** What SlidingWidget shows and drives: an update source that reports its state as UpdateEvents. */
public interface WidgetSource {
    void startUpdateCheck();

    /**
     * Raw LiveData; per this interface's doc its values are UpdateEvents, so observers cast them.
     */
    LiveData getStatus();

    boolean isFinished(int kind);

    void dismissUpdate();

    void installUpdate();

    boolean isInProgress();

    String getDownloadUrl();

    void downloadUpdate();

    void ignoreUpdate();
}
