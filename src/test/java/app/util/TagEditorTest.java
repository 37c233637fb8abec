/*
 * Scans two tagged WAV songs from a temporary storage volume, then drives the song menu's tag
 * editor. The editor reads the tags and unlocks writing once the song's folder is granted through
 * a simulated document picker. The test then edits title, artist and genre and checks both the
 * database and the file itself. The nested provider answers for the system's external-storage
 * documents over the temporary volume, so the granted tree URI reads and writes the real test
 * files. A second test checks that a blank title stops the lyrics search.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;

import app.database.MediaEvent;
import app.locator.ListSource;
import app.model.Trip;
import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.R;
import mr.dzianis.music_player.nat.Nat;
import mr.dzianis.music_player.nat.NativeMetadataReader;
import mr.dzianis.music_player.nat.TestSongs;

/** The tag editor on a scanned song, its folder granted the way the system's document picker grants it. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {
	/**
	 * Static because the provider, which Robolectric builds rather than this test, reads it to map
	 * document ids to files.
	 */
	private static File root;
	private File song;
	private ActivityMain activity;

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("volume").toFile();
		StorageManager sm = App.instance().getSystemService(StorageManager.class);
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("v", root, "Volume", Process.myUserHandle(), "mounted").build());
		AppPrefs.setMinDuration(2);
		AppPrefs.markCautionTagsEditing();
		song = TestSongs.song(new File(root, "music"), "1.wav", 3000, "One", "Ann", "First", "Rock");
		TestSongs.song(new File(root, "music"), "2.wav", 3000, "Two", "Bob", "Second", "Jazz");
		// Registered under the system's external-storage authority, so the tree URI built in
		// grantFolder resolves to this provider.
		Robolectric.setupContentProvider(ExternalStorageDocuments.class, "com.android.externalstorage.documents");
		// The system's folder picker (DocumentsUI) answers OPEN_DOCUMENT_TREE.
		ResolveInfo picker = new ResolveInfo();
		picker.activityInfo = new ActivityInfo();
		picker.activityInfo.packageName = "com.android.documentsui";
		picker.activityInfo.name = "Picker";
		picker.activityInfo.exported = true;
		// Gives OPEN_DOCUMENT_TREE an activity to resolve to, so the app's folder request finds a
		// picker.
		shadowOf(App.instance().getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), picker);
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		CountDownLatch done = new CountDownLatch(1);
		App.instance().getScanController().submit(new MediaEvent.ScanAllEvent());
		// The callback counts down when the request for the whole tree finishes; the wait then
		// lasts until the state LiveData reports false.
		App.instance().enqueueRequest("/", false, ok -> done.countDown());
		assertTrue(done.await(20, TimeUnit.SECONDS));
		waitFor(() -> Boolean.FALSE.equals(App.instance().getStateLiveData().getValue()));
	}

	@Test
	public void editedTagsAreWrittenIntoTheFileAndListed() throws Exception {
		Dialog editor = openEditor();
		assertEquals("Ann", text(editor, R.id.artist));
		assertEquals("Rock", text(editor, R.id.genre));
		grantFolder(editor);
		title(editor).setText("Uno");
		((EditText) editor.findViewById(R.id.artist)).setText("Anna");
		editor.findViewById(R.id.genre_pick).performClick();
		idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		RecyclerView list = picker.findViewById(R.id.itemList);
		// The picker's items arrive asynchronously, so the search text is set only after the list
		// has items.
		waitFor(() -> list.getAdapter().getItemCount() > 0);
		((EditText) picker.findViewById(R.id.searchEdit)).setText("Jazz");
		// A measure and layout pass at 320 by 470 is needed because the RecyclerView creates child
		// views only when laid out, and the loop below clicks those children.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 320, 470);
		for (int i = 0; i < list.getChildCount(); i++)
			if ("Jazz".equals(((TextView) list.getChildAt(i).findViewById(R.id.tagText)).getText().toString())) list.getChildAt(i).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		picker.findViewById(R.id.positiveButton).performClick();
		later();
		// The picked genre is added to the existing one with "; " between them, instead of
		// replacing it.
		assertEquals("Rock; Jazz", text(editor, R.id.genre));
		editor.findViewById(R.id.positiveButton).performClick();
		later();
		// Waits for the stored row, read back by path, to carry the new title in serviceId, which
		// shows the save reached the database.
		waitFor(() -> "Uno".equals(String.valueOf(App.instance().getStorage().getSongByPath(song.getAbsolutePath()).serviceId)));
		// Reopens the file from disk, so the assertions read what was written to it and not the
		// editor's fields.
		Nat nat = NativeMetadataReader.open(song.getAbsolutePath());
		assertEquals(0, nat.m1());
		assertEquals("Uno", nat.s1);
		assertEquals("Anna", nat.s2);
		assertEquals("Rock; Jazz", nat.s5);
	}

	@Test
	public void emptyTitleStopsTheLyricsSearch() throws Exception {
		Dialog editor = openEditor();
		// A single space counts as empty, so the title is trimmed before the check.
		title(editor).setText(" ");
		editor.findViewById(R.id.lyrics_search).performClick();
		idle();
		assertEquals("Title is empty", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// No activity may be started once the search is refused.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	/** The song menu's "Edit tags" on the first song; returns the editor once it shows the song's title. */
	private Dialog openEditor() throws InterruptedException {
		Trip one = App.instance().getStorage().getSongByPath(song.getAbsolutePath());
		activity.showSongMenu(new ListSource(0, "list"), one);
		idle();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if ("Edit tags".equals(String.valueOf(menu.getAdapter().getItem(i)))) menu.performItemClick(null, i, i);
		idle();
		Dialog editor = ShadowDialog.getLatestDialog();
		// The editor fills its fields asynchronously, so waiting for One shows the tags are
		// loaded.
		waitFor(() -> "One".equals(title(editor).getText().toString()));
		return editor;
	}

	/** Taps the red overlay, confirms, and answers the folder picker with the song's folder; a tap then unlocks editing. */
	private void grantFolder(Dialog editor) throws InterruptedException {
		editor.findViewById(R.id.overlay).performClick();
		idle();
		// The question shows the folder formatted, not the markup that builds it.
		assertFalse(text(ShadowDialog.getLatestDialog(), R.id.message).contains("<br>"));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		later();
		// The folder request is read from the activities started for a result, since receiveResult
		// below needs that same intent.
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.intent.action.OPEN_DOCUMENT_TREE", asked.getAction());
		// Document id primary:music, which the provider maps to root/music, the folder both songs
		// are in.
		Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:music");
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		editor.findViewById(R.id.overlay).performClick();
		idle();
		// The overlay being gone means editing is unlocked for this folder.
		assertEquals(View.GONE, editor.findViewById(R.id.overlay).getVisibility());
	}

	/** The system's external-storage documents: "primary:path" ids of the files under the test volume (the primary one). */
	public static class ExternalStorageDocuments extends ContentProvider {
		/**
		 * Item URIs carry /document/ in their path and give a document id, while a bare tree URI
		 * has only a tree id. The part after the first colon is taken relative to root, so
		 * primary:music/1.wav maps to root/music/1.wav.
		 */
		private static File file(Uri uri) {
			String id = uri.getPath().contains("/document/")
					? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
			return new File(root, id.substring(id.indexOf(':') + 1));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			File f = file(uri);
			// A missing file gives an empty cursor with the asked-for columns, so callers see no
			// row rather than an exception.
			if (!f.exists()) return new MatrixCursor(projection);
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			// Only the columns listed here are filled; any other asked-for column stays null in
			// the row.
			for (int i = 0; i < row.length; i++) {
				String col = projection[i];
				if (col.equals(DocumentsContract.Document.COLUMN_DOCUMENT_ID)) row[i] = DocumentsContract.getDocumentId(uri);
				else if (col.equals(DocumentsContract.Document.COLUMN_SIZE)) row[i] = f.length();
				else if (col.equals(DocumentsContract.Document.COLUMN_LAST_MODIFIED)) row[i] = f.lastModified();
				else if (col.equals(DocumentsContract.Document.COLUMN_MIME_TYPE)) row[i] = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "audio/wav";
				else if (col.equals(DocumentsContract.Document.COLUMN_FLAGS)) row[i] = DocumentsContract.Document.FLAG_SUPPORTS_WRITE;
				else if (col.equals(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) row[i] = f.getName();
			}
			c.addRow(row);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// parseMode turns the mode string into flags, so "rw" opens the real file for reading
			// and writing.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/wav"; }
		/**
		 * Insert, delete and update do nothing; the tests only query documents and open files.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The editor's title field (R.id.title also names the dialog's own title). */
	private static EditText title(Dialog d) {
		return ((com.google.android.material.textfield.TextInputLayout) d.findViewById(R.id.title_layout)).getEditText();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The dialogs' buttons act after a short delay. */
	private void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Up to 300 rounds of idle plus a 10 ms sleep, about three seconds of waiting, after which the
	 * condition is asserted.
	 */
	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
