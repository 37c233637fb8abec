package app.music.ui;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.ObjectStack;
import app.util.AppPrefs;

/**
 * Drives the Equalizer, BassBoost, Virtualizer and PresetReverb for one audio session. Detected
 * capabilities, settings, band levels and labels are static, so every instance shares them; only
 * the effect objects belong to an instance.
 */
public class EqualizerManager {
    private static boolean hasEqualizer, hasBassBoost, hasVirtualizer, hasPresetReverb, hasEnvReverb;
    private static short bandCount;
    private static String[] presetNames;
    private static boolean enabled;
    private static short bassStrength;
    private static short virtualizerStrength;
    /**
     * Whether {@link #hasEqualizer}/{@link #hasBassBoost}/... fields show the real available state. If they are set to {@code false}, then they may not have been queried yet.
     */
    private static boolean effectsQueried;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private PresetReverb presetReverb;

    private static boolean effectsAvailable = true;
    private ArrayList presetNameList;
    private ArrayList presetBandList;
    /**
     * Current store. Set in {@link #selectStore(int)}.
     * Used in {@link #savePresets()}.
     */
    private int currentStore = -1;
    private int currentPreset;
    /**
     * An application context.
     */
    private Context appContext;

    /**
     * Holds at most 12 entries, because resizeBands caps the length there; only that many bands
     * are applied and labelled.
     */
    private static short[] bandLevels = new short[0];
    /**
     * Band levels offset. Used when {@link #bandLevelRange}[0] {@code < 0}. It shifts levels up,
     * ensuring all of them are {@code >= 0}. Retrieved on call constructor, validated in {@link #initBands()}.
     * Used by methods relying on band levels retrieving (such as {@link #encodeLevels()}).
     */
    private static short levelOffset = 0;
    private static short[] bandLevelRange = new short[]{0, 0};
    private static String stateString = null;
    private static boolean stateLoaded = false;

    private static boolean bandsInitialized = false;
    private static String[] bandLabels = null;

    private int delayCounter = 0;
    private final Object lock = new Object();
    private final Handler handler = new Handler();
    /**
     * The counter is passed before the decrement. After scheduleRetry sets it to 44, this runs at
     * most 45 times, about 111 ms apart, and the run at 0 never reposts.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            applyEffects(delayCounter-- > 0, true);
        }
    };
    private int audioSession = -1;
    private boolean released = false;
    private final int maxRetries = 3;

    // Polls the global status and updates the global level; statuses 7, 2 and -3 do not count towards the two rounds.
    private void updateLevel() {
        int limit = 2;
        while (limit > 0) {
            final int status = (Integer) ObjectStack.boxedSign(1);
            int level = 0;
            boolean checkLow = true;
            switch (status) {
                case 7:
                case 2: {
                    if (ObjectStack.getLevel() < 0) {
                        level = 3;
                    }
                    break;
                }
                case -3: {
                    break;
                }
                case 21: {
                    limit--;
                    break;
                }
                case 1: {
                    if (ObjectStack.getLevel() > 0) {
                        level = 2;
                    }
                    limit--;
                    checkLow = false;
                    break;
                }
                default: {
                    limit--;
                    checkLow = false;
                    break;
                }
            }
            // Only rounds that leave checkLow true (statuses 7, 2, -3 and 21) can reach this, and
            // it overrides any level set in the switch.
            if (checkLow && ObjectStack.getLevel() < -32) {
                level = 4;
            }
            // Written every round, so only the value from the last round remains.
            ObjectStack.setLevel(level);
        }
    }

    public EqualizerManager(final Context context, final int audioSessionId) {
        this.appContext = context.getApplicationContext();
        this.audioSession = audioSessionId;

        queryEffectTypes();

        // Priority 1 is used for every effect this class creates.
        try {
            this.equalizer = new Equalizer(1, audioSessionId);
            effectsAvailable = true;
        }
        catch (final Throwable throwable) {
            updateLevel();
            throwable.printStackTrace();
            effectsAvailable = false;
            return;
        }

        // Loads the stored state first, so setEnabled below applies the persisted enabled flag.
        initBands();
        setEnabled(enabled);
    }

    /**
     * @param index The index to get a preset for. It must be between {@code [0 and [{@link #presetBandList}.size()))}.
     * @return A short[] of preset levels (normalized), or {@code null} in case of invalid {@code index}.
     */
    public short[] loadPresetLevels(int index) {
        short[] levels;
        if (0 <= index && index < presetBandList.size()) {
            // The returned levels are raw band levels, with the offset already removed.
            levels = decodeLevels((String) presetBandList.get(index));
            applyLevels(levels);
            return levels;
        }
        else return null;
    }

