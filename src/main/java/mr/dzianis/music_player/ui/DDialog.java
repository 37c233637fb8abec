/*
 * Builds and shows a themed dialog on a plain Dialog inflated from one layout, with fluent setters
 * that return this so calls can be chained. The constructor inflates and wires the views and makes
 * this object the listener for button clicks and for the dialog's cancel, dismiss and show events.
 * When the context is a LifecycleOwner it also observes the lifecycle, so the dialog is dismissed
 * when its host is destroyed. Callers set the title, message, list, buttons or custom content,
 * then call a show variant, which registers the dialog with the app state, shows it and reapplies
 * its background. Dismissal from any path ends in releaseResources, which nulls every view and
 * listener, so view-touching methods must not be called after that.
 */
package mr.dzianis.music_player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.ui.PlayerOverlay;

import app.dialog.IconListAdapter;
import app.dialog.TextListAdapter;

import app.music.ui.LayoutIds;
import app.music.ui.SizeIds;
import app.music.ui.ViewIds;

import app.dialog.AlertDialogHolder;
import app.dialog.ItemMenu;

import app.diff.ThemeColors;
import app.diff.ThemeManager;
import app.diff.ThemeTints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.UiUtils;
import app.util.DensityUtils;
import app.util.LocaleHelper;
import app.util.ViewUtils;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;

/**
 * Themed dialog builder backed by a plain {@link Dialog}.
 */
