/*
 * Opens the main menu and clicks each entry in turn. The settings and equalizer entries open slide
 * panels, which are removed again. Every other entry must show a new dialog that is on screen. The
 * exit entry's positive button must finish the activity. Other dialogs are dismissed, so the next
 * entry's dialog can be told apart from the last one.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void eachEntryOpensItsDialog() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// The start's own question (the age) is answered later through the menu.
		for (Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
		// Lets the dismissals and start-up work settle before the menu button is clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		activity.findViewById(R.id.menuButton).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		Dialog last = null;
		for (int i = 0; i < menu.size(); i++) {
			// Calls the popup's listener directly, as a tap on the item would.
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The settings and the equalizer open slide panels (SettingsTest, EqualizerPanelTest).
			if (menu.getItem(i).getItemId() == R.string.menu_settings || menu.getItem(i).getItemId() == R.string.menu_equalizer) {
				activity.getSlidePanels().removeAll(false);
				continue;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A dialog object other than the previous entry's shows that this entry opened its
			// own; the title names the entry that failed.
			assertNotSame(menu.getItem(i).getTitle().toString(), last, dialog);
			assertTrue(menu.getItem(i).getTitle().toString(), dialog.isShowing());
			last = dialog;
			if (menu.getItem(i).getItemId() == R.string.menu_exit) {
				dialog.findViewById(R.id.positiveButton).performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				assertTrue(activity.isFinishing());
			} else {
				dialog.dismiss();
			}
		}
	}
}