    private void loadPresets(final int store) {
        final String[] presetLines = AppPrefs.getEqPresetLinesInfo(store).split("\u7fff");
        final short bands = bandCount;
        presetBandList = new ArrayList(presetLines.length);
        presetNameList = new ArrayList(presetLines.length);

        for (final String presetLine : presetLines) {
            // A line must be longer than the band count. Lines with no name, and the empty line of
            // an empty store, are skipped.
            if (presetLine.length() > bands) {
                final int presetLength = presetLine.length();
                // Separate bands from preset name.
                final int offsetDifference = presetLength - bands;
                presetBandList.add(presetLine.substring(offsetDifference));
                presetNameList.add(presetLine.substring(0, offsetDifference));
            }
        }
    }

    public static String formatFrequency(final int freq) {
        // getCenterFreq returns milliHertz, so 60000 becomes "60 Hz"; anything under 1000 becomes
        // an empty label.
        return freq < 1000 ? "" : freq / 1000 + " Hz";
    }

    private void savePresets() {
        final int store = currentStore;
        // Nothing is written until selectStore has set a store.
        if (store != -1) {
            final StringBuilder linesBuilder = new StringBuilder();
            final int presetCount = presetBandList.size();
            if (presetCount > 0) {
                for (int j = 0; j < presetCount; j++) {
                    // The name is followed directly by the levels with no separator; loadPresets
                    // splits them by length from the end.
                    linesBuilder.append((String) presetNameList.get(j)).append((String) presetBandList.get(j)).append("\u7fff");
                }
            }
            AppPrefs.setEqPresetLinesInfo(store, linesBuilder.toString());
        }
    }

    public static void queryEffectTypes() {
        if (effectsQueried) return;
        try {
            for (final AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
                if (AudioEffect.EFFECT_TYPE_EQUALIZER.equals(descriptor.type)) {
                    hasEqualizer = true;
                }
                else if (AudioEffect.EFFECT_TYPE_BASS_BOOST.equals(descriptor.type)) {
                    hasBassBoost = true;
                }
                else if (AudioEffect.EFFECT_TYPE_VIRTUALIZER.equals(descriptor.type)) {
                    hasVirtualizer = true;
                }
                else if (AudioEffect.EFFECT_TYPE_PRESET_REVERB.equals(descriptor.type)) {
                    hasPresetReverb = true;
                }
                else if (AudioEffect.EFFECT_TYPE_ENV_REVERB.equals(descriptor.type)) {
                    hasEnvReverb = true;
                }
            }
            // Set only on success, so a failed query leaves every flag false and the next call
            // queries again.
            effectsQueried = true;
        }
        catch (final Throwable throwable) {
        }
    }

    private void loadState() {
        if (stateLoaded) return;
        // Read EQ state
        stateString = AppPrefs.getEqualizer();
        final String state = stateString;
        if (state != null) {
            final int stateLength = state.length();
            // If state doesn't have all the numbers, it's invalid.
            if (stateLength >= 11) {
                // Enabled - first (0th) index.
                enabled = stateString.charAt(0) != (char) 0;

                // Bass / Virtualizer strengths are at indices 1 and 2. (Max 1000)
                bassStrength = (short) Math.max(0, Math.min(stateString.charAt(1), 1000));
                virtualizerStrength = (short) Math.max(0, Math.min(stateString.charAt(2), 1000));

                levelOffset = (short) stateString.charAt(10);
                // Resize stored band levels
                resizeBands(stateLength - 11);
            }
        }
        // Set even when nothing was stored, so preferences are read once per process.
        stateLoaded = true;
    }

