/*
 * Raw ArrayList used as a stack whose top is the last element. Peek and pop throw
 * EmptyStackException when empty. The level counter is static, so every instance and caller shares
 * one value.
 */
package app.model;

import java.util.ArrayList;
import java.util.EmptyStackException;

public class ObjectStack extends ArrayList {
   private static int level = 0;
   public static int getLevel() {
      return level;
   }
   public static void setLevel(int level) {
      ObjectStack.level = level;
   }
   public ObjectStack() {
   }
   private static Integer zeroBox = 0;
   private static Integer minusOneBox = -1;
   /**
    * Maps a level to a cached box: level 3 gives 0, while level 0 or -2 gives -1.
    */
   public static Object boxedSign(int level) {
      return level > 0 ? zeroBox : minusOneBox;
   }
   public ObjectStack(int cap) {
      super(cap);
   }
   public Object peek() {
      if (isEmpty()) {
         throw new EmptyStackException();
      }
      return get(size() - 1);
   }
   public Object pop() {
      if (isEmpty()) {
         throw new EmptyStackException();
      }
      return remove(size() - 1);
   }
   public Object push(Object obj) {
      add(obj);
      return obj;
   }
   /**
    * With an Object argument this calls remove(Object), which drops the first equal element; if
    * none is found, obj is simply pushed.
    */
   public Object moveToTop(Object obj) {
      remove(obj);
      return push(obj);
   }
}
