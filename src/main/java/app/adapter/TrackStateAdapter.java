/*
 * Binds a list of NamedItem rows into RecyclerView item views, each with a title, a count and an
 * icon chosen by the item's id. Four drawables are loaded once and shared: ids 1 to 4 each map to
 * one of them, and other ids show no icon. TrackStateHolder compares boundId with the adapter's
 * selected and playing ids to choose the indicator index and the title color index. A full bind
 * sets the text and icon and then calls refreshState. setSelectedId and setPlayingId instead post
 * integer payloads, which onBindPayloads turns into single updates.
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

import app.music.ui.DrawableIds;
import app.music.ui.LayoutIds;
import app.music.ui.ViewIds;
import app.diff.DrawableProvider;
import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.ui.IndexHolder;

import java.util.List;

import mr.dzianis.music_player.App;

public class TrackStateAdapter extends BaseListAdapter<RecyclerView.ViewHolder> {

    /**
     * Filled in the order entry one, three, two, four; iconFor maps ids onto these slots, so any
     * change to this order must be matched there.
     */
    final Drawable[] icons;
    private List items;
    private final ItemClickListener listener;
    /**
     * Both start at -1, so no row matches until they are set through setIds or the setters below.
     */
    private long playingId = -1;
    private long selectedId = -1;
    private LayoutInflater inflater;

    @Override
    public boolean isIconType(final int type) {
        // The same numbers the holder uses as color indices: 40 for the icon, 46 for the title, 48
        // for the count and 50 for the indicator.
        return type == 40 || type == 46 || type == 48 || type == 50;
    }


    @Override
    public void bindIcons(final ThemeColors allThemePackages, final int type, final int themePackageId) {
        // For type 40 all four shared drawables are tinted together, so every row showing any of
        // them changes color at once.
        if (ThemeTints.isAnyOf(type, 40))
            ThemeTints.tintDrawables(allThemePackages.getColor(40), icons);
    }

    public TrackStateAdapter(final Context context, final ItemClickListener aListener) {
        listener = aListener;
        icons = new Drawable[]{
                DrawableProvider.load(context, DrawableIds.entryOneIcon),
                DrawableProvider.load(context, DrawableIds.entryThreeIcon),
                DrawableProvider.load(context, DrawableIds.entryTwoIcon),
                DrawableProvider.load(context, DrawableIds.entryFourIcon),
        };
    }

    public NamedItem getItem(final int position) {
        // Null only when no list is set; a bad position still throws from the list.
        return (NamedItem) ((items == null) ? null : items.get(position));
    }

    public void onBindItem(final TrackStateHolder holder, final int position) {
        NamedItem item = (NamedItem) items.get(position);
        holder.boundId = item.id;
        holder.titleView.setText(item.title);
        final int count = item.count;
        // A count of 0 or below leaves the field empty; for example, 12 shows "12".
        holder.countView.setText((count > 0) ? Integer.toString(count) : "");
        // Ids outside 1 to 4 set a null drawable, which also clears any icon left over from a
        // recycled row.
        holder.iconView.setImageDrawable(iconFor(item.id));
        holder.refreshState();
    }

    public void onBindPayloads(final TrackStateHolder holder, final int position, final List<Object> payloads) {
        // An empty payload list means a full rebind through the superclass's three-argument bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // Each merged payload is applied in turn: 1 reruns the indicator, 2 the title color and 7
        // refreshState, while other values are skipped.
        for (Object p : payloads)
            if (p instanceof Integer)
                switch ((int) (Integer) p) {
                    case 1:
                        holder.updateProgress(null);
                        break;
                    case 2:
                        holder.updateTitle(null, -1);
                        break;
                    case 7:
                        holder.refreshState();
                        break;
                }
    }

    @Override
    public TrackStateHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Created once from the first parent's context and reused.
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = inflater.inflate(LayoutIds.trackStateItem, parent, false);
        return new TrackStateHolder(v);
    }

    /**
     * Stores both ids without notifying, so rows only see them at their next bind.
     */
    public void setIds(final long selectedId, final long playingId) {
        this.selectedId = selectedId;
        this.playingId = playingId;
    }

    public void setSelectedId(final long id) {
        // Does nothing for an unchanged id; payload 1 redraws only the indicator of the bound
        // rows.
        if (selectedId != id) {
            selectedId = id;
            notifyPayloadChanged(1);
        }
    }

    public void setPlayingId(final long id) {
        if (playingId != id) {
            playingId = id;
            // Code 2 reruns updateTitle, which gives the playing row's title the accent color.
            notifyPayloadChanged(2);
        }
    }

    public void setItems(final List aItems) {
        // Held by reference; notifyDataSetChanged rebinds every row.
        this.items = aItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public long getItemId(final int position) {
        // Matches the boundId that onBindItem stores for that position.
        return ((NamedItem) items.get(position)).id;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        // The pool keeps up to 11 spare holders of view type 0.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 11);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Casts are sound because onCreateViewHolder only creates TrackStateHolder.
        onBindItem((TrackStateHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, final List<Object> payloads) {
        onBindPayloads((TrackStateHolder) holder, position, payloads);
    }

    // Fixed icons for the built-in entry ids 1 to 4; other ids get none
    private Drawable iconFor(final long code) {
        // Example: id 3 returns icons[1], which holds the entry-three drawable because the array
        // was filled in the order one, three, two, four.
        if (code == 1L)
            return icons[0];
        else if (code == 3L)
            return icons[1];
        else if (code == 2L)
            return icons[2];
        else if (code == 4L)
            return icons[3];
        else return null;
    }

    public class TrackStateHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {

        private final IndexHolder progressBar;
        final TextView titleView;
        final TextView countView;
        final ImageView iconView;

        TrackStateHolder(final View v) {
            super(v);
            progressBar = v.findViewById(ViewIds.indicator);
            titleView = v.findViewById(ViewIds.stateTitle);
            countView = v.findViewById(ViewIds.stateCount);
            iconView = v.findViewById(ViewIds.icon);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        private void updateProgress(final ThemeColors allThemePackages) {
            // A null argument comes from the payload path and falls back to the app's current
            // colors; the selected row gets color 50 as the indicator index and other rows get 0.
            ThemeColors resolvedAllThemePackages = (allThemePackages == null) ? App.instance().getAppState().getCurrentColors() : allThemePackages;
            progressBar.setIndex((boundId == selectedId) ? resolvedAllThemePackages.getColor(50) : 0);
        }

        private void updateTitle(final ThemeColors allThemePackages, final int themePackageId) {
            ThemeColors resolvedAllThemePackages = (allThemePackages == null) ? App.instance().getAppState().getCurrentColors() : allThemePackages;
            // The playing row uses index 11 and the others use 46; themePackageId is the theme
            // type from bindItem, or -1 from the payload path.
            ThemeTints.setTextColorIfEnabled(resolvedAllThemePackages, themePackageId, boundId == playingId ? 11 : 46, titleView);
        }

        @Override
        public void bindItem(final ThemeColors allThemePackages, final int type, final int themePackageId) {
            updateProgress(allThemePackages);
            updateTitle(allThemePackages, type);
            // Indicator and title are refreshed before the stale check, so they stay correct even
            // when the rest is skipped.
            if (isStale(allThemePackages)) return;
            // Rows with ids outside 1 to 4 have no drawable, so there is nothing to redraw after
            // the tint in bindIcons.
            if (ThemeTints.isAnyOf(type, 40) && iconView.getDrawable() != null)
                iconView.postInvalidateOnAnimation();
            ThemeTints.setTextColorIfEnabled(allThemePackages, type, 48, countView);
            ThemeTints.applyPlainBackgrounds(allThemePackages, type, (ViewGroup) progressBar);
        }

        @Override
        public void onClick(final View v) {
            if (listener != null) {
                int p = getBindingAdapterPosition();
                // The position is -1 while the holder has no valid position, and the upper bound
                // guards against a list that setItems has just replaced.
                if (p > -1 && p < items.size())
                    listener.onItemClick(v, p);
            }
        }

        @Override
        public boolean onLongClick(final View v) {
            if (listener != null) {
                int p = getBindingAdapterPosition();
                // Same guard as onClick; false leaves the long press unconsumed when no listener
                // is set or no item is hit.
                if (p > -1 && p < items.size())
                    return listener.onItemLongClick(v, p);
            }
            return false;
        }
    }
}
