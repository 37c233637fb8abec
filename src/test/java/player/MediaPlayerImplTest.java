/*
 * Checks that MediaPlayerImpl does not report a completion that belongs to a song already
 * replaced. Two 60-second sources are registered, the first player's shadow completes early, and a
 * new source is set after reset. The looper then runs past a minute, and only the two prepare
 * events may appear.
 */
package player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerImplTest {
	/** The system player ends a song early, so its end is waited out; another song set meanwhile is not reported finished. */
	@Test
	public void theWaitedOutEndOfAReplacedSongIsNotReportedForTheNext() {
		for (String song : new String[]{"/a.mp3", "/b.mp3"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		List<ShadowMediaPlayer> shadows = new ArrayList<>();
		// Shadows are collected in creation order, so index 0 is the player that played a.mp3.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadows.add(shadow));
		List<String> events = new ArrayList<>();
		MediaPlayerImpl player = new MediaPlayerImpl(RuntimeEnvironment.getApplication());
		player.bind(new Listeners(events));
		player.setDataSource("/a.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		player.start();
		shadows.get(0).invokeCompletionListener();
		player.reset();
		player.setDataSource("/b.mp3");
		// 61 seconds runs past the 60000 ms length registered for a.mp3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("[prepared, prepared]", events.toString());
	}

	private static class Listeners implements PlayerBase.PreparedListener, PlayerBase.CompletionListener, PlayerBase.ErrorListener {
		private final List<String> events;

		Listeners(List<String> events) {
			this.events = events;
		}

		@Override
		public void onPrepared(PlayerBase p) {
			events.add("prepared");
		}

		@Override
		public void onCompletion(PlayerBase p) {
			events.add("completed");
		}

		@Override
		public boolean onError(PlayerBase p, int what, int extra) {
			events.add("error");
			// Returning true reports the error as handled.
			return true;
		}
	}
}
