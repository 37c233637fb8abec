/*
 * Media change producer that hands buffered or live events to one listener.
 */
package app.database;

public interface ChangeSource {

    interface ChangeListener {
        void onEvent(MediaEvent event);
    }

    void flush(boolean sendPending);
    void setListener(ChangeListener listener);
}
