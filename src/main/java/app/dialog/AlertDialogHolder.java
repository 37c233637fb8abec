/*
 * Declares the chainable contract through which callers configure and show the app's dialog.
 * Nearly every setter returns the holder itself, so a chain of calls builds the dialog, and one of
 * the show methods usually ends it. The abstract methods are what an implementation supplies. The
 * default methods add no behaviour of their own: they forward under other names, and some invert a
 * flag or fill in an argument on the way. A few calls return void, a Button or a boolean, so they
 * end a chain rather than continue it.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import app.diff.ThemeManager;

/** The app's dialog as its callers build it; mr.dzianis.music_player.ui.DDialog is the dialog. */
public interface AlertDialogHolder {
	/** Passed to setMultiChoiceItems: every item starts checked (compared by identity). */
	List SELECT_ALL = new ArrayList(0);

	/**
	 * Each listener type here has a single method, so a lambda or method reference can stand for
	 * it, as setOnClosed does with a Runnable.
	 */
	interface ShowListener {
		void onShow();
	}

	interface MultiChoiceListener {
		void onItemsChecked(int[] positions);
	}

	/** A button's click; false keeps the dialog open. */
	interface ClickHandler {
		/**
		 * Only setPositiveButtonHandler and its aliases setValidatedPositive and setConfirmButton
		 * take this type. The others take a plain OnClickListener, which has no return value to
		 * veto closing.
		 */
		boolean onClick(View view);
	}

	interface CancelListener {
		void onCancel();
	}

	interface DismissListener {
		void onDismiss();
	}

	interface ResultCallback {
		void onResult(String result);
	}

	AlertDialogHolder skipPlayerOverlay();
	AlertDialogHolder setPositiveButtonEnabled(int buttonTextResId, OnClickListener onClickListener, boolean isButtonEnabled);
	AlertDialogHolder setMessageRes(int messageResId);
	AlertDialogHolder setMessage(CharSequence message);
	AlertDialogHolder setCancelListener(CancelListener listener);
	AlertDialogHolder setPositiveButton(int buttonTextResId, OnClickListener onClickListener);
	/**
	 * Returns void, unlike setCancelButton, so it cannot be chained.
	 */
	void setNegativeButtonText(int textResId);
	AlertDialogHolder setItems(CharSequence[] items, OnItemClickListener itemClickListener);
	AlertDialogHolder requireCheckedItems();
	AlertDialogHolder showWithWidthMode(char adjustType);
	AlertDialogHolder blockCancel(boolean disableCancel);
	AlertDialogHolder setSingleChoiceItems(CharSequence[] items, OnItemClickListener itemClickListener, int checkedPosition);
	AlertDialogHolder addNeutralButton(int buttonTextResId, OnClickListener onClickListener);
	AlertDialogHolder setDismissCallback(DismissListener listener);
	AlertDialogHolder fitWidth(float maxMultiple);
	AlertDialogHolder showWithMaxSize(int margin, int height);
	AlertDialogHolder enableCustomBackground();
	AlertDialogHolder addImageButtons(ImageButton... buttons);
	AlertDialogHolder setPosition(int[] position);
	AlertDialogHolder setPositiveButtonHandler(int buttonTextResId, ClickHandler onClickHandler);
	AlertDialogHolder setContent(View content, boolean fillSpace);
	boolean isCreatedBy(Context context);
	AlertDialogHolder setOkButton(int okResId);
	AlertDialogHolder stayOpenOnItemClick();
	AlertDialogHolder show();
	boolean isCheckBoxChecked();
	boolean isDismissed();
	AlertDialogHolder setCancelButton(int cancelResId);
	AlertDialogHolder setGravity(int gravity);
	AlertDialogHolder setContentDelay(long millis);
	void dismiss();
	AlertDialogHolder useTintedBackground();
	AlertDialogHolder setThemeListener(ThemeManager.ThemeListener themeListener);
	AlertDialogHolder setCheckBoxText(int checkTextResId);
	/**
	 * Returns void, so it cannot sit inside a setter chain.
	 */
	void replaceItems(CharSequence[] items, int selectedPosition);
	/**
	 * Used by disableButtons together with getNegativeButton.
	 */
	Button getPositiveButton();
	void hidePositiveButton(boolean gone);
	void hideCheckBox();
	AlertDialogHolder replaceLayout(View view, int width, int height, int gravity);
	AlertDialogHolder setTypedItems(CharSequence[] items, OnItemClickListener listener, int checkedPosition, int[] types);
	AlertDialogHolder setFilledContent(View content);
	AlertDialogHolder setTopPadding(int top);
	AlertDialogHolder setOnItemLongClickListener(OnItemLongClickListener listener);
	AlertDialogHolder centerMessage(boolean center);
	AlertDialogHolder useCustomView(View view);
	AlertDialogHolder setNegativeButton(int cancelResId, OnClickListener onClickListener);
	AlertDialogHolder showFitted();
	AlertDialogHolder addContent(View content, boolean fillSpace, boolean insideScrollView);
	AlertDialogHolder setBackgroundColor(int bg);
	AlertDialogHolder setShowListener(ShowListener listener);
	AlertDialogHolder setTitle(CharSequence title);
	AlertDialogHolder setTitle(int titleResId);
	AlertDialogHolder setMultiChoiceItems(CharSequence[] items, List selectedItems);
	AlertDialogHolder setMenu(ItemMenu menu, OnItemClickListener itemClickListener, int checkedPosition);
	AlertDialogHolder showWithGravity(int gravity);
	AlertDialogHolder setLinkedMessage(CharSequence message, boolean linkify);
	AlertDialogHolder fitDefaultWidth();
	AlertDialogHolder hideSecondaryButtons();
	Button getNegativeButton();
	/**
	 * Pairs a positive button with MultiChoiceListener rather than a View click listener.
	 */
	AlertDialogHolder setMultiChoicePositiveButton(int buttonTextResId, MultiChoiceListener listener);
	AlertDialogHolder updateMessagePadding(int paddingBottom);
	/** An icon above the message. */
	AlertDialogHolder setIcon(int iconResId);
	/** How much the screen behind the dialog darkens (0 none, 1 black). */
	AlertDialogHolder setDimAmount(float amount);

