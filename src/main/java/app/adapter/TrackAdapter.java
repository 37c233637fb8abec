/*
 * Shows track rows in a RecyclerView, built from AlbumEntry items, each with a title, subtitle,
 * count, cover view and selection indicator. setItems rebinds all rows. setSelectedId and
 * setPlayingId post payloads 1 and 2 instead, and bindPayloads turns these into an indicator
 * refresh or a title-color refresh on bound rows. Holders compare their boundId, taken from
 * AlbumEntry.id, with the adapter's selectedId and playingId. Cover art goes through ArtHelper: it
 * is loaded in bindItem and released in onViewRecycled.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.ViewIds;
import app.ui.IndexHolder;
import app.diff.ThemeColors;
import app.diff.ThemeTints;

import java.util.List;

import mr.dzianis.music_player.App;

public class TrackAdapter extends BaseListAdapter{

    private static final int layoutRes = LayoutIds.trackRow;

    private List items;
    private LayoutInflater inflater;
    private long selectedId = -1, playingId = -1;

    private final ItemClickListener listener;

    public TrackAdapter(Context context, ItemClickListener listener) {
        this.listener = listener;
        // ArtHelper is given the track placeholder here, before any row is bound.
        ArtHelper.initArt(context, DrawableIds.trackArtPlaceholder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Pairs with the loadArt call in bindItem so a recycled cover view is handed back to
        // ArtHelper.
        releaseHolder((TrackHolder) holder);
    }

    @Override
    public boolean acceptsType(int type) {
        switch (type) {
            case 46:
            case 47:
            case 48:
            case 50:
                return true;
        }

        return false;
    }

    public AlbumEntry getItem(int position) {
        // Returns null when no list has been set; with a list, the position must be in range or
        // List.get throws.
        return items == null ? null : (AlbumEntry)items.get(position);
    }

    public void bindItem(TrackHolder holder, int position) {
        AlbumEntry entry = (AlbumEntry)items.get(position);

        // boundId must be rewritten on every bind, reused holders included, because
        // updateIndicator and updateTitle compare it with selectedId and playingId.
        holder.boundId = entry.id;
        holder.titleView.setText(entry.title);
        holder.subtitleView.setText(entry.subtitle);
        // The entry's count fills indexView as decimal text.
        holder.indexView.setText(String.valueOf(entry.count));

        ArtHelper.loadArt(holder.coverView, entry.id, entry.title);
        holder.refreshState();
    }

    public void bindPayloads(TrackHolder holder, int position, List payloads) {
        // Each Integer payload refreshes one part of the row: 1 the indicator, 2 the title color,
        // 7 the holder state; anything else is skipped, and an empty list goes to the superclass's
        // payload overload.
        if (!payloads.isEmpty()) {
            for (Object obj : payloads) {
                if (obj instanceof Integer) {
                    switch ((int)obj) {
                        case 1:
                            TrackHolder.refreshIndicator(holder, null);
                            break;
                        case 2:
                            TrackHolder.refreshTitle(holder, null, -1);
                            break;
                        case 7:
                            holder.refreshState();
                            break;
                    }
                }
            }
        }
        else super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        return new TrackHolder(inflater.inflate(layoutRes, parent, false));
    }

    public void releaseHolder(TrackHolder holder) {
        if (holder.coverView != null)
            ArtHelper.releaseArt(holder.coverView);
    }

    /**
     * Stores both ids without notifying, so bound rows keep their old state until they are bound
     * or refreshed again.
     */
    public void setIds(long selectedId, long playingId) {
        this.selectedId = selectedId;
        this.playingId = playingId;
    }

    public void setSelectedId(long selectedId) {
        // An unchanged id returns early, so no payload is posted and no row is touched.
        if (this.selectedId == selectedId) return;

        this.selectedId = selectedId;

        notifyPayloadChanged(1);
    }

    public void setPlayingId(long playingId) {
        if (this.playingId == playingId) return;

        this.playingId = playingId;

        notifyPayloadChanged(2);
    }

    public void setItems(List items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        return ((AlbumEntry)items.get(position)).id;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView parent) {
        // Lets the shared pool keep up to 21 recycled holders of view type 0.
        parent.getRecycledViewPool().setMaxRecycledViews(0, 21);

        super.onAttachedToRecyclerView(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TrackHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPayloads((TrackHolder) holder, position, payloads);
    }

    public class TrackHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {

        private final IndexHolder indicator;

        final TextView titleView, subtitleView, indexView;
        /**
         * Held as a plain View, which is all ArtHelper.loadArt and releaseArt receive here.
         */
        final View coverView;

        TrackHolder(View root) {
            super(root);

            indicator = (IndexHolder)root.findViewById(ViewIds.indicator);

            titleView = (TextView)root.findViewById(ViewIds.primaryText);
            subtitleView = (TextView)root.findViewById(ViewIds.secondaryText);

            indexView = (TextView)root.findViewById(ViewIds.countText);

            coverView = root.findViewById(ViewIds.coverImage);

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
        }

        static void refreshIndicator(TrackHolder holder, ThemeColors colors) {
            holder.updateIndicator(colors);
        }

        static void refreshTitle(TrackHolder holder, ThemeColors colors, int flags) {
            holder.updateTitle(colors, flags);
        }

        private void updateIndicator(ThemeColors colors) {
            if (colors == null) colors = App.instance().getAppState().getColors();

            // With null colors from a payload refresh, App's app-wide colors are used; the
            // selected row gets color 50 as its index and every other row gets 0.
            indicator.setIndex(boundId == selectedId ? colors.getColor(50) : 0);
        }

        private void updateTitle(ThemeColors colors, int flags) {
            // The playing row's title takes color 11 and every other row color 46.
            ThemeTints.setTextColorIfEnabled(colors == null ? App.instance().getAppState().getColors() : colors, flags, boundId == playingId ? 11 : 46, titleView);
        }

        @Override
        public void onBindMedia(ThemeColors colors, int flags, int vt) {
            updateIndicator(colors);
            updateTitle(colors, flags);

            // Indicator and title are set before this check, so they follow selection and playback
            // even when the remaining styling is skipped.
            if (isSkipped(colors)) return;

            ThemeTints.setTextColorIfEnabled(colors, flags, 47, subtitleView);

            ThemeTints.setTextColorIfEnabled(colors, flags, 48, indexView);

            ThemeTints.applyPlainBackgrounds(colors, flags, (ViewGroup) indicator);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int pos = getBindingAdapterPosition();
                // A position of -1, meaning the holder has no current position, or one past the
                // list end drops the click.
                if (pos > -1 && pos < items.size()) listener.onItemClick(v, pos);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                int pos = getBindingAdapterPosition();
                if (pos > -1 && pos < items.size()) return listener.onItemLongClick(v, pos);
            }
            return false;
        }
    }
}
