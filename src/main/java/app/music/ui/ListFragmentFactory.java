/*
 * Shows the storage's folder tree in a list and turns a tapped or long-pressed row into a
 * FolderPlaylist for the main activity. The load runs on a background thread and its result
 * reaches setFolders on the main thread. That result is kept in a static cache shared by all
 * instances, so a recreated fragment shows it at once. A static flag marks a pending reload:
 * refresh sets it when no fragment is ready, and onReadyChanged acts on it. The adapter outlives
 * its views: onViewInflated attaches it again and releaseViews detaches it.
 */
package app.music.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ItemClickListener;
import app.adapter.ItemDecoration;
import app.adapter.HighlightAdapter;
import app.adapter.ItemRow;
import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.locator.FolderPlaylist;
import app.locator.Playlist;
import app.util.AppPrefs;
import app.util.UiUtils;

import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ui.DRVFSr;

/**
 * Library tab 4: the folders that hold songs, with their song counts. Tap plays the folder;
 * long-press opens its menu.
 */
public class ListFragmentFactory extends ListFragment implements ItemClickListener {
	private static List cachedFolders;
	/**
	 * Starts true so that the first fragment to become ready loads the folders; only startLoading
	 * clears it.
	 */
	private static boolean needsReload = true;

	private RecyclerView recyclerView;
	private HighlightAdapter adapter;
	private ItemDecoration decoration;

	public ListFragmentFactory() {
		setLayoutId(LayoutIds.fragment_list_tracks_2);
	}

	/**
	 * The index is not used; each call gives a plain new fragment.
	 */
	public static ListFragmentFactory newInstance(int index) {
		return new ListFragmentFactory();
	}

	/** With no ready fragment only the flag is set, and the load runs from onReadyChanged. */
	public static void refresh(ListFragmentFactory fragment) {
		if (fragment != null && fragment.isReady()) fragment.startLoading();
		else needsReload = true;
	}

	private void startLoading() {
		// Cleared before the load starts, so a refresh that arrives meanwhile without a ready
		// fragment sets it again, and the next ready state loads once more.
		needsReload = false;
		UiUtils.runOnBackground(() -> {
			List folders = App.instance().getStorage().getPathTree(false, true, false);
			UiUtils.postToMainThread(() -> setFolders(folders));
		});
	}

	private void setFolders(List folders) {
		// A null result keeps the earlier cache. A list is cached even before the adapter exists,
		// so onBeforeReady can show it later.
		if (folders == null) return;
		cachedFolders = folders;
		if (adapter == null) return;
		adapter.setItems(folders);
		if (!isViewCreated()) return;
		showContent();
	}

	private void showContent() {
		removeProgressBar();
		// The container is visible only when there are no rows, e.g. 0 folders gives VISIBLE and 3
		// folders give GONE.
		if (container != null) container.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
	}

	private Playlist toPlaylist(int position) {
		ItemRow row = adapter.getItem(position);
		return new FolderPlaylist(row.path, false);
	}

	public void selectItem(long id) {
		if (adapter != null) adapter.setPlayingId(id);
	}

	public void deselectItem(long id) {
		if (adapter != null) adapter.setSelectedId(id);
	}

	@Override
	public void onItemClick(View view, int position) {
		ActivityMain activity = getMainActivity();
		if (activity != null) activity.playNowWithPlaylist(toPlaylist(position));
	}

	@Override
	public boolean onItemLongClick(View view, int position) {
		ActivityMain activity = getMainActivity();
		if (activity != null) activity.showTrackMenu(toPlaylist(position));
		return true;
	}

	@Override
	public void onBeforeReady() {
		setFolders(cachedFolders);
	}

	@Override
	protected void releaseViews() {
		super.releaseViews();
		// Detaching the manager and the adapter lets the kept adapter outlive this RecyclerView;
		// this needs a view made by onViewInflated.
		recyclerView.setLayoutManager(null);
		layoutManager = null;
		recyclerView.setAdapter(null);
		recyclerView = null;
	}

	@Override
	protected void onViewInflated(View view) {
		super.onViewInflated(view);
		Context context = getContext();
		layoutManager = new LinearLayoutManager(context);
		recyclerView = view.findViewById(ViewIds.fragment_list_tracks_2_recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		decoration = new ItemDecoration(false);
		recyclerView.addItemDecoration(decoration);
		DRVFSr.findAndAttach(view, recyclerView, null, ViewIds.fragment_list_tracks_2_fast_scroller_id);
		boolean newAdapter = adapter == null;
		if (newAdapter) {
			// No browse mode chosen yet (-1) binds no names: the default mode 0 is taken.
			if (AppPrefs.getFileBrowseMode() < 0) AppPrefs.setFileBrowseMode(0);
			adapter = new HighlightAdapter(context, this);
			// Stable ids must be set before the adapter is attached below, because RecyclerView
			// refuses the change once the adapter has observers.
			adapter.setHasStableIds(true);
		}
		recyclerView.setAdapter(adapter);
		ActivityMain activity = getMainActivity();
		if (activity != null) {
			// Kind 1 is the folders tab; the ids are {selected, playing}, e.g. {-1, -1} when the
			// current list is not a folder.
			long[] ids = activity.getSongRangeArgs(1);
			adapter.setIds(ids);
		}
		// A reused adapter already holds rows, so they show now; a new adapter waits for
		// setFolders.
		if (!newAdapter && !needsReload) showContent();
	}

	@Override
	public void onWaveformProgress(ThemeColors colors, int key, int value) {
		super.onWaveformProgress(colors, key, value);
		ThemeTints.styleRecyclerAndViews(colors, key, value, recyclerView, adapter, decoration, null, null, null);
	}

	@Override
	public void onReadyChanged(boolean ready) {
		if (ready && needsReload) startLoading();
	}
}
