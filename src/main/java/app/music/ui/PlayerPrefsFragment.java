/*
 * Builds and runs the player's settings screen: a preference tree grouped into library, player,
 * headset, playlist, interface, notification, lock screen, widget, scrobbler and covers sections,
 * each entry wired back to this fragment as click or change listener. onCreatePreferences first
 * builds the tree and then fills titles and summaries from AppPrefs, registering for
 * shared-preference changes until onDestroy. Clicks open single-choice, number-input or custom
 * dialogs whose callbacks store the new value through AppPrefs, refresh the summary and ask the
 * activity or music service to reload. Some choices are gated on the app's locked or unlocked
 * settings state and send the user to the activity's settings flow instead. Theme changes retint
 * the list, its divider and the dialog previews.
 */
package app.music.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import app.crypto.TextCipher;

import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;

import app.diff.DrawableProvider;
import app.diff.ThemeColors;
import app.diff.ThemeManager;
import app.diff.ThemeTints;

import app.drawable.ListHelper;

import app.dialog.DialogHelper;
import app.notify.ToastHelper;

import app.model.ObjectStack;

import app.platform.NetworkCheck;

import app.util.AppFlags;
import app.util.AppPrefs;
import app.util.UiUtils;
import app.util.ArtworkCache;
import app.util.DensityUtils;
import app.util.LocaleHelper;
import app.util.PreferenceFactory;
import app.util.PremiumCheck;
import app.util.ScrobbleBroadcaster;
import app.util.TextInputDialogs;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.ActivityW;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ServiceMusic;
import mr.dzianis.music_player.ServicePlug;
import mr.dzianis.music_player.ui.DSeekBar;

import ui.ServiceCheck;

import java.util.Objects;

