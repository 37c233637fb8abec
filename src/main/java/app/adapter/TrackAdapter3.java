/*
 * RecyclerView adapter for a track list that can group rows under section headers, mark one
 * current track, keep a multi-row selection and reorder rows by drag. Incoming lists go through
 * setItems, replaceItems or resetItems into applyList and rebuildItems, which drop dirty entries
 * and, for sort modes 1 to 4, may insert header Trips with negative row ids before each run of
 * equal sort keys. The selection is keyed by adapter position, so every rebuild or move must carry
 * it over by row id or shift its keys. Holders report clicks, long presses and touch points back
 * here, and results go out through Listener. The first manual reorder removes all headers and
 * leaves the list flat.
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

import androidx.recyclerview.widget.RecyclerView;

import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.model.Trip;
import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.ResourceIds;
import app.music.ui.ViewIds;
import app.locator.Playlist;
import app.util.AppFlags;
import app.util.AppPrefs;
import app.util.ColorUtils;
import app.util.LocaleHelper;
import app.util.TimeFormat;
import app.util.ViewUtils;
import app.ui.IndexHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;
import mr.dzianis.music_player.PlaylistDb;

public class TrackAdapter3 extends BaseListAdapter implements DragCallback.SelectionHost {

    private static final int trackLayout = LayoutIds.itemTrack;
    private static final int themeRes = DrawableIds.trackArt;

    private final Listener listener;
    private final ActivityMain activity;
    private final Resources resources;
    private LayoutInflater inflater;

    /**
     * Governs artView visibility through headerVisibility, and whether onTouch records the touch
     * points used to start drags.
     */
    private boolean headerVisible = false;
    private int headerVisibility = View.GONE;

    /**
     * Rows in display order: track Trips plus, when grouped, header Trips with negative rowId,
     * each placed directly before the tracks it counts.
     */
    private final List items = new ArrayList<>(0);
    /**
     * Multi-row selection keyed by adapter position, which includes the header rows above when
     * grouped; header rows themselves are never selected.
     */
    private final SelectionState selection = new SelectionState();

    private boolean showTrackNumber = false;
    /**
     * Number of track rows only; headers are not counted, so it can be smaller than items.size().
     */
    private int count = 0;
    private int sortMode = -1;
    private int listMode;
    /**
     * True when items holds no header rows; adapter positions then equal track indices.
     */
    private boolean flatList = false;

    /**
     * The current track, kept apart from the multi-selection; selectedPosition is a cached index
     * that is checked against selectedId after list changes.
     */
    private long selectedId = -1;
    private int selectedPosition = -1;

    /**
     * A single saved highlight color, filled by saveHighlight when a drag starts and consumed by
     * restoreHighlight when it ends.
     */
    private boolean highlightSaved = false;
    private int savedColor = 0;

    /* ---------------------------------------------------------
     * Constructor & Setup
     * --------------------------------------------------------- */
    public TrackAdapter3(Listener listener, Activity activity) {
        this.listener = listener;
        this.activity = (ActivityMain) activity;
        this.resources = activity.getResources();
        TrackArtHelper.initArt(activity, themeRes);
    }

    /**
     * Payload 3 makes bindPartial update only artView visibility on track rows instead of
     * rebinding them.
     */
    public void setHeaderVisible(boolean flag, boolean redraw) {
        if (headerVisible == flag) {
            return;
        }
        headerVisible = flag;
        headerVisibility = flag ? View.VISIBLE : View.GONE;
        if (redraw) {
            notifyPayload(3);
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        selection.setSelectMode(selectionMode);
    }

    /**
     * Appends a track and counts it; selectedIds must be sorted ascending for binarySearch, and a
     * match selects the new row's position, which is how the selection survives a rebuild.
     */
    private void addItem(Trip trip, long[] selectedIds) {
        items.add(trip);
        count++;
        if (selectedIds != null
                && Arrays.binarySearch(selectedIds, trip.rowId) > -1) {
            selection.select(items.size() - 1);
        }
    }

    /**
     * Reads the rowId at the new position, so it must be called after the list has already been
     * changed.
     */
    private void setSelectedPosition(int position) {
        selectedPosition = position;
        selectedId = ((Trip) items.get(position)).rowId;
    }

    public class TrackHolder extends BaseHolder implements View.OnClickListener,
            View.OnLongClickListener,
            View.OnTouchListener {

        final IndexHolder highlight;
        final TextView titleView;
        final TextView countView;
        final int viewType;

        private float touchX, touchY;
        TextView subtitleView;
        ImageView artView;

        View touchTarget;

        /**
         * Only track rows (viewType 1) get click, long-click and touch listeners, so header rows
         * cannot be clicked or selected; header holders leave subtitleView, artView and
         * touchTarget null.
         */
        TrackHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;
            highlight = (IndexHolder) itemView.findViewById(ViewIds.highlight);

            if (viewType == 0) {
                titleView = (TextView) itemView.findViewById(ViewIds.headerTitle);
                countView = (TextView) itemView.findViewById(ViewIds.headerCount);
            } else {
                titleView = (TextView) itemView.findViewById(ViewIds.title);
                subtitleView = (TextView) itemView.findViewById(ViewIds.subtitle);
                countView = (TextView) itemView.findViewById(ViewIds.duration);

                touchTarget = itemView.findViewById(ViewIds.art);
                artView = (ImageView) itemView.findViewById(ViewIds.handle);

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
                itemView.setOnTouchListener(this);
            }
        }

        /**
         * Selected rows get theme color 11 with alpha 0x30 on even and 0x40 on odd positions, so
         * the shade alternates; otherwise the current track gets color 45 and any other row gets
         * 0. Being selected takes precedence over being the current track.
         */
        private void setHighlight(int position) {
            if (getViewType() != 1) return;
            final int highlightColor;
            if (selection.isSelected(position)) {
                highlightColor = ColorUtils.withAlpha(
                        App.instance().getThemeManager().getColors().getColor(11),
                        position % 2 == 0 ? 0x30 : 0x40);
            } else if (selectedId == boundId) {
                highlightColor = App.instance().getThemeManager().getColors().getColor(45);
            } else {
                highlightColor = 0; // no background
            }
            highlight.setIndex(highlightColor);
        }

        private void setArtVisibility() {
            artView.setVisibility(headerVisibility);
        }

        @Override
        public void applyStyle12(ThemeColors e, int type, int position) {
            // The highlight is refreshed before the isStyleApplied early return, so selection and
            // current-track changes show even when the theme colors are already applied.
            final int p = getBindingAdapterPosition();
            final int type2 = getViewType();

            if (type2 == 1) {
                setHighlight(p);
            }
            if (isStyleApplied(e)) return;


            // For header rows the highlight view is used as a ViewGroup and gets color 26 as its
            // background.
            if (type2 == 0) {
                if (ThemeTints.isAnyOf(type, 26)) {
                    ((ViewGroup) highlight).setBackgroundColor(e.getColor(26));
                }
                ThemeTints.tintTextViewsByAttr(e, type, 22, titleView, countView);
            } else {
                ThemeTints.setTextColorIfEnabled(e, type, 22, titleView);
                ThemeTints.setTextColorIfEnabled(e, type, 23, subtitleView);
                ThemeTints.setTextColorIfEnabled(e, type, 24, countView);
                ThemeTints.tintViewBackgrounds(e, type, 22, artView);
                ThemeTints.applyPlainBackgrounds(e, type, (ViewGroup) highlight);
            }
        }

        public int getViewType() {
            return viewType;
        }

        // ---------------- Click handling ----------------

        @Override
        public void onClick(View v) {
            // A negative position (RecyclerView.NO_POSITION) means the holder is no longer bound
            // to a row, so the click is ignored.
            final int position = getBindingAdapterPosition();
            if (position < 0) {
                return;
            }

            // While selecting, a click toggles the row; the listener's first argument becomes true
            // once the last row is deselected.
            if (selection.isActive()) {
                selection.toggle(position);
                setHighlight(position);

                final int count = selection.getSelectedCount();
                if (listener != null) {
                    listener.onSelectionChanged(count == 0, count);
                }
            } else {
                // Passes the track index without headers first, then the raw adapter position.
                listener.onItemClick2(headerIndexFor(position), position);
            }
        }

        // ---------------- Long click ----------------

        @Override
        public boolean onLongClick(View v) {
            final int position = getBindingAdapterPosition();
            if (position < 0) {
                return false;
            }
            final Listener listener = TrackAdapter3.this.listener;
            if (listener == null) {
                return false;
            }

            // A long press whose last ACTION_DOWN fell inside touchTarget starts a drag; the
            // slight scale-up is undone in onDragFinished.
            if (ViewUtils.isPointInView(touchTarget, touchX, touchY)) {
                listener.onStartDrag(this);
                v.setScaleX(1.021f);
                v.setScaleY(1.021f);
                return true;
            }

            // Outside select mode, a long press starts a selection only when none exists; with
            // rows already selected it returns false, so the event is not consumed.
            if (!selection.isSelectMode()) {
                if (selection.getSelectedCount() == 0) {
                    selection.toggle(position);
                    setHighlight(position);

                    listener.onItemLongClick(headerIndexFor(position));
                    listener.onSelectionChanged(true, selection.getSelectedCount());
                    return true;
                }
                return false;
            }
            listener.onItemLongClick(headerIndexFor(position));
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            // Raw screen coordinates are stored on ACTION_DOWN for the hit test in onLongClick;
            // returning false leaves click and long-click handling to the view.
            if (headerVisible
                    && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = ev.getRawX();
                touchY = ev.getRawY();
            }
            return false;
        }
    }

    /**
     * Header holders have no touchTarget, so only track rows cancel a pending art load.
     */
    private void releaseArt(TrackHolder h) {
        View target = h.touchTarget;
        if (target != null) {
            TrackArtHelper.releaseArt(target);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        // Both view types (0 header, 1 track) get room for 30 recycled holders instead of
        // RecyclerView's default of 5.
        RecyclerView.RecycledViewPool pool = rv.getRecycledViewPool();
        pool.setMaxRecycledViews(0, 30);
        pool.setMaxRecycledViews(1, 30);
        super.onAttachedToRecyclerView(rv);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder h) {
        // Every holder comes from onCreateViewHolder, so the cast always holds.
        onHolderRecycled((TrackHolder) h);
    }

    public void onHolderRecycled(TrackHolder h) {
        releaseArt(h);
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder h) {
        if (h instanceof TrackHolder) {
            saveHighlight((TrackHolder) h);
        }
    }

    @Override
    public void onDragFinished(RecyclerView.ViewHolder h) {
        // Resets the scale applied in onLongClick when the drag began.
        h.itemView.setScaleX(1.0f);
        h.itemView.setScaleY(1.0f);
        if (h instanceof TrackHolder) {
            restoreHighlight((TrackHolder) h);
        }
    }

    /* ---------------------------------------------------------
     * RecyclerView Core
     * --------------------------------------------------------- */

    @Override
    public boolean handleKeyCode(int keyCode) {
        // The accepted values are the theme color indices this adapter reads in setHighlight and
        // applyStyle12; 11, the selection color, matters only while some row is selected.
        switch (keyCode) {
            case 11:
                return selection.hasSelection();
            case 22:
            case 23:
            case 24:
            case 26:
            case 45:
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows are marked by a negative rowId and use view type 0.
        return ((Trip) items.get(position)).rowId < 0 ? 0 : 1;
    }

    @Override
    public long getItemId(int position) {
        return getItemAt(position).serial;
    }

    public Trip getItem(int position) {
        if ((position > -1 && position < items.size())) {
            final Trip trip = (Trip) items.get(position);
            // For a header row this returns the track right after it; rebuildItems always adds a
            // track after each header, so position + 1 stays in range.
            return (trip.rowId <= -1) ? (Trip) items.get(position + 1) : trip;
        } else {
            return null;
        }
    }

    // ---------------- Drag & Drop ----------------
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Rejects a move whose source or target lies past the end of the list.
        final int max = Math.max(fromPosition, toPosition);
        if (max >= items.size()) {
            return false;
        }

        AppFlags.moveElement(items, fromPosition, toPosition);

        // keep the current track's position in step with the move
        int s = selectedPosition;
        // Keeps selectedPosition on the current track. With the current track at 3, a move 1→5
        // shifts it to 2, a move 5→1 shifts it to 4, and moving it directly takes it to the
        // target. With no current track (-1) no branch matches.
        if (fromPosition == s) {
            setSelectedPosition(toPosition);
        } else if (toPosition == s) {
            setSelectedPosition(s + (fromPosition < toPosition ? -1 : 1));
        } else if (fromPosition < s && toPosition > s) {
            setSelectedPosition(s - 1);
        } else if (fromPosition > s && toPosition < s) {
            setSelectedPosition(s + 1);
        }

        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    /* ---------------------------------------------------------
     * Selection API
     * --------------------------------------------------------- */

    public long[] getSelectedIds() {
        // Returns null, not an empty array, when nothing is selected; ids come out in ascending
        // position order because SparseBooleanArray keys are sorted.
        final SparseBooleanArray sb = selection.getSelected();
        final int size = sb.size();
        if (size == 0) {
            return null;
        }

        final long[] ids = new long[size];
        for (int k = 0; k < size; k++) {
            ids[k] = getItemAt(sb.keyAt(k)).rowId;
        }
        return ids;
    }

    public String[] getSelectedPaths() {
        final SparseBooleanArray sb = selection.getSelected();
        final int size = sb.size();
        // Unlike getSelectedIds, an empty selection yields an empty array here.
        final String[] paths = new String[size];
        for (int k = 0; k < size; k++) {
            paths[k] = getItemAt(sb.keyAt(k)).getKey();
        }
        return paths;
    }

    public List getSelectedItems() {
        final SparseBooleanArray sb = selection.getSelected();
        final int size = sb.size();
        final List list = new ArrayList<>(size);
        for (int k = 0; k < size; k++) {
            list.add((Trip) items.get(sb.keyAt(k)));
        }
        return list;
    }

    public Trip getItemAt(int index) {
        return (Trip) items.get(index);
    }

    // ---------------- Position mapping ----------------
    @Override
    public void onItemMoved(final int from, final int to) {
        // RecyclerView does not allow adapter notifications while it computes a layout, so the
        // call is posted again 1 ms later until layout has finished.
        final RecyclerView rv = getRecyclerView();
        if (rv.isComputingLayout()) {
            rv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onItemMoved(from, to);
                }
            }, 1);
            return;
        }
        // Header-free indices are taken before headers are removed; once the list is flat they are
        // also the rows' new positions.
        final int old = headerIndexFor(from);
        final int np = headerIndexFor(to);
        final ArrayList<Trip> ni;

        // A manual reorder ends the sorted order, so later binds and rebuilds take the unsorted
        // paths.
        this.sortMode = -1;
        if (!flatList) {
            // The target row's scroll offset is saved and then restored at its header-free index,
            // so the view keeps its place when headers disappear.
            int st = ScrollState.getOffset(rv, to);
            // headers go away once the order is changed by hand
            for (int i = items.size(); i-- > 0; ) {
                if (((Trip) items.get(i)).rowId < 0) {
                    items.remove(i);
                }
            }
            flatList = true;
            count = items.size();
            // Selection keys were positions that counted headers, so they are dropped here rather
            // than remapped.
            selection.clearIfAny(count);
            notifyDataSetChanged();
            updateSelectedPosition();
            ScrollState.scrollTo(rv, np, st);
            // Only this branch gives the listener a copy of the new list; in the flat branch ni is
            // null.
            ni = new ArrayList<>(items);
        } else {
            ni = null;
            // Selection keys are adapter positions, so they are shifted the same way as the rows.
            final int[] keys = selection.getSelectedKeys();
            selection.clear();
            // Example for a move 2→5: key 2 becomes 5, keys 3 to 5 each drop by one, and all other
            // keys stay.
            for (int k : keys) {
                if (k == from) {
                    k = to;
                } else if (from < k && k <= to) {
                    k--;
                } else if (to <= k && k < from) {
                    k++;
                }
                selection.select(k);
            }
            notifyDataSetChanged();
        }

        final Listener l = listener;
        if (l != null) {
            l.onItemsMoved(ni, old, np);
        }
    }

    // adapter position minus the headers above it
    private int headerIndexFor(int position) {
        if (flatList) {
            return position;
        }
        // find previous header
        int i = position;
        // Headers are numbered -1, -2, … in list order, so the nearest header above holds minus
        // the count of headers above this row; in [H-1, A, B, H-2, C], C at position 4 maps to 4 +
        // (-2) = 2.
        while (i-- > 0) {
            long id = ((Trip) items.get(i)).rowId;
            if (id < 0) {
                return position + (int) id;
            }
        }
        return position;
    }

    /**
     * Track count without headers, as set by the last rebuild or by header removal in onItemMoved.
     */
    public int getCount() {
        return count;
    }

    public int getSelectedCount() {
        return selection.getSelectedCount();
    }

    public int[] getSelectedIndices() {
        return selection.getSelectedKeys();
    }

    public boolean tryClearSelection() {
        if (clearSelectionRange()) {
            return true;
        }
        return false;
    }

    public boolean clearSelectionRange() {
        if (!selection.hasSelection()) return false;
        // Notifies the whole span from the first to the last selected position with payload 1,
        // including unselected rows in between; keys {2, 7} give start 2 and count 6.
        final int start = selection.getFirstSelected();
        final int count = selection.getLastSelected() - start + 1;

        selection.clear();

        notifyItemRangeChanged(start, count, 1);

        final Listener listener = this.listener;
        if (listener != null) {
            listener.onSelectionChanged(true, 0);
        }

        return true;
    }

    public void selectAll() {
        final int count = this.count;
        final int selected = selection.getSelectedCount();
        // count holds track rows only and headers are never selected, so equality means every
        // track is already selected.
        if (selected == count) {
            return;
        }
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            if (((Trip) items.get(i)).rowId > -1) {
                selection.select(i);
            }
        }
        notifyPayload(1);
        final Listener listener = this.listener;
        if (listener != null) {
            // The first flag is true when this call starts a selection from none.
            listener.onSelectionChanged(selected == 0, count);
        }
    }

    public interface Listener {

        void onStartDrag(RecyclerView.ViewHolder holder);

        void onSelectionChanged(boolean firstTimeOrFullDeselect, int selected);

        void onItemsMoved(List newItems, int fromPosition, int toPosition);

        void onItemClick2(int position, int position2);

        boolean onItemLongClick(int position);

        void onEmptyChanged(boolean empty);
    }

    public void bindTrack(TrackHolder h, int position) {
        final Trip e = (Trip) items.get(position);
        h.boundId = e.rowId;

        // Header rows show their sort key as the title and, through rank, the number of tracks in
        // their section.
        if (h.boundId < 0) {
            h.titleView.setText(e.serviceId);
            h.countView.setText(String.valueOf(e.rank));
        } else {
            final String title;
            final StringBuilder b = new StringBuilder();
            // The labeled block lets break skip the shortName step once title is set, while title
            // stays definitely assigned on every path.
            assign:
            {
                // Text after the last '.' of getStopId goes to the subtitle and the rest to the
                // title: 'a.b.c' gives title 'a.b' and subtitle 'c', and a string without '.'
                // becomes the whole title with an empty subtitle.
                if (listMode == 1 && this.sortMode == 8) {
                    final String s = e.getStopId();
                    int i = s.lastIndexOf('.');
                    final String t;
                    if (i < 0) {
                        i = s.length();
                        t = "";
                    } else {
                        t = s.substring(i + 1);
                    }
                    title = s.substring(0, i);

                    final boolean mark = PlaylistDb.isRandomAllowed();
                    b.append(t);
                    if (mark) {
                        final String l = e.getRouteName();
                        // Searching from length - 2 skips the last character, so for '/x/y/' the
                        // slash at index 2 is found and 'y', the part before the final character,
                        // is appended.
                        final int ii = l.lastIndexOf('/', l.length() - 2);
                        if (ii > -1) {
                            b.append(" - ");
                            b.append(l.substring(ii + 1, l.length() - 1));
                        }
                    }
                } else {
                    if (e.rank > 0) {
                        if (this.listMode == 2 || this.sortMode == 2 || this.sortMode == 3) {
                            // The rank prefix is added only if serviceId does not already start
                            // with it; rank 3 with '3. Song' keeps the title unchanged.
                            final String prefix = e.rank + ".";
                            if (e.serviceId.startsWith(prefix)) {
                                title = e.serviceId;
                            } else {
                                title = LocaleHelper.getFormattedString(activity, ResourceIds.numberedTitle,
                                        e.rank,
                                        e.serviceId);
                            }
                        } else {
                            title = e.serviceId;
                        }
                    } else {
                        title = e.serviceId;
                    }

                    if (showTrackNumber) {
                        b.append(e.index);
                        b.append(" ‧ ");
                    }
                    // Under sortMode 1 with grouped rows the headsign is left out, since it is the
                    // key shown in that section's header.
                    if (this.listMode != 3) {
                        if (flatList || this.sortMode != 1) {
                            b.append(e.headsign);
                        }
                    }
                    // shortName is skipped when the subtitle already has text and either listMode
                    // is 2, or rows are grouped under sortMode 2 or 3, whose section keys contain
                    // shortName.
                    if (((!flatList || this.listMode == 2) && b.length() >= 1)) {
                        if (this.sortMode == 2 || this.sortMode == 3 || this.listMode == 2) {
                            break assign;
                        }
                    }
                    if (!e.shortName.isEmpty()) {
                        if (b.length() > 0) {
                            b.append(" - ");
                        }
                        b.append(e.shortName);
                    }
                }
            }

            h.titleView.setText(title);
            h.subtitleView.setText(b.toString());
            h.countView.setText(TimeFormat.formatSeconds(e.sequence));
            h.setArtVisibility();
            TrackArtHelper.bindArt(h.touchTarget, e);
        }

        h.refreshStyle();
    }

    public void bindPartial(TrackHolder h, int pos, List payloads) {
        // Integer payloads do partial updates: 1 refreshes the highlight, 3 artView visibility
        // (track rows only, since headers have no artView), and 7 the style; any other payload
        // object is ignored. An empty payload list goes to the superclass bind.
        if (!payloads.isEmpty()) {
            for (final Object obj : payloads) {
                if (obj instanceof Integer) {
                    final int type = (int) obj;
                    switch (type) {
                        case 1:
                            h.setHighlight(pos);
                            break;
                        case 3:
                            if (h.getItemViewType() == 1) {
                                h.setArtVisibility();
                            }
                            break;
                        case 7:
                            h.refreshStyle();
                            break;
                    }
                }
            }
        } else {
            super.onBindViewHolder(h, pos, payloads);
        }
    }

    private void updateSelectedPosition() {
        // Nothing to locate without a current track.
        if (selectedId < 0) {
            return;
        }
        final int size = items.size();
        if (selectedPosition > -1 && selectedPosition < size) {
            // верификация текущей позиции
            if (((Trip) items.get(selectedPosition)).rowId == selectedId) {
                return;
            }
        }
        // fallback — линейный поиск
        for (int i = 0; i < size; i++) {
            if (((Trip) items.get(i)).rowId == selectedId) {
                selectedPosition = i;
                break;
            }
        }
    }

    public void setSelectedId(long rowId) {
        if (rowId == selectedId) {
            return;
        }
        // -1 clears the current track and redraws the row it was on.
        if (rowId == -1) {
            final int sp = selectedPosition;
            selectedPosition = -1;
            selectedId = -1;
            if (sp > -1) {
                notifyItemRangeChanged(sp, 1);
            }
            return;
        }

        final int old = selectedPosition;
        // If rowId is not in the list, selectedId is still kept with position -1, so replaceItems
        // can find it later through updateSelectedPosition.
        selectedId = rowId;
        selectedPosition = -1;

        // линейно ищем позицию
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            if (((Trip) items.get(i)).rowId == rowId) {
                selectedPosition = i;
                break;
            }
        }

        // Both the previous and the new current row are notified so their highlights are redrawn.
        if (old > -1) {
            notifyItemRangeChanged(old, 1);
        }
        if (selectedPosition > -1) {
            notifyItemRangeChanged(selectedPosition, 1);
        }
    }

    public void resetItems(List trips) {
        // With both modes at -1, rebuildItems takes the flat path, and forceSort false drops the
        // selection.
        listMode = sortMode = -1;
        applyList(trips, false);
    }

    public void setItemsWithSort(List list, Playlist mediaList) {
        setItems(list, mediaList, false);
    }

    public void setItems(List list, Playlist mediaList, boolean forceSort) {
        // Track numbers are shown only for a list that reports id 2.
        boolean sortPlaylist = mediaList.hasId(2L);
        this.showTrackNumber = sortPlaylist;
        this.sortMode = App.instance().getCacheHolder().getValue(mediaList);
        this.listMode = mediaList.kind();
        applyList(list, forceSort);
    }

    /**
     * Unlike setItems, this keeps showTrackNumber and the current track, which is found again by
     * id after the rebuild.
     */
    public void replaceItems(List list, Playlist mediaList) {
        this.sortMode = App.instance().getCacheHolder().getValue(mediaList);
        this.listMode = mediaList.kind();
        // Selection keys are positions, so the selection is carried over by row id.
        final int before = selection.getSelectedCount();
        final long[] selectedIds = getSelectedIds();
        if (selectedIds != null) {
            Arrays.sort(selectedIds);
        }
        selection.clear();
        rebuildItems(list, selectedIds);
        notifyDataSetChanged();
        updateSelectedPosition();
        final Listener listener = this.listener;
        if (listener != null) {
            final int c = selection.getSelectedCount();
            if (c != before) {
                // The first flag is true when the selection goes from empty to non-empty or back;
                // the listener hears about the selection only when its size changed.
                listener.onSelectionChanged((before > 0) != (c > 0), c);
            }
            listener.onEmptyChanged(count < 1);
        }
    }

    private void applyList(List list, boolean forceSort) {
        // The local count is the previous selection size and shadows the field of the same name.
        final int count = selection.getSelectedCount();
        final long[] selectedIds;
        // Only forceSort carries the selection over by sorted row ids; otherwise it is dropped.
        if (forceSort) {
            selectedIds = getSelectedIds();
            if (selectedIds != null) {
                Arrays.sort(selectedIds);
            }
        } else {
            selectedIds = null;
        }

        selection.clear();
        rebuildItems(list, selectedIds);

        // The current track is always reset here, so it has to be set again through setSelectedId.
        this.selectedId = -1;
        this.selectedPosition = -1;

        final Listener listener = this.listener;
        final int c = selection.getSelectedCount();
        final boolean ns = ((count > 0) != (c > 0));

        // The listener hears about the selection before notifyDataSetChanged and about emptiness
        // after it.
        if (listener != null && (ns || count != c)) {
            listener.onSelectionChanged(ns, c);
        }
        notifyDataSetChanged();
        if (listener != null) {
            listener.onEmptyChanged(this.count < 1);
        }
    }

    private void rebuildItems(List trips, long[] selectedIds) {
        items.clear();
        count = 0;

        final int size = trips.size();
        // Only sort modes 1 to 4 can group rows under headers.
        if (sortMode == 1 || sortMode == 2
                || sortMode == 4 || sortMode == 3) {

            // i becomes the first non-dirty trip and j the last non-dirty one after it; grouping
            // needs at least two such trips whose keys differ.
            int i = -1;
            while (++i < size && ((Trip) trips.get(i)).isDirty()) {
            }
            if (i < size) {
                int j = size;
                while (--j > i && ((Trip) trips.get(j)).isDirty()) {
                }
                // group under headers only when the first and last keys differ
                if (i < j && !sortKeyOf((Trip) trips.get(i)).equals(sortKeyOf((Trip) trips.get(j)))) {
                    String lastKey = null;
                    long section = -1L;
                    Trip header = null;
                    // A new header starts whenever the key differs from the previous kept trip's
                    // key, so equal keys share a header only when adjacent. Keys A, A, B give
                    // [header(-1, A, rank 2), t, t, header(-2, B, rank 1), t].
                    for (i = 0; i < size; i++) {
                        Trip trip = (Trip) trips.get(i);
                        if (trip.isDirty()) {
                            continue;
                        }
                        final String key = sortKeyOf(trip);
                        if (!key.equals(lastKey)) {
                            header = Trip.ofName(section--, key);
                            header.rank = 1;
                            items.add(header);
                            lastKey = key;
                        } else {
                            header.rank++;
                        }
                        addItem(trip, selectedIds);
                    }
                    // This branch has always added headers, so flatList ends false here.
                    flatList = (items.size() == count);
                    return;
                }
            }
        }

        // Flat path: dirty trips are skipped here just as on the grouped path.
        for (int i = 0; i < size; i++) {
            Trip trip = (Trip) trips.get(i);
            if (!trip.isDirty()) {
                addItem(trip, selectedIds);
            }
        }
        flatList = (items.size() == count);
    }

    private String sortKeyOf(Trip trip) {
        final String order = trip.headsign;
        switch (sortMode) {
            case 2:
                return trip.shortName;
            case 3:
                // For sortMode 3, a positive year y gives the key 'y  |  shortName', and without a
                // year the key is shortName alone; modes other than 2 and 3 group by headsign.
                return (trip.getYear() > 0 ? trip.getYear() + "  |  " : "") + trip.shortName;
            default:
                return order;
        }
    }

    private void setItemMaxLines(TrackHolder h) {
        int maxLines = AppPrefs.getItemMaxLines();
        // A preference of zero or less means no line limit.
        if (maxLines <= 0) {
            maxLines = Integer.MAX_VALUE;
        }
        h.titleView.setMaxLines(maxLines);
        h.subtitleView.setMaxLines(maxLines);
    }

    private void restoreHighlight(TrackHolder h) {
        // The flag makes each saved color restore only once.
        if (highlightSaved) {
            h.highlight.setIndex(savedColor);
            highlightSaved = false;
        }
    }

    private void saveHighlight(TrackHolder h) {
        // There is room for one saved color, so saveHighlight and restoreHighlight must alternate;
        // the row shows a fixed color while it is dragged.
        savedColor = h.highlight.getIndex();
        highlightSaved = true;
        h.highlight.setIndex(0x11000000);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        bindTrack((TrackHolder) h, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPartial((TrackHolder) holder, position, payloads);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater is created from the first parent's context and reused for every later
        // holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        int layoutRes = (viewType == 0) ? LayoutIds.itemHeader : trackLayout;
        final View view = inflater.inflate(layoutRes, parent, false);
        TrackHolder h = new TrackHolder(view, viewType);

        // Header holders have no subtitleView, so the max-lines setting applies only to track
        // rows.
        if (viewType == 1) {
            setItemMaxLines(h);
        }
        return h;
    }

}
