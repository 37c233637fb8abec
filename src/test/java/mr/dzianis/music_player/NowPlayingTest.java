/*
 * Plays WAV files made by TestSongs through ServiceMusic while ActivityMain is open, then checks
 * the now-playing view. LRC lyrics with the song's base name are shown, and the line at the
 * playback position is coloured. The seek bar draws a waveform from audio decoded through the
 * MediaExtractor and MediaCodec shadows, and a drag moves playback. The menu's speed dialog sets
 * PlayerBase's speed. play grants the permission, registers the media info, opens the activity,
 * starts the service and sets a one-song queue, in that order.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import app.model.Trip;
import mr.dzianis.music_player.nat.TestSongs;
import mr.dzianis.music_player.ui.DSlider;
import player.PlayerBase;

/** The main screen's now-playing part while the service plays a song. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
	/**
	 * Set by play; the tests use it to seek and read the position.
	 */
	private ServiceMusic service;

	/** The main screen is open and the service plays the song. */
	private ActivityMain play(File song, long id, int ms) throws InterruptedException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
		// ShadowMediaPlayer only prepares data sources it has info for; ms becomes the reported
		// duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		Trip trip = Trip.of(id, song.getParent() + "/", song.getName(), "Song", "Artist", "Album", id, ms, 0, 0, 0);
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		service = Robolectric.buildService(ServiceMusic.class).create().startCommand(0, 1).get();
		App.instance().getRepository().setTracks(Collections.singletonList(trip), 0, 2);
		// Eight rounds of a 60 ms real sleep and 10 ms of looper time let the song start and the
		// screen show it.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(60);
			idle(10);
		}
		return activity;
	}

	/** The players' speed is shared by the whole process: later tests play at 1x again. */
	@After
	public void normalSpeed() {
		PlayerBase.setSpeed2(1f);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void lrcLyricsShowWithTheSungLineMarked() throws Exception {
		File dir = Files.createTempDirectory("np").toFile();
		File song = TestSongs.wav(dir, "song.wav", 5000);
		// Time tags at 1 s, 2 s and 3 s, so the later seek to 2100 ms falls on the line "two".
		Files.write(new File(dir, "song.lrc").toPath(), "[00:01.00]one\n[00:02.00]two\n[00:03.00]three\n".getBytes(StandardCharsets.UTF_8));
		ActivityMain activity = play(song, 1, 5000);
		TextView lyrics = activity.findViewById(R.id.lyrics);
		// Polls until the lyrics view has text, for at most 300 rounds.
		for (int i = 0; i < 300 && lyrics.length() == 0; i++) {
			Thread.sleep(10);
			idle(10);
		}
		assertEquals("\none\ntwo\nthree\n", lyrics.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lyricsScroll).getVisibility());

		service.seekTo(2100);
		idle(300);
		Spanned text = (Spanned) lyrics.getText();
		// The sung line is the one carrying a ForegroundColorSpan; the first span found is
		// checked.
		ForegroundColorSpan[] marked = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		assertEquals("two", text.subSequence(text.getSpanStart(marked[0]), text.getSpanEnd(marked[0])).toString());
	}

	@Test
	public void seekBarShowsTheWaveformAndSeeksWhereDragged() throws Exception {
		File song = TestSongs.wav(Files.createTempDirectory("np").toFile(), "song.wav", 20000);
		// The device's extractor and decoder stand-ins hand out the song as 16-bit PCM: loud, then quiet.
		byte[] pcm = new byte[8000 * 20 * 2];
		for (int i = 0; i < pcm.length / 2; i++) {
			// Samples in the first half are ±20000 and in the second half ±300, with the sign
			// alternating from sample to sample.
			short sample = (short) ((i < pcm.length / 4 ? 20000 : 300) * (i % 2 == 0 ? 1 : -1));
			// Little-endian: low byte first, then high byte.
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
		format.setLong(MediaFormat.KEY_DURATION, 20_000_000L);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getAbsolutePath()), format, pcm);
		// The decoder copies input to output unchanged, so the PCM above comes out as it is; both
		// buffers are 65536 bytes.
		ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
		ActivityMain activity = play(song, 2, 20000);
		DSlider bar = activity.findViewById(R.id.seekBar);
		float[] levels = null;
		for (int i = 0; i < 200 && levels == null; i++) {
			Thread.sleep(10);
			idle(10);
			// Stays null until the slider's saved state holds levels under "ww".
			levels = bar.saveState().getFloatArray("ww");
		}
		assertNotNull(levels);
		// The loud first half reads 1 and the quiet end reads near 0.
		assertEquals(1f, levels[0], 0.01f);
		assertEquals(0f, levels[levels.length - 1], 0.01f);

		// Dragged left by half the track's width: the song plays on from 10 s further.
		idle(300);
		int before = service.getPosition();
		// The touch starts 10 px inside the right edge; a 10 px move comes first, then the long
		// drag.
		float x = bar.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 10, 10, 0));
		// Half of 1.5 bar widths; the assert below expects this drag to move playback by 10 s,
		// half of the 20 s song.
		float half = (bar.getWidth() * 1.5f) / 2;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 10 - half, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 10 - half, 10, 0));
		// The 300 ms tolerance covers playback running on between the two reads.
		assertEquals(before + 10000, service.getPosition(), 300);
	}

	@Test
	public void speedDialogChangesThePlayersSpeed() throws Exception {
		ActivityMain activity = play(TestSongs.wav(Files.createTempDirectory("np").toFile(), "song.wav", 5000), 3, 5000);
		activity.findViewById(R.id.menuButton).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Opens the speed dialog through the popup's listener, as a tap on that item would.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.string.menu_speed));
		idle(100);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Clicks the option whose text is exactly "1.5x", wherever it sits in the dialog's view
		// tree.
		clickText((ViewGroup) dialog.getWindow().getDecorView(), "1.5x");
		idle(100);
		assertEquals(1.5f, PlayerBase.getSpeed(), 0f);
	}

	/**
	 * Depth-first search. It clicks the first TextView whose text equals label and returns
	 * performClick's result, or false if nothing matches.
	 */
	private static boolean clickText(ViewGroup group, String label) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView && label.equals(((TextView) child).getText().toString())) {
				return child.performClick();
			}
			if (child instanceof ViewGroup && clickText((ViewGroup) child, label)) {
				return true;
			}
		}
		return false;
	}
}