public class PlayerPrefsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener,
        ThemeManager.ThemeListener {
    /**
     * Language codes stored by the locale chooser; each index lines up with the display name at
     * the same index in languageNames, and index 3 ("en") is the fallback used by
     * findLanguageIndex.
     */
    private static final CharSequence[] languageCodes = {
        "be",
        "be.XX",
        "el",
        "en",
        "es",
        "it",
        "pt",
        "ru",
        "tr",
        "uk",
        "zh"
    };
    /**
     * Display names shown in the locale chooser and as the locale summary, in the same order as
     * languageCodes.
     */
    private static final CharSequence[] languageNames = {
        "Беларуская (кірыліца)",
        "Bielaruskaja (łacinka)",
        "Ελληνικά",
        "English",
        "Español",
        "Italiano",
        "Português, Brasileiro",
        "Русский",
        "Türkçe",
        "Українська",
        "中文（简体）"
    };
    /**
     * Summary labels for the now-playing setting, indexed by the stored value after it is clamped
     * to 0..1 in initPrefValues.
     */
    public static final CharSequence[] nowPlayingModes = {
        "1",
        "2"
    };
    /**
     * Key passed to TextCipher.decipher by decodeLookupValue.
     */
    public static final byte[] decodeKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Labels for the list item line limit: indexes 0..4 mean 1..5 lines and index 5 means no
     * limit, matching the index produced by clampLimitIndex.
     */
    private static final CharSequence[] limitLabels = {"1", "2", "3", "4", "5", "no limit"};
    private SharedPreferences prefs = null;
    private ActivityMain activity;
    private Preference localePref;
    private Preference maxLinesPref;
    private Preference textSizePref;
    private Preference coversQualityPref;
    private Preference minDurationPref;
    private Preference prevPlaybackTimePref;
    private Preference equalizerPref;
    private Preference dirsPref;
    private Preference playlistImportPref;
    private Preference widgetCustomizePref;
    private Preference scrobblerPref;
    private Preference headsetPlugPref;
    private Preference headsetBtPlugPref;
    private Preference nowPlayingPref;
    private CharSequence[] localeEntries;
    private TwoStatePreference fullScreenPref;
    private TwoStatePreference audioFocusPref;
    private TwoStatePreference lockScreenShowPref;
    private TwoStatePreference lockScreenPlayingPref;
    private TwoStatePreference notiCompactPref;
    private TwoStatePreference notiClosePref;
    private TwoStatePreference notiBgTransparentPref;
    private TwoStatePreference notiDarkPref;
    private TwoStatePreference notiOldStylePref;
    private ListHelper listHelper;
    /**
     * Scrobbler choice waiting for an app install; -1 means nothing is pending, and
     * applyPendingScrobbler resets it to -1 on each resume.
     */
    private int pendingScrobblerIndex = -1;
    private CharSequence[] scrobblerNames;
    private CharSequence[] headsetActionNames;
    /**
     * Stored now-playing mode clamped into the range of nowPlayingModes, passed as the current
     * selection to showNowPlayingDialog.
     */
    private int nowPlayingIndex;

    /**
     * Creates every preference through PreferenceFactory and adds them to categories under a new
     * root screen; the keys given here are the ones onSharedPreferenceChanged switches on, and
     * "cat_noti" is looked up again in initPrefValues. Entries created with a 0 title get their
     * title later in initPrefValues, so this must run before it.
     */
    private void buildPreferenceScreen() {
        Context context = getPreferenceManager().getContext();
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(context);
        minDurationPref = PreferenceFactory.createPreference(context, "p_min_duration",
                ResourceIds.minDurationTitle, 0);
        dirsPref = PreferenceFactory.createPreference(context, "p_dirs",
                ResourceIds.dirsTitle, 0);
        TwoStatePreference sortYearPref = PreferenceFactory.createSwitchPreference(context,
                "p_sort_year_album", ResourceIds.sortYearAlbumTitle, 0, false);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleLibrary, null,
                minDurationPref, dirsPref, sortYearPref);

        TwoStatePreference fadeUpPref = PreferenceFactory.createSwitchPreference(context,
                "p_volume_fade_up", ResourceIds.volumeFadeUpTitle, 0, true);
        TwoStatePreference confirmQualityPref = PreferenceFactory.createSwitchPreference(context,
                "p_confirm_ch_q", ResourceIds.confirmChQTitle, 0, true);
        equalizerPref = PreferenceFactory.createPreference(context, "p_eq",
                ResourceIds.eqTitle, 0);
        prevPlaybackTimePref = PreferenceFactory.createPreference(context,
                "p_prev_playback_time", ResourceIds.prevPlaybackTimeTitle, 0);
        audioFocusPref = PreferenceFactory.createSwitchPreference(context,
                "p_audio_focus_force", ResourceIds.audioFocusTitle,
                ResourceIds.audioFocusSummary, false);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titlePlayer, null,
                fadeUpPref, confirmQualityPref, equalizerPref, prevPlaybackTimePref, audioFocusPref);

        TwoStatePreference headset23Pref = PreferenceFactory.createSwitchPreference(context,
                "p_headset_23", ResourceIds.headset23Title, 0, true);
        headsetPlugPref = PreferenceFactory.createPreference(context,
                "p_headset_plug_action", 0, 0);
        headsetBtPlugPref = PreferenceFactory.createPreference(context,
                "p_headset_bt_plug_action", 0, 0);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleHeadset, null,
                headset23Pref, headsetPlugPref, headsetBtPlugPref);

        playlistImportPref = PreferenceFactory.createPreference(context,
                "p_pl_import", ResourceIds.playlistImportTitle, 0);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titlePlaylist, "cat_pl", playlistImportPref);

        localePref = PreferenceFactory.createPreference(
                context, "p_locale", 0, 0);
        fullScreenPref = PreferenceFactory.createSwitchPreference(context,
                "p_full_screen", ResourceIds.fullScreenTitle, 0, false);
        nowPlayingPref = PreferenceFactory.createPreference(context,
                "p_now_playing", ResourceIds.nowPlayingTitle, 0);
        TwoStatePreference nowPlayingOnStartPref = PreferenceFactory.createSwitchPreference(
                context, "p_now_playing_on_start",
                ResourceIds.nowPlayingOnStartTitle, 0, false);
        maxLinesPref = PreferenceFactory.createPreference(context,
                "p_item_max_lines", ResourceIds.itemMaxLinesTitle, 0);
        textSizePref = PreferenceFactory.createPreference(context,
                "p_lrc_text_size", ResourceIds.lrcTextSizeTitle, 0);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleInterface, null,
                localePref, fullScreenPref, nowPlayingPref, nowPlayingOnStartPref,
                maxLinesPref, textSizePref);

        notiOldStylePref = PreferenceFactory.createSwitchPreference(context,
                "p_noti_old_style", ResourceIds.notiOldStyleTitle, 0, false);
        notiCompactPref = PreferenceFactory.createSwitchPreference(context,
                "p_noti_compact_mode_only", ResourceIds.notiCompactTitle, 0, false);
        notiClosePref = PreferenceFactory.createSwitchPreference(context,
                "p_noti_close", ResourceIds.notiCloseTitle, 0, false);
        notiBgTransparentPref = PreferenceFactory.createSwitchPreference(context,
                "p_noti_b_transparent", ResourceIds.notiBgTransparentTitle, 0, false);
        notiDarkPref = PreferenceFactory.createSwitchPreference(context,
                "p_noti_l_dark", ResourceIds.notiDarkTitle, 0, false);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleNotification, "cat_noti",
                notiOldStylePref, notiCompactPref, notiClosePref, notiBgTransparentPref, notiDarkPref);

        lockScreenShowPref = PreferenceFactory.createSwitchPreference(
                context, "p_ls_show", 0, 0, true);
        lockScreenPlayingPref = PreferenceFactory.createSwitchPreference(context,
                "p_ls_if_playing", ResourceIds.lsIfPlayingTitle, 0, true);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleLockScreen, null,
                lockScreenShowPref, lockScreenPlayingPref);

        widgetCustomizePref = PreferenceFactory.createPreference(
                context, "p_w_customize_4x1", 0, 0);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleWidget, null, widgetCustomizePref);

        scrobblerPref = PreferenceFactory.createPreference(context,
                "p_scrbblr", 0, 0);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleScrobbler,
                "scrbblrs", scrobblerPref);

        coversQualityPref = PreferenceFactory.createPreference(context,
                "p_covers_quality", ResourceIds.coversQualityTitle, 0);
        TwoStatePreference exitDoubleTapBackPref = PreferenceFactory.createSwitchPreference(context,
                "p_exit_double_tap_back",
                ResourceIds.exitDoubleTapBackTitle, 0, false);
        TwoStatePreference quitTaskPref = PreferenceFactory.createSwitchPreference(
                context, "p_quit_task_removed",
                ResourceIds.quitTaskRemovedTitle, 0, false);
        PreferenceFactory.createGroup(
                context, root, ResourceIds.titleCovers, null,
                coversQualityPref, exitDoubleTapBackPref, quitTaskPref);

        setPreferenceScreen(root);
    }

    /**
     * Called from onResume after the store page opened by showScrobblerDialog; the pending choice
     * is only applied if it is index 2 and the required package is now installed, otherwise it is
     * dropped.
     */
    private void applyPendingScrobbler() {
        if (pendingScrobblerIndex == 2
                && ScrobbleBroadcaster.isPackageInstalled(
                        activity, "com.adam.aslfms")) {
            scrobblerPref.setTitle(scrobblerNames[pendingScrobblerIndex]);
            AppPrefs.setScrobbler(pendingScrobblerIndex);
        }

        pendingScrobblerIndex = -1;
    }

    /**
     * Despite its name this dialog lists the equalizer modes held in localeEntries and preselects
     * 0 when the equalizer is on or 1 when it is off.
     */
    private void showLocaleDialog() {
        final int selected = getLocaleDialogDefault();

        AlertBuilder.create(activity)
                .setSingleChoice(
                        localeEntries,
                        (parent, view, position, id) -> {
                            // Tapping the already selected row leaves everything unchanged.
                            if (position == selected) {
                                return;
                            }

                            ServiceMusic service = activity.getMusicService();

                            // With no running music service the tap does nothing, so the summary
                            // stays in step with the real equalizer state.
                            if (service != null) {
                                service.toggleEqualizer();
                                equalizerPref.setSummary(localeEntries[position]);
                            }
                        },
                        selected)
                .show();
    }

    /**
     * Maps a seek bar position to a label: 0 gives auto, the top value gives max, anything between
     * gives limited; for max 4, progress 2 gives limited, and when max is 0 the first check wins
     * and gives auto.
     */
    private static int getCoverQualityRes(int progress, int max) {
        if (progress == 0) {
            return ResourceIds.coverQualityAuto;
        } else if (progress == max) {
            return ResourceIds.coverQualityMax;
        } else {
            return ResourceIds.coverQualityLimited;
        }
    }

    /**
     * Index into the equalizer mode list: 0 while the equalizer is enabled, 1 while it is
     * disabled.
     */
    private static int getLocaleDialogDefault() {
        return !AppPrefs.isEqEnabled() ? 1 : 0;
    }

    /**
     * Finds the index of the saved language code, or of the system language when none is saved; an
     * unmatched or empty code returns 3, the "en" entry.
     */
    private int findLanguageIndex(Configuration config) {
        String selected = AppPrefs.getLocale();

        if (selected.isEmpty()) {
            // Locale.getLanguage returns only the language part, so codes with a suffix such as
            // "be.XX" can match only through the saved preference.
            selected = config.locale.getLanguage();
        }

        if (!selected.isEmpty()) {
            // Walks the codes from the last index down to 0 and returns the first exact match.
            for (int i = languageCodes.length; i-- > 0; ) {
                if (selected.equals(languageCodes[i])) {
                    return i;
                }
            }
        }

        return 3;
    }

    /**
     * Stores the chosen headset action for wired (mode 1) or Bluetooth (mode 2) plug events and
     * updates that entry's summary; any action other than index 0 is refused while the settings
     * are locked and opens the settings flow instead, storing nothing.
     */
    private void applyHeadsetAction(int which, int mode) {
        if (which > 0 && App.instance().getSettings().isLocked()) {
            activity.openSettingsFlow();
        } else {
            if (mode == 1) {
                AppPrefs.setHeadsetPlugAction(which);
                headsetPlugPref.setSummary(headsetActionNames[which]);
            } else if (mode == 2) {
                AppPrefs.setHeadsetBtPlugAction(which);
                headsetBtPlugPref.setSummary(headsetActionNames[which]);
            }

            // The plug service is told about the new action for either mode.
            ServicePlug.update(activity, which);
        }
    }

    /**
     * Fills every preference's title, summary and listeners from stored values; it relies on the
     * fields assigned in buildPreferenceScreen and also sets the prefs and activity fields used by
     * the rest of the fragment.
     */
    private void initPrefValues() {
        SharedPreferences sp = prefs =
                PreferenceManager.getDefaultSharedPreferences(
                        activity = (ActivityMain) getActivity());
        // Registered here and unregistered in onDestroy, so onSharedPreferenceChanged fires for
        // every key written while the fragment exists.
        sp.registerOnSharedPreferenceChangeListener(this);
        Resources res = getResources();
        int language = findLanguageIndex(res.getConfiguration());
        localePref.setOnPreferenceClickListener(this);
        localePref.setTitle(getString(ResourceIds.localeTitle));
        localePref.setSummary(languageNames[language]);
        maxLinesPref.setOnPreferenceClickListener(this);
        setMaxLinesSummary(AppPrefs.getItemMaxLines());
        textSizePref.setOnPreferenceClickListener(this);
        setTextSizeSummary(AppPrefs.getLrcTextSize(), false);
        coversQualityPref.setOnPreferenceClickListener(this);
        updateCoverQualitySummary();
        minDurationPref.setOnPreferenceClickListener(this);
        // The stored time is in milliseconds; the title shows it in seconds, e.g. 5000 becomes 5.
        setPrevPlaybackSummary(AppPrefs.getPrevPlaybackTime() / 1000L);
        prevPlaybackTimePref.setOnPreferenceClickListener(this);
        // The equalizer mode names are kept in localeEntries so showLocaleDialog can reuse them
        // for its rows and for the summary it sets.
        localeEntries = res.getStringArray(ArrayIds.equalizerModes);
        equalizerPref.setSummary(localeEntries[getLocaleDialogDefault()]);
        equalizerPref.setOnPreferenceClickListener(this);
        dirsPref.setOnPreferenceClickListener(this);
        playlistImportPref.setOnPreferenceClickListener(this);
        widgetCustomizePref.setTitle(getString(ResourceIds.widgetCustomizeText, "4x1"));
        widgetCustomizePref.setOnPreferenceClickListener(this);

        // A locked settings state forces the full screen switch off whatever value was saved.
        if (App.instance().getSettings().isLocked()) {
            fullScreenPref.setChecked(false);
        }

        fullScreenPref.setOnPreferenceChangeListener(this);
        nowPlayingPref.setOnPreferenceClickListener(this);
        int nowPlayingStored = AppPrefs.getNowPlaying();
        // Clamping keeps an out-of-range stored value from indexing past the label array, e.g. a
        // stored 5 becomes index 1.
        nowPlayingIndex = Math.max(0, Math.min(nowPlayingStored, nowPlayingModes.length - 1));
        nowPlayingPref.setSummary(nowPlayingModes[nowPlayingIndex]);
        minDurationPref.setSummary(getString(
                ResourceIds.minDurationFormat, AppPrefs.getMinDurationSec()));
        updateDirsSummary();
        scrobblerNames = res.getStringArray(ArrayIds.scrobblers);
        scrobblerPref.setOnPreferenceClickListener(this);
        // Stored indexes are clamped to the loaded name arrays here and below so a stale value
        // cannot throw on lookup.
        int scrobbler = Math.max(
                0, Math.min(AppPrefs.getScrobbler(), scrobblerNames.length - 1));
        scrobblerPref.setTitle(scrobblerNames[scrobbler]);
        audioFocusPref.setOnPreferenceChangeListener(this);
        headsetActionNames = res.getTextArray(ArrayIds.headsetActions);
        headsetPlugPref.setOnPreferenceClickListener(this);
        headsetPlugPref.setTitle(getString(ResourceIds.headsetTitle, ""));
        int plug = Math.max(0, Math.min(AppPrefs.getHeadsetPlugAction(),
                headsetActionNames.length - 1));
        headsetPlugPref.setSummary(headsetActionNames[plug]);
        headsetBtPlugPref.setOnPreferenceClickListener(this);
        headsetBtPlugPref.setTitle(getString(ResourceIds.headsetTitle,
                "(Bluetooth) "));
        int plugBt = Math.max(0, Math.min(AppPrefs.getHeadsetBtPlugAction(),
                headsetActionNames.length - 1));
        headsetBtPlugPref.setSummary(headsetActionNames[plugBt]);
        lockScreenShowPref.setTitle(getString(
                ResourceIds.lockScreenShowSummary, LocaleHelper.lockScreenLabel));

        // The lock screen switch is turned off when the premium check does not report the app as
        // unlocked.
        if (lockScreenShowPref.isChecked() && !PremiumCheck.instance.isUnlocked(activity)) {
            lockScreenShowPref.setChecked(false);
        }

        // The "only while playing" option is meaningful only when the lock screen is shown, so it
        // is enabled just in that case.
        lockScreenPlayingPref.setEnabled(AppPrefs.isLsShow());
        notiCompactPref.setOnPreferenceChangeListener(this);
        notiClosePref.setOnPreferenceChangeListener(this);
        notiBgTransparentPref.setOnPreferenceChangeListener(this);
        notiDarkPref.setOnPreferenceChangeListener(this);

        // From Android N the old-style switch stays and controls the other notification options;
        // below N it is removed from the notification category.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notiOldStylePref.setOnPreferenceChangeListener(this);
        } else {
            ((PreferenceCategory) findPreference("cat_noti")).removePreference(notiOldStylePref);
        }

        // Sets the notification options' enabled state once at start; later changes come through
        // onPreferenceChange for the old-style switch.
        setNotiOptionsEnabled(notiOldStylePref.isChecked());
    }

    /**
     * Turns a line count into a limitLabels index: 1..5 give 0..4 and anything else, including 0
     * or Integer.MAX_VALUE, gives 5 ("no limit").
     */
    private int clampLimitIndex(int value) {
        int clamped = value;

        if (value < 1 || value > 5) {
            clamped = limitLabels.length;
        }

        return clamped - 1;
    }

    /**
     * Returns the deciphered value, or an empty string when it cannot be deciphered.
     */
    public static String decodeLookupValue() {
        // Starts from an empty string so a null result from decipher is never returned.
        String result = "";
        String decoded = TextCipher.decipher(
                "pRZYcZxMJOC9lUvB59x5LLNr154Nj3vkK3HlUJEYQM4=", decodeKey);

        if (decoded != null) {
            result = decoded;
        }

        return result;
    }

    /**
     * Recolors the cover quality dialog when the theme changes: both texts take color 29 when the
     * change key includes it, and the seek bar takes color 36.
     */
    private static void updateSeekPreview(
            TextView previewText, TextView valueText, DSeekBar seekBar,
            ThemeColors colors, int key, int k) {
        ThemeTints.setTextColorIfEnabled(colors, key, 29, previewText);
        ThemeTints.setTextColorIfEnabled(colors, key, 29, valueText);
        ThemeTints.applyToComponents(colors, 36, seekBar);
    }

    /**
     * Recolors the now-playing dialog's label only when it is shown: text takes color 28 and, if
     * the change key includes 27, the background takes color 27.
     */
    private static void updateNowPlayingPreview(
            boolean hasLabel, TextView label, ThemeColors colors, int key, int k) {
        if (hasLabel) {
            ThemeTints.setTextColorIfEnabled(colors, key, 28, label);

            if (ThemeTints.isAnyOf(key, 27)) {
                ThemeTints.setBackgroundColorTo(colors.getColor(27), label);
            }
        }
    }

    /**
     * The notification is redrawn only when a music service instance exists; otherwise the change
     * waits for the next time one does.
     */
    private void refreshNotification() {
        ServiceMusic service = ServiceMusic.getInstance();

        if (service != null) {
            service.refreshNotification(false);
        }
    }

    /**
     * Shows the language list with the current language preselected; picking a different one saves
     * its code, clears the cached context and recreates the activity so the new locale applies.
     */
    private void showLocaleChooser() {
        Resources res = getResources();
        final int selected = findLanguageIndex(res.getConfiguration());

        AlertBuilder.create(activity)
                .setSingleChoice(
                        languageNames,
                        (parent, view, position, id) -> {
                            if (position == selected) {
                                return;
                            }

                            AppPrefs.setLocale(languageCodes[position].toString());
                            App.clearContextCache();
                            activity.recreateForTheme(1);
                        },
                        selected)
                .setNegativeButton(ResourceIds.cancelButton)
                .show();
    }

    /**
     * Static so it can be opened with or without this fragment; f may be null, in which case only
     * the stored value changes and no summary is refreshed. The seek bar runs from 0 to
     * ArtworkCache.getDivisor() and starts at the stored quality clamped into that range.
     */
    public static void showCoverQualityDialog(
            ActivityMain a, PlayerPrefsFragment f) {
        int max = ArtworkCache.getDivisor();
        int current = Math.max(0, Math.min(AppPrefs.getCoversQuality(), max));
        View root = LayoutInflater.from(a)
                .inflate(LayoutIds.layoutSeekDialog, null);
        TextView valueText = root.findViewById(ViewIds.valueText);
        DSeekBar seekBar = root.findViewById(ViewIds.seekBar);
        seekBar.setMax(max);
        TextView previewText = root.findViewById(ViewIds.previewText);
        final AlertDialogHolder holder = AlertBuilder.create(a)
                .setTitle(ResourceIds.coversQualityTitle)
                .setCustomView(root, false)
                .setPositiveButton(
                        ResourceIds.saveButton, v -> {
                            // Saving stores the bar position and makes the service controller
                            // reset and reload so the new cover quality is used.
                            AppPrefs.setCoversQuality(seekBar.getProgress());
                            PlayerPrefsFragment inner = f;

                            if (inner != null) {
                                inner.updateCoverQualitySummary();
                            }

                            App.getServiceController().resetAndReload(a);
                        })
                .setNegativeButton(ResourceIds.cancelButton)
                .setOnChange(
                        (c, k, kk) ->
                                updateSeekPreview(
                                        previewText, valueText,
                                        seekBar, c, k, kk));
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar s, int progress, boolean fromUser) {
                        // Each move updates the label through getCoverQualityRes and enables Save
                        // only when the value differs from the one the dialog opened with.
                        valueText.setText(
                                getCoverQualityRes(progress, s.getMax()));
                        View button = holder.getPositiveButton();

                        // The positive button can be absent, in which case only the label is
                        // updated.
                        if (button != null) {
                            boolean isDiff = progress != current;
                            button.setEnabled(isDiff);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
        // Setting the maximum first and then the current value makes the progress actually change,
        // so the listener runs and fills the label and button state; e.g. with stored 0, progress
        // goes to max and back to 0.
        seekBar.setProgress(max);
        seekBar.setProgress(current);
        holder.show();
    }

    /**
     * Line limit choice: rows 0..4 store 1..5 lines and row 5 stores Integer.MAX_VALUE, which
     * clampLimitIndex maps back to the "no limit" label.
     */
    private void showMaxLinesDialog() {
        int selected = clampLimitIndex(AppPrefs.getItemMaxLines());
        AlertBuilder.create(activity)
                .setSingleChoice(
                        limitLabels,
                        (parent, view, position, id) -> {
                            if (position == selected) {
                                return;
                            }

                            int lines;

                            if (position >= 0 && position <= 4) {
                                lines = position + 1;
                            } else {
                                lines = Integer.MAX_VALUE;
                            }

                            AppPrefs.setItemMaxLines(lines);
                            setMaxLinesSummary(lines);
                            // The activity is asked to refresh its lists' animations so rows pick
                            // up the new line limit.
                            activity.refreshRecyclerAnimations();
                        },
                        selected)
                .setNegativeButton(ResourceIds.cancelButton)
                .show();
    }

    /**
     * Rows 0 and 1 are stored directly; row 2 needs a specific scrobbling app and, if it is
     * missing, is parked in pendingScrobblerIndex while its store page opens, to be applied by
     * applyPendingScrobbler on resume. Any other row is ignored.
     */
    private void showScrobblerDialog() {
        final int selected =
                Math.max(
                        0, Math.min(AppPrefs.getScrobbler(), scrobblerNames.length - 1));
        AlertBuilder.create(activity)
                .setSingleChoice(
                        scrobblerNames,
                        (parent, view, position, id) -> {
                            if (position == selected) {
                                return;
                            }

                            switch (position) {
                                default:
                                    return;
                                case 0:
                                case 1:
                                    break;
                                case 2:
                                    String pkg = "com.adam.aslfms";

                                    if (!ScrobbleBroadcaster.isPackageInstalled(activity, pkg)) {
                                        pendingScrobblerIndex = 2;
                                        ScrobbleBroadcaster.openPlayStore(activity, pkg);
                                        return;
                                    }
                            }

                            scrobblerPref.setTitle(scrobblerNames[position]);
                            AppPrefs.setScrobbler(position);
                        },
                        selected)
                .show();
    }

    /**
     * Static dialog offering two now-playing layouts as images; the current one (selected) gets a
     * highlighted background, and the optional label names the menu path to this setting.
     */
    public static void showNowPlayingDialog(
            ActivityMain a, int selected, boolean hasLabel) {
        View root = LayoutInflater.from(a).inflate(LayoutIds.layoutNowPlayingDialog, null);
        ImageView imgLeft = root.findViewById(ViewIds.imageLeft);
        ImageView imgRight = root.findViewById(ViewIds.imageRight);
        int leftImage = DrawableIds.nowPlayingFirst;
        imgLeft.setImageResource(leftImage);
        imgRight.setImageResource(DrawableIds.nowPlayingSecond);
        TextView label = root.findViewById(ViewIds.labelText);

        if (hasLabel) {
            label.setText(
                    LocaleHelper.getString(a, ResourceIds.nowPlayingMainLabel)
                            + "  >  " + LocaleHelper.getString(a, ResourceIds.titleInterface));
            label.setVisibility(View.VISIBLE);
        }

        // The theme change callback recolors the label while the dialog is open.
        final AlertDialogHolder holder = AlertBuilder.create(a)
                .setOnChange(
                        (c, k, kk) ->
                                updateNowPlayingPreview(
                                        hasLabel, label, c, k, kk))
                .build()
                .setCustomViewPadding(root, -1, -7, -7)
                .setContentView(root);

        // Works through the pending entries on the shared object stack.
        int steps = 2;

        // Each pass reads one value from ObjectStack.boxedSign and writes a new level; only a
        // value of 21 or one outside {-3, 7, 2, 21} counts toward the two steps, so the loop ends
        // after two such values. A level below -32 forces 4 for the listed values.
        while (steps > 0) {
            int op = (Integer) ObjectStack.boxedSign(1);
            int result;

            if (op == -3 || op == 7 || op == 2 || op == 21) {
                if (op == 21) {
                    steps--;
                    result = 0;
                } else if (op == -3) {
                    result = 0;
                } else {
                    result = ObjectStack.getLevel() < 0 ? 3 : 0;
                }

                if (ObjectStack.getLevel() < -32) {
                    result = 4;
                }
            } else {
                steps--;
                result = op == 1 && ObjectStack.getLevel() > 0 ? 2 : 0;
            }

            ObjectStack.setLevel(result);
        }

        // Only the image bounds are decoded, so no bitmap memory is allocated just to size the
        // views.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(a.getResources(), leftImage, options);
        // The width is capped at half the smaller screen side with height scaled to keep the
        // aspect ratio; e.g. an 800x600 image with a 1080 px side gets 540x405, while a smaller
        // image keeps its own size.
        int maxWidth = UiUtils.getMinScreenSize(a) / 2;
        int width = maxWidth;
        int height;

        if (options.outWidth > maxWidth) {
            height = (int) (options.outHeight
                    * ((float) maxWidth / options.outWidth));
        } else {
            width = options.outWidth;
            height = options.outHeight;
        }

        ViewGroup.LayoutParams params = imgLeft.getLayoutParams();
        params.width = width;
        params.height = height;
        imgLeft.setLayoutParams(params);
        // Both images share one LayoutParams object, so they are always sized alike, using the
        // left image's bounds.
        imgRight.setLayoutParams(params);
        applyDialogBackground(a, selected == 0 ? imgLeft : imgRight, null);
        final View.OnClickListener listener =
                v -> {
                    int id = v.getId();
                    int result = -1;

                    if (id == ViewIds.imageLeft) {
                        result = 0;
                    } else if (id == ViewIds.imageRight) {
                        result = 1;
                    }

                    holder.dismiss();

                    // A tap always closes the dialog; only a different choice is saved, followed
                    // by an update request, a service reload and an activity recreate so the new
                    // layout appears.
                    if (result > -1 && result != selected) {
                        AppPrefs.putIntPref("p_now_playing", result);
                        ToastHelper.requestUpdate(8, true);
                        App.getServiceController().reload(a);
                        a.recreateForTheme(2);
                    }
                };
        imgLeft.setOnClickListener(listener);
        imgRight.setOnClickListener(listener);
    }

    /**
     * From Android N the compact, close, transparent and dark options are usable only with the old
     * notification style; below N they are always enabled.
     */
    private void setNotiOptionsEnabled(boolean oldStyle) {
        boolean enabled = !(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !oldStyle);
        notiCompactPref.setEnabled(enabled);
        notiClosePref.setEnabled(enabled);
        notiBgTransparentPref.setEnabled(enabled);
        notiDarkPref.setEnabled(enabled);
    }

    private static void applyDialogBackground(
            Context c, ImageView primary, ImageView secondary) {
        // The selection background is tinted with theme color 11 and set on the parent of the
        // primary image, marking it as the current choice; if the drawable cannot be loaded
        // nothing is highlighted.
        Drawable drawable = DrawableProvider.load(c, DrawableIds.selectionBackground);

        if (drawable != null) {
            ThemeTints.tintDrawable(
                    App.instance().getAppState().getThemeColors().getColor(11), drawable);
            View parent1 = (View) primary.getParent();
            parent1.setBackground(drawable);
        }

        if (secondary != null) {
            View parent2 = (View) primary.getParent();
            parent2.setBackgroundColor(0);
        }
    }

    private void setMaxLinesSummary(int lines) {
        int index = clampLimitIndex(lines);
        maxLinesPref.setSummary(limitLabels[index]);
    }

    /**
     * Sets the title, not the summary, with the seconds value formatted into the title string.
     */
    private void setPrevPlaybackSummary(long seconds) {
        prevPlaybackTimePref.setTitle(
                LocaleHelper.getFormattedString(activity, ResourceIds.prevPlaybackTimeTitle, seconds));
    }

    /**
     * Also persists the size, so initPrefValues writes the current value back on each start;
     * notify makes the activity apply the new size right away.
     */
    private void setTextSizeSummary(int size, boolean notify) {
        AppPrefs.setLrcTextSize(size);
        textSizePref.setSummary(size + " sp");

        if (notify) {
            activity.applyTextSize();
        }
    }

    private void updateDirsSummary() {
        // The summary shows how many paths storage currently excludes, and is refreshed after the
        // directory dialog is confirmed.
        int dirCount = App.instance().getStorage().countExcludedPaths();
        dirsPref.setSummary(LocaleHelper.getFormattedString(activity, ResourceIds.dirsCountFormat, dirCount));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Returning true lets the switch store the new value; every path that falls through returns
     * false, so the switch stays as it was.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        if (pref == fullScreenPref) {
            // Full screen is applied only when the settings are unlocked; when locked, the
            // settings flow opens and the change is rejected.
            if (App.instance().getSettings().isUnlocked()) {
                boolean fullscreen = (Boolean) value;
                activity.setFullscreen(fullscreen);
                return true;
            } else if (App.instance().getSettings().isLocked()) {
                activity.openSettingsFlow();
            }
        } else if (pref == notiCompactPref
                || pref == notiClosePref) {
            return true;
        } else if (pref == notiBgTransparentPref) {
            // The transparent-background switch also drives the dark layout: both flags take the
            // new value and the dark switch and its stored key are updated to match before the
            // notification is redrawn.
            AppPrefs.notiDarkLayout = (Boolean) value;
            AppPrefs.notiTransparent = AppPrefs.notiDarkLayout;
            AppPrefs.putBooleanPref("p_noti_l_dark", AppPrefs.notiDarkLayout);
            notiDarkPref.setChecked(AppPrefs.notiDarkLayout);
            refreshNotification();
            return true;
        } else if (pref == notiDarkPref) {
            return true;
        } else if (pref == notiOldStylePref) {
            boolean oldStyle = (Boolean) value;
            setNotiOptionsEnabled(oldStyle);
            return true;
        } else if (pref == audioFocusPref) {
            // When not unlocked, the switch cannot change; turning it on also opens the settings
            // flow.
            if (App.instance().getSettings().isUnlocked()) {
                return true;
            }

            boolean enabled = (Boolean) value;

            if (enabled) {
                activity.openSettingsFlow();
            }
        } else {
            // Any other preference here must have a key; a null key throws NullPointerException.
            Objects.requireNonNull(pref.getKey());
        }

        return false;
    }

    /**
     * Dispatches each clickable entry to its dialog or action; every path returns true so the
     * click counts as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        if (pref == minDurationPref) {
            final int minDuration = AppPrefs.getMinDurationSec();
            TextInputDialogs.showLongInputDialog(
                    activity, ResourceIds.minDurationTitle,
                    ResourceIds.numberInputHint, minDuration,
                    new TextInputDialogs.IntCallback() {
                        @Override
                        public void onValueSelected(int value) {
                            // Negative values from the input dialog are ignored and leave the
                            // stored minimum duration unchanged.
                            if (value < 0) {
                                return;
                            }

                            AppPrefs.setMinDuration(value);
                            minDurationPref.setSummary(
                                    LocaleHelper.getFormattedString(
                                            activity, ResourceIds.minDurationFormat, value));
                            // The activity refresh lets the library reflect the new minimum
                            // duration.
                            activity.refreshAfterSettingsChange(60);
                        }
                    });
        } else if (pref == prevPlaybackTimePref) {
            long curSeconds = AppPrefs.getPrevPlaybackTime() / 1000L;
            TextInputDialogs.showLongInputDialog(
                    activity, ResourceIds.prevPlaybackDialogTitle, ResourceIds.numberInputHint,
                    curSeconds, new TextInputDialogs.IntCallback() {
                        @Override
                        public void onValueSelected(int value) {
                            if (value < 0) {
                                return;
                            }

                            // The input is in seconds and is passed to
                            // AppPrefs.setPrevPlaybackTime as given.
                            long updated = value;
                            AppPrefs.setPrevPlaybackTime(updated);
                            setPrevPlaybackSummary(updated);
                        }
                    });
        } else if (pref == headsetPlugPref
                || pref == headsetBtPlugPref) {
            // Without the required service available the click is swallowed and no dialog opens.
            if (!ServiceCheck.isAvailable(activity)) {
                return true;
            }

            String title;
            int selected;
            int mode;

            // Both headset entries share one dialog; title suffix, current action and mode (1
            // wired, 2 Bluetooth) choose which preference applyHeadsetAction updates.
            if (pref == headsetPlugPref) {
                title = "";
                selected = AppPrefs.getHeadsetPlugAction();
                mode = 1;
            } else {
                title = "(Bluetooth) ";
                selected = AppPrefs.getHeadsetBtPlugAction();
                mode = 2;
            }

            AlertBuilder.create(activity)
                    .setTitle(getString(ResourceIds.headsetTitle, title))
                    .setSingleChoice(
                            headsetActionNames,
                            (parent, view, position, id) -> {
                                // Taps are ignored while the activity reports its service busy.
                                if (activity.isServiceBusy()) {
                                    return;
                                }

                                applyHeadsetAction(position, mode);
                            },
                            selected)
                    .setNegativeButton(ResourceIds.cancelButton)
                    .show();
        } else if (pref == dirsPref) {
            // The directory summary and library refresh run only after the confirmation dialog
            // reports a confirm.
            DialogHelper.confirmThen(
                    activity,
                    new Runnable() {
                        @Override
                        public void run() {
                            updateDirsSummary();
                            activity.refreshAfterSettingsChange(60);
                        }
                    });
        } else if (pref == playlistImportPref) {
            activity.showFolderPicker();
        } else if (pref == nowPlayingPref) {
            showNowPlayingDialog(activity, nowPlayingIndex, false);
        } else if (pref == equalizerPref) {
            showLocaleDialog();
        } else if (pref == widgetCustomizePref) {
            // The widget editor opens only when NetworkCheck reports online, sliding in; otherwise
            // a long toast is shown.
            if (NetworkCheck.isOnline()) {
                ActivityW.launch(activity);
                activity.overridePendingTransition(AnimIds.slideIn, 0);
            } else {
                UiUtils.showLongToast(ResourceIds.widgetNotSupportedMsg);
            }
        } else if (pref == localePref) {
            showLocaleChooser();
        } else if (pref == scrobblerPref) {
            showScrobblerDialog();
        } else if (pref == maxLinesPref) {
            showMaxLinesDialog();
        } else if (pref == textSizePref) {
            final int curSize = AppPrefs.getLrcTextSize();
            TextInputDialogs.showLongInputDialog(
                    activity, ResourceIds.lrcTextSizeTitle, ResourceIds.lrcTextSizeHint, curSize,
                    new TextInputDialogs.IntCallback() {
                        @Override
                        public void onValueSelected(int value) {
                            // A new size is accepted only if it is in 14..40 and differs from the
                            // current one; e.g. 12 or 45 is dropped silently.
                            if (value != curSize && value >= 14 && value <= 40) {
                                setTextSizeSummary(value, true);
                            }
                        }
                    });
        } else if (pref == coversQualityPref) {
            showCoverQualityDialog(activity, this);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a scrobbler choice left pending while the user was away installing its app.
        applyPendingScrobbler();
    }

    /**
     * Public so the cover quality dialog can refresh the summary after saving.
     */
    public void updateCoverQualitySummary() {
        coversQualityPref.setSummary(
                getCoverQualityRes(
                        AppPrefs.getCoversQuality(),
                        ArtworkCache.getDivisor()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The flag for the key is reloaded first so AppPrefs getters below already return the new
        // value.
        AppPrefs.loadPrefFlag(key);
        switch (key) {
            case "p_ls_show":
                boolean lockShow = AppPrefs.isLsShow();
                lockScreenPlayingPref.setEnabled(lockShow);
                activity.applyWindowFlags(null);

                // Enabling the lock screen shows the premium prompt; disabling it records the time
                // through setChPrmTime.
                if (lockShow) {
                    PremiumCheck.instance.showPrompt(activity, false, null);
                } else {
                    AppPrefs.setChPrmTime(true);
                }

                break;
            case "p_ls_if_playing":
                break;
            case "p_noti_old_style":
            case "p_noti_compact_mode_only":
            case "p_noti_close":
            case "p_noti_l_dark":
                refreshNotification();
                break;
            case "p_sort_year_album":
                // The year/album sort value is copied into AppFlags.ratingTieBreak and the
                // playlist list is redrawn to use it.
                AppFlags.ratingTieBreak = prefs.getBoolean(key, false);
                activity.refreshPlaylistRecycler();
                break;
            case "p_scrbblr":
                // Changing the scrobbler makes the broadcaster detect its mode again.
                ScrobbleBroadcaster.detectMode(activity);
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The tree must exist before initPrefValues fills its entries.
        buildPreferenceScreen();
        initPrefValues();
    }

    @Override
    public void onThemeChanged(ThemeColors colors, int key, int k) {
        RecyclerView list = getListView();

        // The list is null before the view exists, in which case the theme is not applied.
        if (list == null) {
            return;
        }

        int iconColor = colors.getColor(60);

        // The divider helper is created once with theme color 60 and a 1 dp height; later calls
        // only change its color.
        if (listHelper == null) {
            listHelper = new ListHelper(iconColor, 0);
            setDivider(listHelper);
            setDividerHeight(DensityUtils.scaleInt(1));
        } else {
            listHelper.updateColor(iconColor);
        }

        ThemeTints.tintRecycler(colors, key, list);
        RecyclerView.Adapter<?> adapter = list.getAdapter();

        if (adapter != null) {
            // Rebinding every row makes the items redraw with the new tint.
            adapter.notifyDataSetChanged();
        }
    }
}
