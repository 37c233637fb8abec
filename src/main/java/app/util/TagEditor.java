/*
 * Shows a dialog that reads an audio file's tags and lets the user view or change them, then
 * writes the changes back and tells a listener. show() builds the views and locks orientation,
 * then reads tags on a background thread through loadFromFile and fillInfo into the saved* fields;
 * applyMode then chooses the mode on the main thread and copies those fields into the inputs. The
 * mode char ('R' read-only, 'P' waiting for write access, 'E' editable) drives updateUi, the
 * overlay and which taps do anything. Saving collects trimmed input on the main thread and runs
 * saveTags in the background, which writes only fields that differ from the saved* values, going
 * through a temporary copy when the file needs a document handle, then rescans the file and
 * reports to the listener. Dismissing the dialog always runs closeDialog, which deletes any temp
 * copy, cancels a listener not yet consumed by a save and releases the orientation lock.
 */
package app.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.dialog.AlertBuilder;
import app.dialog.AlertDialogHolder;
import app.error.TagWriteException;
import app.function.NamesProvider;
import app.model.Trip;
import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.MediaUri;
import app.music.ui.ResourceIds;
import app.music.ui.ViewIds;
import app.picker.TrackPickerDialog;
import app.search.SearchTerms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.nat.MetadataExtractor;
import mr.dzianis.music_player.nat.Nat;
import mr.dzianis.music_player.nat.NativeMetadataReader;

import ui.ServiceCheck;

/**
 * Acts as the click listener for the overlay, cover, cover-remove, search and picker buttons; one
 * instance serves one dialog, opened by show().
 */
public class TagEditor implements View.OnClickListener {

    // @formatter:off
    public interface TagEditorListener {
        /**
         * Called on the main thread after a successful rescan, with the track re-read from storage
         * by path, the changedFlags bitmask and the Trip that was given to show().
         */
        void onSaved(Trip trip, int flags, Trip song2);
        /**
         * Called by releaseListener when show() rejects the trip or the dialog closes while the
         * listener is still held; scanAndSave clears the listener first, so a save that reaches
         * the rescan leads to onSaved instead.
         */
        void onCancelled();
    }
    // @formatter:on

    private Bitmap coverBitmap = null;

    /**
     * Set when the reader returned embedded picture bytes; the remove button only marks
     * coverRemoved when this is true, and applyMode hides that button in edit mode when it is
     * false.
     */
    private boolean hasEmbeddedCover = false;
    /**
     * Makes saveTags clear the stored picture and set flag 256.
     */
    private boolean coverRemoved = false;

    /**
     * Bitmask built by saveTags: 1 title, 2 artist, 4 album, 16 track, 64 genre, 128 lyrics, 256
     * cover; zero means nothing is written.
     */
    private int changedFlags = 0;
    private final Activity activity;

    /**
     * Non-null when direct writing is not possible and a document handle was found; saveTags then
     * edits a temp copy, and hasSpace reserves room for two extra copies of the file.
     */
    private androidx.documentfile.provider.DocumentFile docFile;

    private TextView headerText;

    // @formatter:off
    private EditText title_et, artist_et, album_et, track_et, genre_et, lyrics_et, info_et;
    private ImageButton lyricsSearchButton, artSearchButton, removeCoverButton, artistPickButton, genrePickButton;
    private ImageView cover;
    private Nat nat;
    private TextInputLayout lyricsLayout;

    private EditText path_et;
    /**
     * Image picked for the cover; the preview is decoded at cover size, but saveTags loads it
     * again from this URI at up to 1200 px for embedding.
     */
    private Uri coverUri;

    private String songPath;

    private AlertDialogHolder dialog;

    /**
     * Tag values as read from the file, filled on the background thread and shown by applyMode;
     * saveTags compares the trimmed input against them so unchanged fields are left alone.
     */
    private String savedTitle, savedArtist, savedAlbum, savedTrack,
            savedGenre, savedLyrics, savedInfo;

    // @formatter:on

    private View contentView, progressContainer;
    private ProgressBar progress;
    /**
     * When greater than zero, the lyrics field receives focus once tags are loaded in edit mode.
     */
    private final int itemIndex;
    private TextView progressText;
    private ViewGroup overlay;
    private Button ok;

    private Trip song;

    /**
     * Starts as 'U', is set to 'R' or 'E' by show(), and may become 'R' in loadFromFile or 'E'/'P'
     * in applyMode and onPermissionTap.
     */
    private char mode = 'U';
    /**
     * Starts as the zero char, which never matches a mode, so the first updateUi call always
     * applies its changes.
     */
    private char lastMode;

    private Toast toast = null;

    /**
     * Created only when saving through a document handle.
     */
    private TempTagFile tempFile;

    private final Context appContext;

    private TagEditorListener listener;

    /**
     * Negative until getCoverSize computes and caches the pixel size.
     */
    private int coverSize = -1;

    /**
     * Created lazily by flashBorder with the colour of the current mode and dropped by updateUi
     * when editing becomes possible.
     */
    private ValueAnimator alphaAnimator;

    /**
     * Only stores references; no views exist until show() is called.
     */
    public TagEditor(Activity act, int position) {
        activity = act;
        appContext = act.getApplicationContext();
        itemIndex = position;
    }

    /**
     * Clears the field after notifying, so onCancelled fires at most once per listener.
     */
    private void releaseListener() {
        if (listener != null) {
            listener.onCancelled();
        }
        listener = null;
    }

    /**
     * Runs from the dialog's dismiss callback; nulling dialog makes applyMode, setBusy and
     * setReadOnly return early if a background task finishes after closing.
     */
    private void closeDialog() {
        dialog = null;
        if (tempFile != null) {
            tempFile.deleteTemp();
        }
        releaseListener();
        ((ActivityMain) activity).applyOrientationLock(false);
    }

