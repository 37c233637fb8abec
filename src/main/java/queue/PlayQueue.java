package queue;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.model.Trip;
import app.util.AppPrefs;
import mr.dzianis.music_player.App;

/**
 * The now-playing queue behind App.getRepository(). Its play mode tells ServiceMusic what changed:
 * 1 ready, 2 a new list to play, 3 a new list that keeps a paused player paused, 5 the list was
 * edited (see QueueChange.event), 6 the current track's data changed. The list is kept as the stored recent playlist
 * (7) and its current track as the saved source, which a new queue loads back before its mode becomes 1.
 */
public class PlayQueue {
	/** A snapshot of the queue: its tracks, the current index (-1 for none) and the last edit. */
	public static class QueueChange {
		public final List<Trip> tracks;
		public final boolean valid;
		public final int event;
		public final int index;

		QueueChange(List<Trip> tracks, boolean valid, int event, int index) {
			this.tracks = tracks;
			this.valid = valid;
			this.event = event;
			this.index = index;
		}
	}

	/**
	 * Snapshots are replaced, never changed, and only under the lock. volatile lets getChange and
	 * getCurrentTrip read the latest one without locking.
	 */
	private volatile QueueChange change = new QueueChange(Collections.<Trip>emptyList(), false, 0, -1);
	private final MutableLiveData<Integer> playMode = new MutableLiveData<>(0);

	/** Made with the app: loads the kept list and its current track in the background. */
	public PlayQueue() {
		App.postDelayedTask(this::load, 0);
	}

	private void load() {
		List<Trip> tracks = App.instance().getStorage().getRecentSongs();
		int index = AppPrefs.loadSourceIndex();
		// The saved source's id, for which AppPrefs.saveSourcePosition keeps the position.
		AppPrefs.loadSourceId();
		synchronized (this) {
			// A list set meanwhile is newer than the kept one.
			if (!change.valid && tracks != null && !tracks.isEmpty()) {
				// The saved index is clamped into the list. For example, 7 with 5 tracks becomes
				// 4, and -1 becomes 0.
				change = new QueueChange(Collections.unmodifiableList(tracks), true, 0, Math.max(0, Math.min(index, tracks.size() - 1)));
			}
		}
		// Mode 1 is set even when nothing was loaded.
		setMode(1);
	}

	public QueueChange getChange() {
		return change;
	}

	public LiveData<Integer> getPlayModeLiveData() {
		return playMode;
	}

	public Trip getCurrentTrip() {
		QueueChange c = change;
		return c.index > -1 && c.index < c.tracks.size() ? c.tracks.get(c.index) : null;
	}

	/** Replaces the queue with tracks and makes the one at index current; mode 2 plays it, 3 keeps a pause. */
	public void setTracks(List<Trip> tracks, int index, int mode) {
		// The queue holds its own copy, so later changes to the caller's list do not reach it.
		List<Trip> copy = Collections.unmodifiableList(new ArrayList<>(tracks));
		long[] ids = new long[copy.size()];
		for (int i = 0; i < ids.length; i++) ids[i] = copy.get(i).rowId;
		App.postDelayedTask(() -> App.instance().getStorage().replaceRecentPlaylist(ids), 0);
		synchronized (this) {
			// An empty list has index -1, so no track is current and saveSource saves nothing.
			change = new QueueChange(copy, true, 0, copy.isEmpty() ? -1 : Math.max(0, Math.min(index, copy.size() - 1)));
			saveSource();
		}
		setMode(mode);
	}

	public synchronized void next() {
		QueueChange c = change;
		int size = c.tracks.size();
		if (size == 0) return;
		// Wraps from the last track to the first. An index of -1 moves to 0.
		change = new QueueChange(c.tracks, c.valid, 0, (c.index + 1) % size);
		saveSource();
	}

	public synchronized void previous() {
		QueueChange c = change;
		int size = c.tracks.size();
		if (size == 0) return;
		// Adding size keeps the remainder non-negative. For example, index 0 of 5 goes to 4.
		change = new QueueChange(c.tracks, c.valid, 0, (c.index - 1 + size) % size);
		saveSource();
	}

	/**
	 * Moves on to the track that plays after the current one ends and returns true, or returns false
	 * at the end of the list.
	 */
	public synchronized boolean hasMore() {
		QueueChange c = change;
		if (c.index + 1 >= c.tracks.size()) {
			return false;
		}
		// The lock is reentrant, so next() can run while hasMore holds it.
		next();
		return true;
	}

	/** The current track becomes the saved source, whose play position ServiceMusic keeps. */
	private void saveSource() {
		Trip current = getCurrentTrip();
		if (current != null) AppPrefs.saveSource(current.rowId, change.index);
	}

	private void setMode(int mode) {
		// setValue works only on the main thread. postValue delivers later, and several posts
		// before then leave only the last mode.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			playMode.setValue(mode);
		} else {
			playMode.postValue(mode);
		}
	}
}
