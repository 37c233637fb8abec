/*
 * Immutable pair of an integer event kind and the update details it refers to.
 */
package app.update;

public class UpdateEvent {

    public final int kind;
    public final UpdateInfo info;

    public UpdateEvent(int k, UpdateInfo i) {
        this.kind = k;
        this.info = i;
    }
}
