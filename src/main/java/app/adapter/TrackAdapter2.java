/*
 * Adapter that shows a list of Trip rows, each with the service id as title, the headsign as
 * subtitle and the sequence formatted as seconds, with cover art bound through TrackArtHelper. It
 * keeps a filtered copy of the list, a selection set keyed by adapter position and a current
 * index, and all three must stay aligned whenever rows move or the list is replaced. Taps and long
 * presses in TrackHolder either toggle selection or start a drag. Drag moves pass through
 * onItemMove and end in onDragFinished, which reports to the Listener. Partial rebinds use integer
 * payloads, so selection colour, handle, dimming and theme can be refreshed without a full bind.
 */
package app.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.music.ui.DrawableIds;
import app.music.ui.ViewIds;
import app.music.ui.LayoutIds;

import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.model.Trip;
import app.ui.IndexHolder;
import app.util.AppFlags;
import app.util.ColorUtils;
import app.util.TimeFormat;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;

public class TrackAdapter2 extends BaseListAdapter<TrackAdapter2.TrackHolder> implements SelectionHost {
    /**
     * Holds only tracks that were not dirty when rebuildTracks ran, so positions here can differ
     * from the positions in the list that was passed in.
     */
    private final List tracks = new ArrayList<Trip>(0);
    /**
     * Selection is keyed by position in tracks, not by row id, so any reorder or rebuild must
     * remap or clear it.
     */
    private final SelectionState selection = new SelectionState();
    private final Resources resources;
    private final Listener listener;
    private final ActivityMain activity;
    private static final int themeRes = DrawableIds.defaultCover;
    private LayoutInflater inflater;
    private boolean reordering = false;
    private int handleVisibility = View.GONE;
    private boolean handleVisible = false;
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * -1 means no current row; applyCheck and applyDimming compare bound positions against this
     * value.
     */
    private int currentIndex = -1;
    private static final int itemLayout = LayoutIds.trackItem;
    private int savedBackground;
    private boolean pendingHighlight;

    /**
     * The activity must be an ActivityMain, otherwise the cast throws ClassCastException.
     */
    public TrackAdapter2(Listener listener, Activity activity) {
        this.savedBackground = 0;
        this.pendingHighlight = false;
        this.listener = listener;
        this.activity = (ActivityMain) activity;
        this.resources = activity.getResources();
        TrackArtHelper.initArt(activity, themeRes);
    }

    /**
     * Replaces the list and optionally keeps the selection by row id. The ids are sorted first
     * because the binary search in rebuildTracks needs a sorted array. For example, with three
     * rows selected before and none after, the listener gets (true, 0); with three before and two
     * after it gets (false, 2).
     */
    private void updateTracks(List newTracks, int index, boolean keepSelection) {
        int oldCount = this.selection.getSelectedCount();
        long[] selectedIds = null;
        if (keepSelection) {
            selectedIds = this.getSelectedIds();
            if (selectedIds != null) {
                Arrays.sort(selectedIds);
            }
        }

        // Cleared before the rebuild because old positions mean nothing once the list is replaced;
        // rebuildTracks reselects by id.
        this.selection.clear();
        this.rebuildTracks(newTracks, selectedIds);
        this.setCurrentIndex(index);
        Listener listener = this.listener;
        int newCount = this.selection.getSelectedCount();
        boolean changed = (oldCount > 0) != (newCount > 0);
        if (listener != null) {
            if (changed || oldCount != newCount) {
                listener.onSelectionChanged(changed, newCount);
            }
        }

        this.notifyDataSetChanged();
        if (listener != null) {
            listener.onEmptyChanged(this.tracks.isEmpty());
        }

    }

    private void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    private void resetItemAnimation(@NonNull TrackHolder holder) {
        TrackArtHelper.releaseArt(holder.rowView);
    }