	// The names that the callers use for the calls above.
	default AlertDialogHolder setPositive(int buttonTextResId, OnClickListener onClickListener) {
		// The aliases from here on forward one-to-one unless a comment names the argument they
		// change.
		return setPositiveButton(buttonTextResId, onClickListener);
	}

	default AlertDialogHolder setValidatedPositive(int buttonTextResId, ClickHandler onClickHandler) {
		return setPositiveButtonHandler(buttonTextResId, onClickHandler);
	}

	/** The positive button keeps the text it has (OK unless set) and runs the action. */
	default AlertDialogHolder setOnPositive(Runnable action) {
		// The lambda captures action and calls it only on a click. A null action is therefore
		// accepted here and fails with a NullPointerException only when the button is pressed.
		return setPositiveButton(0, (OnClickListener) v -> action.run());
	}

	default AlertDialogHolder onPositive(Runnable action) {
		return setOnPositive(action);
	}

	default AlertDialogHolder positiveButton(int okResId) {
		return setOkButton(okResId);
	}

	default AlertDialogHolder setNegative(int cancelResId) {
		return setCancelButton(cancelResId);
	}

	/**
	 * One-argument overload of the abstract setNegativeButton. It goes through setCancelButton, so
	 * no click listener is attached.
	 */
	default AlertDialogHolder setNegativeButton(int cancelResId) {
		return setCancelButton(cancelResId);
	}

	default AlertDialogHolder message(int messageResId) {
		return setMessageRes(messageResId);
	}

	default AlertDialogHolder setView(View content) {
		// The one-argument form always passes fillSpace false.
		return setContent(content, false);
	}

	default AlertDialogHolder setView(View content, boolean fillSpace) {
		return setContent(content, fillSpace);
	}

	default AlertDialogHolder message(CharSequence message) {
		return setMessage(message);
	}

	default AlertDialogHolder setTopSpacing(int top) {
		return setTopPadding(top);
	}

	default AlertDialogHolder addHeaderButtons(ImageButton... buttons) {
		return addImageButtons(buttons);
	}

	default AlertDialogHolder setOnThemeApply(ThemeManager.ThemeListener themeListener) {
		return setThemeListener(themeListener);
	}

	default AlertDialogHolder setOnClosed(Runnable action) {
		// The bound method reference action::run checks action for null when it is evaluated. A
		// null action therefore throws here, at setup, and not later on dismiss.
		return setDismissCallback(action::run);
	}

	default AlertDialogHolder setAnchor(int[] position) {
		return setPosition(position);
	}

