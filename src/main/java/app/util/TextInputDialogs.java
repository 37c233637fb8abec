/*
 * Builds input dialogs anchored to the bottom of the screen from one inflated layout.
 * createInputDialogBase inflates the layout, sets the hint and optional initial text, then calls
 * createDialog, which adds the cancel button, hides the keyboard on close and applies theme
 * styling. The DialogViews holder carries the dialog, layout and field back to the public entry
 * points, which add their own positive action and show the dialog. The text dialogs run the
 * caller's TextValidator only on non-empty trimmed input. The numeric dialog parses an int and
 * reports it only when it differs from the previous value.
 */
package app.util;

import android.app.Activity;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.TooltipCompat;

import com.google.android.material.textfield.TextInputLayout;

import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.ResourceIds;
import app.music.ui.ViewIds;
import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;
import app.dialog.ItemViews;

public abstract class TextInputDialogs {

    /**
     * Adds copy and paste header buttons bound to one ClipboardHelper. The clipboard is checked
     * only once, when the dialog is built, to decide whether the paste button shows.
     */
    public static void showTextInputDialog(Activity ctx, int title, int hint, int buttonText, String initialText, boolean option, TextValidator validator) {
        final DialogViews views = createInputDialogBase(ctx, title, hint, initialText, option);
        AlertDialogHolder dlg = DialogViews.getDialog(views);
        TextInputLayout layout = DialogViews.getInputLayout(views);
        EditText text = DialogViews.getEditText(views);

        final ClipboardHelper cb = new ClipboardHelper(ctx);
        final ImageButton b1 = ItemViews.findImageButton(ctx, DrawableIds.copyIcon);
        final ImageButton b2 = ItemViews.findImageButton(ctx, DrawableIds.pasteIcon);
        // One listener serves both buttons and tells them apart by comparing the clicked view with
        // each button.
        View.OnClickListener btnListener = (v1) -> onInputButtonClick(b1, cb, text, b2, v1);
        b1.setOnClickListener(btnListener);
        b2.setOnClickListener(btnListener);
        // Nothing to paste: hide the paste button
        if(cb.getClipboardText() == null) {
            b2.setVisibility(View.GONE);
        }
        TooltipCompat.setTooltipText(b1, LocaleHelper.getString(ctx, android.R.string.copy));
        TooltipCompat.setTooltipText(b2, LocaleHelper.getString(ctx, android.R.string.paste));

        // Each theme apply restyles the input layout and tints both header buttons. The positive
        // button's handler returns the isValidText result to the dialog.
        dlg.addHeaderButtons(b1, b2)
                .setOnThemeApply((clrs, itc, mode) -> onPickerValueChanged(layout, b1, b2, clrs, itc, mode))
                .setValidatedPositive(buttonText, (v1) -> isValidText(text, validator, dlg, v1))
                .show();
    }

    /**
     * Copy puts the whole field text on the clipboard. Paste replaces the field with the clipboard
     * text and moves the cursor to the end. If the clipboard is empty at click time, the field is
     * left untouched.
     */
    private static void onInputButtonClick(ImageButton b1, ClipboardHelper cb, EditText text, ImageButton b2, View v1) {
        if (v1 == b1) {
            cb.setClipboardText(text.getText());
        } else
        if (v1 == b2) {
            CharSequence t = cb.getClipboardText();
            if (t != null) {
                text.setText(t);
                text.setSelection(t.length());
            }
        }
    }

    private static void onPickerValueChanged(TextInputLayout layout, ImageButton b1, ImageButton b2, ThemeColors clrs, int itc, int mode) {
        ThemeTints.styleTextInputLayout(clrs, layout, 5);
        ThemeTints.tintImages(clrs, itc, 34, b1, b2);
    }

    /**
     * Empty or whitespace-only input counts as valid without calling the validator, so "   "
     * passes. Otherwise the validator decides and receives the dialog together with the trimmed
     * string.
     */
    private static boolean isValidText(EditText text, TextValidator validator, AlertDialogHolder dlg, View v1) {
        String v = ViewUtils.getTrimmedText(text);
        return v.isEmpty() || validator.validate(dlg, v);
    }

    /**
     * Receives the number confirmed in showLongInputDialog.
     */
    public interface IntCallback {
        void onValueSelected(int value);
    }

    public interface TextValidator {
        boolean validate(AlertDialogHolder dlg, String value);
    }

    /**
     * The field accepts digits and starts with lastValue, cursor at the end. OK runs
     * onNumberConfirmed, which parses an int even though lastValue is a long.
     */
    public static void showLongInputDialog(Activity ctx, int titleRes, int hintRes, long lastValue, IntCallback callback) {
        View textInputLayout = LayoutInflater.from(ctx).inflate(LayoutIds.dialogInput, null);
        TextInputLayout layout = textInputLayout.findViewById(ViewIds.inputLayout);
        layout.setHint(LocaleHelper.getString(ctx, hintRes));
		EditText editText = layout.getEditText();
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText(Long.toString(lastValue));
        editText.setSelection(editText.getText().length());
        createDialog(ctx, titleRes, textInputLayout, editText, layout)
                .setPositive(ResourceIds.okButton, (v) -> onNumberConfirmed(editText, lastValue, callback, v))
                .show();
	}

