/*
 * Display summary built from a Trip or as an empty placeholder, with a validity flag kept apart
 * from its content.
 */
package app.model;

public class Summary {
   private final boolean valid;
   public final String title;
   public final String subtitle;
   public final String url;
   public final String extra;
   public final long timestamp;
   /**
    * A trip with rowId above -1 maps its key to title, serviceId to subtitle, headsign to url,
    * shortName to extra and sortKey to timestamp. Other trips get a valid summary with empty
    * strings and timestamp -1.
    */
   public static Summary fromTrip(Trip trip) {
      return trip.rowId > -1 ? new Summary(trip.getKey(), trip.serviceId, trip.headsign, trip.shortName, trip.sortKey) : new Summary(
            true);
   }
   /**
    * This can be false even for a real trip, since ofName(5, "x") has an empty route and stop and
    * so an empty key.
    */
   public boolean hasTitle() {
      return !title.isEmpty();
   }
   private Summary(boolean valid, String title, String subtitle, String url, String extra, long timestamp) {
      this.valid = valid;
      this.title = title;
      this.subtitle = subtitle;
      this.url = url;
      this.extra = extra;
      this.timestamp = timestamp;
   }
   private Summary(String title, String subtitle, String url, String extra, long timestamp) {
      this(true, title, subtitle, url, extra, timestamp);
   }
   public Summary(boolean valid) {
      this(valid, "", "", "", "", -1);
   }
   public boolean isValid() {
      return valid;
   }
}
