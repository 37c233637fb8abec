/*
 * Labelled entry of an int type whose start and end times are -1 until set.
 */
package app.model;

public class TimedEntry {
   public final int type;
   public final String label;
   public long startTime;
   public long endTime;
   public TimedEntry(int type, String label) {
      this.type = type;
      this.label = label;
      this.startTime = this.endTime = -1;
   }
}
