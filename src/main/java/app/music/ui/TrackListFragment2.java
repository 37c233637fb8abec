/*
 * Shows the playlist database's source lists in a RecyclerView, opening a list on tap and its menu
 * on long press. Loading runs in a fixed order: startLoading clears the shared reload flag and
 * fetches the lists off the main thread. setTracks is then posted back to the main thread, where
 * it caches the result and fills the adapter. The flag and the cache are static, so they outlive
 * any single instance; refreshIfVisible either loads at once or leaves the flag set for
 * onReadyChanged to act on. The adapter survives view recreation, while the views are rebuilt in
 * onViewInflated and dropped in releaseViews.
 */
package app.music.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemClickListener;
import app.adapter.ItemDecoration;
import app.adapter.NamedItem;
import app.adapter.TrackStateAdapter;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import java.util.List;

import app.util.UiUtils;

import app.locator.ListSource;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.PlaylistDb;
import mr.dzianis.music_player.ui.DRVFSr;

public class TrackListFragment2 extends ListFragment implements ItemClickListener {
	/**
	 * Static, so a refresh requested while no ready instance exists is still carried out by the
	 * next instance that becomes ready.
	 */
	private static boolean needsReload = true;
	private static List cachedTracks;

	private TrackStateAdapter adapter;
	private ItemDecoration decoration;

	private RecyclerView recyclerView;

	{
		setLayoutId(LayoutIds.fragment_list_tracks_2);
	}

	private ListSource getItemAt(int pos) {
		NamedItem item = adapter.getItem(pos);
		return new ListSource(item.id, item.title);
	}

	private void onTracksLoaded(List tracks) {
		setTracks(tracks);
	}
	private void loadTracks() {
		List al = PlaylistDb.getInstance(getContext()).getSourceList(true);

		UiUtils.postToMainThread(() -> onTracksLoaded(al));
	}

	/**
	 * The list is cached even when there is no adapter yet, so onBeforeReady can apply it later; a
	 * null list leaves both the cache and the adapter untouched.
	 */
	private void setTracks(final List tracks) {
		if (tracks == null) return;

		cachedTracks = tracks;
		
		if (adapter == null) return;

		adapter.setItems(tracks);
		if (!isViewCreated()) return;

		showContent();
	}

	/** Drops the progress bar and shows the empty state when the list has no items. */
	private void showContent() {
		removeProgressBar();
		if (container != null) container.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
	}

	public static TrackListFragment2 newInstance(int index) {
		return new TrackListFragment2();
	}
	public static void refreshIfVisible(final TrackListFragment2 tlf2) {
		if (tlf2 != null && tlf2.isReady()) tlf2.startLoading();
		else needsReload = true;
	}

	private void startLoading() {
		needsReload = false;
		UiUtils.runOnBackground(() -> loadTracks());
	}

	@Override
	protected void releaseViews() {
		super.releaseViews();
		
		// Clears the RecyclerView's layout manager and adapter before dropping the view; the
		// adapter field itself is kept for the next inflated view.
		recyclerView.setLayoutManager(null);
		layoutManager = null;
		recyclerView.setAdapter(null);
		recyclerView = null;
	}

	
	public void selectItem(long id) {
		TrackStateAdapter a = adapter;
		if (a != null) a.setPlayingId(id);
	}
	public void deselectItem(long id) {
		TrackStateAdapter a = adapter;
		if (a != null) a.setSelectedId(id);
	}


	@Override
	public void onItemClick(View view, int pos) {
		ActivityMain ma = getMainActivity();
		if (ma != null) ma.openList(getItemAt(pos));
	}

	@Override
	public boolean onItemLongClick(View view, int pos) {
		ActivityMain ma = getMainActivity();
		if (ma != null) ma.showListMenu(getItemAt(pos));
		return true;
	}
	@Override
	public void onBeforeReady() {
		setTracks(cachedTracks);
	}


	@Override
	protected void onViewInflated(final View v) {
		super.onViewInflated(v);

		final Context context = getContext();
		layoutManager = new LinearLayoutManager(context);

		recyclerView = (RecyclerView)v.findViewById(ViewIds.fragment_list_tracks_2_recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		decoration = new ItemDecoration(false);
		recyclerView.addItemDecoration(decoration);

		DRVFSr.findAndAttach(v, recyclerView, null, ViewIds.fragment_list_tracks_2_fast_scroller_id);

		final boolean initAdapter = adapter == null;
		if (initAdapter) {
			adapter = new TrackStateAdapter(context, this);
			adapter.setHasStableIds(true);
		}
		recyclerView.setAdapter(adapter);

		ActivityMain m = getMainActivity();
		if (m != null) {
			// restore the ids currently marked in this list
			long[] items = m.getSelectedIds(0);
			adapter.setIds(items[0], items[1]);
		}

		// A newly created adapter is empty, so the progress bar stays until data arrives. A reused
		// adapter with no reload pending already holds its items and is shown straight away.
		if (!initAdapter && !needsReload) showContent();
	}

	@Override
	public void onWaveformProgress(ThemeColors themeColors, int themePrimaryColor, int mode) {
		super.onWaveformProgress(themeColors, themePrimaryColor, mode);

		ThemeTints.styleRecyclerAndViews(themeColors, themePrimaryColor, mode, recyclerView, adapter, decoration, null, null, null);
	}

	@Override
	public void onReadyChanged(boolean ready) {
		if (ready && needsReload) startLoading();
	}
}
