/*
 * Event types for storage and library changes, one class per kind: full scan, volume mount, volume
 * unmount and single-path scan. Only the path scan carries options and a callback that can be
 * taken once.
 */
package app.database;

public interface MediaEvent {

    class ScanAllEvent implements MediaEvent {}

    class UnmountedEvent implements MediaEvent {

        public final String path;

        public UnmountedEvent(String path) {
            this.path = path;
        }
    }

    class MountedEvent implements MediaEvent {

        public final String path;

        public MountedEvent(String path) {
            this.path = path;
        }
    }

    class ScanPathEvent implements MediaEvent {

        public final String path;
        public final boolean force;
        public final boolean hasCallback;
        private ScanCallback callback;

        public ScanPathEvent(String path) {
            this(path, false, null);
        }

        /**
         * Hands the callback out at most once by clearing it; hasCallback still records that one
         * was supplied.
         */
        public ScanCallback takeCallback() {

            ScanCallback cb = this.callback;

            callback = null;
            return cb;
        }

        public ScanPathEvent(String path, boolean force, ScanCallback callback) {
            this.path = path;
            this.force = force;
            this.hasCallback = callback != null;
            this.callback = callback;
        }
    }
}
