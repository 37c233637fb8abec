/*
 * Reads and writes plain text on the system clipboard through a ClipboardManager taken from the
 * given activity.
 */
package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
	
	private final ClipboardManager clipboard;
	
	public ClipboardHelper(Activity ctx) {
		clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
	}
	
	public CharSequence getClipboardText() {
		if (clipboard.hasPrimaryClip()) {
			ClipDescription description = clipboard.getPrimaryClipDescription();
			// Reads only clips whose description reports text/plain, and then only their first
			// item; in every other case the method returns null.
			if (description != null && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				ClipData clip = clipboard.getPrimaryClip();
				if (clip != null) return clip.getItemAt(0).getText();
			}
		}
		
		return null;
	}
	
	public void setClipboardText(CharSequence text) {
		ClipData clip = ClipData.newPlainText("", text);
		clipboard.setPrimaryClip(clip);
	}
}
