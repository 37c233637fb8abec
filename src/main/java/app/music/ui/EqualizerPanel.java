/*
 * Builds and drives a slide-out equalizer panel: it inflates one seek-bar row per band reported by
 * EqualizerManager, adds bass, virtualizer and music-volume bars, and sends user changes straight
 * to the service's stream player. Band data arrives through local broadcasts from ServiceMusic,
 * registered in the constructor. The first broadcast with a ready stream player builds the rows
 * once; later EQ broadcasts animate levels, set the preset icon and resync volume. Edits set the
 * manager's values at once and mark pendingCommit, which markIdle applies through the service,
 * while markBusy and markIdle register and release the settings observer that keeps the volume bar
 * in step.
 */
package app.music.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.TooltipCompat;

import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;
import app.gate.ActionGate;
import app.gate.ActionResult;
import app.ui.SnackbarUtils;
import app.util.UiUtils;
import app.util.LocaleHelper;
import app.util.TextInputDialogs;
import app.util.ViewUtils;

import com.google.android.material.snackbar.Snackbar;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ServiceMusic;
import mr.dzianis.music_player.ui.DEqSeekBar;
import mr.dzianis.music_player.ui.DSeekBar;
import mr.dzianis.music_player.ui.slide.SlidePanel;

/**
 * Panel for the equalizer presentation.
 */
