/*
 * Finds fragments attached to an activity's support fragment manager and passes playback and
 * reload events to the list fragments that are present. Each helper looks up its targets through
 * findFragment. A fragment that is absent is either skipped or handed as null to that class's
 * static refresh method. applyPlaybackState sends each id to a different list, then reuses
 * setItemChecked for the album id. resetFragments chooses which lists to reload from a bit mask.
 */
package app.music.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public abstract class FragmentUtils {
	/**
	 * When playing, mediaId is marked as the playing track; otherwise it is marked only as the
	 * selected track. Nothing happens if no TrackListFragment is attached.
	 */
	public static void setItemChecked(final FragmentActivity fm, final boolean isPlaying, final long mediaId) {
		TrackListFragment tlf = (TrackListFragment)findFragment(fm, TrackListFragment.class);
		if (tlf != null) {
			if (isPlaying) tlf.setPlayingTrack(mediaId);
			else tlf.setSelectedTrack(mediaId);
		}
	}

	public static Fragment createFragment(int pos) {
		return TrackListFragment.newInstance(pos);
	}
	public static void clearFragment(final FragmentActivity fm) {
		TrackListFragment f = (TrackListFragment)findFragment(fm, TrackListFragment.class);
		TrackListFragment.refresh(f);
	}

	/**
	 * Returns the first fragment in the manager's list that is an instance of i, subclasses
	 * included, or null when none matches.
	 */
	public static Fragment findFragment(final FragmentActivity fm, final Class i) {
		final List<Fragment> fragments = fm.getSupportFragmentManager().getFragments();
		for (Fragment f : fragments) {
			if (i.isInstance(f)) {
				return (Fragment)i.cast(f);
			}
		}
		return null;
	}


	public static void applyPlaybackState(final FragmentActivity fm, final boolean playing, final long artistId, final long albumId, final long songId, final long genreId, final long playlistId) {
		TrackListFragment2 tlf2 = (TrackListFragment2)findFragment(fm, TrackListFragment2.class);
		ListFragmentFactory lff = (ListFragmentFactory)findFragment(fm, ListFragmentFactory.class);
		
		SongListFragment slf = (SongListFragment)findFragment(fm, SongListFragment.class);
		ArtistSelectFragment asf = (ArtistSelectFragment)findFragment(fm, ArtistSelectFragment.class);

		// While playing, each list highlights its id; otherwise the same ids go to the deselect
		// and scroll calls instead.
		if (playing) {
			if (tlf2 != null) tlf2.selectItem(artistId);
			if (slf != null) slf.highlightSong(songId);
			if (asf != null) asf.selectItem(genreId);
			if (lff != null) lff.selectItem(playlistId);
		}
		else {
			if (tlf2 != null) tlf2.deselectItem(artistId);
			if (slf != null) slf.scrollToSong(songId);
			if (asf != null) asf.deselectItem(genreId);
			if (lff != null) lff.deselectItem(playlistId);
		}
		
		setItemChecked(fm, playing, albumId);
	}
	// each bit of mask selects one list to reload
	public static void resetFragments(final FragmentActivity fm, final int mask) {
		// Bits are tested independently, so mask 0x0A reloads the TrackListFragment2 list (bit 2)
		// and the song list (bit 8) and leaves the other lists alone.
		if ((mask & 2) != 0) {
			final TrackListFragment2 f = (TrackListFragment2)findFragment(fm, TrackListFragment2.class);
			TrackListFragment2.refreshIfVisible(f);
		}
		if ((mask & 4) != 0) {
			clearFragment(fm);
		}
		if ((mask & 8) != 0) {
			final SongListFragment slf = (SongListFragment)findFragment(fm, SongListFragment.class);
			SongListFragment.refresh(slf);
		}
		if ((mask & 0x10) != 0) {
			final ArtistSelectFragment asf = (ArtistSelectFragment)
				findFragment(fm, ArtistSelectFragment.class);
			ArtistSelectFragment.refresh(asf);
		}
		if ((mask & 0x20) != 0) {
			final ListFragmentFactory lff = (ListFragmentFactory)findFragment(fm, ListFragmentFactory.class);
			ListFragmentFactory.refresh(lff);
		}
	}
}
