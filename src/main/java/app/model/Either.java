/*
 * Holds two values, and each factory fills exactly one side and leaves the other null, so callers
 * test which side is non-null.
 */
package app.model;

public class Either {
   public final Object left, right;
   private Either(Object left, Object right) {
      this.left = left;
      this.right = right;
   }
   public static Either ofRight(Object object) {
      return new Either(null, object);
   }
   public static Either ofLeft(Object object) {
      return new Either(object, null);
   }
}