    /**
     * Empty text becomes 0. With last 7, "42" calls back with 42, while "42" with last 42 calls
     * nothing. "99999999999" overflows int, so parseInt throws and the method returns without a
     * callback.
     */
    private static void onNumberConfirmed(EditText text, long last, IntCallback callback, View it) {
        String s = ViewUtils.getTextString(text).trim();
        int newValue = 0;
        if (!s.isEmpty()) {
            try {
                newValue = Integer.parseInt(s);
            } catch (Exception ex) {
                return;
            }
        }
        if (newValue != last)
            callback.onValueSelected(newValue);
    }

	/**
	 * Same as showPreFilledTextDialog with the option left off.
	 */
	public static void showValidatedTextDialog(Activity ctx, int title, int hint, int buttonText, String initialText, TextValidator validator) {
        showPreFilledTextDialog(ctx, title, hint, buttonText, initialText, false, validator);
	}

	/**
	 * Unlike showTextInputDialog, this dialog has no clipboard buttons, and theme styling comes
	 * only from createDialog.
	 */
	public static void showPreFilledTextDialog(Activity ctx, int title, int hint, int buttonText, String initialText, boolean option, TextValidator validator) {
        final DialogViews views = createInputDialogBase(ctx, title, hint, initialText, option);
        AlertDialogHolder dlg = DialogViews.getDialog(views);
        EditText text = DialogViews.getEditText(views);
        dlg.setValidatedPositive(buttonText, (v1) -> isValidTextInput(text, validator, dlg, v1))
                .show();
    }

    /**
     * Same rule as isValidText: blank input passes, and anything else goes to the validator.
     */
    private static boolean isValidTextInput(EditText text, TextValidator validator, AlertDialogHolder dlg, View v1) {
        String v = ViewUtils.getTrimmedText(text);
        return v.isEmpty() || validator.validate(dlg, v);
    }

    /**
     * Runs from the dialog's close hook and hides the soft keyboard through the activity.
     */
    private static void hideKeyboard(Activity ctx, EditText text) {
        UiUtils.hideKeyboard(ctx);
    }

    private static void applyLayoutStyle(TextInputLayout layout, ThemeColors clrs, int itc, int mode) {
        ThemeTints.styleTextInputLayout(clrs, layout, 5);
    }

    /**
     * A title of 0 means no title; 16 density-independent units of top spacing, converted to
     * pixels, take its place. The dialog is returned unshown, so callers add a positive action and
     * call show.
     */
    private static AlertDialogHolder createDialog(Activity ctx, int title, View textInputLayout, EditText text, TextInputLayout layout) {
        AlertDialogHolder dlg = AlertBuilder.create(ctx);
        if (title != 0) {
            dlg.setTitle(title);
        } else {
            int p16 = DensityUtils.scaleToPx(16f);
            dlg.setTopSpacing(p16);
        }
        dlg.setView(textInputLayout, false)
                .setNegative(ResourceIds.cancelButton)
                .setOnClosed(() -> hideKeyboard(ctx, text))
                .setOnThemeApply((itm, itcrap, mode) -> applyLayoutStyle(layout, itm, itcrap, mode))
                .setGravity(Gravity.BOTTOM);
        return dlg;
    }

    /**
     * A null initialText leaves the field empty. Otherwise the cursor goes to the end, so "abc"
     * selects position 3. option true calls enableOption on the dialog.
     */
    private static DialogViews createInputDialogBase(Activity ctx, int title, int hint, String initialText, boolean option) {
        View textInputLayout = LayoutInflater.from(ctx).inflate(LayoutIds.dialogInput, null);
        TextInputLayout layout = textInputLayout.findViewById(ViewIds.inputLayout);
        layout.setHint(LocaleHelper.getString(ctx, hint));

        EditText text = layout.getEditText();
        if (initialText != null) {
            text.setText(initialText);
            text.setSelection(initialText.length());
        }
        AlertDialogHolder dlg = createDialog(ctx, title, textInputLayout, text, layout);
        if(option) {
            dlg.enableOption();
        }
        return new DialogViews(dlg, layout, text);
    }

    /**
     * Holds the dialog, input layout and field built together by createInputDialogBase, read
     * through the static getters.
     */
    private static class DialogViews {
        private final AlertDialogHolder dialog;
        private final TextInputLayout layout;
        private final EditText editText;

        public DialogViews(AlertDialogHolder dialog, TextInputLayout layout, EditText editText) {
            this.dialog = dialog;
            this.layout = layout;
            this.editText = editText;
        }

        static AlertDialogHolder getDialog(TextInputDialogs.DialogViews views) {
            return views.dialog;
        }

        static EditText getEditText(TextInputDialogs.DialogViews views) {
            return views.editText;
        }

        static TextInputLayout getInputLayout(TextInputDialogs.DialogViews views) {
            return views.layout;
        }
    }
}