    private void setEffectEnabled(final AudioEffect effect, final boolean enabled) {
        // Retries once; the result of the second attempt is not checked.
        if (effect.setEnabled(enabled) != AudioEffect.SUCCESS) {
            // Try to set again if failed.
            effect.setEnabled(enabled);
        }
    }

    public static short getBassStrength() {
        return bassStrength;
    }

    public static String getBandName(final short band) {
        return bandLabels != null && band < bandLabels.length ? bandLabels[band] : "-";
    }

    public static short getBandCount() {
        return bandCount;
    }

    public static short[] getBandLevelRange() {
        return bandLevelRange;
    }

    public static short getBandLevel(final int num) {
        return bandLevels == null ? 0 : num < bandLevels.length ? bandLevels[num] : 0;
    }

    public static short getVirtualizerStrength() {
        return virtualizerStrength;
    }

    /**
     * Resize {@link #bandLevels} to the passed {@code newSize}.
     *
     * @param newSize New size of {@link #bandLevels}.
     */
    private static void resizeBands(final int newSize) {
        // The new array is all zero, so any resize discards the stored levels.
        bandLevels = new short[Math.max(0, Math.min(newSize, 12))];
        Arrays.fill(bandLevels, (short) 0);
    }

    private void applyEffects(final boolean shouldRetry, final boolean forceApply) {
        boolean needsInit = false;
        // Each effect gets its own lock block, and released is checked again in each, so a
        // release() between blocks stops further creation.
        synchronized (lock) {
            if (released) return;
            if (hasBassBoost && bassBoost == null) {
                try {
                    bassBoost = new BassBoost(1, audioSession);
                    // An effect that exists but cannot set strength is dropped and marks
                    // needsInit, which is what requests another attempt.
                    if (!bassBoost.getStrengthSupported()) {
                        needsInit = true;
                        bassBoost.release();
                        bassBoost = null;
                    }
                    else if (forceApply) {
                        bassBoost.setStrength(bassStrength);
                        bassBoost.setEnabled(enabled);
                    }
                }
                catch (final Throwable throwable) {
                    updateLevel();
                }
            }
        }

        synchronized (lock) {
            if (released) return;
            if (hasVirtualizer && virtualizer == null) {
                try {
                    virtualizer = new Virtualizer(1, audioSession);
                    if (!virtualizer.getStrengthSupported()) {
                        needsInit = true;
                        virtualizer.release();
                        virtualizer = null;
                    }
                    else if (forceApply) {
                        virtualizer.setStrength(virtualizerStrength);
                        virtualizer.setEnabled(enabled);
                    }
                }
                catch (final Throwable throwable) {
                }
            }
        }

        synchronized (lock) {
            if (released) return;
            if (needsInit) {
                if (shouldRetry) {
                    handler.postDelayed(retryRunnable, 111);
                }
            }
            else {
                // Success ends the countdown, so a later run passes shouldRetry false.
                delayCounter = 0;
            }
        }
    }

