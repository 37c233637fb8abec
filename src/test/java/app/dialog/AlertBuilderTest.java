/*
 * Shows a dialog with every part AlertBuilder offers: title, message, a two-item menu, OK and
 * Cancel. It checks that each part appears, and that tapping a menu row reports the item's id and
 * closes the dialog.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mr.dzianis.music_player.R;

@RunWith(RobolectricTestRunner.class)
public class AlertBuilderTest {
	@Test
	public void menuDialogShowsItsPartsAndReportsTheTappedItemsId() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ItemMenu menu = new ItemMenu().add(7, "Seven").add(9, "Nine");
		// A one-element array lets the listener lambda store the result, since a plain local would
		// have to be effectively final.
		int[] chosen = {-1};
		AlertBuilder.create(activity).setTitle("Title").setMessage("Message")
				.setMenu(menu, (parent, view, position, id) -> chosen[0] = menu.idAt(position), -1)
				.setOkButton(R.string.ok).setCancelButton(R.string.cancel).show();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		assertEquals("Message", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		ListView list = dialog.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		Button ok = dialog.findViewById(R.id.positiveButton), cancel = dialog.findViewById(R.id.negativeButton);
		assertEquals(View.VISIBLE, ok.getVisibility());
		assertEquals(View.VISIBLE, cancel.getVisibility());
		assertEquals("OK", ok.getText().toString());

		// Tapping position 1 maps through menu.idAt to 9, the id given to the second item, and not
		// to the position itself.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		// 100 ms of looper time lets the dismissal finish before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(9, chosen[0]);
		assertFalse(dialog.isShowing());
	}
}
