/*
 * Forwards each click on the views it is set on to PlaybackDialogs.updateRepeat, together with the
 * selection state and the eight buttons and two containers captured at construction, plus the
 * clicked view, so one listener instance can serve every button in the dialog.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public final class ButtonsClickListener implements View.OnClickListener {
	public final PlaybackDialogs.SelectionState owner;

	public final Button buttonA;
	public final Button buttonB;
	public final Button buttonC;

	public final Button buttonD;
	public final Button buttonE;
	public final ViewGroup groupA;

	public final Button buttonF;
	public final Button buttonG;
	public final Button buttonH;
	public final ViewGroup groupB;

	public ButtonsClickListener(PlaybackDialogs.SelectionState selectionState, Button button, Button button2, Button button3, Button button4, Button button5, ViewGroup viewGroup, Button button6, Button button7, Button button8, ViewGroup viewGroup2) {
		owner = selectionState;

		buttonA = button;
		buttonB = button2;
		buttonC = button3;

		buttonD = button4;
		buttonE = button5;
		groupA = viewGroup;

		buttonF = button6;
		buttonG = button7;
		buttonH = button8;
		groupB = viewGroup2;
	}

	@Override
	public final void onClick(View view) {
		// The argument order must match updateRepeat's parameter order; swapping two same-typed
		// buttons here would still compile but update the wrong widgets.
		PlaybackDialogs.updateRepeat(owner, buttonA, buttonB, buttonC, buttonD, buttonE, groupA, buttonF, buttonG, buttonH, groupB, view);
	}
}