    private void initBands() {
        loadState();

        try {
            boolean success = true;
            if (!bandsInitialized) {
                bandCount = equalizer.getNumberOfBands();

                // Used for saving offset
                bandLevelRange = equalizer.getBandLevelRange();
                // If bandLevelRange[0] < 0, then bandLevels may be < 0, make sure everything is >= 0.
                final short newLevelOffset = (short) (bandLevelRange[0] < 0 ? bandLevelRange[0] * -1 : 0);

                // Stored levels are kept only if both the band count and the offset match the
                // device; otherwise all levels reset to 0.
                if (bandLevels == null || bandLevels.length != bandCount || levelOffset != newLevelOffset) {
                    // Resize bands in case number of bands has changed
                    resizeBands(bandCount);
                    levelOffset = newLevelOffset;
                }

                // Static, so later instances skip the device query and reuse bandCount and
                // bandLevelRange.
                bandsInitialized = true;
            }

            if (bandsInitialized) {
                bandLabels = new String[bandLevels.length];
                for (short i = 0; i < bandLevels.length; i++) {
                    equalizer.setBandLevel(i, bandLevels[i]);
                    bandLabels[i] = formatFrequency(equalizer.getCenterFreq(i));
                }
            }
            else {
                success = false;
            }

            if (bassBoost != null && bassBoost.getStrengthSupported()) {
                bassBoost.setStrength(bassStrength);
            }
            if (virtualizer != null && virtualizer.getStrengthSupported()) {
                virtualizer.setStrength(virtualizerStrength);
            }

            if (!success) updateLevel();
        }
        catch (final Throwable throwable) {
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public void release() {
        synchronized (lock) {
            // Set first, under the lock, so a queued or running retry sees it and stops creating
            // effects.
            released = true;
            handler.removeCallbacks(retryRunnable);
            if (presetReverb != null) {
                presetReverb.release();
                presetReverb = null;
            }
            if (virtualizer != null) {
                virtualizer.release();
                virtualizer = null;
            }
            if (bassBoost != null) {
                bassBoost.release();
                bassBoost = null;
            }
            if (equalizer != null) {
                equalizer.release();
                equalizer = null;
            }
        }
    }

    public void resetBands() {
        if (bandLevels != null) {
            // The three extra slots are bass strength, virtualizer strength and reverb preset, all
            // set to 0, matching the length applyBandLevels requires.
            final short[] levels = new short[bandLevels.length + 3];
            Arrays.fill(levels, (short) 0);
            applyBandLevels(levels);
        }
    }

    public void saveState(final int store) {
        if (bandLevels == null) return;
        final StringBuilder builder = new StringBuilder();
        builder.append((char) (enabled ? 1 : 0));
        if (!enabled) updateLevel();
        // 2nd & 3rd chars are used for bass & virtualizer strength
        builder.append((char) bassStrength).append((char) virtualizerStrength);
        // 4th - 10th - not used
        builder.append("-------");
        // 11th is used for offset
        builder.append((char) levelOffset);

        final String newState = builder.toString();
        // The header is written only when it differs from the cached copy; band levels are saved
        // per store below.
        if (!newState.equals(stateString)) {
            stateString = newState;
            AppPrefs.setEqualizer(newState);
        }
        final String levels = encodeLevels();
        AppPrefs.setEqPresetName(store, levels);
    }

    /**
     * Saves current band levels to the {@link #presetNameList preset info} at the given {@code index},
     * If it exists. Otherwise, adds it by the given {@code name} at the end of {@link #presetNameList presets}.
     * Then, stores presets (according to the {@link #currentStore current store}, previously selected by
     * {@link #selectStore(int)}.
     *
     * @param index The index to set current band levels to.
     * @param name  Preset name.
     * @return Always {@code true}.
     */
    public boolean savePreset(final int index, final String name) {
        final String levels = encodeLevels();
        // A valid index keeps the existing name and replaces only the levels; any other index
        // appends under name.
        if (0 <= index && index < presetBandList.size()) {
            presetBandList.set(index, levels);
        }
        else {
            presetNameList.add(name);
            presetBandList.add(levels);
        }
        savePresets();
        return true;
    }

    public boolean setEnabled(final boolean newEnabled) {
        boolean ret = newEnabled;
        // Without a working equalizer, enabled is forced to false whatever was asked.
        if (effectsAvailable) {
            enabled = newEnabled;
            try {
                setEffectEnabled(equalizer, enabled);
                if (hasBassBoost && bassBoost != null && bassBoost.getStrengthSupported()) {
                    setEffectEnabled(bassBoost, enabled);
                }
                if (hasVirtualizer && virtualizer != null && virtualizer.getStrengthSupported()) {
                    setEffectEnabled(virtualizer, enabled);
                }
            }
            catch (final Throwable throwable) {
                updateLevel();
                // A failure leaves the shared flag false, and saveState will persist that.
                enabled = false;
                ret = false;
            }
        }
        else {
            enabled = false;
            ret = false;
        }
        return ret;
    }

    /**
     * @param strength Bass boost strength, of {@code [0..1000]}.
     */
    public void setBassStrength(final short strength) {
        try {
            if (bassBoost.getStrengthSupported()) {
                bassBoost.setStrength(strength);
                // The static value changes only after the effect accepts it; with no bass boost
                // the call does nothing.
                bassStrength = strength;
            }
        }
        catch (final Throwable th) {
        }
    }

    /**
     * @param band  Band whose level to set.
     * @param level Level to set, must be validated using the return from {@link #getBandLevelRange()}.
     */
    public void setBandLevel(final short band, final short level) {
        try {
            if (band < bandLevels.length) {
                // The level is raw, with no offset; the offset applies only when encoding.
                equalizer.setBandLevel(band, level);
                bandLevels[band] = level;
            }
        }
        catch (final Throwable th) {
        }
    }

    /**
     * @param newStrength Virtualizer strength, of {@code [0..1000]}.
     */
    public void setVirtualizerStrength(final short newStrength) {
        try {
            if (virtualizer.getStrengthSupported()) {
                virtualizer.setStrength(newStrength);
                virtualizerStrength = newStrength;
            }
        }
        catch (final Throwable th) {
        }
    }

    public void setPreset(final int preset) {
        try {
            presetReverb.setPreset((short) preset);
            currentPreset = preset;
        }
        catch (final Throwable throwable) {
        }
    }

    /**
     * Applies given {@code bandLevels} to {@link #equalizer} and assigns to {@link #bandLevels}.
     * Also applies {@link #bassStrength}, {@link #virtualizerStrength} and the effect {@linkplain #setPreset(int) preset}.
     *
     * @param bandLevels Band levels that should have new values. It should have length equal to
     *                   the {@linkplain #bandLevels number of bands} plus 3 (for bass/virtualizer strengths and preset).
     */
    public void applyBandLevels(final short[] bandLevels) {
        // The parameter hides the static field, so the field is named through the class.
        if (bandLevels == null || EqualizerManager.bandLevels == null) return;
        if (bandLevels.length != EqualizerManager.bandLevels.length + 3) return;
        short i = 0;
        try {
            for (; i < EqualizerManager.bandLevels.length; i++) {
                equalizer.setBandLevel(i, bandLevels[i]);
                EqualizerManager.bandLevels[i] = bandLevels[i];
            }
        }
        catch (final Throwable th) {
        }
        // Layout: n band levels, then bass at n, virtualizer at n+1 and preset at n+2. Example: 5
        // bands give length 8 and slots 5, 6 and 7.
        setBassStrength(bandLevels[i]);
        setVirtualizerStrength(bandLevels[++i]);
        setPreset(bandLevels[++i]);
    }

    /**
     * @param data Preset data ({@link #bandLevels} string, {@link #encodeLevels() encoded}).
     * @return A {@code short[]} of {@link #bandLevels}, made/decoded from the {@code data}.
     */
    public short[] decodeLevels(final String data) {
        final short[] levels = new short[bandLevels.length];
        short i = 0;
        // The data must hold exactly one char per band; anything else decodes to all zeros.
        if (data != null && data.length() == bandLevels.length) {
            for (; i < bandLevels.length; i++) {
                // Cast and decode/subtract here - don't incorrectly overflow!
                levels[i] = (short) (data.charAt(i) - levelOffset);
            }
        }
        else {
            Arrays.fill(levels, (short) 0);
        }
        return levels;
    }

    /**
     * Select presets to use, make {@link #currentStore} {@code = store}.
     *
     * @param store Store index.
     */
    public void selectStore(final int store) {
        currentStore = store;
        loadPresets(store);
    }

    public void applyLevels(short[] levels) {
        final short bandCount = (short) bandLevels.length;
        // A missing or wrongly sized array is replaced by zeros, which flattens every band.
        if (levels == null || levels.length != bandCount) {
            levels = new short[bandCount];
            Arrays.fill(levels, (short) 0);
        }
        for (short i = 0; i < bandCount; i++) {
            try {
                equalizer.setBandLevel(i, levels[i]);
                bandLevels[i] = levels[i];
            }
            catch (final Throwable th) {
                break;
            }
        }
    }

    /**
     * @param preset Preset position in {@link #presetNames} to begin using.
     * @return A {@code short[]} of {@link #bandCount} {@link #bandLevels} actually validated after the preset has been applied.
     */
    public short[] usePreset(final int preset) {
        final short[] levels = new short[bandCount];
        try {
            equalizer.usePreset((short) preset);
            for (int i = 0; i < bandCount; i++) {
                // The device is read back, so the cached levels reflect what the preset really
                // set.
                bandLevels[i] = levels[i] = equalizer.getBandLevel((short) i);
            }
        }
        catch (final Throwable throwable) {
            Arrays.fill(levels, (short) 0);
        }
        return levels;
    }

    /**
     * Plans loading effects which haven't been initialized.
     *
     * @see #applyEffects
     */
    public void scheduleRetry() {
        synchronized (lock) {
            if (released) return;
            // A retry is needed only for an effect the device reports but that has not been
            // created yet.
            if (hasBassBoost && bassBoost == null || hasVirtualizer && virtualizer == null) {
                delayCounter = 44;
                handler.postDelayed(retryRunnable, 111);
            }
        }
    }

    /**
     * @param index Index to be removed from the {@link #presetNameList}.
     * @return Whether it was removed, i.e. whether {@code index} was valid.
     */
    public boolean removePreset(final int index) {
        if (0 <= index && index < presetBandList.size()) {
            presetBandList.remove(index);
            presetNameList.remove(index);
            savePresets();
            return true;
        }
        return false;
    }

    public short[] getBandLevels() {
        final short[] levels = new short[bandLevels.length];
        // Returns a copy; changing it does not affect the shared levels.
        System.arraycopy(bandLevels, 0, levels, 0, levels.length);
        return levels;
    }

    /**
     * @return A {@link #encodeLevels() encoded} {@link String} of {@link #bandLevels}.
     */
    public String encodeLevels() {
        final StringBuilder builder = new StringBuilder(bandLevels.length);
        // Cast back
        // + and += upcast!
        for (final short level : bandLevels) builder.append((char) (level + levelOffset));
        return builder.toString();
    }

    /**
     * @return Index of the found preset in {@link #presetBandList}, or {@code -1} if not found.
     */
    public int findPreset() {
        final String encodedLevels = encodeLevels();

        for (int i = 0; i < presetBandList.size(); i++) {
            // Matches only when every band is exactly equal to a stored preset.
            if (encodedLevels.equals(presetBandList.get(i))) return i;
        }
        return -1;
    }

    public String[] getPresetNames() {
        if (presetNames == null) {
            short i;
            try {
                i = equalizer.getNumberOfPresets();
            }
            catch (final Throwable throwable) {
                // A failure is not cached, so the next call asks again; zero presets are cached as
                // an empty array.
                return null;
            }
            if (i > 0) {
                final String[] names = new String[i];
                for (i = 0; i < names.length; i++) {
                    names[i] = equalizer.getPresetName(i);
                }
                presetNames = names;
            }
            else {
                presetNames = new String[0];
            }
        }
        return presetNames;
    }

    /**
     * @return Count of the {@link #presetNameList}.
     */
    public int getPresetCount() {
        // The preset lists are created by selectStore; this and the other preset-list methods need
        // it to have run first.
        return presetBandList.size();
    }

    public String[] getPresetNameList() {
        // Order matches presetBandList, so an index here is also valid there.
        return (String[]) presetNameList.toArray(new String[0]);
    }

}
