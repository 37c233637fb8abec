/*
 * Immutable width and height pair that can be passed through an Android Parcel. It writes both
 * ints in a fixed order, and the Parcel constructor reads them back in that order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Size implements Parcelable {
   public final int width;
   public final int height;
   public Size(int width, int height) {
      this.width = width;
      this.height = height;
   }
   @Override
   public int describeContents() {
      return 0;
   }
   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(width);
      parcel.writeInt(height);
   }
   /**
    * The framework looks up CREATOR by name to rebuild instances, and it goes through the Parcel
    * constructor.
    */
   public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
      @Override
      public Size createFromParcel(Parcel in) {
         return new Size(in);
      }
      @Override
      public Size[] newArray(int size) {
         return new Size[size];
      }
   };
   public Size(Parcel in) {
      width = in.readInt();
      height = in.readInt();
   }
}
