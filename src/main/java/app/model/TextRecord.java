/*
 * Record keyed by a storage path whose display text is derived from that key and cached on first
 * use.
 */
package app.model;

import app.util.StorageUtils;

public class TextRecord {
   private String cachedText;
   public final long offset;
   public final String key;
   public int count;
   public boolean flagged;
   /**
    * The visited argument is stored in flagged.
    */
   public TextRecord(long offset, String key, int count, boolean visited) {
      this.offset = offset;
      this.key = key;
      this.count = count;
      this.flagged = visited;
   }
   public String getText() {
      // Computed on first call only; key is final, so the cached value stays valid.
      if (cachedText == null) cachedText = StorageUtils.getParentFolderName(key);
      return cachedText;
   }
}