    /**
     * Takes the listener out of the field before the dialog is dismissed, so closeDialog will not
     * call onCancelled for a save in progress; path and song are copied into locals so the
     * callback uses the values from this save.
     */
    private void scanAndSave() {
        final TagEditorListener savedListener = listener;
        listener = null;
        final Trip savedSong = song;
        final String songPath2 = songPath;
        // Asks the platform media scanner to re-read the file; the app's own storage refresh is
        // requested separately just below, and its callback carries whether the request was valid.
        MediaScannerConnection.scanFile(activity, new String[]{songPath2}, null, null);
        App.instance().enqueueRequest(songPath2, true,
                valid -> queryTrackAndNotify(songPath2, savedListener, savedSong, valid));
    }

    /**
     * Opens the native reader once per editor and reuses it; saveTags opens its own instance on
     * the effective path.
     */
    private Nat loadNat() {
        if (nat == null) {
            nat = NativeMetadataReader.open(songPath);
        }
        return nat;
    }

    /**
     * Numeric genres index GenreDefaults.names. Negative values, out-of-range values and non-numbers
     * are returned unchanged.
     */
    private static String parseGenreId(String genre) {
        // Example: "17" gives GenreDefaults.names[17] when the array has more than 17 entries,
        // "-1" and "Rock" come back unchanged, and null or empty gives "".
        if (genre == null || genre.isEmpty()) return "";
        try {
            int g = Integer.parseInt(genre, 10);
            if (g <= -1) return genre;
            String[] genreStrings = GenreDefaults.names;
            if (g < genreStrings.length) return genreStrings[g];
        } catch (Throwable ignored) {
        }
        return genre;
    }

    /**
     * Runs on the main thread after the picked image is decoded; a null bitmap only shows a
     * failure message, and the busy state is cleared in both cases.
     */
    private void setCover(Bitmap bitmap) {
        if (bitmap != null) {
            setCoverBitmap(bitmap);
            removeCoverButton.setVisibility(View.VISIBLE);
        } else {
            showMessageRes(ResourceIds.cover_load_failed, true);
        }
        setBusy(false, null);
    }

    /**
     * Receives loadFromFile's result on the main thread; returns early if the dialog was closed
     * while reading.
     */
    private void applyMode(int result) {
        if (dialog == null) return;
        // 2 means both readers failed, so the dialog is dismissed and the code is shown in the
        // message.
        if (result == 2) {
            dialog.dismiss();
            UiUtils.showLongToast(LocaleHelper.getFormattedString(activity, ResourceIds.tags_read_failed, result));
        } else {
            // Read-only mode stays as it is; otherwise computeMode decides between editing and
            // waiting for permission, and any nonzero result gives 'P'.
            if (mode != 'R') {
                int permResult = computeMode();
                mode = permResult == 0 ? 'E' : 'P';
            }
            // Mode is applied before the fields are filled so read-only state and overlay are
            // already in place.
            updateUi();
            // The bitmap was decoded off the main thread in fillInfo and is only placed in the
            // view here; passing the current field means setCoverBitmap does not recycle it.
            if (coverBitmap != null) setCoverBitmap(coverBitmap);
            title_et.setText(savedTitle);
            artist_et.setText(savedArtist);
            album_et.setText(savedAlbum);
            track_et.setText(savedTrack);
            genre_et.setText(savedGenre);
            lyrics_et.setText(savedLyrics);
            info_et.setText(savedInfo);
            setBusy(false, null);
            if (mode == 'E') {
                if (itemIndex > 0) lyrics_et.requestFocus();
                // setReadOnly(false) in updateUi makes every action button visible, so the remove
                // button is hidden again when the file had no picture.
                if (!hasEmbeddedCover)
                    removeCoverButton.setVisibility(View.GONE);
            }
            // The save button stays disabled from show() until tags have loaded.
            ok.setEnabled(true);
        }
    }

    /**
     * Returns 0 if editing is possible, -1 if activity is null,
     * -2 if permission is denied (API < 33), 1 if DocumentFile fallback
     * cannot be arranged.
     */
    private int computeMode() {
        // Runs again from onPermissionTap, so a permission granted in the meantime is picked up;
        // the document handle is looked up once and cached in docFile.
        Activity act = activity;
        if (act == null) return -1;
        if (Build.VERSION.SDK_INT < 33) {
            if (!ServiceCheck.verify(act)) return -2;
        }
        // When the path is not writable directly, a document handle is the only way to write;
        // without one the result is 1.
        if (!StorageUtils.ensureWritableLegacy(songPath)) {
            if (docFile == null) {
                docFile = StorageUtils.findDocumentFile(act, songPath);
            }
            if (docFile == null) return 1;
        }
        return 0;
    }

    /**
     * Runs from the storage request callback; the lookup happens there and only the result is
     * posted to the main thread, where toasts and the listener run.
     */
    private void queryTrackAndNotify(String songPath2, TagEditorListener savedListener, Trip savedSong, boolean valid) {
        Trip track = App.instance().getStorage().getSongByPath(songPath2);
        UiUtils.postToMainThread(() -> notifyResult(valid, track, savedListener, savedSong));
    }

    /**
     * A false validity flag or a track missing from storage counts as failure and the listener is
     * not called.
     */
    private void notifyResult(boolean valid, Trip track, TagEditorListener savedListener, Trip savedSong) {
        if (!valid || track == null) {
            showMessageRes(ResourceIds.update_failed, true);
            return;
        }
        showMessageRes(ResourceIds.tags_saved, false);
        savedListener.onSaved(track, changedFlags, savedSong);
    }

    private static String[] getArtistNames() {
        return App.instance().getStorage().getArtistNamesInUse();
    }

    private static String[] getGenreNames() {
        return App.instance().getStorage().getGenreNames();
    }

    /**
     * Each animation frame paints the overlay background with the colour interpolated between
     * transparent and the mode colour.
     */
    private void animateColor(ValueAnimator anime) {
        int color = (int) anime.getAnimatedValue();
        overlay.setBackgroundColor(color);
    }

