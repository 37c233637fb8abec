/*
 * Shows album rows in a RecyclerView, each with a title, a count, cover art and a selection
 * indicator. setItems installs the list and rebinds every row. setSelectedId and setPlayingId post
 * a numbered payload instead, and bindPayloads turns it into a refresh of only the indicator or
 * the title color. Each AlbumHolder compares its boundId with the adapter's selectedId and
 * playingId. Cover art is loaded through NoArtHelper on bind and released when a holder is
 * recycled.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.diff.DrawableProvider;
import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.ViewIds;
import app.ui.IndexHolder;

import java.util.List;

import mr.dzianis.music_player.App;

public class AlbumAdapter extends BaseListAdapter{

    private static final int layoutRes = LayoutIds.albumRow;

    /**
     * One instance is shared as the placeholder for every row's cover; onBindExtra hands this same
     * object to ThemeTints.tintDrawable rather than tinting anything per row.
     */
    final Drawable placeholder;

    private List items;

    private LayoutInflater inflater;

    /**
     * Both start at -1 and are compared with each holder's boundId, so a row counts as selected or
     * playing only when its AlbumItem.id equals the stored value.
     */
    private long selectedId = -1, playingId = -1;

    private final ItemClickListener listener;

    public AlbumAdapter(Context context, ItemClickListener listener) {
        this.listener = listener;

        placeholder = DrawableProvider.getDrawable(context, DrawableIds.albumArtPlaceholder);

        NoArtHelper.initArt(context, DrawableIds.albumArtPlaceholder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Hands the cover view back to NoArtHelper when RecyclerView recycles the row, pairing
        // with the loadArt call in bindItem.
        releaseHolder((AlbumHolder) holder);
    }

    @Override
    public boolean acceptsType(int type) {
        // Theme-change types this adapter reacts to; 40 is the type that onBindExtra and
        // onBindMedia check for the placeholder and the cover.
        return type == 40
                || type == 46
                || type == 48
                || type == 50;
    }

    @Override
    public void onBindExtra(ThemeColors colors, int flags, int viewType) {
        // The shared placeholder is retinted only when type 40 is among the changed flags;
        // AlbumHolder.onBindMedia schedules a cover redraw for the same flag so the new tint is
        // drawn.
        if (ThemeTints.isAnyOf(flags, 40))
            ThemeTints.tintDrawable(colors.getColor(40), placeholder);
    }

    public AlbumItem getItem(int position) {
        return items == null ? null : (AlbumItem)items.get(position);
    }

    public void bindItem(AlbumHolder holder, int position) {
        AlbumItem item = (AlbumItem)items.get(position);

        // boundId must be rewritten on every bind, reused holders included, because
        // updateIndicator and updateTitle compare it with selectedId and playingId.
        holder.boundId = item.id;
        holder.titleView.setText(item.title);
        holder.subtitleView.setText(String.valueOf(item.count));

        NoArtHelper.loadArt(holder.coverView, item.id, item.title);
        holder.coverView.setImageDrawable(placeholder);
        holder.refreshState();
    }

    public void bindPayloads(AlbumHolder holder, int position, List payloads) {
        // A non-empty list means a partial update: each Integer payload refreshes one part of the
        // row, so setSelectedId's payload 1 recomputes only the indicator, and other objects or
        // values are skipped. An empty list is passed on to the superclass's payload overload.
        if (!payloads.isEmpty()) {
            for (Object obj : payloads) {
                if (obj instanceof Integer) {
                    int i = (int)obj;

                    switch (i) {
                        case 1:
                            AlbumHolder.refreshIndicator(holder, null);
                            break;
                        case 2:
                            AlbumHolder.refreshTitle(holder, null, -1);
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
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        return new AlbumHolder(inflater.inflate(layoutRes, parent, false));
    }

    public void releaseHolder(AlbumHolder holder) {
        if (holder.coverView != null)
            NoArtHelper.releaseArt(holder.coverView);
    }

    public void setIds(long selectedId, long playingId) {
        // Stores both ids without notifying, so rows already on screen keep their old state until
        // they are bound or refreshed again.
        this.selectedId = selectedId;
        this.playingId = playingId;
    }

    public void setSelectedId(long selectedId) {
        // Only a real change posts payload 1, which bindPayloads routes to refreshIndicator
        // instead of a full rebind.
        if (this.selectedId != selectedId) {
            this.selectedId = selectedId;
            notifyPayloadChanged(1);
        }
    }

    public void setPlayingId(long playingId) {
        // Payload 2 reaches refreshTitle with flags -1, recoloring titles against the new playing
        // id.
        if (this.playingId != playingId) {
            this.playingId = playingId;
            notifyPayloadChanged(2);
        }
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
        return ((AlbumItem)items.get(position)).id;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView parent) {
        // Lets the shared pool keep up to 21 recycled holders of view type 0.
        parent.getRecycledViewPool().setMaxRecycledViews(0, 21);
        super.onAttachedToRecyclerView(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AlbumHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPayloads((AlbumHolder) holder, position, payloads);
    }

    public class AlbumHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {

        private final IndexHolder indicator;

        final TextView titleView, subtitleView;

        final ImageView coverView;

        AlbumHolder(View root) {
            super(root);

            indicator = (IndexHolder)root.findViewById(ViewIds.indicator);

            titleView = (TextView)root.findViewById(ViewIds.secondaryText);
            subtitleView = (TextView)root.findViewById(ViewIds.detailText);

            coverView = (ImageView)root.findViewById(ViewIds.coverImage);

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
        }

        static void refreshIndicator(AlbumHolder holder, ThemeColors colors) {
            holder.updateIndicator(colors);
        }

        static void refreshTitle(AlbumHolder holder, ThemeColors colors, int flags) {
            holder.updateTitle(colors, flags);
        }

        private void updateIndicator(ThemeColors colors) {
            // Payload refreshes pass null, so the app-wide colors from App's state are used; the
            // selected row gets color 50 as its index and every other row gets 0.
            if (colors == null) colors = App.instance().getAppState().getColors();

            indicator.setIndex(boundId == selectedId ? colors.getColor(50) : 0);
        }

        private void updateTitle(ThemeColors colors, int flags) {
            // The playing row's title takes color 11 and every other row color 46, with the same
            // null-colors fallback as updateIndicator.
            ThemeTints.setTextColorIfEnabled(colors == null ? App.instance().getAppState().getColors() : colors, flags, boundId == playingId ? 11 : 46, titleView);
        }

        @Override
        public void onBindMedia(ThemeColors colors, int flags, int vt) {
            updateIndicator(colors);
            updateTitle(colors, flags);

            // Indicator and title are updated before this check, so they follow selection and
            // playback even when the rest of the styling is skipped.
            if (isSkipped(colors)) return;

            if (ThemeTints.isAnyOf(flags, 40))
                coverView.postInvalidateOnAnimation();

            ThemeTints.setTextColorIfEnabled(colors, flags, 48, subtitleView);

            ThemeTints.applyPlainBackgrounds(colors, flags, (ViewGroup) indicator);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int pos = getBindingAdapterPosition();
                // getBindingAdapterPosition gives -1 when the holder has no current position; such
                // clicks, and positions past the list end, are dropped.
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