    /**
     * Dirty tracks are skipped. Each kept track is reselected at its new index (size minus one
     * right after the add) when its rowId is in the sorted id array.
     */
    private void rebuildTracks(List newTracks, long[] ids) {
        this.tracks.clear();
        for (int i = 0; i < newTracks.size(); ++i) {
            Trip track = (Trip) newTracks.get(i);
            if (!track.isDirty()) {
                this.tracks.add(track);
                if (ids != null) {
                    if (Arrays.binarySearch(ids, track.rowId) > -1) {
                        this.selection.select(this.tracks.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Restores the value saved by saveBackground only once. The pending flag stops a second clear
     * from overwriting the row with a stale value.
     */
    private void restoreBackground(TrackHolder holder) {
        if (this.pendingHighlight) {
            holder.check.setIndex(this.savedBackground);
            this.pendingHighlight = false;
        }

    }

    /**
     * The saved value lives on the adapter, not the holder, so a second save before a restore
     * overwrites the first.
     */
    private void saveBackground(TrackHolder holder) {
        this.savedBackground = holder.check.getIndex();
        this.pendingHighlight = true;
        // translucent dark highlight while the row is being dragged
        holder.check.setIndex(285212672);
    }

    /**
     * Releases the bound art before the holder goes back to the pool.
     */
    @Override
    public void onViewRecycled(@NonNull TrackHolder holder) {
        this.bindHolder(holder);
    }

    @Override
    public boolean isActionEnabled(int id) {
        switch (id) {
            case 11:
                return this.selection.hasSelection();
            case 41:
            case 42:
            case 43:
            case 45:
                return true;
            default:
                return false;
        }
    }

    public int[] getSelectedPositions() {
        return this.selection.getSelectedKeys();
    }

    /**
     * Returns null rather than an empty array when nothing is selected; updateTracks checks for
     * this null before sorting.
     */
    public long[] getSelectedIds() {
        SparseBooleanArray selected = this.selection.getSelected();
        int size = selected.size();
        if (size == 0) {
            return null;
        } else {
            long[] ids = new long[size];

            for (int index = 0; index < size; ++index) {
                ids[index] = ((Trip) this.getTrack(selected.keyAt(index))).rowId;
            }

            return ids;
        }
    }

    /**
     * Unlike getSelectedIds, this returns an empty array when nothing is selected.
     */
    public String[] getSelectedNames() {
        SparseBooleanArray selected = this.selection.getSelected();
        int size = selected.size();
        String[] names = new String[size];

        for (int i = 0; i < size; ++i) {
            names[i] = ((Trip) this.getTrack(selected.keyAt(i))).getKey();
        }

        return names;
    }

    @Override
    public boolean onItemMove(int fromIndex, int toIndex) {
        if (Math.max(fromIndex, toIndex) >= this.tracks.size()) {
            return false;
        } else {
            AppFlags.moveElement(this.tracks, fromIndex, toIndex);
            if (this.selection.hasSelection()) {
                int[] keys = this.selection.getSelectedKeys();
                this.selection.clear();
                for (int key : keys) {
                    this.selection.select(movedPosition(key, fromIndex, toIndex));
                }
            }
            int current = this.currentIndex;
            if (fromIndex == current) {
                this.setCurrentIndex(toIndex);
            } else if (toIndex == current) {
                // The row that was current sits where the dragged row lands, so it shifts one step
                // toward the vacated slot: down when moving forward, up when moving backward.
                this.setCurrentIndex(current + (fromIndex < toIndex ? -1 : 1));
            } else if (fromIndex < current && toIndex > current) {
                this.setCurrentIndex(current - 1);
            } else if (fromIndex > current && toIndex < current) {
                this.setCurrentIndex(current + 1);
            }

            this.notifyItemMoved(fromIndex, toIndex);
            return true;
        }
    }

    /**
     * Maps a position to where it ends up after moving one element. Moving 2 to 5 sends 2 to 5 and
     * shifts 3, 4 and 5 down to 2, 3 and 4. Moving 5 to 2 shifts 2, 3 and 4 up to 3, 4 and 5.
     * Positions outside the range stay put.
     */
    private static int movedPosition(int position, int fromIndex, int toIndex) {
        if (position == fromIndex) {
            return toIndex;
        } else if (fromIndex < toIndex && position > fromIndex && position <= toIndex) {
            return position - 1;
        } else if (fromIndex > toIndex && position >= toIndex && position < fromIndex) {
            return position + 1;
        }
        return position;
    }

    public List getSelectedTracks() {
        SparseBooleanArray selected = this.selection.getSelected();
        int size = selected.size();
        ArrayList result = new ArrayList(size);

        for (int i = 0; i < size; ++i) {
            result.add((Trip) this.tracks.get(selected.keyAt(i)));
        }

        return result;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public Trip getTrack(int position) {
        return (Trip) this.tracks.get(position);
    }

    public int getSelectedCount() {
        return this.selection.getSelectedCount();
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder holder) {
        if (holder instanceof TrackHolder) {
            this.saveBackground((TrackHolder) holder);
        }

    }

    /**
     * Full bind. It also runs the handle and dimming updates, so a recycled view never keeps the
     * previous row's state.
     */
    public void bindTrack(@NonNull TrackHolder holder, int position) {
        Trip track = (Trip) tracks.get(position);
        String headsign = track.headsign;
        holder.titleView.setText(track.serviceId);
        holder.subtitleView.setText("" + headsign);
        holder.durationView.setText(TimeFormat.formatSeconds(track.sequence));
        TrackHolder.updateHandle(holder);
        TrackHolder.updateTitles(holder, position);
        TrackArtHelper.bindArt(holder.rowView, track);
        holder.applyTheme();
    }

    @Override
    public void onItemCleared(RecyclerView.ViewHolder holder) {
        holder.itemView.setScaleX(1.0F);
        holder.itemView.setScaleY(1.0F);
        if (holder instanceof TrackHolder) {
            this.restoreBackground((TrackHolder) holder);
        }

    }

    /**
     * Empty payloads fall back to the base class. Otherwise each Integer payload triggers one
     * update: 1 selection colour, 3 handle, 4 dimming, 5 both colour and dimming, 7 theme. Other
     * payload types and codes are ignored, and the outer loop returns after one pass.
     */
    public void bindPartial(@NonNull TrackHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            Iterator iterator = payloads.iterator();

            while (true) {
                while (iterator.hasNext()) {
                    Object payload = iterator.next();
                    if (payload instanceof Integer) {
                        int type = (Integer) payload;
                        switch (type) {
                            case 1:
                                TrackHolder.updateSelectionIcon(holder, position);
                                break;
                            case 3:
                                TrackHolder.updateHandle(holder);
                                break;
                            case 4:
                                TrackHolder.updateTitles(holder, position);
                                break;
                            case 5:
                                TrackHolder.updateSelectionIcon(holder, position);
                                TrackHolder.updateTitles(holder, position);
                                break;
                            case 7:
                                holder.applyTheme();
                        }
                    }
                }

                return;
            }
        }
    }

    @Override
    public void onDragFinished(int from, int to) {
        final RecyclerView recyclerView = this.getRecyclerView();
        if (recyclerView.isComputingLayout()) {
            // retry once the current layout pass is over
            recyclerView.postDelayed(new Runnable() {
                public void run() {
                    TrackAdapter2.this.onDragFinished(from, to);
                }
            }, 1L);
        } else {
            this.notifyDataSetChanged();
            Listener listener = this.listener;
            if (listener != null) {
                // The list argument is null; the listener gets only the from and to positions. The
                // reordering flag set in onLongClick is cleared after this.
                listener.onMove((List) null, from, to);
            }
            this.reordering = false;
        }

    }

    public boolean isReordering() {
        return this.reordering;
    }

    /**
     * Repaints only the span from the first to the last selected position with payload 1. Example:
     * first 2 and last 7 give a count of 6, covering rows 2 to 7.
     */
    public boolean clearSelection() {
        if (!this.selection.hasSelection()) {
            return false;
        } else {
            int first = this.selection.getFirstSelected();
            int count = this.selection.getLastSelected() - first + 1;
            this.selection.clear();
            this.notifyItemRangeChanged(first, count, 1);
            Listener listener = this.listener;
            if (listener != null) {
                listener.onSelectionChanged(true, 0);
            }

            return true;
        }
    }

    /**
     * The index is clamped to the range -1 to size. Old and new rows get payload 5, and rows
     * strictly between them get payload 4 so their dimming follows. Example: old 2, new 6
     * refreshes 2 and 6 fully and 3, 4 and 5 for titles only. From old -1 to new 4, rows 0 to 3
     * get payload 4.
     */
    public void moveCurrent(int index) {
        int oldIndex = this.currentIndex;
        int newIndex = Math.max(-1, Math.min(index, this.tracks.size()));
        this.currentIndex = newIndex;
        if (newIndex != oldIndex) {
            if (oldIndex > -1) {
                this.notifyItemChanged(oldIndex, 5);
            }

            if (newIndex > -1) {
                this.notifyItemChanged(newIndex, 5);
            }

            int start = Math.min(oldIndex, newIndex) + 1;
            int count = Math.max(oldIndex, newIndex) - start;
            if (count > 0) {
                this.notifyItemRangeChanged(start, count, 4);
            }
        }

    }

    /**
     * Stores a RecyclerView scroll state that applyDimming uses as its dimming mode. When either
     * the old or new state is idle, 50 rows around the current one are redrawn; for current 10
     * that is rows 0 to 49 after clamping. Otherwise 25 rows starting at the current index are
     * redrawn.
     */
    public void setExpandedState(int state) {
        int previous = this.scrollState;
        if (state != previous) {
            boolean modeToggled = previous == RecyclerView.SCROLL_STATE_IDLE || state == RecyclerView.SCROLL_STATE_IDLE;
            this.scrollState = state;
            int start = this.getCurrentIndex();
            int count;
            if (modeToggled) {
                start -= 25;
                start = Math.max(start, 0);
                count = 50;
            } else {
                count = 25;
            }

            this.notifyItemRangeChanged(start, count, 4);
        }

    }

    @NonNull
    @Override
    public TrackHolder onCreateViewHolder(@NonNull ViewGroup group, int viewType) {
        // The inflater is built once from the first parent's context and reused for later rows.
        if (this.inflater == null) {
            this.inflater = LayoutInflater.from(group.getContext());
        }

        View view = this.inflater.inflate(itemLayout, group, false);
        TrackHolder holder = new TrackHolder(view, viewType);
        holder.titleView.setMaxLines(1);
        holder.subtitleView.setMaxLines(1);
        return holder;
    }

    public void bindHolder(@NonNull TrackHolder holder) {
        this.resetItemAnimation(holder);
    }

    @Override
    public int getItemCount() {
        return this.tracks.size();
    }

    /**
     * Does nothing unless visibility actually changes. With notify set, every row gets payload 3
     * so applyHandleVisibility reapplies the stored visibility.
     */
    public void setHandleVisible(boolean visible, boolean notify) {
        if (this.handleVisible != visible) {
            this.handleVisible = visible;
            this.handleVisibility = visible ? View.VISIBLE : View.GONE;
            if (notify) {
                this.notifyAllChanged(3);
            }
        }

    }

    @Override
    public long getItemId(int position) {
        // The item id comes from the track's serial, not its position.
        return ((Trip) this.getTrack(position)).serial;
    }

    /**
     * Drops any previous selection, because keepSelection is false.
     */
    public void setTracks(List newTracks, int index) {
        this.updateTracks(newTracks, index, false);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Lets the pool keep up to 30 recycled rows of view type 0.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 30);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackHolder holder, int position) {
        this.bindTrack(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull TrackHolder holder, int position, @NonNull List<Object> payloads) {
        this.bindPartial(holder, position, payloads);
    }

    public interface Listener {
        void onItemClick(RecyclerView.ViewHolder holder);

        void onMove(List tracks, int position, int index);

        void onItemTap(int position, int count);

        void onSelectionChanged(boolean changed, int count);

        boolean canDrag(int index);

        void onEmptyChanged(boolean empty);
    }

    /**
     * Row view holder. It reads adapter state directly, including selection, currentIndex,
     * scrollState and handleVisibility, so its updates always reflect the adapter's latest values.
     */
    public class TrackHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        final TextView titleView;
        final TextView subtitleView;
        final IndexHolder check;
        final TextView durationView;
        final TextView extraView;
        final View rowView;
        final ImageView coverView;
        /**
         * Raw screen coordinates of the last down event recorded while handles were visible;
         * onLongClick tests them against rowView.
         */
        private float touchX;
        private float touchY;

        TrackHolder(View view, int viewType) {
            super(view);
            this.check = (IndexHolder) view.findViewById(ViewIds.itemBackground);
            this.titleView = (TextView) view.findViewById(ViewIds.itemTitle);
            this.subtitleView = (TextView) view.findViewById(ViewIds.itemSubtitle);
            this.durationView = (TextView) view.findViewById(ViewIds.itemDuration);
            this.extraView = (TextView) view.findViewById(ViewIds.itemExtra);
            this.rowView = view.findViewById(ViewIds.itemRow);
            this.coverView = (ImageView) view.findViewById(ViewIds.itemCover);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
        }

        static void updateTitles(TrackHolder holder, int position) {
            holder.applyDimming(position);
        }

        static void updateSelectionIcon(TrackHolder holder, int position) {
            holder.applyCheck(position);
        }

        static void updateHandle(TrackHolder holder) {
            holder.applyHandleVisibility();
        }

        private void applyDimming(int position) {
            // mode 1 dims the rows before the current one, mode 2 dims every row but the current one
            ViewUtils.setViewsAlpha((TrackAdapter2.this.scrollState == 1 ? position < TrackAdapter2.this.currentIndex
                    : TrackAdapter2.this.scrollState == 2 && position != TrackAdapter2.this.currentIndex) ? 0.33F
                    : 1.0F, this.coverView, this.rowView, this.titleView, this.subtitleView, this.durationView);
        }

        /**
         * A selected row takes theme colour 11 with alpha 48 on even positions and 64 on odd ones,
         * giving alternating stripes. The current row takes theme colour 45, and any other row
         * gets 0. Selection wins over current.
         */
        private void applyCheck(int position) {
            int color;
            if (TrackAdapter2.this.selection.isSelected(position)) {
                int baseColor = App.getInstance().getThemeManager().getTheme().getColor(11);
                int alpha = (position % 2 == 0) ? 48 : 64;
                color = ColorUtils.withAlpha(baseColor, alpha);
            } else if (TrackAdapter2.this.currentIndex == position) {
                color = App.getInstance().getThemeManager().getTheme().getColor(45);
            } else {
                color = 0;
            }
            this.check.setIndex(color);
        }

        private void applyHandleVisibility() {
            this.coverView.setVisibility(TrackAdapter2.this.handleVisibility);
        }

        @Override
        public void onThemeChanged(ThemeColors colors, int flags, int extra) {
            this.applyCheck(this.getBindingAdapterPosition());
            if (!this.shouldSkipTheme(colors)) {
                ThemeTints.setTextColorIfEnabled(colors, flags, 41, this.titleView);
                ThemeTints.setTextColorIfEnabled(colors, flags, 42, this.subtitleView);
                ThemeTints.setTextColorIfEnabled(colors, flags, 43, this.durationView);
                ThemeTints.tintViewBackgrounds(colors, flags, 41, this.coverView);
                ThemeTints.applyPlainBackgrounds(colors, flags, (ViewGroup) this.check);
            }
        }

        @Override
        public void onClick(View view) {
            int position = this.getBindingAdapterPosition();
            if (position >= 0) {
                if (TrackAdapter2.this.selection.isActive()) {
                    TrackAdapter2.this.selection.toggle(position);
                    this.applyCheck(position);
                    int count = TrackAdapter2.this.selection.getSelectedCount();
                    if (TrackAdapter2.this.listener != null) {
                        TrackAdapter2.this.listener.onSelectionChanged(count == 0, count);
                    }
                } else {
                    TrackAdapter2.this.listener.onItemTap(position, position);
                }

            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = this.getBindingAdapterPosition();
            boolean handled = false;
            if (position < 0) {
                return false;
            } else {
                Listener listener = TrackAdapter2.this.listener;
                if (listener == null) {
                    return false;
                } else if (ViewUtils.isPointInView(this.rowView, this.touchX, this.touchY)) {
                    TrackAdapter2.this.reordering = true;
                    listener.onItemClick(this);
                    view.setScaleX(1.021F);
                    view.setScaleY(1.021F);
                    return true;
                } else if (TrackAdapter2.this.selection.isSelectMode()) {
                    listener.canDrag(position);
                    return true;
                } else {
                    if (TrackAdapter2.this.selection.getSelectedCount() == 0) {
                        TrackAdapter2.this.selection.toggle(position);
                        this.applyCheck(position);
                        listener.canDrag(position);
                        listener.onSelectionChanged(true, TrackAdapter2.this.selection.getSelectedCount());
                        handled = true;
                    }

                    return handled;
                }
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (TrackAdapter2.this.handleVisible && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                this.touchX = event.getRawX();
                this.touchY = event.getRawY();
            }

            return false;
        }
    }
}
