/*
 * Publishes the rewarded-ad state for the whole process through one LiveData, which starts at
 * USLESS.
 */
package ads;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public abstract class AdStatus {

    public static final int USLESS = 0;
    public static final int LOADING = 1;
    public static final int LOADED = 2;
    public static final int SHOWED = 3;
    public static final int CANCELED = 4;
    public static final int NO_SIGNAL = 5;

    private static final MutableLiveData<Integer> status = new MutableLiveData<>(USLESS);

    public static LiveData<Integer> getStatus() {
        return status;
    }

    /**
     * True while the LiveData has an active observer; a rewarded ad that just loaded is shown at
     * once only then.
     */
    public static boolean hasAd() {
        return status.hasActiveObservers();
    }

    /**
     * setValue must run on the main thread; each call is delivered at once to active observers.
     */
    public static void setStatus(int value) {
        status.setValue(value);
    }

}
