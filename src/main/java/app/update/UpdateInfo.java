/*
 * Mutable update details that the manifest parser fills in one line at a time.
 */
package app.update;

public class UpdateInfo {

    public int versionCode;
    public String versionName;
    public String notes = "";

    public char matchKind = 'U';
}
