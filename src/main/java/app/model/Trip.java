/*
 * Trip record created through static factories, with mutable index, rank and a packed int holding
 * the year and a dirty flag. Each construction, copies included, takes a new serial from a shared
 * counter. equals uses rowId, route and stop, while isSameTrip uses rowId, end time and stop.
 */
package app.model;

import java.util.concurrent.atomic.AtomicInteger;

public class Trip {
   /**
    * incrementAndGet makes the first serial 1 and keeps serials distinct across threads.
    */
   private static final AtomicInteger idCounter = new AtomicInteger(0);
   // low byte: year minus 1900; bit 16: dirty flag
   private int packedFlags; 
   public int index, rank = 0;
   public final long rowId;
   public final int serial; 
   private final String routeName;
   private final String stopId;
   public final String serviceId;
   public final String headsign, shortName; 
   public final long sortKey;
   public final int sequence;
   public final long startTime;
   private final int durationMillis; 
   private Trip(long rowId, String routeName, String stopId, String serviceId, String headsign, String shortName, long sortKey, int sequence, long startTime, int durationMillis) {
      this.rowId = rowId;
      this.serial = idCounter.incrementAndGet();
      this.routeName = routeName;
      this.stopId = stopId;
      this.serviceId = serviceId;
      this.headsign = headsign;
      this.shortName = shortName;
      this.sortKey = sortKey;
      this.sequence = sequence;
      this.startTime = startTime;
      this.durationMillis = durationMillis;
   }
   private static Trip create(long rowId, String routeShortName, String stopCode, String serviceId, String headsign, String shortName, long sortKey, int sequence, long beginTime, long endTime, int year) {
      // The span is clamped before the cast: begin 1000 and end 500 gives 0, and a span too large
      // for an int saturates at Integer.MAX_VALUE.
      Trip trip = new Trip(rowId, routeShortName, stopCode, serviceId, headsign, shortName, sortKey, sequence, beginTime, (int) Math.max(0, Math.min(endTime - beginTime, Integer.MAX_VALUE)));
      // Year 2024 stores 124, 2200 is capped at 255, and years up to 1900 store 0, which getYear
      // reports as 0.
      trip.packedFlags = year > 1900 ? Math.min(year - 1900, 255) : 0;
      return trip;
   }
   public static Trip empty() {
      return ofName(-1, "");
   }
   public static Trip of(long rowId, String routeShortName, String stopCode, String serviceId, String headsign, String shortName, long sortKey, int sequence, long beginTime, long endTime, int year) {
      return create(rowId, routeShortName, stopCode, serviceId, headsign, shortName, sortKey, sequence, beginTime, endTime, year);
   }
   public static Trip ofName(long rowId, String title) {
      return create(rowId, "", "", title, "", "", -1, 0, 0, 0, 0);
   }
   public String getKey() {
      // Route and stop are joined with no separator; rowId -1, as in empty(), gives "".
      return rowId > -1 ? (getRouteName() + stopId) : "";
   }
   @Override
   public boolean equals(Object object) {
      if (object == this)      return true;
      if (object instanceof Trip) {
         Trip trip = (Trip) object;
         // Serial, rank, index and times are ignored, so a copy equals its source.
         return rowId == trip.rowId && routeName.equals(trip.routeName) && stopId.equals(trip.stopId);
      }
      return false;
   }
   public Trip copy() {
      // The constructor draws a fresh serial, so only serial differs from the source.
      Trip result = new Trip(rowId, routeName, stopId, serviceId, headsign, shortName, sortKey, sequence, startTime, durationMillis);
      result.packedFlags = packedFlags;
      result.rank = rank;
      result.index = index;
      return result;
   }
   public boolean isSameTrip(Trip other) {
      // Start 100 with duration 50 matches start 120 with duration 30.
      return rowId == other.rowId && endTime() == other.endTime() && stopId.equals(other.stopId);
   }
   public long endTime() {
      return startTime + durationMillis;
   }
   public String getStopId() { return stopId;    }
   public String getRouteName() { return routeName;     }
   public int getYear() {
      return (packedFlags & 0xFF) != 0 ? 1900 + (packedFlags & 0xFF) : 0;
   }
   public boolean isDirty() {
      return (packedFlags & 0x00010000) != 0;
   }
   public boolean hasSameKey(Trip trip) {
      return routeName.equals(trip.routeName) && stopId.equals(trip.stopId);
   }
   public void setDirty(boolean flag) {
      // Only bit 16 changes, so the year byte is kept.
      if (flag) packedFlags |= 0x00010000;
      else      packedFlags &= ~0x00010000;
   }
}
