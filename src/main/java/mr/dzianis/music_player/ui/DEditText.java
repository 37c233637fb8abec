/*
 * Edit text that watches an anchor view's height around back-key and touch events, then hides or
 * shows the soft keyboard. setAnchorView must be called first; without an anchor, both handlers
 * just pass events on. On a press the anchor's height is saved, and on release a task posted 111
 * ms later compares the anchor's new height with the saved one before calling the keyboard helper.
 */
package mr.dzianis.music_player.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import app.util.UiUtils;

public class DEditText extends AppCompatEditText {
    private View anchorView = null;
    private Activity activity = null;
    private Runnable hideKeyboardTask = null, showKeyboardTask = null;
    private int savedHeightKey, savedHeightTouch;

    public DEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setAnchorView(View view) {
        this.anchorView = view;
        Context context = getContext();
        // Unwraps the context chain until it finds an Activity; if none is found, activity stays
        // null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                this.activity = (Activity) context;
                return;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (this.anchorView != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                this.savedHeightKey = this.anchorView.getHeight();
            } else {
                if (this.hideKeyboardTask == null) {
                    // The task is created once and reused for every later key release.
                    this.hideKeyboardTask = new Runnable() {
                        @Override
                        public void run() {
                            // Hides the keyboard only when the anchor has grown since the back key
                            // went down.
                            if (DEditText.this.anchorView.getHeight() > DEditText.this.savedHeightKey) {
                                UiUtils.hideKeyboard(DEditText.this.activity);
                            }
                        }
                    };
                }
                postDelayed(this.hideKeyboardTask, 111L);
            }
        }
        // Returning false lets the back key go on to normal handling.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.anchorView != null) {
            switch (event.getActionMasked()) {
                // 0 and 1 are ACTION_DOWN and ACTION_UP.
                case 0:
                    this.savedHeightTouch = this.anchorView.getHeight();
                    break;
                case 1:
                    if (this.showKeyboardTask == null) {
                        this.showKeyboardTask = new Runnable() {
                            @Override
                            public void run() {
                                // Shows the keyboard only when the anchor has shrunk since the
                                // touch began.
                                if (DEditText.this.anchorView.getHeight() < DEditText.this.savedHeightTouch) {
                                    UiUtils.showKeyboard(DEditText.this.activity, DEditText.this);
                                }
                            }
                        };
                    }
                    postDelayed(this.showKeyboardTask, 111L);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