public class EqualizerPanel extends SlidePanel implements View.OnClickListener {
    private TextView titleLabel;
    private ScrollView scrollView;
    private SwitchCompat enhancerSwitch;
    private ImageButton undoButton;
    private ImageButton saveButton;
    private ImageButton presetButton;
    private ImageButton userPresetButton;
    private ImageView presetIcon;
    private DSeekBar preampSeekBar;
    private DSeekBar balanceSeekBar;
    private DSeekBar volumeSeekBar;
    private AudioManager audioManager;
    private TextView dbLabel;
    /**
     * Start empty rather than null; initViews replaces them with the three min and three max
     * header labels.
     */
    private TextView[] minLabels = new TextView[0];
    private TextView[] maxLabels = new TextView[0];
    /**
     * Rereads the stream volume on any change notification instead of working out which setting
     * changed.
     */
    public class VolumeObserver extends ContentObserver {
         VolumeObserver(Handler handler) {
            super(handler);
        }
        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }
        @Override
        public void onChange(boolean selfChange) {
            syncVolumeBar();
        }
    }

    /**
     * Built with a null Handler, so onChange runs on whichever thread delivers the notification
     * instead of being posted through a Handler.
     */
    private final VolumeObserver volumeObserver = new VolumeObserver(null);
    private ViewUtils.BlinkEffect iconAnimator;
    /** Receiver for action with the music service. */
    private BroadcastReceiver receiver = null;
    /** Initialization flag. */
    private boolean initialized = false;
    /** Half of the band level range: the zero level position on the band seek bars. */
    private int bandOffset;
    /** Min to max band level range. */
    private int bandRange;
    /** Current sound parameters for undoing. */
    private short[] backupValues = null;
    /**
     * Null until populateBands runs, and every loop over it checks for null first; index i matches
     * the band index passed to the manager.
     */
    private BandRow[] bandRows;

    /**
     * Used by both preset pickers, whose manager calls may return null; null leaves the bars
     * untouched.
     */
    private void applyBandLevelsIfNotNull(short[] bandLevels) {
        if (bandLevels != null) {
            animateBandLevels(bandLevels);
        }
    }

    /**
     * Only indices 1 and 2 get a badge; 0 and any other value, including the -1 default from
     * handleIntent, leave resource 0, which clears the icon.
     */
    private void onPresetChanged(int presetIndex) {
        int iconRes = 0;
        switch (presetIndex) {
            case 1:
                iconRes = DrawableIds.presetBadge;
                break;
            case 2:
                iconRes = DrawableIds.presetBadgeAlt;
                break;
            case 0:
                iconRes = 0;
                break;
        }
        presetIcon.setImageResource(iconRes);
        // Re-tints the newly set drawable from the current theme colours.
        bindPresetIcon(App.instance().getAppState().getThemeColors(), -1);
        // No enhancer no blink
        if (enhancerSwitch.isChecked()) {
            if (iconAnimator == null) {
                // Created on first use and reused for every later blink.
                iconAnimator = new ViewUtils.BlinkEffect(222L, 12);
            }
            iconAnimator.startBlink(presetIcon);
        }
        // Rechecks the user-preset count so the user-preset button shows or hides.
        refreshPresetButtons();
    }

    /**
     * Must run before anything touches the views; the constructor calls it before the receiver is
     * registered.
     */
    private void initViews() {
        setContentLayout(LayoutIds.panelEqualizer);
        closeView.setOnClickListener(this);
        // Views
        titleLabel = rootView.findViewById(ViewIds.eqTitle);
        scrollView = rootView.findViewById(ViewIds.eqScroll);
        enhancerSwitch = rootView.findViewById(ViewIds.eqSwitch);
        undoButton = rootView.findViewById(ViewIds.eqUndo);
        saveButton = rootView.findViewById(ViewIds.eqSave);
        presetButton = rootView.findViewById(ViewIds.eqPresets);
        userPresetButton = rootView.findViewById(ViewIds.eqUserPresets);
        presetIcon = rootView.findViewById(ViewIds.eqPresetIcon);
        preampSeekBar = rootView.findViewById(ViewIds.eqPreamp);
        balanceSeekBar = rootView.findViewById(ViewIds.eqBalance);
        TooltipCompat.setTooltipText(undoButton, LocaleHelper.getString(activity, ResourceIds.eqReset));
        TooltipCompat.setTooltipText(saveButton, LocaleHelper.getString(activity, ResourceIds.eqSavePreset));
        TooltipCompat.setTooltipText(presetButton, LocaleHelper.getString(activity, ResourceIds.eqPresets));
        TooltipCompat.setTooltipText(userPresetButton, LocaleHelper.getString(activity, ResourceIds.eqUserPresets));
        dbLabel = rootView.findViewById(ViewIds.eqDbLabel);
        minLabels = new TextView[] {
                rootView.findViewById(ViewIds.eqMinLabel1),
                rootView.findViewById(ViewIds.eqMinLabel2),
                rootView.findViewById(ViewIds.eqMinLabel3)
        };
        maxLabels = new TextView[] {
                rootView.findViewById(ViewIds.eqMaxLabel1),
                rootView.findViewById(ViewIds.eqMaxLabel2),
                rootView.findViewById(ViewIds.eqMaxLabel3)
        };
        // The volume bar maps one-to-one onto STREAM_MUSIC steps: its max is the stream's max
        // index and its progress the current index.
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        volumeSeekBar = rootView.findViewById(ViewIds.eqVolume);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from syncVolumeBar are ignored here, so a resync
                // never writes the volume back.
                if (!fromUser) return;
                try {
                    // Flag 0 changes the volume without showing the system volume UI; any failure
                    // is swallowed and the bar keeps the user's position.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                } catch (Throwable ignored) {
                }
            }
        });
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Every change of the checked state, including setChecked calls made by this class, goes
        // through setEqualizerEnabled.
        enhancerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEqualizerEnabled(isChecked);
            }
        });
        // Shared by the four toolbar buttons; nothing happens unless the service and its stream
        // player both exist, so each action receives a non-null manager.
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ServiceMusic service = getMusicService();
                if (service == null) return;
                final EqualizerManager manager = service.getStreamPlayer();
                if (manager == null) return;
                int id = v.getId();
                if (id == ViewIds.eqPresets) {
                    pickLibraryPreset(manager);
                } else if (id == ViewIds.eqUserPresets) {
                    pickUserPreset(manager);
                } else if (id == ViewIds.eqSave) {
                    saveToPresetSlot(manager);
                } else if (id == ViewIds.eqUndo) {
                    showUndoSnackbar();
                }
            }
        };
        undoButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        userPresetButton.setOnClickListener(clickListener);
        preampSeekBar.setOnSeekBarChangeListener(bandSeekListener);
        balanceSeekBar.setOnSeekBarChangeListener(bandSeekListener);
    }

    /**
     * Listener to process band setting changes.
     */
    private final SeekBar.OnSeekBarChangeListener bandSeekListener = new SeekBar.OnSeekBarChangeListener() {
        /** Currently selected band. */
        private short selectedBand = NO_BAND;

        // Compares by reference, so the preamp and balance bars, which are not in bandRows, yield
        // NO_BAND.
        private short findBandIndex(SeekBar seekBar) {
            if (bandRows != null) {
                for (short i = 0; i < bandRows.length; i++) {
                    if (seekBar == bandRows[i].seekBar) return i;
                }
            }
            return NO_BAND;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags reach the manager; animated or programmatic progress updates pass
            // through without effect.
            if (!fromUser) return;
            ServiceMusic service = getMusicService();
            if (service == null) return;
            EqualizerManager manager = service.getStreamPlayer();
            try {
                // Set before the manager call, so the change is marked for commit even if that
                // call then throws and the exception is swallowed.
                pendingCommit = true;
                int id = seekBar.getId();
                if (id == ViewIds.eqPreamp) {
                    manager.setBassStrength((short) progress);
                } else if (id == ViewIds.eqBalance) {
                    manager.setVirtualizerStrength((short) progress);
                } else if (selectedBand > NO_BAND) {
                    // Converts the seek position back to a signed level: with a range of
                    // -1500..1500 the max is 3000, so progress 900 gives 900 - 1500 = -600. max/2
                    // equals bandOffset because both are the same integer halving of bandRange.
                    manager.setBandLevel(selectedBand, (short) (progress - seekBar.getMax() / 2));
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // A band level is sent only while a touch is being tracked, since selectedBand is
            // NO_BAND at all other times.
            selectedBand = findBandIndex(seekBar);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            selectedBand = NO_BAND;
        }
    };

    /**
     * onProgressChanged ignores the resulting update because it is not from the user.
     */
    public void syncVolumeBar() {
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Registers the receiver before asking the service to publish bands, so a broadcast sent in
     * reply can be received.
     */
    public EqualizerPanel(ActivityMain activity, Bundle save) {
        super(activity);
        initViews();
        registerReceiver();
        ServiceMusic service = getMusicService();
        if (service != null) {
            // Fetch current parameters
            service.publishEqualizerBands();
        } else {
            // Without the service there is nothing to show: the message, and no panel (createPanel drops it).
            unregisterReceiver();
            UiUtils.showToastCentered(LocaleHelper.getString(activity, ResourceIds.eqUnavailable));
            throw new IllegalStateException("ServiceMusic is not running");
        }
    }

    /**
     * Handle action (on main thread only).
     */
    private void handleIntent(Intent intent) {
        // Both actions need the service and its stream player; onMusicReady builds rows only until
        // populateBands succeeds once, so repeated broadcasts cost little.
        if (intent == null) return;
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // State changed
        if (ServiceMusic.ACTION_STATE_CHANGED.equals(action)) {
            ServiceMusic service = getMusicService();
            if (service == null) return;
            if (service.getStreamPlayer() == null) {
                return;
            }
            onMusicReady();
            // Changed from service
        } else if (ServiceMusic.ACTION_EQ_DATA.equals(action)) {
            if (extras == null) return;
            ServiceMusic service = getMusicService();
            if (service == null) return;
            if (service.getStreamPlayer() == null) {
                return;
            }
            onMusicReady();
            // Extras carry band levels as a short array and the preset index as an int; a missing
            // index reads as -1.
            short[] bandLevels = extras.getShortArray("e.s.ep");
            if (bandLevels != null) {
                animateBandLevels(bandLevels);
            }
            int presetIndex = extras.getInt("e.s.ot", -1);
            onPresetChanged(presetIndex);
            // Resynced on each EQ broadcast as well as by the settings observer.
            syncVolumeBar();
        }
    }

    /**
     * The band-name label gets attribute 57 and the min and max labels 58, the same numbers
     * onThemeChanged passes for minLabels and maxLabels.
     */
    private void bindBandRows(ThemeColors colors, int color) {
        if (bandRows == null) return;
        TextView[] views;
        for (BandRow view: bandRows) {
            ThemeTints.setTextColorIfEnabled(colors, color, 57, view.valueLabel);
            views = new TextView[] {view.bandLabel, view.rangeLabel};
            ThemeTints.tintTextViewsByAttr(colors, color, 58, views);
        }
    }

    private void bindBandSeekBars(ThemeColors colors) {
        if (bandRows == null) return;
        BandRow row;
        for (byte i = 0; i < bandRows.length; i++) {
            row = bandRows[i];
            if (row != null) {
                ThemeTints.applyToComponents(colors, 59, row.seekBar);
            }
        }
    }

    private void bindPresetIcon(ThemeColors colors, int color) {
        ThemeTints.tintImageViews(colors, color, 55, presetIcon);
    }

    /**
     * Listens only for state changes and EQ data; this same receiver field is what resetIdle and
     * the constructor's failure path unregister.
     */
    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                handleIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceMusic.ACTION_STATE_CHANGED);
        filter.addAction(ServiceMusic.ACTION_EQ_DATA);
        App.registerLocalReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        App.unregisterLocalReceiver(receiver);
    }

    /**
     * Every caller in this class checks the result for null before use.
     */
    private ServiceMusic getMusicService() {
        return activity.getMusicService();
    }

    /**
     * Called upon initialization and if music player state changed.
     */
    private void onMusicReady() {
        populateBands();
    }

    /** Set when effect values changed and the service has to apply them. */
    private boolean pendingCommit = false;

    /**
     * The flag is cleared only when the service is reached, so an uncommitted change is tried
     * again at the next idle.
     */
    private void commitPending() {
        if (pendingCommit) {
            ServiceMusic service = getMusicService();
            if (service != null) {
                service.applyEqualizerMode();
                pendingCommit = false;
            }
        }
    }

    /**
     * The service reports whether the change took effect. On failure the switch is forced off and
     * every control disabled; without a service the switch is flipped back. Each setChecked that
     * changes the state fires the listener and re-enters this method.
     */
    private void setEqualizerEnabled(boolean enable) {
        ServiceMusic service = getMusicService();
        if (service != null) {
            boolean enabled = service.setEqualizerEnabled(enable);
            if (enabled) {
                setControlsEnabled(enable);
                pendingCommit = true;
            } else {
                enhancerSwitch.setChecked(false);
                setControlsEnabled(false);
                EqualizerManager manager = service.getStreamPlayer();
                UiUtils.showToastCentered(
                        LocaleHelper.getString(activity, ResourceIds.eqUnavailable) + " //" + (manager != null));
            }
        } else {
            enhancerSwitch.setChecked(!enable);
        }
    }

    /**
     * Lists the names from getPresetNames; picking one calls usePreset and animates any returned
     * levels onto the bars.
     */
    private void pickLibraryPreset(final EqualizerManager manager) {
        String[] presets = manager.getPresetNames();
        if (presets != null && presets.length >= 1) {
            AlertDialogHolder dialog = AlertBuilder.create(activity);
            dialog.setItems(presets, new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int which, long id) {
                    short bandLevels[] = manager.usePreset(which);
                    applyBandLevelsIfNotNull(bandLevels);
                }
            }, -1).showAtGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            UiUtils.showShortToast("Can't fetch presets");
        }
    }

    private void pickUserPreset(final EqualizerManager manager) {
        // Does nothing while the activity reports the service busy.
        if (activity.isServiceBusy()) return;
        final String[] presets = manager.getPresetNameList();
        if (presets == null || presets.length < 1) {
            UiUtils.showShortToast("User's presets not found");
            return;
        }
        // findPreset supplies the preselected row; long-pressing a row opens the delete
        // confirmation through PresetLongClickListener.
        AlertDialogHolder dialog = AlertBuilder.create(activity);
        // Restore selection
        dialog.setItems(presets, new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int which, long id) {
                // Loading goes through ActionGate: when refused nothing changes; when granted the
                // levels are applied, then the gate's onGranted hook runs, then the UI is
                // refreshed.
                ActionResult res = ActionGate.request(activity, 100, true);
                if (res.granted) {
                    short bandLevels[] = manager.loadPresetLevels(which);
                    applyBandLevelsIfNotNull(bandLevels);
                    if (res.onGranted != null) res.onGranted.run();
                    activity.refreshUi(false);
                }
            }
        }, manager.findPreset())
                .setOnItemLongClickListener(new PresetLongClickListener(this, manager, dialog))
                .showAtGravity(Gravity.END | Gravity.CENTER_VERTICAL);
    }

    /**
     * Resets all bands, bass and virtualizer and offers a four-second undo; while an earlier undo
     * snackbar is still pending, the click is ignored, including the reset.
     */
    private void showUndoSnackbar() {
        // Undo already pending
        if (backupValues != null) return;
        BandRow[] bands = bandRows;
        if (bands == null || bands.length < 1) return;
        // Message
        Snackbar snackbar = SnackbarUtils.makeSnackbar((ViewGroup) rootView, ResourceIds.eqResetDone, 4000);
        if (snackbar != null) {
            // Backup
            backupValues = new short[bands.length + 3];
            short i = 0;
            for (; i < bands.length; i++) {
                // Stored as levels, not positions: progress 900 with offset 1500 is saved as -600.
                backupValues[i] = (short) (bands[i].seekBar.getProgress() - bandOffset);
            }
            backupValues[i++] = (short) preampSeekBar.getProgress();
            backupValues[i++] = (short) balanceSeekBar.getProgress();
            backupValues[i] = 0;
            // Action
            snackbar.setAction(ResourceIds.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    short i = 0;
                    for (; i < bands.length; i++) {
                        // Adds bandOffset back to turn each stored level into a seek position.
                        bands[i].seekBar.setProgressAnimated(backupValues[i] + bandOffset);
                    }
                    preampSeekBar.setProgressAnimated(backupValues[i]);
                    balanceSeekBar.setProgressAnimated(backupValues[i+1]);
                    ServiceMusic service = getMusicService();
                    if (service != null && service.getStreamPlayer() != null) {
                        service.getStreamPlayer().applyBandLevels(backupValues);
                    }
                }
            }).addCallback(new Snackbar.Callback() {
                // Cleared on every dismissal, including after undo is pressed, so the next reset
                // can take a fresh backup.
                @Override public void onDismissed(Snackbar transientBottomBar, int event) {
                    // Remove backup
                    backupValues = null;
                }
            }).show();
        }
        // Runs after the backup so the saved values are the pre-reset ones; it still runs when no
        // snackbar could be made, and then no undo is offered.
        resetBands();
    }

    /**
     * With no user presets it goes straight to naming a new one; otherwise it lists existing slots
     * to overwrite after confirmation, with a neutral button for a new preset.
     */
    private void saveToPresetSlot(final EqualizerManager manager) {
        if (activity.isServiceBusy()) return;
        // User presets
        final String[] presets;
        // Save to user preset
        presets = manager.getPresetNameList();
        if (presets.length < 1) {
            createPreset(manager);
            return;
        }
        AlertDialogHolder dialog = AlertBuilder.create(activity);
        dialog.setItems(presets, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, final int which, long id) {
                AlertBuilder.create(activity).setTitle(ResourceIds.overwritePreset)
                        .setPositiveButton(ResourceIds.overwrite, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionResult res = ActionGate.request(activity, 100, true);
                        if (res.granted) {
                            // Saves into the chosen index with a null name, whereas createPreset
                            // passes -1 and the typed name.
                            manager.savePreset(which, null);
                            if (res.onGranted != null) res.onGranted.run();
                            activity.refreshUi(false);
                        }
                    }
                }).setNegativeButton(ResourceIds.cancel).show();
            }
        }, -1).setNeutralButton(ResourceIds.newPreset, new View.OnClickListener() {
            @Override public void onClick(View v) {
                createPreset(manager);
            }
        }).show();
    }

    /**
     * The validator is also the save step: it returns true only after the gate grants and the
     * preset is saved, and false leaves nothing saved.
     */
    private void createPreset(final EqualizerManager manager) {
        TextInputDialogs.showValidatedTextDialog(activity, ResourceIds.presetName, ResourceIds.presetNameHint,
                ResourceIds.create, null, new TextInputDialogs.TextValidator() {
            @Override
            public boolean validate(AlertDialogHolder dialog, String text) {
                ActionResult res = ActionGate.request(activity, 100, true);
                if (res.granted) {
                    manager.savePreset(-1, text);
                    // Saving the first preset has to make the hidden user-preset button visible.
                    updatePresetButtonVisibility(manager);
                    // Notify
                    if (res.onGranted != null) res.onGranted.run();
                    activity.refreshUi(false);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Animate band levels.
     */
    private void animateBandLevels(short[] bandLevels) {
        // Adds bandOffset to each signed level, so with offset 1500 a level of 300 animates the
        // bar to 1800; nothing moves before populateBands has created the rows.
        short i = 0;
        if (bandRows != null) {
            for (; i < bandLevels.length; i++) {
                bandRows[i].seekBar.setProgressAnimated(bandLevels[i] + bandOffset);
            }
        }
    }

    /**
     * Init the equalizer panel.
     */
    private void populateBands() {
        // The initialized flag is set only at the end, after the rows exist, so an early return
        // leaves the build to the next broadcast.
        if (initialized) return;
        // Manager (stream)
        ServiceMusic service = getMusicService();
        if (service == null) return;
        if (ServiceMusic.eqEnabled) {
            return;
        }
        short numberOfBands = EqualizerManager.getBandCount();
        short[] levelRange = EqualizerManager.getBandLevelRange();
        short bandLevelStart = levelRange[0];
        short bandLevelEnd = levelRange[1];
        // The division truncates toward zero: a start of -1500 gives "-15 dB", and -1550 also
        // gives "-15 dB".
        String minLevelStr = (bandLevelStart / 100) + " dB";
        String maxLevelStr = (bandLevelEnd / 100) + " dB";
        // For a range of -1500..1500, bandRange is 3000 and bandOffset 1500, so the bar's midpoint
        // stands for level 0.
        bandRange = bandLevelEnd - bandLevelStart;
        bandOffset = bandRange / 2;
        ViewGroup bandsContainer = rootView.findViewById(ViewIds.eqBands);
        LayoutInflater inflater = LayoutInflater.from(activity);
        bandRows = new BandRow[numberOfBands];
        View bandView;
        for (short i =0; i < numberOfBands; i++) {
            bandView = inflater.inflate(LayoutIds.itemEqBand, null);
            BandRow bandRow = new BandRow(bandView);
            bandRows[i] = bandRow;
            // The band name goes into valueLabel, the min level into bandLabel and the max into
            // rangeLabel, matching the view ids BandRow looks up.
            bandRow.valueLabel.setText(EqualizerManager.getBandName(i));
            bandRow.bandLabel.setText(minLevelStr);
            bandRow.rangeLabel.setText(maxLevelStr);
            bandRow.seekBar.setMax(bandRange);
            // Each row starts centred at level 0; real levels are set once every row exists.
            bandRow.seekBar.setProgress(bandOffset);
            bandsContainer.addView(bandView);
            bandRow.seekBar.setOnSeekBarChangeListener(bandSeekListener);
        }
        bindBandSeekBars(App.instance().getAppState().getThemeColors());
        // After all
        short level;
        for (short i = 0; i < bandRows.length; i++) {
            level = EqualizerManager.getBandLevel(i);
            bandRows[i].seekBar.setProgress(level + bandOffset);
        }
        preampSeekBar.setProgress(EqualizerManager.getBassStrength());
        balanceSeekBar.setProgress(EqualizerManager.getVirtualizerStrength());
        // Controls are greyed out for disabled effects only when a stream player exists.
        if (!EqualizerManager.isEnabled()) {
            if (service.getStreamPlayer() != null) {
                setControlsEnabled(false);
            }
        } else {
            // backup pending flag and turn switch on
            boolean stateCommit = pendingCommit;    
            enhancerSwitch.setChecked(true);
            // Restoring the flag keeps this programmatic setChecked from marking a commit, since
            // the switch listener sets pendingCommit when enabling succeeds.
            pendingCommit = stateCommit;
        }
        // Initialized
        initialized = true;
        // Row text tint is applied only now that the rows exist.
        bindBandRows(App.instance().getAppState().getThemeColors(), -1);
    }

    /**
     * Covers the toolbar buttons and every effect bar; the switch and the volume bar stay usable.
     */
    private void setControlsEnabled(boolean enable) {
        undoButton.setEnabled(enable);
        saveButton.setEnabled(enable);
        presetButton.setEnabled(enable);
        userPresetButton.setEnabled(enable);
        // Band levels enable
        if (bandRows != null) {
            for (BandRow row: bandRows) {
                row.seekBar.setEnabled(enable);
            }
        }
        preampSeekBar.setEnabled(enable);
        balanceSeekBar.setEnabled(enable);
    }

    /**
     * Needs a live stream player; the bars move to their zero positions (bandOffset for bands, 0
     * for bass and virtualizer) before the manager resets its own values.
     */
    private void resetBands() {
        ServiceMusic service = getMusicService();
        if (service == null) return;
        EqualizerManager manager = service.getStreamPlayer();
        if (manager == null) return;
        if (bandRows != null) {
            for (BandRow row: bandRows) {
                row.seekBar.setProgressAnimated(bandOffset);
            }
        }
            preampSeekBar.setProgressAnimated(0);
            balanceSeekBar.setProgressAnimated(0);
            manager.resetBands();
    }

    private void refreshPresetButtons() {
        ServiceMusic service = getMusicService();
        if (service == null) return;
        EqualizerManager manager = service.getStreamPlayer();
        if (manager == null) return;
        updatePresetButtonVisibility(manager);
    }

    /**
     * Package-visible so PresetRemoveClick can hide the button once the last user preset is
     * deleted.
     */
    void updatePresetButtonVisibility(EqualizerManager manager) {
        int userPresets = manager.getPresetCount();
        userPresetButton.setVisibility(userPresets > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void resetIdle() {
        // Stops broadcast delivery; the volume observer is released separately in markIdle.
        super.resetIdle();
        unregisterReceiver();
    }

    @Override
    public void markIdle() {
        // Pairs with markBusy: the observer registered there is released, and any pending edits
        // are committed through the service.
        super.markIdle();
        // Release volume receiver
        activity.getContentResolver().unregisterContentObserver(volumeObserver);
        // Commit pending
        commitPending();
    }

    @Override
    public void markBusy() {
        // The observer watches all of Settings.System including descendants, so volume changes
        // made elsewhere move the bar while the panel is busy.
        super.markBusy();
        // Volume bar-observer
        activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                true, volumeObserver);
        // Sync progress
        syncVolumeBar();
    }

    private static class BandRow {
        private final TextView bandLabel;
        private final TextView valueLabel;
        private final TextView rangeLabel;
        private final DEqSeekBar seekBar;

        /**
         * valueLabel is looked up by the band-name id, while bandLabel and rangeLabel hold the min
         * and max levels.
         */
        public BandRow(View child) {
            bandLabel = child.findViewById(ViewIds.bandMinLevel);
            valueLabel = child.findViewById(ViewIds.bandName);
            rangeLabel = child.findViewById(ViewIds.bandMaxLevel);
            seekBar = child.findViewById(ViewIds.bandSeek);
        }
    }

    /**
     * No band selected.
     */
    private static final short NO_BAND = -1;

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.panelClose) {
            requestRemove();
        }
    }

    @Override
    public void onThemeChanged(ThemeColors theme, int color, int items) {
        // Band rows are tinted through the same helpers populateBands uses, so rows and header
        // labels match after a theme change.
        super.onThemeChanged(theme, color, items);
        ThemeTints.setTextColorIfEnabled(theme, color, 53, titleLabel);
        ThemeTints.tintScrollView(theme, color, scrollView);
        ThemeTints.setTextColorIfEnabled(theme, color, 56, dbLabel);
        ThemeTints.tintTextViewsByAttr(theme, color, 57, minLabels);
        ThemeTints.tintTextViewsByAttr(theme, color, 58, maxLabels);
        bindBandRows(theme, color);
        ThemeTints.applyToComponents(theme, 59, volumeSeekBar, preampSeekBar, balanceSeekBar);
        bindBandSeekBars(theme);
        ThemeTints.tintSwitch(theme, true, 51, enhancerSwitch);
        bindPresetIcon(theme, color);
        ThemeTints.tintImages(theme, color, 54,
                undoButton, saveButton, presetButton);
        ThemeTints.tintImages(theme, color, 11,
                userPresetButton);
    }
}
