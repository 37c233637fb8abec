/*
 * Shows the albums list returned by App storage's getAlbums() in a RecyclerView and turns taps
 * into AlbumPlaylist objects for ActivityMain. Two static fields, cachedTracks and needsLoad, are
 * shared by every instance. When the fragment becomes ready with a load pending, requestLoad
 * clears the flag and reads storage on a background thread. It then posts the list to the main
 * thread, where setTracks caches it, fills the adapter and updates the progress and empty views.
 * The adapter outlives view recreation, and onBeforeReady refills it from the cache.
 */
package app.music.ui;

import app.locator.AlbumPlaylist;
import app.locator.Playlist;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumEntry;
import app.adapter.ItemClickListener;
import app.adapter.ItemDecoration;
import app.adapter.TrackAdapter;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import app.util.UiUtils;

import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ui.DRVFSr;

public class TrackListFragment extends ListFragment implements ItemClickListener {

  /**
   * Holds the last non-null list loaded by any instance, so a new or recreated fragment can show
   * rows before its own load finishes.
   */
  private static List cachedTracks;
  /**
   * Starts true so the first ready instance loads. refresh sets it when it cannot load right away,
   * and requestLoad clears it.
   */
  private static boolean needsLoad = true;

  private RecyclerView recyclerView;
  private TrackAdapter adapter;
  private ItemDecoration decoration;

  public TrackListFragment() {
    // onViewInflated expects this layout to contain a RecyclerView with id ID_7F090180. Otherwise
    // the cast or setLayoutManager throws.
    setLayoutId(LayoutIds.LAYOUT_7F0C004E);
  }

  /**
   * position is ignored, and each call returns a new default instance.
   */
  public static TrackListFragment newInstance(int position) {
    return new TrackListFragment();
  }

  /**
   * With a null or not-ready fragment, the load is only marked pending and starts on the next
   * onReadyChanged(true).
   */
  public static void refresh(TrackListFragment fragment) {
    if (fragment != null && fragment.isReady()) {
      fragment.requestLoad();
    }
    else {
      needsLoad = true;
    }
  }

  /** A negative count means the adapter's item count is used. */
  private void updateEmptyState(int count) {
    if (this.container == null) {
      return;
    }
    // For example, updateEmptyState(-1) with 12 adapter items uses 12 and hides the container.
    int itemCount = count < 0 ? this.adapter.getItemCount() : count;
    // 8 and 0 are View.GONE and View.VISIBLE, so the container shows only when there are no items.
    this.container.setVisibility(itemCount > 0 ? 8 : 0);
  }

  private Playlist toTrackItem(int position) {
    AlbumEntry entry = this.adapter.getItem(position);
    return new AlbumPlaylist(entry.id, entry.title, entry.subtitle);
  }

  private void applyTracks(List tracks) {
    this.setTracks(tracks);
  }

  private void loadTracks() {
    List tracks = App.instance().getStorage().getAlbums();
    // Storage is read off the main thread. The result is posted back because setTracks touches the
    // adapter and views.
    UiUtils.postToMainThread(() -> applyTracks(tracks));
  }

  private void setTracks(List tracks) {
    // A null result leaves both the cache and the adapter unchanged.
    if (tracks == null) {
      return;
    }
    // The cache is set before the adapter check, so a list that arrives before inflation is still
    // shown later through onBeforeReady.
    cachedTracks = tracks;
    if (this.adapter == null) {
      return;
    }
    this.adapter.setItems(tracks);
    // Items are set even without a view, but the progress bar and empty state are touched only
    // once the view exists.
    if (!this.isViewCreated()) {
      return;
    }
    this.removeProgressBar();
    this.updateEmptyState(tracks.size());
  }

  private void requestLoad() {
    // The flag is cleared before scheduling so that a readiness change during the load does not
    // start a second one.
    needsLoad = false;
    UiUtils.runOnBackground(this::loadTracks);
  }

  @Override
  protected void releaseViews() {
    super.releaseViews();
    // The RecyclerView is detached from its layout manager and adapter, but the adapter field is
    // kept. onViewInflated then reuses it with its items.
    this.recyclerView.setLayoutManager(null);
    this.layoutManager = null;
    this.recyclerView.setAdapter(null);
    this.recyclerView = null;
  }

  public void setPlayingTrack(long id) {
    // Calls made before the first inflation creates the adapter are dropped.
    if (this.adapter != null) {
      this.adapter.setPlayingId(id);
    }
  }

  public void setSelectedTrack(long id) {
    if (this.adapter != null) {
      this.adapter.setSelectedId(id);
    }
  }

  @Override
  public void onItemClick(View view, int position) {
    ActivityMain activity = this.getMainActivity();
    if (activity != null) {
      // Nothing happens while no main activity is attached.
      activity.playNowWithPlaylist(this.toTrackItem(position));
    }

  }

  @Override
  public boolean onItemLongClick(View view, int position) {
    ActivityMain activity = this.getMainActivity();
    if (activity != null) {
      activity.showTrackMenu(this.toTrackItem(position));
    }

    // The long press is reported as handled even when no activity is attached.
    return true;
  }

  /** Fills the adapter from the cached list. */
  @Override
  public void onBeforeReady() {
    this.setTracks(cachedTracks);
  }

  @Override
  protected void onViewInflated(View view) {
    super.onViewInflated(view);
    Context context = this.getContext();
    this.layoutManager = new LinearLayoutManager(context);
    this.recyclerView = (RecyclerView) view.findViewById(ViewIds.ID_7F090180);
    this.recyclerView.setLayoutManager(this.layoutManager);
    this.decoration = new ItemDecoration(false);
    this.recyclerView.addItemDecoration(this.decoration);
    DRVFSr.findAndAttach(view, this.recyclerView, null, ViewIds.ID_7F09010F);
    // Only the first inflation creates an adapter, with stable ids. Later inflations reuse it.
    boolean newAdapter = this.adapter == null;
    if (newAdapter) {
      this.adapter = new TrackAdapter(context, this);
      this.adapter.setHasStableIds(true);
    }

    this.recyclerView.setAdapter(this.adapter);
    ActivityMain activity = this.getMainActivity();
    if (activity != null) {
      long[] range = activity.getSongRangeArgs(2);
      // The first two values of the array are passed to setIds.
      this.adapter.setIds(range[0], range[1]);
    }

    // A reused adapter with no pending load already holds data, so the empty state comes from its
    // count. Otherwise the view waits for setTracks.
    if (!newAdapter && !needsLoad) {
      this.updateEmptyState(-1);
      this.removeProgressBar();
    }

  }

  @Override
  public void onWaveformProgress(ThemeColors colors, int primary, int secondary) {
    super.onWaveformProgress(colors, primary, secondary);
    ThemeTints.styleRecyclerAndViews(colors, primary, secondary, this.recyclerView, this.adapter, this.decoration, null, null, null);
  }

  /** Starts a pending load once the fragment becomes ready. */
  @Override
  public void onReadyChanged(boolean ready) {
    // A load starts only on becoming ready while one is pending.
    if (ready && needsLoad) {
      this.requestLoad();
    }

  }
}
