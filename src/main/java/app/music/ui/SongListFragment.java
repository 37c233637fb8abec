/*
 * Lists artists with their counts, read through getArtistsWithCounts, in a RecyclerView with an
 * AlbumAdapter. Loading runs on a background thread and the result is posted back to the main
 * thread. The result is cached in a static list that every instance and each recreated view reuse,
 * and the static needsReload flag defers a load until the fragment is ready. Clicks turn the
 * chosen row into an ArtistPlaylist that ActivityMain plays or offers a menu for. A
 * NowPlayingHeader is optional and is built only when AppPrefs reports expiry. Colour updates
 * restyle the list and the header views.
 */
package app.music.ui;

import app.locator.ArtistPlaylist;
import app.locator.Playlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.adapter.AlbumItem;
import app.adapter.ItemClickListener;
import app.adapter.ItemDecoration;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import app.ui.NowPlayingHeader;

import app.util.AppPrefs;
import app.util.UiUtils;
import app.util.StringUtils;

import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ui.DRVFSr;

public class SongListFragment extends ListFragment implements ItemClickListener {
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    private ItemDecoration decoration;
    /**
     * Stays null unless onViewInflated creates it, and onHidden clears it again.
     */
    private NowPlayingHeader playbackBar;

    private ViewGroup controlsContainer;
    private TextView titleView2;
    private ImageButton playButton;

    public SongListFragment() {
        setLayoutId(LayoutIds.fragmentSongList);
    }

    public static SongListFragment newInstance(int index) {
        return new SongListFragment();
    }

    /**
     * Static, so the last loaded list outlives any single fragment. onBeforeReady reapplies it and
     * the header reads it as its track list.
     */
    private static List cachedSongs;
    /**
     * Starts true, so the first fragment that becomes ready loads.
     */
    private static boolean needsReload = true;

    /**
     * A ready fragment loads at once. For a null or unready fragment the flag is set, and
     * onReadyChanged loads later.
     */
    public static void refresh(SongListFragment fragment) {
        if (null != fragment && fragment.isReady())
            fragment.startLoading();
        else
            needsReload = true;
    }

    private void startLoading() {
        // The flag is cleared before the load begins, so a refresh that arrives mid-load, while
        // the fragment is not ready, sets it again and is not lost.
        needsReload = false;
        UiUtils.runOnBackground(this::loadSongs);
    }

    private void loadSongs() {
        // Runs off the main thread. Only the result crosses back through postToMainThread, where
        // views are touched.
        List list = App.instance().getStorage().getArtistsWithCounts();
        UiUtils.postToMainThread(() -> onSongsReady(list));
    }

    private void onSongsReady(List list) {
        applySongs(list);
    }

    private void applySongs(List list) {
        // A null list, such as an empty cache in onBeforeReady, changes nothing. The cache is
        // stored before the adapter check, so a later view can still show the data.
        if (null == list)
            return;
        cachedSongs = list;
        if (null == adapter)
            return;
        adapter.setItems(list);
        if (!isViewCreated())
            return;
        removeProgressBar();
        updateEmptyState(list.size());
        if (null != playbackBar)
            playbackBar.refresh();
    }

    private void updateEmptyState(int count) {
        if (null == container)
            return;
        // A negative count means the current adapter count is used, as when onViewInflated reuses
        // an adapter. The container is visible only for a count of 0.
        if (count < 0)
            count = adapter.getItemCount();
        container.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void releaseViews() {
        super.releaseViews();
        // The recycler lets go of its layout manager and adapter. The adapter field itself is
        // kept, so a recreated view reuses it with its items.
        recyclerView.setLayoutManager(null);
        layoutManager = null;
        recyclerView.setAdapter(null);
        recyclerView = null;
        playbackBar = null;
        controlsContainer = null;
        titleView2 = null;
        playButton = null;
    }

    public void highlightSong(long songId) {
        if (null != adapter)
            adapter.setSelectedId(songId);
    }

    public void scrollToSong(long songId) {
        if (null != adapter)
            adapter.setPlayingId(songId);
    }

    @Override
    public void onItemClick(View view, int position) {
        ActivityMain act = getMainActivity();
        if (null == act)
            return;
        act.playNowWithPlaylist(toSongItem(position));
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        ActivityMain act = getMainActivity();
        // Returns true in every case, including when no ActivityMain is attached.
        if (null == act)
            return true;
        act.showTrackMenu(toSongItem(position));
        return true;
    }

    private Playlist toSongItem(int position) {
        AlbumItem item = adapter.getItem(position);
        // The row's id and title become the playlist, so position must be valid in the adapter.
        return new ArtistPlaylist(item.id, item.title);
    }

    @Override
    public void onBeforeReady() {
        applySongs(cachedSongs);
    }

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        Context context = getContext();

        layoutManager = new LinearLayoutManager(context);
        recyclerView = (RecyclerView) view.findViewById(ViewIds.recycler);
        recyclerView.setLayoutManager(layoutManager);

        decoration = new ItemDecoration(false);
        recyclerView.addItemDecoration(decoration);

        DRVFSr.findAndAttach(view, recyclerView, null, ViewIds.fastScroller);

        controlsContainer = view.findViewById(ViewIds.controlsContainer);
        titleView2 = view.findViewById(ViewIds.titleText);
        playButton = view.findViewById(ViewIds.playButton);

        // Called only when AppPrefs reports expiry. onHidden records the time through setIarmuTime
        // and drops the reference.
        if (AppPrefs.isIarmuExpired())
            playbackBar = new NowPlayingHeader(controlsContainer, titleView2, playButton, StringUtils.artistSeparators) {
                @Override
                public ActivityMain getActivity() {
                    return SongListFragment.this.getMainActivity();
                }

                @Override
                public List getTracks() {
                    return cachedSongs;
                }

                @Override
                public void onHidden() {
                    AppPrefs.setIarmuTime();
                    playbackBar = null;
                }
            };

        // The adapter survives view recreation. It is built only on the first inflate and uses
        // stable ids.
        boolean createAdapter = null == adapter;
        if (createAdapter) {
            adapter = new AlbumAdapter(context, this);
            adapter.setHasStableIds(true);
        }
        recyclerView.setAdapter(adapter);

        ActivityMain act = getMainActivity();
        if (null != act) {
            // Only the first two values returned for argument 3 are passed to the adapter.
            long[] ids = act.getSongRangeArgs(3);
            adapter.setIds(ids[0], ids[1]);
        }

        // A reused adapter with no reload pending already holds its data, so the progress bar goes
        // at once and the empty state comes from the adapter count.
        if (!createAdapter && !needsReload) {
            removeProgressBar();
            updateEmptyState(-1);
        }
    }

    @Override
    public void onWaveformProgress(ThemeColors colors, int position, int duration) {
        super.onWaveformProgress(colors, position, duration);
        ThemeTints.styleRecyclerAndViews(colors, position, duration, recyclerView, adapter, decoration, controlsContainer, titleView2, playButton);
    }

    @Override
    public void onReadyChanged(boolean isReady) {
        // Runs a load that refresh deferred, once the fragment becomes ready.
        if (isReady && needsReload)
            startLoading();
    }
}