    /**
     * Given to the dialog as its themer; it applies the theme colours to every input layout, the
     * info and progress texts, the action buttons, cover image, progress bar and divider.
     */
    private void applyLayout(TextInputLayout title_layout, TextInputLayout artist_layout,
                             TextInputLayout album_layout, TextInputLayout track_layout,
                             TextInputLayout genre_layout, TextInputLayout path_layout, View line_0,
                             ThemeColors colors, int primaryColor, int divider) {
        ThemeTints.tintLayout(colors, title_layout, 5);
        ThemeTints.tintLayout(colors, artist_layout, 5);
        ThemeTints.tintLayout(colors, album_layout, 5);
        ThemeTints.tintLayout(colors, track_layout, 5);
        ThemeTints.tintLayout(colors, genre_layout, 5);
        ThemeTints.tintLayout(colors, lyricsLayout, 5);

        ThemeTints.tintLayout(colors, path_layout, 1);
        ThemeTints.setTextColor(-1, headerText);
        ThemeTints.tintTexts(colors, primaryColor, 29, info_et);
        ThemeTints.tintButtons(colors, primaryColor, 34,
                artSearchButton, removeCoverButton, lyricsSearchButton,
                artistPickButton, genrePickButton);
        ThemeTints.tintImage(colors, primaryColor, cover);
        ThemeTints.tintProgress(colors, primaryColor, progress);
        ThemeTints.tintTexts(colors, primaryColor, 29, progressText);
        ThemeTints.tintDivider(colors, primaryColor, line_0);
    }

    private void applyModeIndex(int modeIndex) {
        applyMode(modeIndex);
    }

    /**
     * Runs on a background thread; the result is posted because applyMode touches views.
     */
    private void loadInfoAsync() {
        int modeIndex = loadFromFile();
        UiUtils.postToMainThread(() -> applyModeIndex(modeIndex));
    }

    /**
     * Places the cursor after the picked value and logs which picker supplied it.
     */
    private static void setFieldText(EditText field, String message, String result) {
        field.setText(result);
        field.setSelection(result.length());
        AppLogger.logEventDetail(AppLogger.VALUE_PICKED, message);
    }

