/*
 * Runs a floating color-editing overlay that is added straight to the WindowManager, plus several
 * dialogs: a preset list picker, the about, info and changelog dialogs, and a year-and-month entry
 * dialog. All state is static and shared across calls. overlayView is non-null only while the
 * overlay is attached. colorSlot and colorChoices remember the palette slot being edited.
 * pendingItem is the preset whose name titles the overlay and receives the colors on save, and
 * lastItem is the preset that reset restores. In the picker, list callbacks go through
 * handleItemAction, and applying a preset sets pendingItem and opens the overlay. hideOverlay
 * clears that state, while the drag position in overlayX/overlayY survives between shows.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.music.ui.StoreUtils;
import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.ResourceIds;
import app.music.ui.ViewIds;

import app.dialog.AlertDialogHolder;
import app.dialog.AlertBuilder;
import app.dialog.ItemMenu;
import app.dialog.ItemViews;

import app.diff.ThemeColors;
import app.diff.ThemeManager;
import app.diff.ThemeTints;

import java.util.Calendar;
import java.util.List;

import app.util.AppLogger;
import app.util.AppPrefs;
import app.util.UiUtils;
import app.util.DensityUtils;
import app.util.LocaleHelper;
import app.util.StorageUtils;
import app.util.TextInputDialogs;
import app.util.ViewUtils;
import app.util.ColorUtils;

import app.themes.ThemeSource;
import app.themes.ThemeStorage;

import app.adapter.ChoiceAdapter;
import app.palette.PaletteDialog;
import app.gate.ActionGate;
import app.gate.ActionResult;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ui.colorpicker.ColorPickerView;

public abstract class PlayerOverlay {

    /**
     * spinning stops a second rotation animator from being stacked on the about icon. nightMode is
     * loaded from AppPrefs.isTrialEpisodeLimitReached when a fresh overlay is built, which picks
     * the default slot. While it is false, the first palette pick increments the episode counter
     * once and then sets it.
     */
    private static boolean spinning, nightMode;
    /**
     * The one dialog tracked by showSleepTimer; its dismiss callback resets it to null through
     * clearDialog.
     */
    private static AlertDialogHolder dialog;
    /**
     * overlayX and overlayY of -1 mean no position yet, and buildOverlayParams replaces them with
     * the 16dp margin. colorSlot 0 means no slot is chosen; toggleOverlay also reads 0 as a first
     * launch, and hideOverlay sets it back to 0.
     */
    private static int overlayX = -1, overlayY = -1, colorSlot;
    /**
     * Last choice set returned by the palette dialog, handed back to it on the next open so it
     * reopens in the same state.
     */
    private static int[] colorChoices;
    /**
     * pendingItem is set by setCurrentItem and read when the overlay title is built and when
     * saving. lastItem is the previously committed preset, restored by resetSelection.
     */
    private static ThemeSource pendingItem, lastItem;
    /**
     * The attached overlay root; its nullness is the only record of whether the overlay is on
     * screen.
     */
    private static View overlayView;
    /**
     * Last value of UiUtils.isFeatureEnabled seen by buildOverlayParams. A change resets both
     * offsets.
     */
    private static boolean landscape = true;

    /**
     * Window width is the smaller screen side minus a 16dp margin on each side, e.g. 1080px with a
     * 48px margin gives 984px. If the flag changed since the last call, both offsets go back to
     * the margin. Otherwise the axis the drag handler never moves is pinned to the margin: X when
     * the flag is true (drag moves Y), Y when it is false, so only the dragged offset is kept.
     */
    private static WindowManager.LayoutParams buildOverlayParams(Context context) {
        int minSize = UiUtils.getMinScreenSize(context);
        int pad16 = DensityUtils.scaleToPx(16.0F);
        if (overlayX < 0 || overlayY < 0) {
            overlayX = overlayY = pad16;
        }
        boolean isLandscape = UiUtils.isFeatureEnabled();
        if (isLandscape != landscape) {
            landscape = isLandscape;
            overlayX = overlayY = pad16;
        } else {
            if (isLandscape) {
                overlayX = pad16;
            } else {
                overlayY = pad16;
            }
        }
        int type = 99;
        int flags = 16777736;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(minSize - pad16 * 2,
                ViewGroup.LayoutParams.WRAP_CONTENT, type, flags, PixelFormat.TRANSLUCENT);
        // TOP|START makes x and y offsets from the top-left corner, the same fields the drag
        // listener writes on ACTION_MOVE.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = overlayX;
        params.y = overlayY;
        return params;
    }

    /**
     * The message is the formatted infoMessage resource with the app title, parsed as HTML. The
     * dialog closes on its own after delayMillis. It is returned without being shown so that
     * showInfo can display it.
     */
    public static AlertDialogHolder createInfoDialog(Context context, long delayMillis) {
        View contentView = LayoutInflater.from(context).inflate(LayoutIds.info, null);
        TextView infoText = ((TextView) contentView.findViewById(ViewIds.infoText));
        infoText.setText(Html.fromHtml(LocaleHelper.getFormattedString(context,
                ResourceIds.infoMessage, LocaleHelper.appTitle)));

        return AlertBuilder.create(context).setCustomView(contentView)
                .setNeutralButton(ResourceIds.gotIt)
                .setCancelable(true)
                .setAutoDismissDelay(delayMillis)
                .setOnThemeApply((colors, bgColor, shadow) -> applyDialogTheme(infoText, colors, bgColor, shadow))
                .build();
    }

    /**
     * Index 0 holds the label, and the remaining entries run from start to count inclusive in
     * steps of direction, so count is the last value, not a number of entries. Example: start 1,
     * count 12, direction 1 gives len 13, base 0, and "1".."12". For the year list, start Y-2,
     * count Y-150, direction -1 gives len 150 and base Y-1, so entry 1 is Y-2 and entry 149 is
     * Y-150.
     */
    private static CharSequence[] buildNumberLabels(CharSequence label, int start, int count, int direction) {
        int len = Math.abs(count - start) + 2;
        CharSequence[] values = new CharSequence[len];
        values[0] = label;
        int base = start - direction;
        for (int i = 1; i < len; i++) {
            values[i] = Integer.toString(i * direction + base);
        }
        return values;
    }

    /**
     * The action codes match the ItemMenu ids and the title buttons: 0 applies, 1 renames, 2 asks
     * to delete. Applying an unsaved entry goes to rename instead, so only saved presets are
     * applied directly. A negative position, meaning nothing is selected, does nothing.
     */
    private static void handleItemAction(ActivityMain activity, AlertDialogHolder holder, List themes,
                                         SelectionState state, int position, int action) {
        if (position < 0) {
            return;
        }
        ThemeSource item = (ThemeSource) themes.get(position);
        switch (action) {
            case 0 -> {
                if (!item.saved) {
                    promptRename(activity, holder, themes, state, position);
                } else {
                    // The palette is reloaded only when this row is not already being previewed
                    // through onSelectionChanged.
                    if (position != state.selected) {
                        applyItemPalette(item);
                    }
                    // Before the committed index moves, the old preset is kept in lastItem so that
                    // reset in the overlay can return to it.
                    if (position != state.current) {
                        setLastItem(themes, state.current);
                        AppPrefs.setTrialPreset(item);
                    }
                    // current and selected must be made equal before dismiss. Otherwise the
                    // dismiss callback commitSelection would see them differ and reload the old
                    // config over the one just applied.
                    state.select(position);
                    setCurrentItem(activity, item);
                    holder.dismiss();
                }
            }
            case 1 -> promptRename(activity, holder, themes, state, position);
            case 2 -> {
                // The delete prompt is a separate dialog; only its positive button reaches
                // removeItem, through deleteItem.
                AlertBuilder.create(activity).setTitle(LocaleHelper.getFormattedString(activity, ResourceIds.deletePresetQuestion, item.name)).setPositiveButton(ResourceIds.delete, v -> deleteItem(holder, themes, state, position, v)).setCloseButton(ResourceIds.cancel).show();
            }
        }
    }

    /**
     * Only the message text is tinted, using theme attribute 29.
     */
    private static void applyDialogTheme(TextView textView, ThemeColors colors, int bgColor, int shadow) {
        ThemeTints.tintTextFromConfig(colors, 29, textView);
    }

    /**
     * Adapts the click callback's signature to removeItem; the clicked view is not used.
     */
    private static void deleteItem(AlertDialogHolder holder, List themes, SelectionState state, int position, View v) {
        removeItem(holder, themes, state, position);
    }

    /**
     * State shared by every callback of one picker dialog. current is the committed index whose
     * preset is stored in AppPrefs; selected is the row being previewed. -1 means no row.
     */
    private static class SelectionState {

        /**
         * Reassigned by confirm, apply, rename and delete. commitSelection compares it with
         * selected to decide whether to revert the preview.
         */
        int current;
        int selected;

        public SelectionState(int init) {
            current = selected = init;
        }

        public void select(int position) {
            current = selected = position;
        }
    }

    /**
     * Row labels plus the index of the stored preset; see buildItemList for how -1 and 0 arise.
     */
    private static class ItemList {

        final CharSequence[] items;
        final int selectedIndex;

        public ItemList(CharSequence[] items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Theme callback for the about dialog; config and themeId receive the callback's second and
     * third values. Buttons, body text, the footer link color (color 11) and the two separators
     * are tinted.
     */
    private static void applyAboutTheme(Button versionBtn, Button emailBtn, Button channelBtn,
                                        Button privacyBtn, Button storageBtn, TextView version,
                                        TextView description, TextView copyright, TextView footer,
                                        View separatorLeft, View separatorRight,
                                        ThemeColors colors, int config, int themeId) {
        ThemeTints.styleButtons(colors, config, versionBtn, emailBtn,
                channelBtn, privacyBtn, storageBtn);
        ThemeTints.tintTextViewsByAttr(colors, config, 29,
                version, description, copyright);
        footer.setLinkTextColor(colors.getColor(11));
        ThemeTints.tintViewsFromConfig(colors, 33, separatorLeft,
                separatorRight);
    }



    /**
     * Run on dismiss so that the next showSleepTimer call builds a new dialog instead of finding a
     * stale one.
     */
    private static void clearDialog(){
        dialog = null;
    }

    /**
     * Flips the value at config index 0 between 1 and 0 with the shadow alpha. The button text
     * follows the new value: 1 becomes 0 and shows modeDefault, matching how createOverlayView
     * labels a value of 0.
     */
    private static void toggleSetting(ThemeManager themeManager, Button button, View view) {
        boolean disabled = themeManager.getConfig().getColor(0) == 1;
        themeManager.updateColorAlpha(0, disabled ? 0 : 1, ThemeTints.SHADOW_ALPHA);
        button.setText(disabled ? ResourceIds.modeDefault : ResourceIds.modeAlternate);
    }

    /**
     * Theme callback for the year/month dialog. It tints the title, subtitle, icon, spinner
     * backgrounds and popups, then sets both adapters again.
     */
    private static void setupSpinners(TextView title, TextView subtitle, ImageView icon, Spinner yearSpinner, Spinner monthSpinner, ChoiceAdapter yearAdapter, ChoiceAdapter monthAdapter, ThemeColors colors, int backgroundColor, int shadowAlpha) {
        ThemeTints.tintTextFromConfig(colors, 29, title, subtitle);
        ThemeTints.tintImageViews(colors, backgroundColor, 35, icon);
        ThemeTints.tintViewBackgrounds(colors, backgroundColor, 29, yearSpinner, monthSpinner);
        ThemeTints.tintSpinnerPopups(colors, backgroundColor, 27, yearSpinner, monthSpinner);
        yearSpinner.setAdapter(yearAdapter);
        monthSpinner.setAdapter(monthAdapter);
    }

    /**
     * Row positions in the popup are not fixed, because rename and delete exist only for saved
     * presets, so the row index is turned into an action id through the menu.
     */
    private static void onPopupItemSelected(ItemMenu menu, ActivityMain activity, AlertDialogHolder holder, List themes, SelectionState state, int position, AdapterView parent, View view, int index, long id) {
        handleItemAction(activity, holder, themes, state, position, menu.getActionAt(index));
    }

    /**
     * The up button applies and the down button renames the highlighted row. Clicks from any other
     * view are ignored.
     */
    private static void onNavClick(ImageButton upButton, ImageButton downButton, SelectionState state, ActivityMain activity, AlertDialogHolder holder, List themes, View view) {
        int action;
        if (view == upButton) {
            action = 0;
        } else {
            if (view != downButton) {
                return;
            }
            action = 1;
        }
        handleItemAction(activity, holder, themes, state, state.selected, action);
    }

    /**
     * Selecting a row previews it at once by loading its palette. OK is enabled only when the row
     * differs from the committed one. The edit (down) button is shown only for saved presets. The
     * trial counter is incremented only while hasAlbumTrial is false, and only for a real change
     * of row.
     */
    private static void onSelectionChanged(SelectionState state, List themes, AlertDialogHolder holder, ImageButton editButton, AdapterView parent, View view, int index, long id) {
        if (index != state.selected) {
            state.selected = index;
            ThemeSource item = (ThemeSource) themes.get(index);
            applyItemPalette(item);
            setOkEnabled(holder, index != state.current);
            editButton.setVisibility(!item.saved ? View.GONE : View.VISIBLE);
            if (!AppPrefs.hasAlbumTrial()) {
                AppPrefs.incrementAlbumTrial();
            }
        }
    }

    /**
     * Returning true consumes the long click so it does not also count as a normal click.
     */
    private static boolean onItemLongClick(ActivityMain activity, AlertDialogHolder holder, List themes, SelectionState state, AdapterView parent, View view, int index, long id) {
        showItemMenu(activity, holder, themes, state, index);
        return true;
    }

    /**
     * On dismiss this undoes an uncommitted preview. Example: current 2, selected 5 reloads
     * themes[2]. With no committed row (-1), the stored trial preset is reloaded instead. If the
     * two indices are equal, the preview already matches and nothing is loaded.
     */
    private static void commitSelection(SelectionState state, List themes) {
        int newTheme = state.selected;
        int oldTheme = state.current;
        if (newTheme == oldTheme) {
            return;
        }
        ThemeSource item = oldTheme > -1 ? (ThemeSource) themes.get(oldTheme) : AppPrefs.getTrialPreset();
        App.instance().getAppState().loadConfig(item);
    }

    /**
     * Returns true with no work when nothing is selected or the selection is already committed. It
     * returns false if the service is busy, the gate denies, or AppLogger tag "_CH" was logged
     * without a following "_CHD".
     */
    private static boolean onConfirmSelection(SelectionState state, ActivityMain activity, List themes, View view) {
        int selected = state.selected;
        if (selected < 0 || selected == state.current) {
            return true;
        }
        AppLogger.log(AppLogger.tag, "_CH");
        if (activity.isServiceBusy()) {
            return false;
        }
        ThemeSource item = (ThemeSource) themes.get(state.selected);
        // The gate runs after the busy check. The preset is stored only when it grants, and its
        // onGranted hook runs after the preset and current index are updated.
        ActionResult result = ActionGate.request(activity, 100, true);
        if (!result.granted) {
            return false;
        }
        AppPrefs.setTrialPreset(item);
        // Making current equal to selected here means commitSelection finds nothing to revert when
        // the dialog closes.
        state.current = state.selected;
        if (result.onGranted != null) {
            result.onGranted.run();
        }
        activity.refreshUi(false);
        AppLogger.log(AppLogger.tag, "_CHD");
        return true;
    }

    /**
     * Tints the two title-bar buttons with theme attributes 11 and 34.
     */
    private static void applyNavButtons(ImageButton upButton, ImageButton downButton,
                                        ThemeColors colors, int bgColor, int shadow) {
        ThemeTints.tintImages(colors, bgColor, 11, upButton);
        ThemeTints.tintImages(colors, bgColor, 34, downButton);
    }

    /**
     * Save prompt opened from the overlay's confirm button; saving happens only in onConfirmClick.
     */
    private static void askConfirmation(ActivityMain activity, ThemeManager themeManager, Context context, View view) {
        AlertBuilder.create(activity)
                .setTitle(ResourceIds.savePresetQuestion)
                .build()
                .setConfirmButton(ResourceIds.save, v -> onConfirmClick(activity, themeManager, context, v))
                .setCloseButton(ResourceIds.cancel).show();
    }

    /**
     * Without a pending preset that has a name, there is nothing to save under, so the overlay
     * just closes. Otherwise it returns false, leaving the overlay up, when the service is busy,
     * the gate denies, or ThemeStorage fails to save the current config colors under that name.
     * The failed save also shows an error toast.
     */
    private static boolean onConfirmClick(ActivityMain activity, ThemeManager themeManager, Context context, View view) {
        ThemeSource pending = pendingItem;
        if (pending == null || pending.name == null) {
            hideOverlay(context);
            return true;
        }
        if (activity.isServiceBusy()) {
            return false;
        }
        ActionResult result = ActionGate.request(activity, 100, true);
        if (!result.granted) {
            return false;
        }
        if (!ThemeStorage.saveThemeColors(pending.name, themeManager.getConfig().getColors())) {
            UiUtils.showShortToast(ResourceIds.errorFailed);
            return false;
        }
        if (result.onGranted != null) {
            result.onGranted.run();
        }
        activity.refreshUi(false);
        hideOverlay(context);
        return true;
    }

    /**
     * Stores lastItem as the trial preset when one is known, then reloads the config from the
     * stored preset. This discards the overlay's unsaved color edits before the overlay closes.
     */
    private static void resetSelection(Context context, View view) {
        ThemeSource src = lastItem;
        if (src != null) {
            AppPrefs.setTrialPreset(src);
        }
        App.instance().getAppState().loadConfig(AppPrefs.getTrialPreset());
        hideOverlay(context);
    }

    private static void showResetDialog(ActivityMain activity, Context context, View view) {
        AlertBuilder.create(activity)
                .setTitle(ResourceIds.resetQuestion)
                .build()
                .setPositiveButton(ResourceIds.reset, v -> resetSelection(context, v))
                .setCloseButton(ResourceIds.cancel)
                .show();
    }

    /**
     * Any Throwable from parsing is treated as invalid input: a toast is shown and false is
     * returned. A valid color is pushed into the picker, and the button shows it written back out
     * by ColorUtils.toHexString.
     */
    private static boolean onHexEntered(ColorPickerView colorPicker, Button button, AlertDialogHolder holder, String value) {
        int color;
        try {
            color = ColorUtils.parseColor(value);
        } catch (Throwable e) {
            UiUtils.showShortToast(ResourceIds.invalidColor);
            return false;
        }
        colorPicker.applyColor(color, true);
        button.setText(ColorUtils.toHexString(color));
        return true;
    }

    /**
     * The slot and choices are kept statically so that the palette dialog and a rebuilt overlay
     * open on the same slot. The picker and hex label are loaded from that slot's current config
     * color.
     */
    private static void onColorPicked(Button colorName, ThemeManager themeManager, ColorPickerView colorPicker, Button hexButton, int slot, int[] choices) {
        colorSlot = slot;
        colorChoices = choices;
        colorName.setText(ThemeColors.nameFor(slot));
        int color = themeManager.getConfig().getColor(slot);
        updateColorPicker(colorPicker, slot, color);
        hexButton.setText(ColorUtils.toHexString(color));
        if (!nightMode) {
            nightMode = true;
            AppPrefs.incrementTrialEpisode();
        }
    }

    /**
     * Names are compared with String.equals against every preset, including the one being renamed,
     * so keeping the same name is rejected as a duplicate. On success the renamed preset is
     * previewed, opened in the overlay, stored and committed, with the old committed preset kept
     * in lastItem, and the picker is dismissed.
     */
    private static boolean onNameEntered(List themes, ThemeSource item, ActivityMain activity, SelectionState state, int position, AlertDialogHolder parentDialog, AlertDialogHolder editDialog, String name) {
        for (ThemeSource theme : (List<ThemeSource>) themes) {
            if (theme.name.equals(name)) {
                UiUtils.showShortToast(ResourceIds.nameExists);
                return false;
            }
        }
        if (!ThemeStorage.isValidName(name)) {
            UiUtils.showShortToast(ResourceIds.invalidName);
            return false;
        }
        ThemeSource renamed = ThemeStorage.rename(item, name);
        if (renamed != null) {
            applyItemPalette(renamed);
            setCurrentItem(activity, renamed);
            setLastItem(themes, state.current);
            AppPrefs.setTrialPreset(renamed);
            state.select(position);
            parentDialog.dismiss();
        } else {
            UiUtils.showShortToast(ResourceIds.errorFailed);
        }
        return true;
    }

    /**
     * Runs from the tip's positive button; tips are turned off only if the extra checkbox is
     * checked.
     */
    private static void onDismissRequested(AlertDialogHolder holder, View v) {
        if (holder.isExtraChecked()) {
            AppPrefs.disableTrialHideTips();
        }
    }

    /**
     * A null result from ThemeStorage.loadColors leaves the current colors unchanged.
     */
    private static void applyItemPalette(ThemeSource item) {
        int[] colors = ThemeStorage.loadColors(item);
        if (colors != null) {
            App.instance().getAppState().setColors(colors);
        }
    }

    /**
     * The alpha control is enabled only for slots ThemeColors.isNeutral accepts, and slot 12
     * disables the selectors.
     */
    private static void updateColorPicker(ColorPickerView colorPicker, int slot, int value) {
        colorPicker.setAlphaEnabled(ThemeColors.isNeutral(slot));
        colorPicker.setSelectorsDisabled(slot == 12);
        colorPicker.setColor(value);
    }


    /**
     * getPositiveButton may return null, for example before a positive button exists, so the
     * enable call is guarded.
     */
    private static void setOkEnabled(AlertDialogHolder builder, boolean enabled) {
        View okButton = builder.getPositiveButton();
        if (okButton != null) {
            okButton.setEnabled(enabled);
        }
    }

    public static void showAboutDialog(ActivityMain activity) {
        int startYear = 2016;
        String startYearText = Integer.toString(startYear);
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String copyrightYears = currentYear > startYear ? (startYearText + "\u00A0\u2013\u00A0" + currentYear) : startYearText;
        View contentView = LayoutInflater.from(activity).inflate(LayoutIds.about, null);
        View iconAbout = contentView.findViewById(ViewIds.iconAbout);
        TextView tvVersion = (TextView) contentView.findViewById(ViewIds.tvVersion);
        TextView tvAboutDescr = (TextView) contentView.findViewById(ViewIds.tvAboutDescr);
        TextView tvCopyrightYears = (TextView) contentView.findViewById(ViewIds.tvCopyrightYears);
        TextView tvCreatedAt = (TextView) contentView.findViewById(ViewIds.tvCreatedAt);
        Button versionButton = (Button) contentView.findViewById(ViewIds.versionButton);
        Button emailButton = (Button) contentView.findViewById(ViewIds.emailButton);
        Button channelButton = (Button) contentView.findViewById(ViewIds.channelButton);
        Button privacyButton = (Button) contentView.findViewById(ViewIds.privacyButton);
        Button externalStorageButton = (Button) contentView.findViewById(ViewIds.externalStorageButton);

        View leftSeparator = contentView.findViewById(ViewIds.leftSeparator);
        View rightSeparator = contentView.findViewById(ViewIds.rightSeparator);

        // Reset on every open, so that a newly inflated icon can start its animation even if an
        // earlier dialog's icon was spinning.
        spinning = false;
        // The build label marks the store flavor as "github", "PS", or "~" for any other flavor.
        String appVersion = "v18 [" + (StoreUtils.isFlavor("github") ? "github" : (StoreUtils.isFlavor("googlePlayStore") ? "PS" : "~")) + " build]";
        tvVersion.setText(LocaleHelper.appTitle);
        tvAboutDescr.setText(Html.fromHtml(LocaleHelper.getFormattedString(activity, ResourceIds.aboutDescription, appVersion, copyrightYears)));
        versionButton.setText("version 🇺🇦 2024.11.11");
        // One listener serves every button and dispatches on view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == ViewIds.iconAbout) {
                    // The animator repeats forever and is never cancelled here, so the flag keeps
                    // further taps from stacking more animators on the same icon.
                    if (isSpinning()) {
                        return;
                    }
                    ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setStartDelay(0);
                    animator.setInterpolator(new LinearInterpolator());
                    animator.setDuration(555);
                    animator.start();
                    setSpinning(true);
                } else if (id == ViewIds.emailButton) {
                    String message = LocaleHelper.appTitle + " 🇺🇦 2024.11.11";
                    UiUtils.sendEmail(activity, new String[]{"support@mail.example"}, message);
                } else if (id == ViewIds.versionButton) {
                    activity.clearRepeatFlag();
                } else if (id == ViewIds.channelButton) {
                    AlertBuilder.create(activity).setTitle(ResourceIds.channelTitle).setMessageHtml(Html.fromHtml(LocaleHelper.getString(activity, ResourceIds.channelMessage)), true).setCloseButton(ResourceIds.done).display();
                } else if (id == ViewIds.privacyButton) {
                    activity.showStartupDialog(1);
                } else if (id == ViewIds.externalStorageButton) {
                    activity.showStartupDialog(2);
                }
            }
        };
        iconAbout.setOnClickListener(listener);
        versionButton.setOnClickListener(listener);
        emailButton.setOnClickListener(listener);
        channelButton.setOnClickListener(listener);

        // Each of these two buttons is made visible and clickable only when
        // checkPermissionsOnStart returns true for its code. Otherwise it keeps the layout's
        // default visibility and has no listener.
        if (activity.checkPermissionsOnStart(1)) {
            privacyButton.setVisibility(View.VISIBLE);
            privacyButton.setOnClickListener(listener);
        }
        if (activity.checkPermissionsOnStart(2)) {
            externalStorageButton.setVisibility(View.VISIBLE);
            externalStorageButton.setOnClickListener(listener);
        }

        tvCopyrightYears.setText(Html.fromHtml(LocaleHelper.getString(activity, ResourceIds.copyrightText)));
        tvCreatedAt.setText(Html.fromHtml(LocaleHelper.getString(activity, ResourceIds.createdAtText)));
        // LinkMovementMethod makes the links in the HTML footer clickable.
        tvCreatedAt.setMovementMethod(LinkMovementMethod.getInstance());
        AlertBuilder.create(activity).setCustomView(contentView)
                .setNeutralButton(ResourceIds.close).setOnThemeApply((colors, background, shadow) -> applyAboutTheme(versionButton, emailButton, channelButton, privacyButton, externalStorageButton, tvVersion, tvAboutDescr, tvCopyrightYears, tvCreatedAt, leftSeparator, rightSeparator, colors, background, shadow)).show();
    }

    /**
     * Returns early unless AppPrefs.isTrialHideTips is true, so the tip is shown only while that
     * flag holds. The extra button lets onDismissRequested turn it off.
     */
    private static void showTip(ActivityMain activity) {
        if (!AppPrefs.isTrialHideTips()) {
            return;
        }
        final AlertDialogHolder holder = AlertBuilder.create(activity);
        holder.setTitle(ResourceIds.tipTitle).setMessage(ResourceIds.tipMessage).setCancelable(true).setPositiveButton(ResourceIds.gotIt, v -> onDismissRequested(holder, v)).setExtraButton(ResourceIds.tipExtraButton).build().show();
    }

    /**
     * Builds the info dialog and displays it at once.
     */
    public static void showInfo(Context context, long delayMillis) {
        createInfoDialog(context, delayMillis).display();
    }

    /**
     * Asks for a year and a month with two spinners. On OK it stores, as the update-blocked date,
     * the day after the first of the following month, and then runs enableTask.
     */
    public static void showSleepTimer(Context context, Runnable enableTask) {
        // A dialog already shown in this context and not dismissed is left alone. Any other
        // dialog is dismissed and replaced, so at most one is tracked.
        if (dialog != null) {
            if (dialog.isShownIn(context) && !dialog.isDismissed()) {
                return;
            } else {
                dialog.dismiss();
                dialog = null;
            }
        }
        AlertDialogHolder holder = AlertBuilder.create(context);
        dialog = holder;
        View castView = LayoutInflater.from(context).inflate(LayoutIds.cast, null);
        Button positiveButton = holder.getPositiveButton();
        // OK starts disabled. The spinner listener enables it only when neither spinner is on
        // index 0, the label entry.
        positiveButton.setEnabled(false);
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        Spinner yearSpinner = ((Spinner) castView.findViewById(ViewIds.yearSpinner));
        // The year entries run from two years before the current year down to 150 years before it.
        ChoiceAdapter yearAdapter = new ChoiceAdapter(context, buildNumberLabels(LocaleHelper.getString(context, ResourceIds.yearLabel), year - 2, year - 150, -1), false, 29);
        yearSpinner.setAdapter(yearAdapter);
        Spinner monthSpinner = ((Spinner) castView.findViewById(ViewIds.monthSpinner));
        ChoiceAdapter monthAdapter = new ChoiceAdapter(context, buildNumberLabels(LocaleHelper.getString(context, ResourceIds.monthLabel), 1, 12, 1), false, 29);
        monthSpinner.setAdapter(monthAdapter);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View hostView, int targetPosition, long id) {
                // Fires for either spinner and rechecks both, so the order of picking does not
                // matter.
                positiveButton.setEnabled(yearSpinner.getSelectedItemPosition() != 0 && monthSpinner.getSelectedItemPosition() != 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        yearSpinner.setOnItemSelectedListener(listener);
        monthSpinner.setOnItemSelectedListener(listener);
        ImageView imageView = (ImageView) castView.findViewById(ViewIds.castIcon);
        TextView infoText = (TextView) castView.findViewById(ViewIds.castTitle);
        TextView minutesText = (TextView) castView.findViewById(ViewIds.castSubtitle);
        imageView.setImageResource(DrawableIds.castImage);
        // The dialog closes on its own after 3000 ms. The theme callback also reattaches the
        // adapters.
        holder.setCancelable(true).setCustomView(castView).setPositiveButton(ResourceIds.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int yearIndex = yearSpinner.getSelectedItemPosition();
                int monthIndex = monthSpinner.getSelectedItemPosition();
                if (yearIndex > 0 && monthIndex > 0) {
                    // Year index i maps back to its label Y-1-i (index 1 is Y-2), and month index
                    // m maps to Calendar month m-1. Example: February gives Feb 1 at midnight,
                    // then adding a month gives Mar 1, and adding a day gives Mar 2.
                    c.set(year - 1 - yearIndex, monthIndex - 1, 1, 0, 0, 0);
                    c.add(Calendar.MONTH, 1);
                    c.add(Calendar.DAY_OF_YEAR, 1);
                    AppPrefs.setUpdateBlockedDate(c.getTimeInMillis());
                } else {
                    System.exit(1);
                }
                if (enableTask != null) {
                    enableTask.run();
                }
            }
        }).setOnDismiss(() -> clearDialog()).setOnThemeApply((colors, bgColor, shadow) -> setupSpinners(infoText, minutesText, imageView, yearSpinner, monthSpinner, yearAdapter, monthAdapter, colors, bgColor, shadow)).setAutoDismissDelay(3000L).show();
    }

    /**
     * When the changelog text is empty, no dialog is shown and onDismiss is never called.
     */
    public static void showChangelog(Context context, View.OnClickListener onDismiss) {
        String changelog = StorageUtils.readChangeLog(context);
        if (changelog.isEmpty()) {
            return;
        }
        Spanned formattedLog = Html.fromHtml(changelog);
        AlertBuilder.create(context).setTitle(ResourceIds.changelogTitle).setMessageHtml(formattedLog, false).setPositiveButton(ResourceIds.close, onDismiss).show();
    }

    /**
     * Apply (id 0) is always present; rename (1) and delete (2) are added only for saved presets.
     * deleteIndex is the delete row's position, or -1 when there is no delete row, and is passed
     * to the item list builder.
     */
    private static void showItemMenu(ActivityMain activity, AlertDialogHolder holder, List themes, SelectionState state, int position) {
        if (position < 0) {
            return;
        }
        ThemeSource item = (ThemeSource) themes.get(position);
        ItemMenu menu = new ItemMenu();
        menu.add(0, LocaleHelper.getString(activity, ResourceIds.menuApply), DrawableIds.icApply);
        int deleteIndex = -1;
        if (item.saved) {
            menu.add(1, LocaleHelper.getString(activity, ResourceIds.menuRename), DrawableIds.icRename);
            menu.add(2, LocaleHelper.getString(activity, ResourceIds.delete), DrawableIds.icDelete);
            deleteIndex = menu.lastIndex();
        }
        AlertBuilder.create(activity).setItems(menu, (parent, view, index, id) -> onPopupItemSelected(menu, activity, holder, themes, state, position, parent, view, index, id), deleteIndex).show();
    }

    /**
     * Does nothing while the overlay is shown. OK starts disabled. With no committed preset, both
     * title buttons are hidden; otherwise the rename button shows only if the committed preset is
     * saved. The list starts checked on the committed row. Dismissing reverts any preview through
     * commitSelection, and the dialog takes 0.75 of the width.
     */
    public static void showPlaylistPicker(ActivityMain activity) {
        if (overlayView != null) {
            return;
        }
        ThemeSource current = AppPrefs.getTrialPreset();
        List themes = ThemeStorage.loadAll();
        ItemList itemList = buildItemList(themes, current);
        SelectionState state = new SelectionState(itemList.selectedIndex);
        AlertDialogHolder holder = AlertBuilder.create(activity);
        setOkEnabled(holder, false);
        ImageButton upButton = ItemViews.findImageButton(activity, DrawableIds.icApply);
        ImageButton downButton = ItemViews.findImageButton(activity, DrawableIds.icRename);
        View.OnClickListener navListener = v -> onNavClick(upButton, downButton, state, activity, holder, themes, v);
        upButton.setOnClickListener(navListener);
        downButton.setOnClickListener(navListener);
        if (state.current < 0) {
            upButton.setVisibility(View.GONE);
            downButton.setVisibility(View.GONE);
        } else {
            ThemeSource currentItem = (ThemeSource) themes.get(state.current);
            downButton.setVisibility(currentItem.saved ? View.VISIBLE : View.GONE);
        }
        holder.setSingleChoiceItems(itemList.items, (parent, view, position, id) -> onSelectionChanged(state, themes, holder, downButton, parent, view, position, id), state.current).setWrapContent().setOnItemLongClick((parent, view, position, id) -> onItemLongClick(activity, holder, themes, state, parent, view, position, id)).setOnDismiss(() -> commitSelection(state, themes)).setConfirmButton(ResourceIds.ok, v -> onConfirmSelection(state, activity, themes, v)).addTitleButtons(upButton, downButton).setOnThemeApply((colors, bgColor, shadow) -> applyNavButtons(upButton, downButton, colors, bgColor, shadow)).display().setWidthRatio(0.75F);
    }

    /**
     * Unsaved presets are shown with a "~ " prefix. With current null, selectedIndex starts at 0
     * and the loop never changes it. Otherwise it is the first row equal to current, or -1 if none
     * matches. Example: current matching the third entry gives 2.
     */
    private static ItemList buildItemList(List themes, ThemeSource current) {
        int selectedIndex = current != null ? -1 : 0;
        CharSequence[] items = new CharSequence[themes.size()];
        for (int i = 0; i < themes.size(); i++) {
            ThemeSource item = (ThemeSource) themes.get(i);
            items[i] = item.saved ? item.name : "~ " + item.name;
            if (selectedIndex < 0 && item.equals(current)) {
                selectedIndex = i;
            }
        }
        return new ItemList(items, selectedIndex);
    }

    /**
     * Clears every overlay field, including colorSlot, so the next open counts as a first launch
     * and picks its default slot again. The drag offsets are kept. Errors from removeViewImmediate
     * are ignored, and the field is already null by then.
     */
    public static void hideOverlay(Context context) {
        View view = overlayView;
        if (view != null) {
            overlayView = null;
            pendingItem = null;
            colorSlot = 0;
            colorChoices = null;
            lastItem = null;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            try {
                windowManager.removeViewImmediate(view);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Inflates the overlay, clips it to a 14dp rounded outline, fills its labels from the current
     * config, and wires the mode, palette, save, reset and hex buttons. It also attaches a color
     * listener that writes into the config and a drag listener that moves the window.
     */
    private static View createOverlayView(ActivityMain activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        ThemeManager themeManager = App.instance().getAppState();
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup overlay = (ViewGroup) inflater.inflate(LayoutIds.picker, null);
        TextView titleText = (TextView) overlay.findViewById(ViewIds.pickerTitle);
        Button colorButton = (Button) overlay.findViewById(ViewIds.pickerColorButton);
        ImageButton confirmButton = overlay.findViewById(ViewIds.pickerConfirmButton);
        ImageButton resetButton = overlay.findViewById(ViewIds.pickerResetButton);
        Button modeButton = (Button) overlay.findViewById(ViewIds.pickerModeButton);
        Button hexButton = (Button) overlay.findViewById(ViewIds.pickerHexButton);
        ColorPickerView colorPicker = overlay.findViewById(ViewIds.pickerColorView);
        overlay.setOutlineProvider(ViewUtils.roundedOutline(DensityUtils.scaleToPx(14.0F)));
        overlay.setClipToOutline(true);
        // A zero slot means a fresh overlay. The pref chooses slot 11 when the limit is reached
        // and 17 otherwise, and nightMode is set from the same pref.
        if (colorSlot == 0) {
            nightMode = AppPrefs.isTrialEpisodeLimitReached();
            colorSlot = nightMode ? 11 : 17;
        }
        int color = themeManager.getConfig().getColor(colorSlot);
        // The alias table is indexed from slot 11, so slot 11 reads entry 0 and slot 17 reads
        // entry 6.
        colorButton.setText(ThemeColors.colorNameAlias[colorSlot - 11]);
        hexButton.setText(ColorUtils.toHexString(color));
        updateColorPicker(colorPicker, colorSlot, color);
        ThemeSource pending = pendingItem;
        titleText.setText(pending != null && pending.name != null ? pending.name : "");
        modeButton.setText(themeManager.getConfig().getColor(0) == 0 ? ResourceIds.modeDefault : ResourceIds.modeAlternate);
        modeButton.setOnClickListener(view -> toggleSetting(themeManager, modeButton, view));
        colorButton.setOnClickListener(new ColorPickerClickListener(activity, colorButton, themeManager, colorPicker, hexButton));
        confirmButton.setOnClickListener(view -> askConfirmation(activity, themeManager, activity, view));
        resetButton.setOnClickListener(view -> showResetDialog(activity, activity, view));
        hexButton.setOnClickListener(view -> showHexInput(themeManager, activity, colorPicker, hexButton, view));
        final ViewGroup root = overlay;
        colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            // Tracks the last shown or hidden state so the views are touched only when it changes.
            private boolean controlsShown = true;

            @Override
            public void onColorChanged(int color, boolean fromUser, int touchPhase) {
                // Touch phases 1 and 3 show the controls, and any other phase hides them. While
                // they are hidden, the background is transparent, so what is behind the overlay
                // shows through.
                boolean showControls = touchPhase == 1 || touchPhase == 3;
                if (showControls != controlsShown) {
                    controlsShown = showControls;
                    root.setBackgroundColor(showControls ? -5592406 : Color.TRANSPARENT);
                    int v = showControls ? View.VISIBLE : View.INVISIBLE;
                    titleText.setVisibility(v);
                    modeButton.setVisibility(v);
                    colorButton.setVisibility(v);
                    confirmButton.setVisibility(v);
                    resetButton.setVisibility(v);
                }
                // Only phases 0 to 3 write the color. The slot is read through getColorSlot at
                // event time, so a slot picked later from the palette gets the later changes.
                if (touchPhase == 0 || touchPhase == 1
                        || touchPhase == 2 || touchPhase == 3) {
                    int alpha = ThemeTints.shadowAlphaFor(showControls);
                    themeManager.updateColorAlpha(getColorSlot(), color, alpha);
                    hexButton.setText(ColorUtils.toHexString(color));
                }
            }
        });
        ThemeTints.setBackgroundColorTo(-5592406, overlay);
        ThemeTints.setTextColors(-14606047, titleText);
        ThemeTints.tintDrawables(Color.WHITE, false, resetButton, confirmButton);
        Point screenSize = UiUtils.getDisplaySize(activity, false);
        // Dragging moves the window along one axis only: Y when the flag read at creation is true,
        // X otherwise. Each new offset is stored statically, so a rebuilt overlay reopens at the
        // same place.
        overlay.setOnTouchListener(new View.OnTouchListener() {

            private final boolean landscape;
            private final int minOffset;
            private final int maxOffset;
            private int startX, startY;
            private float touchX, touchY;

            {
                landscape = UiUtils.isFeatureEnabled();
                minOffset = DensityUtils.scaleToPx(16.0F);
                // The far-edge limit is the screen size minus 40dp or 90dp. Example: width 1080px
                // at density 3 gives a maximum X of 1080-270=810 and a minimum of 48.
                maxOffset = DensityUtils.scaleToPx(landscape ? 40.0F : 90.0F);
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = PlayerOverlay.getOverlayX();
                        startY = PlayerOverlay.getOverlayY();
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        // Consuming ACTION_DOWN is what makes Android deliver the later
                        // ACTION_MOVE events to this listener.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                        if (landscape) {
                            // The new offset is the offset at touch-down plus the raw finger
                            // movement since then, so any jump in window position does not affect
                            // the result.
                            int targetY = clampOffset(startY + (int) (event.getRawY() - touchY));

                            setOverlayY(targetY);
                            ((WindowManager.LayoutParams) layoutParams).y = targetY;
                        } else {
                            int targetX = clampOffset(startX + (int) (event.getRawX() - touchX));

                            setOverlayX(targetX);
                            ((WindowManager.LayoutParams) layoutParams).x = targetX;
                        }
                        windowManager.updateViewLayout(root, layoutParams);
                        return true;
                }
                // Other actions, including ACTION_UP, are not consumed.
                return false;
            }

            // Clamps between the 16dp margin and the screen dimension on the drag axis minus
            // maxOffset. If that maximum falls below the margin, Math.min returns the maximum.
            private int clampOffset(int value) {
                return Math.min(Math.max(minOffset, value), (landscape ? screenSize.y : screenSize.x) - maxOffset);
            }
        });
        return overlay;
    }

    /**
     * The rename dialog is prefilled with the current name, and its input is checked in
     * onNameEntered.
     */
    private static void promptRename(ActivityMain activity, AlertDialogHolder holder, List themes, SelectionState state, int position) {
        if (position < 0) {
            return;
        }
        ThemeSource item = (ThemeSource) themes.get(position);
        TextInputDialogs.showValidatedTextDialog(activity, 0, ResourceIds.renameTitle, ResourceIds.rename, item.name, (dialog, name) -> onNameEntered(themes, item, activity, state, position, holder, dialog, name));
    }

    /**
     * Only after storage reports a successful delete does the list change. A selected row after
     * the removed one shifts down by one. A selected removed row stays on its index, which is now
     * the next row, unless it was the last row, in which case it moves back. A current row after
     * the removed one shifts down, and a current removed row takes the new selected index.
     */
    private static void removeItem(AlertDialogHolder holder, List themes, SelectionState state, int position) {
        if (position < 0) {
            return;
        }
        ThemeSource item = (ThemeSource) themes.get(position);
        if (ThemeStorage.deleteTheme(item)) {
            themes.remove(position);
            if (state.selected > position) {
                state.selected -= 1;
            } else if (state.selected == position && state.selected >= themes.size()) {
                state.selected -= 1;
            }
            if (state.current > position) {
                state.current -= 1;
            } else if (state.current == position) {
                state.current = state.selected;
            }
            // The labels are rebuilt from the shortened list. The null argument only affects the
            // returned index, which is not used here; state.selected is used instead.
            ItemList itemList = buildItemList(themes, null);
            holder.replaceItems(itemList.items, state.selected);
            ThemeSource selectedItem = (ThemeSource) themes.get(state.selected);
            applyItemPalette(selectedItem);
            // When the deleted preset was the committed one, the row that replaces it becomes the
            // stored preset. Example: five rows, current and selected 1, delete 1: both stay 1,
            // now pointing at the old row 2, which is stored.
            if (state.current == state.selected) {
                AppPrefs.setTrialPreset(selectedItem);
            }
            setOkEnabled(holder, state.current != state.selected);
            AppLogger.log(AppLogger.tag, "_D");
        } else {
            UiUtils.showShortToast(ResourceIds.errorFailed);
        }
    }

    /**
     * The input is prefilled with the current color of the slot being edited, and the result goes
     * through onHexEntered.
     */
    private static void showHexInput(ThemeManager themeManager, ActivityMain activity, ColorPickerView colorPicker, Button hexButton, View view) {
        int color = themeManager.getConfig().getColor(colorSlot);
        String hex = ColorUtils.toHexString(color);
        TextInputDialogs.showTextInputDialog(activity, 0, ResourceIds.hexColorTitle, ResourceIds.ok, hex, true, (dialog, value) -> onHexEntered(colorPicker, hexButton, dialog, value));
    }

    /**
     * Package-level accessors used by the anonymous listeners to read and write the static state.
     */
    static int getColorSlot() {
        return colorSlot;
    }

    static void setSpinning(boolean value) {
        spinning = value;
    }

    static void setOverlayX(int value) {
        overlayX = value;
    }

    static void setOverlayY(int value) {
        overlayY = value;
    }

    static boolean isSpinning() {
        return spinning;
    }

    static int getOverlayX() {
        return overlayX;
    }

    static int getOverlayY() {
        return overlayY;
    }

    /**
     * With show true, toggleOverlay only rebuilds an overlay that is already attached; if none is
     * attached, this does nothing.
     */
    public static void show(ActivityMain activity) {
        toggleOverlay(activity, true);
    }

    /**
     * With {@code show} set, an overlay already on screen is removed and built again;
     * without it, the overlay is created only when none is shown.
     */
    private static void toggleOverlay(ActivityMain activity, boolean show) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        View view = overlayView;
        if (view != null) {
            if (show) {
                overlayView = null;
                try {
                    windowManager.removeView(view);
                } catch (Throwable ignored) {
                }
                // The rebuild keeps colorSlot and pendingItem, so the new view opens on the same
                // slot and title and is not treated as a first launch.
                toggleOverlay(activity, false);
            }
            return;
        }
        if (show) {
            return;
        }
        // Read before createOverlayView, because that call gives a zero colorSlot its default
        // value.
        boolean firstLaunch = colorSlot == 0;
        View overlay = createOverlayView(activity);
        try {
            WindowManager.LayoutParams params = buildOverlayParams(activity);
            // If building the params or adding the window fails, overlayView stays null, so a
            // later call can try again.
            windowManager.addView(overlay, params);
        } catch (Throwable ignored) {
            return;
        }
        overlayView = overlay;
        // Only on a first launch is the editing flag marked, the tip offered and "_E" logged.
        if (firstLaunch) {
            if (!AppPrefs.isCautionTagsEditing()) {
                AppPrefs.markCautionTagsEditing();
            }
            showTip(activity);
            AppLogger.log(AppLogger.tag, "_E");
        }
    }

    /**
     * Public entry that opens the palette for the overlay's color button.
     */
    public static void openColorPicker(ActivityMain activity, Button colorButton, ThemeManager themeManager,
                                       ColorPickerView colorPicker, Button hexButton, View view) {
        showColorPicker(activity, colorButton, themeManager, colorPicker, hexButton, view);
    }

    private static void showColorPicker(ActivityMain activity, Button colorName, ThemeManager themeManager,
                                        ColorPickerView colorPicker, Button hexButton, View view) {
        // The palette opens on the current slot and choice set, and a pick goes to onColorPicked.
        PaletteDialog.showPalette(activity, (slot, choices) -> onColorPicked(colorName, themeManager, colorPicker, hexButton, slot, choices), colorSlot, colorChoices);
    }

    /**
     * pendingItem must be set before the overlay is built, because createOverlayView reads it for
     * the title and the save reads it for the name.
     */
    private static void setCurrentItem(ActivityMain activity, ThemeSource item) {
        pendingItem = item;
        toggleOverlay(activity, false);
    }

    /**
     * Out-of-range positions, including -1 when no preset was committed, leave lastItem unchanged.
     */
    private static void setLastItem(List themes, int position) {
        if (position > -1 && position < themes.size()) {
            lastItem = (ThemeSource) themes.get(position);
        }
    }
}
