/*
 * Implemented by the activity; AdManager casts its activity to it.
 */
package ads;

public interface AdStateListener {

    void setAdsRestricted(boolean restricted);

    void setAdsEnabled(boolean enabled);

}
