/*
 * Mutable selection holder: start and end begin at -1 and selected at false until a caller sets
 * them.
 */
package app.model;

public class Cursor2 {
   public int start = -1;
   public int end = -1;
   public boolean selected = false;
   public Cursor2() {
   }
   @Override
   public String toString() {
      return super.toString();
   }
}
