/*
 * Contract for objects that store an integer index and return it on request.
 */
package app.ui;

public interface IndexHolder {

    void setIndex(final int index);

    int getIndex();
}