    /**
     * Focus listeners are only installed in read-only or permission mode, so focusing a field
     * there flashes the overlay as a hint.
     */
    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            flashBorder();
        }
    }

    /**
     * The preference is stored only when the checkbox is ticked while confirming.
     */
    private static void onEditHintClick(AlertDialogHolder dialog2, View vo) {
        if (dialog2.isChecked()) {
            AppPrefs.markCautionTagsEditing();
        }
    }

    /**
     * Returns true when the value is empty, meaning the caller must stop; it then focuses the
     * field and names it in a message.
     */
    private boolean validateField(EditText field, String trim, int hintStringRes) {
        if (!trim.isEmpty()) return false;
        field.requestFocus();
        showToast(LocaleHelper.getFormattedString(activity, ResourceIds.field_is_empty,
                LocaleHelper.getString(activity, hintStringRes)), false);
        return true;
    }

    /**
     * Runs on the background thread and only stores results in fields; views are updated later by
     * applyMode.
     */
    private void fillInfo(
            final String title, final String artist, final String album, // ID3 info
            final String gen, final int track, final String lyrics, // ID3 info
            final int length, final int bitRate, final int sampleRate,
            final int channels, final byte[] coverArt) {
        File songFile = new File(songPath);

        StringBuilder sb = new StringBuilder();
        if (bitRate > 0) {
            appendSeparator(sb).append(bitRate).append(" kbps");
        }
        if (sampleRate > 0) {
            // A remainder above 50 Hz shows one decimal: 44100 gives "44.1 kHz", while 48000 and
            // 48040 both give "48 kHz" through integer division; String.format uses the default
            // locale, so the decimal mark may differ.
            boolean mod1 = sampleRate % 1000 > 50;
            appendSeparator(sb).append(mod1 ?
                    String.format("%.1f", (float) sampleRate / 1000f)
                    :
                    sampleRate / 1000
            ).append(" kHz");
        }
        if (channels > 0) {
            if (channels == 1)
                appendSeparator(sb).append("Mono");
            else if (channels == 2)
                appendSeparator(sb).append("Stereo");
            else
                appendSeparator(sb).append(channels).append(" ch");
        }
        // Duration is always appended, even when it is zero.
        appendSeparator(sb).append(TimeFormat.formatSeconds(length));
        double size = songFile.length();
        String format;
        double result;
        // Size is divided by 1024 once for KB and again when it reaches 1024: a 5,242,880-byte
        // file gives 5120 KB, then "5.00 Mb".
        size /= 1024;
        if (size >= 1024) {
            result = size / 1024;
            format = "Mb";
        } else {
            result = size;
            format = "Kb";
        }
        appendSeparator(sb).append(String.format("%.2f %s", result, format));
        savedInfo = sb.toString();
        final String g2 = parseGenreId(gen);
        final String lyric = Lyrics.normalizeNewlines(lyrics);
        if (coverArt != null) {
            hasEmbeddedCover = true;
            // The picture is decoded at the on-screen cover size, not its full size.
            coverBitmap = AlbumArtLoader.decodeBytes(coverArt, getCoverSize());
        }
        savedTitle = (title != null ? title : "");
        savedArtist = (artist != null ? artist : "");
        savedAlbum = (album != null ? album : "");
        savedGenre = (g2 == null ? "" : g2);
        // Track 0 is stored as an empty string, which saveTags maps back to 0 if the field stays
        // empty.
        savedTrack = (track != 0 ? "" + track : "");
        savedLyrics = (lyric == null ? "" : lyric);
    }

    /**
     * Field values are read here on the main thread so the background task never touches views.
     */
    private void save() {
        setBusy(true, LocaleHelper.getString(activity, ResourceIds.saving));
        final TagFields newTrack = new TagFields();
        newTrack.title = ViewUtils.getTrimmedText(title_et);
        newTrack.artist = ViewUtils.getTrimmedText(artist_et);
        newTrack.album = ViewUtils.getTrimmedText(album_et);
        newTrack.lyrics = ViewUtils.getTrimmedText(lyrics_et);
        newTrack.genre = ViewUtils.getTrimmedText(genre_et);
        newTrack.track = ViewUtils.getTrimmedText(track_et);
        App.postDelayedTask(new Runnable() {
            public void run() {
                final SaveResult result = saveTags(newTrack);
                if (result.status == 0)
                    AppLogger.logEvent(AppLogger.TAGS_SAVED);
                UiUtils.postToMainThread(new Runnable() {
                    public void run() {
                        // The dialog is dismissed after every outcome; only a failure with a
                        // message resource shows a toast, so status -1 (nothing changed) closes
                        // silently.
                        if (dialog != null)
                            dialog.dismiss();

                        if (result.status == 1 && result.messageRes != 0)
                            showToast(LocaleHelper.getFormattedString(activity,
                                    result.messageRes, result.detail), true);
                    }
                });
            }
        }, 0L);
    }

    /**
     * Only read-only and permission modes flash; in edit mode nothing happens.
     */
    private void flashBorder() {
        int pc;
        if (mode == 'R')
            pc = 0xff00aeff;
        else if (mode == 'P')
            pc = 0xffff0000;
        else
            return;
        // The animator keeps the colour it was created with; repeat count 2 means three runs of
        // 777 ms, and cancel before start restarts a running flash.
        if (alphaAnimator == null) {
            alphaAnimator = ValueAnimator.ofArgb(0, pc);
            alphaAnimator.addUpdateListener(animator1 -> animateColor(animator1));
            alphaAnimator.setDuration(777);
            alphaAnimator.setRepeatCount(2);
        }
        alphaAnimator.cancel();
        alphaAnimator.start();
    }

    /**
     * Shows the placeholder for null; a different previous bitmap is recycled later and the field
     * is set to null, not to b, so after a replacement coverBitmap no longer holds the displayed
     * image.
     */
    private void setCoverBitmap(Bitmap b) {
        if (b != null)
            cover.setImageBitmap(b);
        else
            cover.setImageResource(DrawableIds.cover_placeholder);
        Bitmap old = coverBitmap;
        if (old != b && old != null) {
            coverBitmap = null;
            BitmapUtils.recycleLater(old);
        }
    }

    /**
     * Also hides the save button and all action buttons in read-only state and relabels the
     * negative button.
     */
    private void setReadOnly(boolean readOnly) {
        if (dialog == null) return;
        ViewUtils.setReadOnly(readOnly,
                title_et, artist_et, album_et, track_et, genre_et, lyrics_et);
        dialog.setPositiveHidden(readOnly);
        dialog.setNegativeText(readOnly ? ResourceIds.close : ResourceIds.cancel);
        ViewUtils.setViewsVisibility(readOnly ? View.GONE : View.VISIBLE,
                lyricsSearchButton, artSearchButton, removeCoverButton,
                artistPickButton, genrePickButton);
    }

    /**
     * Adds " ⋅ " only when text already exists, so the first item has no leading separator.
     */
    private StringBuilder appendSeparator(StringBuilder sb) {
        if (sb.length() > 0) sb.append(" \u22c5 ");
        return sb;
    }

    /**
     * Opens a picker seeded with the title and the field's current value; the separators and ';'
     * delimiter go to the picker, and the chosen value replaces the field text.
     */
    private void pickFromList(EditText field, char[] separators, char delimiter, NamesProvider factory,
                              String msgPrefix) {
        TrackPickerDialog.showPicker(
                activity,
                title_et.getText().toString(),
                factory,
                field.getText().toString(),
                separators,
                delimiter,
                value -> setFieldText(field, msgPrefix, (String) value));
        field.requestFocus();
        AppLogger.logEventDetail(AppLogger.PICKER_OPENED, msgPrefix);
    }

    private void showMessageRes(int resId, boolean lengthLong) {
        showToast(LocaleHelper.getString(activity, resId), lengthLong);
    }

    /**
     * Cancels the previous toast so rapid messages replace each other instead of queueing.
     */
    private void showToast(CharSequence message, boolean lengthLong) {
        if (toast != null) {
            toast.cancel();
        }
        toast = UiUtils.buildToast(message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, Gravity.CENTER);
        toast.show();
    }

    /**
     * Requires free space beyond a 12 MiB reserve, plus twice the file size when saving through a
     * temp copy; for a 10 MB file that is about 32 MiB. Any exception leaves free at zero, which
     * counts as no space.
     */
    private boolean hasSpace() {
        final boolean needSecondCopy = (docFile != null);
        final long SPARE = 12582912;
        long free = 0;
        final File songFile = new File(songPath);
        try {
            long extra = needSecondCopy ? songFile.length() * 2 : 0; // temp + result
            extra += SPARE;
            free = songFile.getFreeSpace() - extra;
        } catch (Throwable ignored) {
        }
        return free > 0;
    }

    /**
     * Returns early when the mode has not changed since the last call, so listeners, overlay and
     * caution dialog are applied once per mode.
     */
    private void updateUi() {
        char m = mode;
        if (lastMode == m) return;
        lastMode = m;
        setReadOnly(m != 'E');
        if (m == 'P')
            overlay.setOnClickListener(this);
        else {
            overlay.setOnClickListener(null);
            overlay.setClickable(false);
        }
        int hintResId;
        if (m == 'P')
            hintResId = ResourceIds.permission_hint;
        else if (m == 'R')
            hintResId = ResourceIds.read_only_hint;
        else
            hintResId = -1;

        // A null listener removes focus handling when the mode is editable.
        View.OnFocusChangeListener fcl = null;
        boolean change = (hintResId != -1);

        if (change) {
            fcl = (v, fc) -> onFocusChanged(v, fc);
        }

        title_et.setOnFocusChangeListener(fcl); // remove on editMode
        artist_et.setOnFocusChangeListener(fcl);
        album_et.setOnFocusChangeListener(fcl);
        track_et.setOnFocusChangeListener(fcl);
        genre_et.setOnFocusChangeListener(fcl);
        lyrics_et.setOnFocusChangeListener(fcl);

        overlay.setVisibility(change ? View.VISIBLE : View.GONE);
        if (change) {
            headerText.setText(hintResId);
            // The first flash is delayed 333 ms after the overlay becomes visible.
            overlay.postDelayed(() -> flashBorder(), 333);
        } else {
            // Dropping the animator makes the next non-editable mode create one with its own
            // colour.
            alphaAnimator = null;
        }
        // The caution dialog appears on every switch to edit mode until the user ticks the
        // checkbox.
        if (m == 'E' && !AppPrefs.isCautionTagsEditing()) {
            AlertDialogHolder dialog2 = AlertBuilder.create(activity);
            dialog2.setDismissible(true).setTitle(ResourceIds.caution)
                    .setMessage(ResourceIds.tag_editing_caution)
                    .setOkButton(ResourceIds.ok, vo -> onEditHintClick(dialog2, vo))
                    .setCheckbox(ResourceIds.dont_show_again).showDialog();
        }
    }

    /**
     * Dims the content, shows the progress area and disables both dialog buttons; a null message
     * keeps the previous progress text.
     */
    private void setBusy(boolean busy, String message) {
        if (dialog == null) return;
        contentView.setAlpha(busy ? 0.1f : 1f);
        progressContainer.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (message != null)
            progressText.setText(message);
        View btn;
        if ((btn = dialog.getPositiveButton()) != null)
            btn.setEnabled(!busy);
        if ((btn = dialog.getNegativeButton()) != null)
            btn.setEnabled(!busy);
    }

    /**
     * Cover size is 111 dp in pixels, computed once: a density of 2.75 gives 305.25, rounded to
     * 305.
     */
    private int getCoverSize() {
        if (coverSize < 0) {
            float f111 = 111 * DensityUtils.getDensity();
            coverSize = Math.round(f111);
        }
        return coverSize;
    }

    /**
     * Runs on a background thread. The native reader is tried first. When it fails,
     * MetadataExtractor is used and the mode becomes 'R', so tags read this way can be viewed but
     * not saved. Returns 2 only when both readers fail.
     */
    private int loadFromFile() {
        // A zero from m1 means the native reader's fields are used.
        final Nat nat = loadNat();
        if (nat.m1() == 0) {
            fillInfo(nat.s1, nat.s2, nat.s3, // ID3 info
                    nat.s5, nat.i1, nat.s6, // ID3 info
                    nat.i3, nat.i7, nat.i8, nat.i9, nat.b1);
            return 0;
        }
        // The fallback supplies no lyrics, so an empty string is passed.
        final MetadataExtractor dcm = new MetadataExtractor();
        if (dcm.readFull(songPath) == 0) {
            mode = 'R';
            fillInfo(dcm.title, dcm.artist, dcm.album, // ID3 info
                    dcm.genre, dcm.trackNumber, "", // ID3 info
                    dcm.duration, dcm.bitrate, dcm.sampleRate, dcm.channels, dcm.picture);
            return 0;
        }
        return 2;
    }

    /**
     * The result starts as a failure with the save_failed message, so every early return reports
     * failure; only a completed write sets status 0, and -1 means nothing changed.
     */
    private SaveResult saveTags(final TagFields newTags) {
        final SaveResult result = new SaveResult(1, ResourceIds.save_failed);
        String message = "";
        // With a document handle, tags are written to a temp copy; a failed copy ends the save
        // before anything is opened.
        if (docFile != null) {
            tempFile = new TempTagFile(songPath);
            tempFile.prepare();
            if (tempFile.hasFailed()) {
                return result;
            }
        }
        // Native writing targets the temp copy when one exists, otherwise the original file.
        String path = tempFile != null ? tempFile.getEffectivePath() : songPath;
        final Nat nat = NativeMetadataReader.open(path);

        // Each field that differs from its loaded value sets its flag and assigns the new value;
        // untouched fields stay as the reader loaded them.
        if (!newTags.title.equals(savedTitle)) {
            changedFlags |= 1;
            nat.s1 = newTags.title;
        }
        if (!newTags.artist.equals(savedArtist)) {
            changedFlags |= 2;
            nat.s2 = newTags.artist;
        }
        if (!newTags.album.equals(savedAlbum)) {
            changedFlags |= 4;
            nat.s3 = newTags.album;
        }
        if (!newTags.genre.equals(savedGenre)) {
            changedFlags |= 64;
            nat.s5 = newTags.genre;
        }
        // Example: saved "7", input "07" parses to 7 and is written with flag 16; empty input
        // writes 0; "abc" gives -1, so the track is neither written nor flagged.
        if (!newTags.track.equals(savedTrack)) {
            int r;
            if (newTags.track.isEmpty())
                r = 0;
            else {
                r = -1;
                try {
                    r = Integer.parseInt(newTags.track);
                } catch (NumberFormatException ignored) {
                }
            }
            if (r > -1) {
                changedFlags |= 16;
                nat.i1 = r;
            }
        }
        if (!newTags.lyrics.equals(savedLyrics)) {
            changedFlags |= 128;
            nat.s6 = newTags.lyrics;
        }
        try {
            // A picked image is applied after the removal, so it replaces a removed picture in the
            // same save.
            if (coverRemoved) {
                changedFlags |= 256;
                nat.b1 = null;
            }
            if (coverUri != null) {
                final Uri savedCover = coverUri;
                // Any failure inside this block, including this deliberate throw, returns the
                // failure result with the cover message as detail.
                Bitmap bitmap = AlbumArtLoader.loadUri(savedCover, 1200);
                if (bitmap == null) {
                    message = "\nCover art failed";
                    Throwable x = new InterruptedException(message);
                    AppLogger.report(x);
                    throw x;
                }
                boolean alpha = bitmap.hasAlpha();
                Bitmap.CompressFormat cf;
                // PNG keeps transparency when the image has alpha; otherwise JPEG at quality 91,
                // which PNG ignores.
                cf = alpha ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                bitmap.compress(cf, 91, os);
                bitmap.recycle();
                nat.b1 = os.toByteArray();
                // b0 receives whether the encoded image has alpha.
                nat.b0 = alpha;
                changedFlags |= 256;
            }
        } catch (Throwable ignored) {
            result.detail = message;
            return result;
        }

        // With no flags set nothing is written and status becomes -1.
        if (changedFlags > 0) {
            int saveResult = nat.m2(changedFlags);
            try {
                if (saveResult != 0) {
                    // Result 5 shows a warning but still counts as success; any other nonzero
                    // result fails.
                    if (saveResult == 5) {
                        UiUtils.showLongToast(LocaleHelper.getString(activity,
                                ResourceIds.save_warning));
                    } else {
                        throw new TagWriteException();
                    }
                }

                // The temp copy must be copied back through the document handle before the save
                // counts.
                if (tempFile != null && !tempFile.commitTemp()) {
                    throw new TagWriteException();
                }

                // Rescan and notification start only after the data is written.
                scanAndSave();
            } catch (TagWriteException e) {
                return result;
            } catch (Throwable err) {
                // An unexpected error adds a low-space note to the message when free space is
                // short.
                if (!hasSpace()) {
                    result.detail = "\n" +
                            LocaleHelper.getString(activity, ResourceIds.not_enough_space);
                }
                return result;
            }
            result.status = 0;
        } else {
            result.status = -1;
        }
        return result;
    }

    /**
     * Stores the URI for saveTags and, when the dialog views exist, decodes a preview at cover
     * size in the background and hands it to setCover on the main thread.
     */
    public void setCoverUri(Uri buri) {
        coverUri = buri;
        if (buri != null && cover != null) {
            setBusy(true, LocaleHelper.getString(activity, ResourceIds.loading_image));
            App.postDelayedTask(new Runnable() {
                public void run() {
                    AppLogger.log("buri: " + String.valueOf(buri));
                    final Bitmap b = AlbumArtLoader.loadUri(buri, getCoverSize());
                    if (b == null) {
                        AppLogger.log("b null, uri: " + String.valueOf(buri));
                        AppLogger.report(new RuntimeException("unsupported bitmap uri"));
                    }
                    UiUtils.postToMainThread(new Runnable() {
                        public void run() {
                            setCover(b);
                        }
                    });
                }
            }, 0L);
        }
    }

    /**
     * Returns this so calls can be chained before show().
     */
    public TagEditor setListener(TagEditorListener listener) {
        this.listener = listener;
        return this;
    }

    public void show(Trip trip, boolean readOnly) {
        // A negative row id ends at once and tells the listener the edit was cancelled.
        if (trip.rowId < 0) {
            releaseListener();
            return;
        }
        this.song = trip;
        // 'E' here is provisional; applyMode checks write access once tags are loaded.
        mode = readOnly ? 'R' : 'E';
        songPath = trip.getKey();

        final View root = LayoutInflater.from(activity).inflate(LayoutIds.tag_editor, null);
        contentView = root.findViewById(ViewIds.content);
        progressContainer = root.findViewById(ViewIds.progress_container);
        progress = root.findViewById(ViewIds.progress);
        progressText = root.findViewById(ViewIds.progress_text);
        overlay = root.findViewById(ViewIds.overlay);
        headerText = root.findViewById(ViewIds.header_text);

        title_et = root.findViewById(ViewIds.title);
        artist_et = root.findViewById(ViewIds.artist);
        album_et = root.findViewById(ViewIds.album);
        track_et = root.findViewById(ViewIds.track);
        path_et = root.findViewById(ViewIds.path);
        genre_et = root.findViewById(ViewIds.genre);
        info_et = root.findViewById(ViewIds.info);

        lyricsLayout = root.findViewById(ViewIds.lyrics_layout);
        lyrics_et = lyricsLayout.getEditText();
        lyricsSearchButton = root.findViewById(ViewIds.lyrics_search);
        artSearchButton = root.findViewById(ViewIds.artwork_search);

        cover = root.findViewById(ViewIds.cover);
        removeCoverButton = root.findViewById(ViewIds.cover_remove);

        lyricsSearchButton.setOnClickListener(this);
        artSearchButton.setOnClickListener(this);
        cover.setOnClickListener(this);
        removeCoverButton.setOnClickListener(this);
        removeCoverButton.setVisibility(View.GONE);

        // The path field is always read-only and only shows where the file is.
        ViewUtils.setReadOnly(true, path_et);
        path_et.setText(songPath);

        artistPickButton = root.findViewById(ViewIds.artist_pick);
        genrePickButton = root.findViewById(ViewIds.genre_pick);

        artistPickButton.setOnClickListener(this);
        genrePickButton.setOnClickListener(this);

        // ---- theming: get references to all layouts and views ----
        final TextInputLayout title_layout = root.findViewById(ViewIds.title_layout);
        final TextInputLayout artist_layout = root.findViewById(ViewIds.artist_layout);
        final TextInputLayout album_layout = root.findViewById(ViewIds.album_layout);
        final TextInputLayout track_layout = root.findViewById(ViewIds.track_layout);
        final TextInputLayout genre_layout = root.findViewById(ViewIds.genre_layout);
        final TextInputLayout path_layout = root.findViewById(ViewIds.path_layout);
        final View line_0 = root.findViewById(ViewIds.divider);

        // When the provider supplies an instance, the picker and search buttons are attached
        // inside their input layouts at 48 dp; lyrics uses top alignment because that field is
        // taller.
        FragmentIds fa = FragmentIds.provider.get();
        if (fa != null) {
            int size = DensityUtils.scaleInt(48);
            int height = fa.iconHeight(size, lyrics_et);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, height, Gravity.CENTER_VERTICAL | Gravity.END);
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(size, height, Gravity.TOP | Gravity.END);
            fa.attach(artist_layout, artistPickButton, lp);
            fa.attach(genre_layout, genrePickButton, lp);
            fa.attach(lyricsLayout, lyricsSearchButton, lp2);
        }

        dialog = AlertBuilder.create(activity);
        ok = dialog.getPositiveButton();
        // The save button stays disabled until applyMode runs.
        ok.setEnabled(false);

        ((ActivityMain) activity).applyOrientationLock(true);

        dialog.setView(root, false, false)
                .setPositiveButtonHandler(ResourceIds.save, new AlertDialogHolder.ClickHandler() {
                    public boolean onClick(View view) {
                        // Without enough space the save is refused with a message; when the
                        // service is busy, save() is skipped.
                        if (!hasSpace()) {
                            String errSpace = LocaleHelper.getString(activity,
                                    ResourceIds.not_enough_space);
                            errSpace = LocaleHelper.getFormattedString(activity,
                                    ResourceIds.error_format, errSpace);
                            showToast(errSpace, true);
                            return false;
                        } else if (((ActivityMain) activity).isServiceBusy()) {
                            return true;
                        }
                        save();
                        return false;
                    }
                }).setNegative(ResourceIds.close)
                .setOnDismiss(new AlertDialogHolder.DismissListener() {
                    public void onDismiss() {
                        closeDialog();
                    }
                })
                .setThemer((colors, primaryColor, divider) -> applyLayout(title_layout, artist_layout, album_layout,
                        track_layout, genre_layout, path_layout, line_0, colors, primaryColor, divider))
                .setDismissible(true).setStyle('m');
        // Kept hidden until updateUi sets read-only state from the loaded mode.
        dialog.setPositiveHidden(true);

        setBusy(true, LocaleHelper.getString(activity, ResourceIds.reading_tags));
        // Tags are read off the main thread; the busy state set just above is cleared in
        // applyMode.
        UiUtils.runOnBackground(() -> loadInfoAsync());
        AppLogger.logEvent(AppLogger.EDITOR_OPENED);
    }

    /**
     * Runs when the overlay is tapped in permission mode; negative results from computeMode do
     * nothing.
     */
    public void onPermissionTap() {
        if (mode != 'P') return;
        Activity act = activity;
        if (act == null) return;
        int result = computeMode();
        if (result < 0) return;
        boolean willShowSaf = false;
        // Result 1 means a document handle is still needed, so tree access is requested when the
        // device can open a document tree; the request code 12334 comes back to the activity.
        if (result != 0) { // DocumentFile fallback needed
            if (StorageUtils.canOpenDocumentTree(act)) {
                willShowSaf = true;
            }
        }
        if (willShowSaf) {
            StorageUtils.requestTreeAccess(act, 12334, songPath);
        } else if (result == 0) {
            mode = 'E';
            updateUi();
        }
    }

    /**
     * Dispatches taps by view id.
     */
    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == ViewIds.overlay) {
            onPermissionTap();
        } else if (id == ViewIds.lyrics_search) {
            // Lyrics search needs both artist and title; the first empty one gets focus and a
            // message.
            String artist = ViewUtils.getTrimmedText(artist_et);
            if (validateField(artist_et, artist, ResourceIds.artist)) return;
            String title = ViewUtils.getTrimmedText(title_et);
            if (validateField(title_et, title, ResourceIds.title)) return;
            String lyricsQuery = Uri.encode(SearchTerms.cleanTitleForSearch(title, artist, true) + " lyrics");
            final String url = String.format("https://www.google.com/search?q=%s", lyricsQuery);
            UiUtils.openUrl(activity, url);
        } else if (id == ViewIds.artwork_search) {
            String artist = ViewUtils.getTrimmedText(artist_et);
            if (validateField(artist_et, artist, ResourceIds.artist)) return;
            String query;
            // Artwork search prefers artist plus album, falls back to artist plus cleaned title,
            // and reports the album field when both are empty.
            String album = ViewUtils.getTrimmedText(album_et);
            if (album.isEmpty()) {
                String title = ViewUtils.getTrimmedText(title_et);
                if (title.isEmpty()) {
                    validateField(album_et, "", ResourceIds.album);
                    return;
                }
                query = SearchTerms.cleanTitleForSearch(title, artist, true);
            } else
                query = SearchTerms.albumQuery(artist, album);
            query = Uri.encode(query + " artwork");
            final String url = String.format("https://www.google.com/search?tbm=isch&q=%s", query);
            UiUtils.openUrl(activity, url);
        } else if (id == ViewIds.cover) {
            // Outside edit mode a cover tap only flashes the overlay.
            if (mode != 'E') {
                flashBorder();
                return;
            }
            // Tries the media-store picker first, then a content-picker intent, and finally a
            // chooser offering both; every start uses request code 29542.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaUri.getMediaUri(5), "image/*");
            boolean needChooser; // no picker could be started
            boolean fellBack; // the first choice could not be used
            // needChooser records that no picker started; fellBack records that the first choice
            // could not be used. Example: if starting the picker throws but the content intent
            // starts, needChooser is false, fellBack is true, and a report is still sent below.
            if (UiUtils.isIntentExported(activity, intent, false)) {
                try {
                    activity.startActivityForResult(intent, 29542);
                    needChooser = false;
                    fellBack = false;
                } catch (Throwable ignored) {
                    AppLogger.log("te: nf safr: 1");
                    try {
                        Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                        intent2.setType("image/*");
                        boolean exported = UiUtils.isIntentExported(activity, intent2, false);
                        AppLogger.log("te: isii-2.1: " + exported);
                        if (exported) {
                            activity.startActivityForResult(intent2, 29542);
                            needChooser = false;
                        } else {
                            needChooser = true;
                        }
                    } catch (Throwable ignored2) {
                        AppLogger.log("te: nf safr: 1.2");
                        needChooser = true;
                    }
                    fellBack = true;
                }
            } else {
                AppLogger.log("te: isii-1");
                Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                intent2.setType("image/*");
                if (!UiUtils.isIntentExported(activity, intent2, false)) {
                    AppLogger.log("te: isii-1.2");
                    needChooser = true;
                    fellBack = true;
                } else {
                    try {
                        activity.startActivityForResult(intent2, 29542);
                        needChooser = false;
                        fellBack = false;
                    } catch (Throwable ignored) {
                        AppLogger.log("te: nf safr: 2");
                        needChooser = true;
                        fellBack = true;
                    }
                }
            }
            boolean chooserFailed = false;
            if (needChooser) { // show chooser
                Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
                intent2.setType("image/*");
                Intent intent3 = new Intent(Intent.ACTION_PICK);
                intent3.setDataAndType(MediaUri.getMediaUri(5), "image/*");
                Intent chooser = Intent.createChooser(intent2, "Select Image");
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent3});
                try {
                    if (UiUtils.isIntentExported(activity, chooser, true)) {
                        activity.startActivityForResult(chooser, 29542);
                    } else {
                        AppLogger.log("te: isii-1.3");
                    }
                } catch (Throwable ignored3) {
                    AppLogger.log("te: safr: 3");
                    chooserFailed = true;
                }
            }
            // Returns quietly only when the first choice worked or the chooser started without
            // error.
            if (!chooserFailed && !fellBack) {
                return;
            }
            AppLogger.println(6, "F", "te: safr: X");
            AppLogger.report(new ActivityNotFoundException("pick action*"));
        } else if (id == ViewIds.cover_remove) {
            // A pending picked URI is cleared too, so saving keeps no new picture; coverRemoved is
            // only set when the file actually had one.
            removeCoverButton.setVisibility(View.GONE);
            if (hasEmbeddedCover) {
                coverRemoved = true;
            }
            coverUri = null;
            setCoverBitmap(null);
        } else if (id == ViewIds.artist_pick) {
            // Both pickers use ';' to join multiple values.
            pickFromList(artist_et, StringUtils.artistSeparators,
                    ';', () -> getArtistNames(), "_ar");
        } else if (id == ViewIds.genre_pick) {
            pickFromList(genre_et, StringUtils.genreSeparators, ';',
                    () -> getGenreNames(), "_g");
        }
    }

    /**
     * Trimmed snapshot of the inputs taken on the main thread for saveTags.
     */
    private static class TagFields {
        String title, artist, album, lyrics, genre, track;
    }

    /**
     * status: 0 saved, 1 failed, -1 nothing to change; detail is formatted into the messageRes
     * string.
     */
    private static class SaveResult {
        int status;
        int messageRes;
        String detail = "";

        SaveResult(int status, int res) {
            this.status = status;
            messageRes = res;
        }
    }

    /**
     * Temporary copy of a file that can only be written through a document handle:
     * tags are written to the copy, which is then copied back and deleted.
     */
    private static class TempTagFile {

        /**
         * tempPath stays null when the source is directly writable or the copy failed, so
         * getEffectivePath then returns sourcePath.
         */
        private final String sourcePath;
        private final Context context;
        private String tempPath;
        private boolean failed = false;
        private boolean prepared = false;

        public TempTagFile(String path) {
            context = App.instance();
            sourcePath = path;
        }

        /**
         * Returns true when there is nothing to delete; clearing the path makes repeated calls
         * no-ops, so closeDialog can call it after commitTemp.
         */
        public boolean deleteTemp() {
            boolean result = true;
            if (tempPath != null) {
                result = StorageUtils.deletePath(tempPath);
                tempPath = null;
            }
            return result;
        }

        /**
         * Without a temp copy there is nothing to copy back, so it reports success.
         */
        public boolean commitTemp() {
            if (tempPath == null) return true;
            androidx.documentfile.provider.DocumentFile df = StorageUtils.findDocumentFile(context, sourcePath);
            boolean committed = false;
            if (df != null) {
                OutputStream out = null;
                try {
                    // Mode "rwt" truncates the target so the copied bytes replace the old content
                    // entirely.
                    out = context.getContentResolver().openOutputStream(df.getUri(), "rwt");
                } catch (Throwable e) {
                }
                committed = StorageUtils.copyFileTo(tempPath, out);
            }
            // The temp copy is deleted whether or not the copy back succeeded.
            deleteTemp();
            return committed;
        }

        /**
         * Returns the path that should be passed to native helpers.
         */
        public String getEffectivePath() {
            return tempPath != null ? tempPath : sourcePath;
        }

        /**
         * Copies the source file to a temporary file with the same extension,
         * unless the source is directly writable.
         */
        private void createTempCopy() {
            // A directly writable source needs no copy.
            if (StorageUtils.ensureWritableLegacy(sourcePath)) {
                return;
            }
            String cacheDir = StorageUtils.getCacheDirPath();
            int dot = sourcePath.lastIndexOf('.');
            if (dot < 0) {
                dot = sourcePath.length();
            }
            // The name is fixed apart from the extension: "/music/song.mp3" gives the cache path
            // plus ".tageditor.mp3", and a path with no dot gives no extension.
            String tmp = cacheDir + ".tageditor" + sourcePath.substring(dot);
            if (StorageUtils.copyFile(sourcePath, tmp)) {
                tempPath = tmp;
            } else {
                failed = true;
            }
        }

        /**
         * Prepares a temporary working copy.
         */
        public void prepare() {
            createTempCopy();
        }

        /**
         * Whether prepare() failed to create a temp file.
         */
        public boolean hasFailed() {
            return failed;
        }
    }
}