public class DDialog
    implements
        AlertDialogHolder,
        OnClickListener,
        OnItemClickListener,
        OnItemLongClickListener,
        LifecycleEventObserver,
        OnCancelListener,
        OnDismissListener,
        OnShowListener,
        ThemeManager.ThemeListener {

  /**
   * Marks delayMillis as unset; showContentDelayed treats this and any other value below 1 as
   * "show content at once".
   */
  private final static int NO_DELAY = -1;
  private View rootView;
  private Dialog dialog;
  private Context context;
  /**
   * Hash of the creating context, taken at construction; it survives releaseResources (which nulls
   * context), so isCreatedBy still works after release.
   */
  private final int identityHash;
  private ShowListener showListener;
  private MultiChoiceListener multiChoiceListener;
  private OnClickListener positiveClickListener;
  private ClickHandler clickHandler;
  private OnItemClickListener itemClickListener;
  private OnItemLongClickListener itemLongClickListener;
  private ViewOutlineProvider outlineProvider;
  private TextView titleText, messageText;
  private LinearLayout buttonLayout;
  private Button positiveButton, negativeButton, neutralButton, extraButton;
  private CheckBox checkBox;
  private ViewGroup checkContainer, buttonContainer, contentView;
  private ScrollView contentScrollView;
  private ListView listView;
  /**
   * Set by requireCheckedItems; updateOkButton then enables the positive button only while at
   * least one list item is checked.
   */
  private boolean multiChoiceEnabled;
  /**
   * extraBottomPadding becomes the message's top padding when no title is shown; bottomPadding
   * becomes the bottom padding of fill-space content.
   */
  private int extraBottomPadding = 0, bottomPadding = 0;
  private boolean useCustomBackground = false;
  /**
   * Cleared by skipPlayerOverlay; while true and the context is ActivityMain, showing the dialog
   * calls PlayerOverlay.show.
   */
  private boolean activityPlayerButtonHook = true;
  private boolean hasCustomView = false, hasCustomColor = false;
  /**
   * cancelable mirrors the last blockCancel call and tells runAfterDelay whether it must block
   * cancelling for the click delay; keepOpenOnItemClick stops single-choice item clicks from
   * dismissing.
   */
  private boolean keepOpenOnItemClick = false, cancelable = true;
  private long delayMillis = NO_DELAY;
  private float cornerRadius;
  /**
   * positiveClicked is set by both the positive and the neutral button; together with
   * dismissOnCancel it suppresses the dismiss listener in onDismissed.
   */
  private boolean dismissOnExtra = true, dismissOnNeutral = true, positiveClicked = false,
      negativeClicked = false, dismissOnCancel = false;
  private CancelListener cancelListener;
  private DismissListener dismissListener;
  private int backgroundColor;
  /**
   * destroyed is set when the host lifecycle is already destroyed at construction or the activity
   * is finishing at show time; the show variants and several setters then return without acting.
   */
  private boolean destroyed = false, dismissed = false;
  private ThemeManager.ThemeListener themeListener;
  private OnClickListener negativeClickListener, neutralClickListener, extraClickListener;

  public DDialog(Context context) {
    this.context = context;
    // Hash taken now because context is nulled on release.
    identityHash = context.hashCode();
    // The observer is added only while the lifecycle is not yet DESTROYED; otherwise the dialog is
    // marked destroyed at once, so later show calls do nothing.
    if (context instanceof LifecycleOwner) {
      final Lifecycle lifecycle = ((LifecycleOwner) context).getLifecycle();
      if (lifecycle.getCurrentState() != Lifecycle.State.DESTROYED) {
        lifecycle.addObserver(this);
      } else {
        destroyed = true;
      }
    }
    // Views are inflated even for a destroyed host, so setters called before show find non-null
    // fields.
    initViews(context);
  }

  @Override
  public AlertDialogHolder skipPlayerOverlay() {
    // Makes notifyActivityShown skip PlayerOverlay.show for this dialog.
    activityPlayerButtonHook = false;
    return this;
  }

  @Override
  public void onStateChanged(final LifecycleOwner owner, final Lifecycle.Event event) {
    if (event == Lifecycle.Event.ON_DESTROY) {
      owner.getLifecycle().removeObserver(this);
      // Local copy is needed because onDismiss ends in releaseResources, which sets this.dialog to
      // null before dismiss is called.
      final Dialog dialog = this.dialog;
      if (dialog != null) {
        // onDismiss runs first and detaches the dismiss listener, so the following dialog.dismiss
        // does not call onDismiss a second time.
        onDismiss(dialog);
        dialog.dismiss();
      }
    }
  }

  @Override
  public AlertDialogHolder setPositiveButtonEnabled(
      final int buttonTextResId,
      final OnClickListener onClickListener,
      final boolean isButtonEnabled
  ) {
    // The enabled state is set before showButton, which leaves it untouched; at show time
    // updateOkButton can still override it when requireCheckedItems was used.
    positiveButton.setEnabled(isButtonEnabled);
    return setPositiveButton(buttonTextResId, onClickListener);
  }

  @Override
  public AlertDialogHolder setMessageRes(final int messageResId) {
    return setMessage(LocaleHelper.getString(context, messageResId));
  }

  @Override
  public AlertDialogHolder setMessage(final CharSequence message) {
    return setMessageText(message, false);
  }

  @Override
  public AlertDialogHolder setCancelListener(final CancelListener listener) {
    cancelListener = listener;
    return this;
  }

  @Override
  public AlertDialogHolder setPositiveButton(final int buttonTextResId, final OnClickListener onClickListener) {
    // The three positive-button handlers exclude each other: setting one clears the other two, and
    // onButtonClick uses the listener, else the handler.
    positiveClickListener = onClickListener;
    clickHandler = null;
    multiChoiceListener = null;
    return showButton(positiveButton, buttonTextResId);
  }

  @Override
  public void setNegativeButtonText(final int textResId) {
    negativeButton.setText(textResId);
  }

  @Override
  public AlertDialogHolder setItems(
      final CharSequence[] items,
      final OnItemClickListener itemClickListener
  ) {
    // Items are copied into a new ArrayList; allowSelect is false and checkedPosition -1, so no
    // row starts checked, though the list still uses single-choice mode.
    return setListItems(new ArrayList<>(Arrays.asList(items)), itemClickListener, false, -1, null);
  }

  @Override
  public AlertDialogHolder requireCheckedItems() {
    // Only takes effect through updateOkButton, at show time and after each multi-choice item
    // click.
    multiChoiceEnabled = true;
    return this;
  }

  @Override
  public AlertDialogHolder showWithWidthMode(final char adjustType) {
    // Only the 'm' adjust type changes the width; any other character just shows the dialog.
    if (destroyed) return this;
    final Window window = getDialogWindow();
    if (window == null) return this;
    if (adjustType == 'm') {
      final WindowManager.LayoutParams params = window.getAttributes();
      // With a null frame computeWidth uses the display size, so in landscape the width is capped
      // at 1.33 times the height.
      params.width = computeWidth(null);
      window.setAttributes(params);
    }
    return show();
  }

  @Override
  public AlertDialogHolder blockCancel(final boolean disableCancel) {
    // Remembered so runAfterDelay knows whether cancelling must be blocked and restored around a
    // delayed click.
    cancelable = !disableCancel;
    dialog.setCanceledOnTouchOutside(!disableCancel);
    dialog.setCancelable(!disableCancel);
    return this;
  }

  @Override
  public AlertDialogHolder setSingleChoiceItems(
      final CharSequence[] items,
      final OnItemClickListener itemClickListener,
      final int checkedPosition) {
    return setListItems(new ArrayList<>(Arrays.asList(items)), itemClickListener, true, checkedPosition, null);
  }

  @Override
  public AlertDialogHolder addNeutralButton(final int buttonTextResId, final OnClickListener onClickListener) {
    return setNeutralButton(buttonTextResId, onClickListener, true);
  }

  @Override
  public AlertDialogHolder setDismissCallback(final DismissListener listener) {
    return setDismissListener(listener, false);
  }

  @Override
  public AlertDialogHolder fitWidth(final float maxMultiple) {
    if (destroyed) return this;
    final Window window = getDialogWindow();
    if (window == null) return this;
    final WindowManager.LayoutParams params = window.getAttributes();
    final View decorView = window.getDecorView();
    final int leftPadding = decorView.getPaddingLeft(), rightPadding = decorView.getPaddingRight();
    // A negative share means the default 0.4, which is what fitDefaultWidth passes.
    final float multiple = maxMultiple < 0 ? .4f : maxMultiple;
    final int max = UiUtils.getMinScreenSize(context);
    // da is 16dp in pixels and db is 48dp; at density 2 they are 32 and 96.
    final int da = (int)(16 * DensityUtils.getDensity());
    final int db = da * 3;
    final View b = buttonContainer;
    int min = 0;
    if (b != null && b.getVisibility() == View.VISIBLE) {
      // measure(0, 0) passes UNSPECIFIED for both axes, so the button row reports its natural
      // width; side padding and two da margins are added to it.
      b.measure(0, 0);
      min = b.getMeasuredWidth() + (leftPadding + rightPadding + 2 * da);
    }
    // widest of the buttons row and the list items (or a default width), capped at the screen,
    // but never narrower than the given share of the screen
    final ListView la = listView;
    // When the list is visible the width is its widest row plus 48dp; otherwise it is a default of
    // 333dp.
    final int contentWidth = la != null && la.getVisibility() == View.VISIBLE
        ? measureMaxWidth(context, la.getAdapter()) + db
        : (int)(333 * DensityUtils.getDensity());
    // With max 1080, share 0.4 (432), buttons needing 600 and content 800, the width is max(432,
    // min(800, 1080)) = 800; content of 2000 is capped at 1080, and content of 300 is raised to
    // 432.
    params.width = Math.max((int)(max * multiple), Math.min(Math.max(min, contentWidth), max));
    window.setAttributes(params);
    return this;
  }

  @Override
  public AlertDialogHolder showWithMaxSize(final int margin, final int height) {
    // Only acts when the root is a DBLinearLayout; otherwise the dialog is shown unchanged.
    if (rootView instanceof DBLinearLayout) {
      final DBLinearLayout root = (DBLinearLayout)rootView;
      final Window window = getDialogWindow();
      if (window != null) {
        final Rect i = new Rect();
        final View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(i);
        // With a 1080x2340 visible frame the width is 1080; subtracting a margin of 40 and decor
        // paddings of 8 and 8 gives a max width of 1024.
        final int width = computeWidth(i);
        root.setMaxWidth(width - margin - decorView.getPaddingLeft() - decorView.getPaddingRight());
        // Max height is the visible frame's height minus the caller's height and the decor's
        // vertical padding.
        root.setMaxHeight(i.height() - height - decorView.getPaddingTop() - decorView.getPaddingBottom());
      }
    }
    return show();
  }

  @Override
  public AlertDialogHolder enableCustomBackground() {
    useCustomBackground = true;
    return this;
  }

  @Override
  public AlertDialogHolder addImageButtons(final ImageButton... buttons) {
    // Each image button is added as a 48dp square at the end of the button row; null entries are
    // skipped.
    final int size = DensityUtils.scaleInt(48);
    for (final ImageButton button : buttons) {
      if (button == null) continue;
      buttonLayout.addView(button, size, size);
    }
    return this;
  }

  public AlertDialogHolder updateMessagePadding(final int paddingBottom) {
    // Top padding is 0 under a visible title, else extraBottomPadding; a paddingBottom of -1 or
    // less keeps the current bottom padding.
    final int pt = titleText.getVisibility() == View.VISIBLE ? 0 : extraBottomPadding;
    messageText.setPadding(messageText.getPaddingLeft(),
        pt,
        messageText.getPaddingRight(),
        paddingBottom > -1 ? paddingBottom : messageText.getPaddingBottom());
    return this;
  }

  @Override
  public AlertDialogHolder setPosition(final int[] position) {
    final Window window = getDialogWindow();
    if (window != null) {
      final WindowManager.LayoutParams params = window.getAttributes();
      // Top-left gravity makes x and y offsets from the window's top-left corner.
      params.gravity = Gravity.TOP | Gravity.LEFT;
      params.x = position[0];
      params.y = position[1];
    }
    return this;
  }

  @Override
  public AlertDialogHolder setPositiveButtonHandler(final int buttonTextResId, final ClickHandler onClickHandler) {
    // Unlike a plain listener, the handler's return value decides whether the click dismisses the
    // dialog.
    clickHandler = onClickHandler;
    positiveClickListener = null;
    multiChoiceListener = null;
    return showButton(positiveButton, buttonTextResId);
  }

  /**
   * Handles a button click after the delay set up in onClick; every path not returning early ends
   * in dismissDialog.
   */
  public void onButtonClick(final View v) {
    final int id = v.getId();
    if (id == ViewIds.positiveButton) {
      positiveClicked = true;
      if (positiveClickListener != null) {
        positiveClickListener.onClick(v);
      }
      else if (clickHandler != null) {
        // A handler returning false keeps the dialog open and also skips the multi-choice
        // callback.
        if (!clickHandler.onClick(v)) return;
      }
      // Because each positive setter clears the others, only setMultiChoicePositiveButton leaves a
      // multiChoiceListener here; it gets the checked positions in ascending order.
      if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
        if (multiChoiceListener != null) {
          multiChoiceListener.onItemsChecked(getCheckedPositions());
        }
      }
    } else if (id == ViewIds.negativeButton) {
      negativeClicked = true;
      if (negativeClickListener != null) {
        negativeClickListener.onClick(v);
      } else {
        // With no negative listener the button acts as a cancel, notifying cancelListener before
        // the dialog is dismissed below.
        onCancel(dialog);
      }
    } else if (id == ViewIds.neutralButton) {
      // The neutral button also counts as a positive click, so with dismissOnCancel set it
      // suppresses the dismiss listener.
      positiveClicked = true;
      if (neutralClickListener != null) {
        neutralClickListener.onClick(v);
      }
      // Keeps the dialog open when the neutral button was set with dismissOnClick false.
      if (!dismissOnNeutral) return;
    } else if (id == ViewIds.extraButton) {
      if (extraClickListener != null) {
        extraClickListener.onClick(v);
      }
      if (!dismissOnExtra) return;
    }
    dismissDialog();
  }

  @Override
  public AlertDialogHolder setContent(final View content, final boolean fillSpace) {
    // Content goes inside the scroll view, replacing the message text.
    return addContent(content, fillSpace, true);
  }

  /**
   * With dismissOnCancel true, the listener is skipped when the dialog closes after a positive or
   * neutral click; setDismissCallback passes false, so it always fires.
   */
  public AlertDialogHolder setDismissListener(
      final DismissListener listener,
      final boolean dismissOnCancel
  ) {
    dismissListener = listener;
    this.dismissOnCancel = dismissOnCancel;
    return this;
  }

  @Override
  public boolean isCreatedBy(final Context context) {
    // Compares hash codes only, so it still answers after release; a null context is never a
    // match.
    return context != null && context.hashCode() == identityHash;
  }

  @Override
  public AlertDialogHolder setIcon(final int iconResId) {
    // The icon is drawn above the message text as its top compound drawable, at its intrinsic
    // size.
    messageText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconResId, 0, 0);
    return this;
  }

  @Override
  public AlertDialogHolder setDimAmount(final float amount) {
    final Window window = getDialogWindow();
    if (window != null) {
      window.setDimAmount(amount);
    }
    return this;
  }

  @Override
  public AlertDialogHolder setOkButton(final int okResId) {
    // A null listener still dismisses the dialog on click, since onButtonClick falls through to
    // dismissDialog.
    return setPositiveButton(okResId, null);
  }

  @Override
  public AlertDialogHolder stayOpenOnItemClick() {
    keepOpenOnItemClick = true;
    return this;
  }

  @Override
  public AlertDialogHolder show() {
    return showDialog(false, -1);
  }

  /**
   * Strips backgrounds from the root and all its ancestors, then gives the decor view the colour
   * and the rounded outline.
   */
  public void resetBackground(final int bg) {
    clearBackgrounds(rootView);
    setWindowBackground(bg, true);
  }

  @Override
  public boolean isCheckBoxChecked() {
    // True only while the check row is visible and the box is checked; false after release, when
    // the fields are null.
    return ViewUtils.isVisible(checkContainer) && checkBox != null && checkBox.isChecked();
  }

  @Override
  public boolean isDismissed() {
    return dismissed;
  }

  @Override
  public AlertDialogHolder setCancelButton(final int cancelResId) {
    // A null listener makes the button cancel the dialog, see onButtonClick.
    return setNegativeButton(cancelResId, null);
  }

  @Override
  public AlertDialogHolder setGravity(final int gravity) {
    final Window window = getDialogWindow();
    if (window != null) {
      int lx = gravity;
      // On phones START and END are swapped into absolute sides: END becomes LEFT and START
      // becomes RIGHT. The first step clears END's relative flag, so the START test cannot match
      // the value it just produced.
      if (UiUtils.isPhone(window.getContext())) {
        if ((lx & Gravity.END) == Gravity.END) {
          lx = (lx & (~Gravity.END)) | Gravity.LEFT;
        }
        if ((lx & Gravity.START) == Gravity.START) {
          lx = (lx & (~Gravity.START)) | Gravity.RIGHT;
        }
      }
      final WindowManager.LayoutParams params = window.getAttributes();
      params.gravity = lx;
      window.setAttributes(params);
    }
    return this;
  }

  public AlertDialogHolder setCursorItems(
      final List iconList,
      final List textList,
      final OnItemClickListener itemClickListener,
      final int checkedPosition) {
    // Choice mode is NONE here, so checkedPosition is passed only to IconListAdapter and the
    // ListView itself checks nothing.
    listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    final IconListAdapter la = new IconListAdapter(context, iconList, textList, checkedPosition);
    listView.setAdapter(la);
    this.itemClickListener = itemClickListener;
    showListView();
    return this;
  }

  @Override
  public AlertDialogHolder setContentDelay(final long millis) {
    // Values below 1 disable the delayed reveal in showContentDelayed.
    delayMillis = millis;
    return this;
  }

  @Override
  public void dismiss() {
    // The dismissed flag is set even for a destroyed host, so isDismissed reports true although
    // nothing is dismissed.
    dismissed = true;
    if (destroyed) return;
    dismissDialog();
  }

  @Override
  public AlertDialogHolder useTintedBackground() {
    // Marks the dialog as custom-coloured, which stops onThemeChanged from retinting the title and
    // message and from replacing the background.
    setCustomColor(2008488988);
    return this;
  }

  public AlertDialogHolder setNeutralButton(
      final int buttonTextResId,
      final OnClickListener onClickListener,
      final boolean dismissOnClick
  ) {
    neutralClickListener = onClickListener;
    // With dismissOnClick false a neutral click runs its listener and leaves the dialog open.
    dismissOnNeutral = dismissOnClick;
    return showButton(neutralButton, buttonTextResId);
  }

  @Override
  public AlertDialogHolder setThemeListener(final ThemeManager.ThemeListener themeListener) {
    this.themeListener = themeListener;
    return this;
  }

  /**
   * Returns the widest natural width among all adapter rows, 0 for an empty adapter. Rows are
   * built from last to first, each reusing the previous view as convertView, with a throwaway
   * FrameLayout as parent; min actually holds the running maximum.
   */
  private static int measureMaxWidth(
      final Context context,
      final Adapter adapter
  ) {
    final FrameLayout la = new FrameLayout(context);
    int min = 0;
    View view = null;
    for (int i = adapter.getCount(); i-- > 0; ) {
      view = adapter.getView(i, view, la);
      view.measure(0, 0);
      final int viewWidth = view.getMeasuredWidth();
      if (viewWidth > min) {
        min = viewWidth;
      }
    }
    return min;
  }

  public AlertDialogHolder showDialog(
      final boolean noActivityUi,
      final int gravity
  ) {
    final Dialog dialog = this.dialog;
    final Context the = context;
    // Does nothing for a destroyed host or after release, when dialog and context are null.
    if (destroyed || dialog == null || the == null) {
      return this;
    }
    // The window becomes a TYPE_SYSTEM_ALERT window so it can appear without an activity.
    if (noActivityUi) {
      final Window window = dialog.getWindow();
      if (window != null) {
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
      }
    }
    // A finishing activity gets no dialog: resources are released and the dialog is marked
    // destroyed instead.
    if (the instanceof Activity && ((Activity)the).isFinishing()) {
      cancelAndRelease();
    } else {
      // Registered with app state before showing; releaseResources removes it again. Background,
      // delayed content and OK state are applied after show, once the dialog window is showing.
      App.instance().getAppState().addDialog(this);
      dialog.show();
      notifyActivityShown();
      resetBackground(backgroundColor);
      showContentDelayed();
      // Sets the initial enabled state of the positive button from any preselected items.
      updateOkButton();
    }
    return this;
  }

  @Override
  public AlertDialogHolder setCheckBoxText(final int checkTextResId) {
    // A resource id of 0 or less is ignored, so the check row stays hidden.
    if (checkTextResId > 0) {
      checkBox.setText(checkTextResId);
      checkContainer.setVisibility(View.VISIBLE);
    }
    return this;
  }

  @Override
  public void replaceItems(final CharSequence[] items, final int selectedPosition) {
    final ListView lv = listView;
    if (lv == null) return;
    final Adapter adapter = lv.getAdapter();
    // Only lists backed by a TextListAdapter are refilled; icon lists are left untouched.
    if (adapter instanceof TextListAdapter) {
      final ArrayAdapter a = (TextListAdapter)adapter;
      a.clear();
      a.addAll(items);
      // Checked state is cleared and reapplied only in single- or multi-choice lists; a
      // selectedPosition of -1 leaves nothing checked.
      if (listView.getChoiceMode() != ListView.CHOICE_MODE_NONE) {
        listView.clearChoices();
        if (selectedPosition > -1) {
          listView.setItemChecked(selectedPosition, true);
        }
      }
    }
  }

  @Override
  public Button getPositiveButton() {
    return positiveButton;
  }

  @Override
  public void hidePositiveButton(final boolean gone) {
    positiveButton.setVisibility(gone ? View.GONE : View.VISIBLE);
  }

  @Override
  public void hideCheckBox() {
    if (checkContainer != null) {
      checkContainer.setVisibility(View.GONE);
    }
  }

  @Override
  public AlertDialogHolder replaceLayout(
      final View view,
      final int width,
      final int height,
      final int gravity
  ) {
    // Full-screen mode removes the whole root layout from its parent and puts the given view in
    // its place.
    return attachCustomView(true, view, width, height, gravity);
  }

  @Override
  public AlertDialogHolder setTypedItems(
      final CharSequence[] items,
      final OnItemClickListener listener,
      final int checkedPosition,
      final int[] types
  ) {
    return setListItems(new ArrayList<>(Arrays.asList(items)), listener, true, checkedPosition, types);
  }

  @Override
  public AlertDialogHolder setFilledContent(final View content) {
    return setContent(content, true);
  }

  @Override
  public AlertDialogHolder setTopPadding(final int top) {
    // Only the top padding of the root layout changes.
    rootView.setPadding(rootView.getPaddingLeft(),
        top,
        rootView.getPaddingRight(),
        rootView.getPaddingBottom());
    return this;
  }

  @Override
  public AlertDialogHolder setOnItemLongClickListener(final OnItemLongClickListener listener) {
    itemLongClickListener = listener;
    return this;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    if (this.dialog != null) {
      // The listener is detached first, so the dialog notifies cancelListener at most once even if
      // cancel paths repeat.
      this.dialog.setOnCancelListener(null);
    }
    if (cancelListener != null) {
      cancelListener.onCancel();
    }
  }

  @Override
  public void onClick(final View view) {
    // Every button click runs about 99 ms later through runAfterDelay, with cancelling blocked
    // until then.
    runAfterDelay(view, new Runnable() {

      @Override
      public void run() {
        onButtonClick(view);
      }
    });
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    // Detaching first keeps onDismissed to a single run.
    if (this.dialog != null) {
      this.dialog.setOnDismissListener(null);
    }
    onDismissed();
  }

  @Override
  public void onItemClick(
      final AdapterView<?> parent,
      final View view,
      final int position,
      final long id) {
    if (view == null) return;
    // Multi-choice clicks run at once so the checked count and the OK button update without delay;
    // other clicks are delayed like buttons.
    if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
      handleItemClick(parent, view, position, id);
      return;
    }
    runAfterDelay(view, new Runnable() {

      @Override
      public void run() {
        handleItemClick(parent, view, position, id);
      }
    });
  }

  @Override
  public boolean onItemLongClick(
      final AdapterView<?> parent,
      final View view,
      final int position,
      final long id) {
    // Without a listener the long click is not consumed.
    return itemLongClickListener != null
        ? itemLongClickListener.onItemLongClick(parent, view, position, id)
        : false;
  }

  @Override
  public void onShow(DialogInterface dialog) {
    if (this.dialog != null) {
      // One-shot: the show listener is detached before it fires.
      this.dialog.setOnShowListener(null);
    }
    if (showListener != null) {
      showListener.onShow();
    }
  }

  @Override
  public AlertDialogHolder centerMessage(final boolean center) {
    messageText.setTextAlignment(center ? View.TEXT_ALIGNMENT_CENTER : View.TEXT_ALIGNMENT_INHERIT);
    return this;
  }

  @Override
  public AlertDialogHolder useCustomView(final View view) {
    if (destroyed) return this;
    // hasCustomView is set before resetBackground, so the decor gets no rounded outline and later
    // theme changes leave the window background alone.
    hasCustomView = true;
    resetBackground(backgroundColor);
    if (view == null) return this;
    // Backgrounds of the custom view's parent and all its ancestors are cleared so only the custom
    // view's own background shows.
    final ViewParent parent = view.getParent();
    if (parent instanceof View) {
      clearBackgrounds((View)parent);
    }
    return this;
  }

  @Override
  public AlertDialogHolder setNegativeButton(final int cancelResId, final OnClickListener onClickListener) {
    negativeClickListener = onClickListener;
    return showButton(negativeButton, cancelResId);
  }

  @Override
  public AlertDialogHolder showFitted() {
    return show().fitDefaultWidth();
  }

  @Override
  public AlertDialogHolder addContent(
      final View content,
      final boolean fillSpace,
      final boolean insideScrollView
  ) {
    // Scroll mode swaps the message text for the content; fillSpace gives the content
    // bottomPadding. Otherwise the content goes into the root at index 1, full width, height 0 and
    // weight 1, so it takes the leftover height.
    if (insideScrollView) {
      contentScrollView.removeView(messageText);
      contentScrollView.addView(content);
      if (content != null) {
        content.setPadding(content.getPaddingLeft(),
            content.getPaddingTop(),
            content.getPaddingRight(),
            fillSpace ? bottomPadding : content.getPaddingBottom());
      }
      contentScrollView.setVisibility(View.VISIBLE);
    } else {
      ((ViewGroup)rootView).addView(content, 1, new LinearLayout.LayoutParams(-1, 0, 1));
    }
    return this;
  }

  @Override
  public AlertDialogHolder setBackgroundColor(final int bg) {
    // Stored only; applied at the next show or resetBackground, and a theme change can overwrite
    // it unless a custom colour was set.
    backgroundColor = bg;
    return this;
  }

  @Override
  public AlertDialogHolder setShowListener(final ShowListener listener) {
    showListener = listener;
    return this;
  }

  @Override
  public AlertDialogHolder setTitle(final CharSequence title) {
    // A null title is ignored and the title stays hidden; a visible title makes the message's top
    // padding 0.
    if (title != null) {
      titleText.setText(title);
      titleText.setVisibility(View.VISIBLE);
      updateMessagePadding(-1);
    }
    return this;
  }

  @Override
  public AlertDialogHolder setMultiChoiceItems(
      final CharSequence[] items,
      final List selectedItems
  ) {
    // SELECT_ALL is matched by reference, so an equal but distinct list counts as an ordinary
    // selection.
    final boolean selectAll = (selectedItems == SELECT_ALL);
    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    final TextListAdapter la = new TextListAdapter(context, 1, items, null);
    listView.setAdapter(la);
    if (selectAll) {
      for (int i = items.length; i-- > 0; ) {
        listView.setItemChecked(i, true);
      }
    }
    else if (selectedItems != null) {
      // Entries are item positions; the raw list is cast to integers, so other element types fail
      // here.
      for (final int x : (List<Integer>)selectedItems) {
        listView.setItemChecked(x, true);
      }
    }
    showListView();
    return this;
  }

  @Override
  public AlertDialogHolder setMenu(
      final ItemMenu menu,
      final OnItemClickListener itemClickListener,
      final int checkedPosition
  ) {
    return setCursorItems(menu.icons, menu.titles, itemClickListener, checkedPosition);
  }

  @Override
  public AlertDialogHolder showWithGravity(final int gravity) {
    // Gravity is applied before showing and the fitted width after, via showFitted.
    return setGravity(gravity).showFitted();
  }

  @Override
  public AlertDialogHolder setLinkedMessage(final CharSequence message, final boolean linkify) {
    return setMessageText(message, linkify);
  }

  @Override
  public AlertDialogHolder fitDefaultWidth() {
    // -1 selects the default 0.4 share of the smaller screen side in fitWidth.
    return fitWidth(-1);
  }

  @Override
  public AlertDialogHolder hideSecondaryButtons() {
    negativeButton.setVisibility(View.GONE);
    extraButton.setVisibility(View.GONE);
    return this;
  }

  @Override
  public Button getNegativeButton() {
    return negativeButton;
  }

  @Override
  public AlertDialogHolder setMultiChoicePositiveButton(
      final int buttonTextResId,
      final MultiChoiceListener listener
  ) {
    // Only this setter keeps a multiChoiceListener, because every other positive setter clears it.
    multiChoiceListener = listener;
    clickHandler = null;
    positiveClickListener = null;
    return showButton(positiveButton, buttonTextResId);
  }

  @Override
  public void onThemeChanged(ThemeColors tc, int cm, int color) {
    // Theme changes are ignored once the host is destroyed or the dialog dismissed, since the
    // views may already be null.
    if (destroyed || dismissed) return;
    // In custom-background mode nothing is tinted; only the window colour is reapplied, and only
    // without a custom view.
    if (useCustomBackground) {
      if (!hasCustomView) {setWindowBackground(backgroundColor, false);}
      return;
    }
    final int linkColor = tc.getColor(11);
    // The list selector is set to transparent on every theme change.
    listView.setSelector(android.R.color.transparent);
    if (!hasCustomColor) {
      ThemeTints.setTextColorIfEnabled(tc, cm, 28, titleText);
      ThemeTints.setTextColorIfEnabled(tc, cm, 29, messageText);
    }
    messageText.setLinkTextColor(linkColor);
    ThemeTints.setScrollbarTint(tc, cm, contentScrollView);
    ThemeTints.setScrollbarTint(tc, cm, listView);
    if (ViewUtils.isVisible(checkContainer)) {
      ThemeTints.tintCheckBoxes(tc, 29, checkBox);
    }
    ThemeTints.tintTextByFlag(tc, cm, true, positiveButton, neutralButton);
    ThemeTints.tintTextByFlag(tc, cm, false, negativeButton, extraButton);
    ThemeTints.applyButtonStyles(tc, cm, negativeButton, extraButton, positiveButton, neutralButton);
    // The theme's dialog colour is stored in backgroundColor so the next resetBackground uses it;
    // a custom colour wins over the theme.
    if (ThemeTints.isAnyOf(cm, 27) && !hasCustomColor) {
      final int dialogColor = tc.getColor(27);
      backgroundColor = dialogColor;
      if (!hasCustomView) {setWindowBackground(dialogColor, false);}
    }
    // Refreshing the adapter rebinds visible rows so they pick up the new colours.
    if (ViewUtils.isVisible(listView)) {
      final Adapter adapter = listView.getAdapter();
      if (adapter instanceof BaseAdapter) {
        ((BaseAdapter)adapter).notifyDataSetChanged();
      }
    }
    // The caller's theme listener runs last, after the dialog's own views are updated.
    if (themeListener != null) {themeListener.onThemeChanged(tc, cm, color);}
  }

  @Override
  public AlertDialogHolder setTitle(final int titleResId) {
    return setTitle(LocaleHelper.getString(context, titleResId));
  }

  private void onDismissed() {
    // Order matters: the keyboard is hidden and the listener called before releaseResources nulls
    // context and dismissListener.
    dismissed = true;
    hideSoftInput();
    if (dismissListener != null) {
      // Skipped only when a positive or neutral click happened and dismissOnCancel was set; for
      // example, OK with setDismissListener(l, true) skips l, while Cancel still calls it.
      if (!(positiveClicked && dismissOnCancel)) {
        dismissListener.onDismiss();
      }
    }
    releaseResources();
  }

  private AlertDialogHolder setMessageText(final CharSequence message, final boolean linkify) {
    // The message's parent is made visible as well, since addContent may have hidden the message
    // inside it; linkify adds LinkMovementMethod so links in the text can be clicked.
    messageText.setText(message);
    if (linkify) {
      messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }
    messageText.setVisibility(View.VISIBLE);
    ((View)messageText.getParent()).setVisibility(View.VISIBLE);
    updateMessagePadding(-1);
    return this;
  }

  private AlertDialogHolder setListItems(
      final ArrayList textList,
      final OnItemClickListener itemClickListener,
      final boolean allowSelect,
      final int checkedPosition,
      final int[] types
  ) {
    // Single-choice mode is used even when allowSelect is false; the adapter gets a different mode
    // value for each case.
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    final TextListAdapter la = new TextListAdapter(context,
        allowSelect ? 2 : 3,
        textList,
        types);
    listView.setAdapter(la);
    // Nothing is checked when selection is off or checkedPosition is -1.
    if (allowSelect && checkedPosition > -1) {
      listView.setItemChecked(checkedPosition, true);
    }
    this.itemClickListener = itemClickListener;
    showListView();
    return this;
  }

  private AlertDialogHolder attachCustomView(
      final boolean fullScreen,
      final View child,
      final int parentWidth,
      final int parentHeight,
      final int gravity
  ) {
    if (destroyed) return this;
    final ViewGroup r;
    // Full-screen mode replaces the whole root; otherwise the title, message scroll view and list
    // are removed, the button row stays, and the child goes first, at index 0.
    if (fullScreen) {
      r = (ViewGroup)rootView.getParent();
      r.removeView(rootView);
    } else {
      r = (ViewGroup)rootView;
      r.removeView(titleText);
      r.removeView(contentScrollView);
      r.removeView(listView);
    }
    r.addView(child, 0);
    // A width or height of -3 or less and a negative gravity mean "leave as is"; -1 and -2 pass
    // through as MATCH_PARENT and WRAP_CONTENT.
    if (parentWidth > -3 || parentHeight > -3 || gravity > -1) {
      final ViewGroup.LayoutParams params = child.getLayoutParams();
      if (parentWidth > -3) {
        params.width = parentWidth;
      }
      if (parentHeight > -3) {
        params.height = parentHeight;
      }
      if (gravity > -1) {
        // The cast follows the parent: the root's original container in full-screen mode, the root
        // LinearLayout otherwise.
        if (fullScreen) {
          ((FrameLayout.LayoutParams)params).gravity = gravity;
        } else {
          ((LinearLayout.LayoutParams)params).gravity = gravity;
        }
      }
      child.setLayoutParams(params);
    }
    return this;
  }

  private void showListView() {
    listView.setVisibility(View.VISIBLE);
    // Item clicks and long clicks both route through this dialog, which forwards them to the
    // stored listeners.
    listView.setOnItemClickListener(this);
    listView.setOnItemLongClickListener(this);
  }

  private void setWindowBackground(final int bg, final boolean isParent) {
    final View decorView = getDecorView();
    if (decorView != null) {
      if (isParent) {
        // The rounded outline is set only on the resetBackground path; theme changes only recolour
        // the decor.
        decorView.setOutlineProvider(getOutlineProvider());
      }
      decorView.setBackgroundColor(bg);
    }
  }

  private void notifyActivityShown() {
    // Skipped after skipPlayerOverlay or when the context is not ActivityMain.
    if (activityPlayerButtonHook && context instanceof ActivityMain) {
      PlayerOverlay.show((ActivityMain)context);
    }
  }

  private void updateOkButton() {
    if (multiChoiceEnabled) {
      // With zero checked items the positive button is disabled; without requireCheckedItems the
      // button is left alone.
      positiveButton.setEnabled(listView.getCheckedItemCount() > 0);
    }
  }

  private void showContentDelayed() {
    // Content is made INVISIBLE, keeping its layout space, and shown after delayMillis; the static
    // accessor returns null after release, and then nothing happens.
    if (delayMillis < 1) return;
    contentView.setVisibility(View.INVISIBLE);
    contentView.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            final ViewGroup cv = getContentView(DDialog.this);
            if (cv != null) {
              cv.setVisibility(View.VISIBLE);
            }
          }
        }, delayMillis);
  }

  private void releaseResources() {
    // Detaches everything that could call back into this object, then drops all views and
    // listeners; after this only flags and identityHash remain usable.
    unregisterLifecycle();
    if (dialog != null) {
      dialog.setOnShowListener(null);
      dialog.setOnCancelListener(null);
      dialog.setOnDismissListener(null);
    }
    App.instance().getAppState().removeDialog(this);
    context = null;
    dialog = null;
    rootView = null;
    titleText = null;
    messageText = null;
    listView = null;
    contentScrollView = null;
    buttonContainer = null;
    contentView = null;
    buttonLayout = null;
    checkContainer = null;
    positiveButton = null;
    negativeButton = null;
    neutralButton = null;
    extraButton = null;
    checkBox = null;
    positiveClickListener = null;
    negativeClickListener = null;
    neutralClickListener = null;
    extraClickListener = null;
    clickHandler = null;
    itemClickListener = null;
    itemLongClickListener = null;
    multiChoiceListener = null;
    showListener = null;
    cancelListener = null;
    dismissListener = null;
    themeListener = null;
  }

  /**
   * Recurses up to the top of the view tree, clearing each ancestor's background.
   */
  private void clearBackgrounds(final View parent) {
    if (parent == null) return;
    parent.setBackground(null);
    final ViewParent p = parent.getParent();
    if (p instanceof View) {
      clearBackgrounds((View)p);
    }
  }

  private void dismissDialog() {
    // Sets dismissed even when the dialog is already released; dialog.dismiss then leads to
    // onDismiss and onDismissed through the dismiss listener.
    dismissed = true;
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  /**
   * Two passes over the sparse array: first count the true values, then copy their keys in index
   * order. For {1: true, 3: false, 4: true} the result is [1, 4]; it returns an empty array, never
   * null.
   */
  private int[] getCheckedPositions() {
    final SparseBooleanArray sa = listView.getCheckedItemPositions();
    if (sa != null) {
      int selectCount = 0;
      for (int i = sa.size(); i-- > 0; ) {
        if (sa.valueAt(i)) {
          selectCount++;
        }
      }
      if (selectCount > 0) {
        final int[] checked = new int[selectCount];
        selectCount = 0;
        for (int i = 0; i < sa.size(); i++) {
          if (sa.valueAt(i)) {
            checked[selectCount++] = sa.keyAt(i);
          }
        }
        return checked;
      }
    }
    return new int[0];
  }

  private void handleItemClick(
      final AdapterView<?> parent,
      final View view,
      final int position,
      final long id) {
    if (itemClickListener != null) {
      itemClickListener.onItemClick(parent, view, position, id);
    }
    // In multi-choice mode an item click never dismisses; it only refreshes the OK button.
    if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
      updateOkButton();
      return;
    }
    // Single-choice and plain lists dismiss after the listener unless stayOpenOnItemClick was
    // called.
    if (keepOpenOnItemClick) return;
    dismissDialog();
  }

  private void cancelAndRelease() {
    // Marking destroyed makes later show and setter calls no-ops.
    destroyed = true;
    releaseResources();
  }

  private void setCustomColor(final int color) {
    hasCustomColor = true;
    rootView.setBackgroundColor(color);
    // The root layout gets the colour as given, while the stored window colour has its alpha
    // forced to 0xff, so 0x11223344 becomes 0xff223344.
    backgroundColor = color | 0xff000000;
    ThemeTints.setTextColors(-1, titleText, messageText);
  }

  private AlertDialogHolder showButton(final Button button, final int textResId) {
    buttonContainer.setVisibility(View.VISIBLE);
    button.setVisibility(View.VISIBLE);
    // A resource id of 0 or less keeps the button's current text, for example the layout's
    // default.
    if (textResId > 0) {
      button.setText(textResId);
    }
    updateMessagePadding(-1);
    return this;
  }

  private View getDecorView() {
    final Window window = getDialogWindow();
    return window != null ? window.getDecorView() : null;
  }

  private ViewOutlineProvider getOutlineProvider() {
    // Custom-view dialogs get no outline; otherwise one provider is created lazily and reused,
    // clipping a rounded rect with a 12dp radius inside the decor padding.
    if (hasCustomView) return null;
    if (outlineProvider == null) {
      outlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(final View view, final Outline outline) {
          outline.setRoundRect(view.getPaddingLeft(),
              view.getPaddingTop(),
              view.getWidth() - view.getPaddingRight(),
              view.getHeight() - view.getPaddingBottom(),
              cornerRadius);
        }
      };
    }
    return outlineProvider;
  }

  private Window getDialogWindow() {
    return dialog != null ? dialog.getWindow() : null;
  }

  private void initViews(final Context context) {
    // Inflated without a parent; dialog.setContentView attaches it below.
    rootView = LayoutInflater.from(context).inflate(LayoutIds.dialog, null);
    final Resources r = context.getResources();
    extraBottomPadding = (int)r.getDimension(SizeIds.messageTopPadding);
    bottomPadding = (int)r.getDimension(SizeIds.contentBottomPadding);
    cornerRadius = 12 * DensityUtils.getDensity();
    dialog = new Dialog(context);
    dialog.setContentView(rootView);
    dialog.setCanceledOnTouchOutside(true);
    final Window window = dialog.getWindow();
    if (window != null) {
      // On API 30 and above the decor draws under the system bars and pads its own bottom by the
      // keyboard height plus 4dp; older versions rely on SOFT_INPUT_ADJUST_RESIZE.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        final int scaledPadding = DensityUtils.scaleInt(4);
        window.setDecorFitsSystemWindows(false);
        final View decorView = window.getDecorView();
        decorView.setOnApplyWindowInsetsListener((v, insets2) -> applyImeInsets(scaledPadding, v, insets2));
        decorView.setPadding(scaledPadding, 0, scaledPadding, scaledPadding);
      } else {
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      }
    }
    titleText = rootView.findViewById(ViewIds.title);
    buttonContainer = rootView.findViewById(ViewIds.buttonContainer);
    contentView = rootView.findViewById(ViewIds.content);
    buttonLayout = rootView.findViewById(ViewIds.buttonLayout);
    checkContainer = rootView.findViewById(ViewIds.checkContainer);
    positiveButton = rootView.findViewById(ViewIds.positiveButton);
    negativeButton = rootView.findViewById(ViewIds.negativeButton);
    neutralButton = rootView.findViewById(ViewIds.neutralButton);
    extraButton = rootView.findViewById(ViewIds.extraButton);
    checkBox = rootView.findViewById(ViewIds.checkBox);
    contentScrollView = rootView.findViewById(ViewIds.scrollView);
    messageText = rootView.findViewById(ViewIds.message);
    listView = rootView.findViewById(ViewIds.list);
    // This object is the single listener for all four buttons and for the dialog's cancel, dismiss
    // and show events.
    positiveButton.setOnClickListener(this);
    negativeButton.setOnClickListener(this);
    neutralButton.setOnClickListener(this);
    extraButton.setOnClickListener(this);
    dialog.setOnCancelListener(this);
    dialog.setOnDismissListener(this);
    dialog.setOnShowListener(this);
  }

  private static WindowInsets applyImeInsets(
      final int scaledPadding,
      final View v,
      final WindowInsets insets2
  ) {
    // The bottom padding is the keyboard's bottom inset plus the base padding; with an 800px
    // keyboard and 8px padding it becomes 808, and 8 when the keyboard is hidden.
    v.setPadding(scaledPadding,
        0,
        scaledPadding,
        insets2.getInsets(WindowInsets.Type.ime()).bottom + scaledPadding);
    // Return the original insets
    return insets2;
  }

  private int computeWidth(final Rect visibleFrame) {
    final int width, height;
    if (visibleFrame != null) {
      width = visibleFrame.width();
      height = visibleFrame.height();
    } else {
      final Point screenSize = UiUtils.getDisplaySize(context, false);
      width = screenSize.x;
      height = screenSize.y;
    }
    // Landscape widths are capped at 1.33 times the height: 2400x1080 gives min(2400, 1436) =
    // 1436; portrait uses the full width.
    if (width >= height) return Math.min(width, (int)(height * 1.33f));
    return width;
  }

  private void hideSoftInput() {
    // Only an Activity context can hide the keyboard; after release context is null and nothing
    // happens.
    if (context instanceof Activity) {
      UiUtils.hideKeyboard((Activity)context);
    }
  }

  private void unregisterLifecycle() {
    if (context instanceof LifecycleOwner) {
      ((LifecycleOwner)context).getLifecycle().removeObserver(this);
    }
  }

  private void runAfterDelay(final View view, final Runnable r) {
    if (view == null || r == null) return;
    // The cancelable state is captured at click time, and cancelling is blocked during the 99 ms
    // wait so a back press or outside touch cannot cancel before the action runs.
    final boolean shouldDisableCancel = cancelable;
    if (shouldDisableCancel) {
      blockCancel(true);
    }
    view.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The action is dropped if the host was destroyed or the dialog released during the wait;
        // otherwise cancelling is restored first, so the action runs with the original setting.
        if (isDestroyed(DDialog.this) || getDialog(DDialog.this) == null) return;
        if (shouldDisableCancel) {
          blockCancel(false);
        }
        r.run();
      }
    }, 99);
  }

  /**
   * Static accessors that the posted runnables use to read the dialog's current state when they
   * run.
   */
  static Dialog getDialog(final DDialog p) {return p.dialog;}

  static ViewGroup getContentView(final DDialog p) {return p.contentView;}

  static boolean isDestroyed(final DDialog p) {return p.destroyed;}
}
