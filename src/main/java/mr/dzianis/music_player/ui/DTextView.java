/*
 * Tracks whether the text holds a non-empty selection and tells a listener only when that state
 * flips; a text change resets it to unselected without notifying.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class DTextView extends AppCompatTextView {
    private boolean selected = false;
    private SelectionStateListener selectionListener;

    public DTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSelectedState() {
        return selected;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Flips only when the stored state disagrees with the range: unselected with range 3..7
        // gives false == false, so it becomes true, while a collapsed range when already
        // unselected changes nothing.
        if (selected == (selStart == selEnd)) {
            selected = !selected;
            if (selectionListener != null) {
                selectionListener.onSelectionStateChanged(selected);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // No listener call is made for this reset.
        selected = false;
    }

    public void setSelectionStateListener(SelectionStateListener selectionStateListener) {
        this.selectionListener = selectionStateListener;
    }

    public interface SelectionStateListener {
        void onSelectionStateChanged(boolean isSelected);
    }
}