	default AlertDialogHolder setSingleChoiceItems(CharSequence[] items, OnItemClickListener itemClickListener, int checkedPosition, int[] types) {
		// The four-argument overload with types forwards to setTypedItems, not to the abstract
		// three-argument setSingleChoiceItems.
		return setTypedItems(items, itemClickListener, checkedPosition, types);
	}

	/** The input dialogs that the floating theme editor opens: no re-stacking of the editor over them. */
	default AlertDialogHolder enableOption() {
		return skipPlayerOverlay();
	}

	default AlertDialogHolder display() {
		return show();
	}

	default AlertDialogHolder setCancelable(boolean cancelable) {
		// The sense is inverted: setCancelable(true) becomes blockCancel(false). cancelable and
		// setDismissible below invert the same way, so passing them blockCancel's own sense gives
		// the opposite result.
		return blockCancel(!cancelable);
	}

	default AlertDialogHolder cancelable(boolean cancelable) {
		return blockCancel(!cancelable);
	}

	default AlertDialogHolder setDismissible(boolean dismissible) {
		return blockCancel(!dismissible);
	}

	default AlertDialogHolder setSingleChoice(CharSequence[] items, OnItemClickListener itemClickListener, int checkedPosition) {
		return setSingleChoiceItems(items, itemClickListener, checkedPosition);
	}

	default AlertDialogHolder setOnChange(ThemeManager.ThemeListener themeListener) {
		return setThemeListener(themeListener);
	}

	default AlertDialogHolder setOnUpdate(ThemeManager.ThemeListener themeListener) {
		return setThemeListener(themeListener);
	}

	default AlertDialogHolder setThemer(ThemeManager.ThemeListener themeListener) {
		return setThemeListener(themeListener);
	}

	default boolean isShownIn(Context context) {
		return isCreatedBy(context);
	}

	default boolean isChecked() {
		return isCheckBoxChecked();
	}

	default boolean isExtraChecked() {
		return isCheckBoxChecked();
	}

	default AlertDialogHolder setCheckBox(int checkTextResId) {
		return setCheckBoxText(checkTextResId);
	}

	default AlertDialogHolder setCheckbox(int checkTextResId) {
		return setCheckBoxText(checkTextResId);
	}

	default AlertDialogHolder show(char adjustType) {
		return showWithWidthMode(adjustType);
	}

	default AlertDialogHolder showAs(char adjustType) {
		return showWithWidthMode(adjustType);
	}

	default AlertDialogHolder setStyle(char adjustType) {
		return showWithWidthMode(adjustType);
	}

	default AlertDialogHolder build() {
		// Does no work and shows nothing; it only lets a chain end on a named call.
		return this;
	}

	default AlertDialogHolder setConfirmButton(int buttonTextResId, ClickHandler onClickHandler) {
		return setPositiveButtonHandler(buttonTextResId, onClickHandler);
	}

	default AlertDialogHolder setCloseButton(int cancelResId) {
		return setCancelButton(cancelResId);
	}

	default AlertDialogHolder setNeutralButton(int buttonTextResId) {
		// Passes a null listener, so the button gets text only; what a click then does is left to
		// addNeutralButton.
		return addNeutralButton(buttonTextResId, null);
	}

	default AlertDialogHolder setNeutralButton(int buttonTextResId, OnClickListener onClickListener) {
		return addNeutralButton(buttonTextResId, onClickListener);
	}

	default AlertDialogHolder setAutoDismissDelay(long millis) {
		return setContentDelay(millis);
	}

	default AlertDialogHolder setOnDismiss(DismissListener listener) {
		return setDismissCallback(listener);
	}

	default AlertDialogHolder setMessageHtml(CharSequence message, boolean linkify) {
		return setLinkedMessage(message, linkify);
	}

	default AlertDialogHolder setCustomView(View content) {
		return setContent(content, false);
	}

	default AlertDialogHolder setCustomView(View content, boolean fillSpace) {
		return setContent(content, fillSpace);
	}

	/** Shows the dialog whose whole layout the view already is (setCustomViewPadding). */
	default AlertDialogHolder setContentView(View content) {
		// Unlike the two-argument overload below, this replaces the whole layout and shows at
		// once, so any setter called after it in a chain applies to a dialog that is already
		// showing.
		return useCustomView(content).show();
	}

	default AlertDialogHolder setContentView(View content, boolean fillSpace) {
		// Only sets the content through setContent and does not show the dialog.
		return setContent(content, fillSpace);
	}

	default void setPositiveHidden(boolean gone) {
		hidePositiveButton(gone);
	}

	default void setNegativeText(int textResId) {
		setNegativeButtonText(textResId);
	}

	default AlertDialogHolder setOnShowAction(ShowListener listener) {
		return setShowListener(listener);
	}

	default void updateItems(CharSequence[] items, int selectedPosition) {
		replaceItems(items, selectedPosition);
	}

	default AlertDialogHolder addTitleButtons(ImageButton... buttons) {
		return addImageButtons(buttons);
	}

	default AlertDialogHolder setWidthRatio(float maxMultiple) {
		return fitWidth(maxMultiple);
	}

	default AlertDialogHolder setOnItemLongClick(OnItemLongClickListener listener) {
		return setOnItemLongClickListener(listener);
	}

	default AlertDialogHolder hideButtons() {
		return hideSecondaryButtons();
	}

	// The update offer (app.update.SlidingWidget)
	default AlertDialogHolder setMessage(CharSequence message, boolean linkify) {
		return setLinkedMessage(message, linkify);
	}

	/** While a button's work runs: neither button can be pressed again. */
	default void disableButtons() {
		// Only disables. Nothing here enables the buttons again, so the caller re-enables each one
		// through its getter when the work ends.
		getPositiveButton().setEnabled(false);
		getNegativeButton().setEnabled(false);
	}

	default AlertDialogHolder setProgressMessage(int messageResId, CharSequence detail, boolean cancelable) {
		// cancelable is inverted for blockCancel as in setCancelable, and the holder returned is
		// whatever blockCancel returns.
		return setMessageRes(messageResId).blockCancel(!cancelable);
	}

	default AlertDialogHolder removeButtons() {
		// true is hidePositiveButton's gone flag. That call returns void, so the holder for the
		// chain comes from hideSecondaryButtons.
		hidePositiveButton(true);
		return hideSecondaryButtons();
	}

	// The names that PlayerOverlay uses.
	default AlertDialogHolder setMessage(int messageResId) {
		// An int argument picks this overload and is read as a string resource id, so a number
		// meant as text must first be turned into a CharSequence.
		return setMessageRes(messageResId);
	}

	default AlertDialogHolder setView(View content, boolean fillSpace, boolean insideScrollView) {
		// The three-argument setView goes to addContent, which also takes the scroll-view choice.
		// The one- and two-argument forms go to setContent.
		return addContent(content, fillSpace, insideScrollView);
	}

	/** The extra choice is the dialog's check box ("do not show again"). */
	default AlertDialogHolder setExtraButton(int checkTextResId) {
		return setCheckBoxText(checkTextResId);
	}

	/** The list stays open on a click, so that a picked item can be previewed before OK. */
	default AlertDialogHolder setWrapContent() {
		return stayOpenOnItemClick();
	}

	default AlertDialogHolder showAtGravity(int gravity) {
		return showWithGravity(gravity);
	}

	default AlertDialogHolder setItems(CharSequence[] items, OnItemClickListener itemClickListener, int checkedPosition) {
		// Adding a checked position makes this a single-choice list. The two-argument abstract
		// setItems takes no checked position.
		return setSingleChoiceItems(items, itemClickListener, checkedPosition);
	}

	default AlertDialogHolder setItems(ItemMenu menu, OnItemClickListener itemClickListener, int checkedPosition) {
		// An ItemMenu instead of an items array picks this overload, which goes to setMenu.
		return setMenu(menu, itemClickListener, checkedPosition);
	}

	/** The view in place of the dialog's whole layout: width, height (-3 or less keeps them) and gravity (below 0 keeps it). */
	default AlertDialogHolder setCustomViewPadding(View view, int width, int height, int gravity) {
		return replaceLayout(view, width, height, gravity);
	}

	default AlertDialogHolder setOkButton(int okResId, OnClickListener onClickListener) {
		return setPositiveButton(okResId, onClickListener);
	}

	/** Shows the dialog at most the screen's width less margin and its height less height. */
	default AlertDialogHolder setContentPadding(int margin, int height) {
		return showWithMaxSize(margin, height);
	}

	default AlertDialogHolder showDialog() {
		// Same as display: a plain show with no size or gravity mode.
		return show();
	}
}
