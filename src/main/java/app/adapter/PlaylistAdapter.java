/*
 * Binds a list of GenreEntry rows into RecyclerView item views, each with a title, a count and one
 * icon drawable that every row shares. The adapter holds two ids, selected and playing, and
 * ItemHolder compares its boundId with them to choose the indicator index and the title color
 * index. A full bind sets the text and icon and then calls refreshState. setSelectedId and
 * setPlayingId instead post integer payloads, so onBindPayloads redraws only the indicator or only
 * the title. Clicks map the holder's adapter position back to the listener.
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

public class PlaylistAdapter extends BaseListAdapter<RecyclerView.ViewHolder> {
    private List items;
    private final ItemClickListener listener;
    /**
     * Both ids start at -1, so no row matches until they are set; rows compare them with boundId,
     * which onBindItem copies from the entry's id.
     */
    private long playingId = -1;
    private long selectedId = -1;
    private LayoutInflater inflater;
    /**
     * Loaded once in the constructor and set on every row, so tinting it in bindIcons recolors all
     * rows at once.
     */
    private final Drawable icon;

    @Override
    public boolean isIconType(final int type) {
        // These are the same numbers the holder uses as color indices: 40 for the icon, 46 for the
        // title, 48 for the count and 50 for the indicator.
        return type == 40 || type == 46 || type == 48 || type == 50;
    }


    @Override
    public void bindIcons(final ThemeColors allThemePackages, final int type, final int themePackageId) {
        // Only type 40 touches the icon; the tint goes onto the shared drawable, and bindItem then
        // invalidates each icon view so the new color shows.
        if (ThemeTints.isAnyOf(type, 40))
            ThemeTints.tintDrawable(allThemePackages.getColor(40), icon);
    }

    public PlaylistAdapter(final Context context, final ItemClickListener aListener) {
        listener = aListener;
        icon = DrawableProvider.load(context, DrawableIds.listItemIcon);
    }


    public class ItemHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {

        private final IndexHolder progressBar;
        final TextView titleView;
        final TextView countView;
        final ImageView iconView;

        ItemHolder(final View v) {
            super(v);
            progressBar = v.findViewById(ViewIds.indicator);
            titleView = v.findViewById(ViewIds.title);
            countView = v.findViewById(ViewIds.count);
            iconView = v.findViewById(ViewIds.icon);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        private void updateProgress(final ThemeColors allThemePackages) {
            // A null argument comes from the payload path and falls back to the app's current
            // colors; the selected row gets color 50 as the indicator index and every other row
            // gets 0.
            ThemeColors resolvedAllThemePackages = (allThemePackages == null) ? App.instance().getAppState().getCurrentColors() : allThemePackages;
            progressBar.setIndex((boundId == selectedId) ? resolvedAllThemePackages.getColor(50) : 0);
        }

        private void updateTitle(final ThemeColors allThemePackages, final int themePackageId) {
            ThemeColors resolvedAllThemePackages = (allThemePackages == null) ? App.instance().getAppState().getCurrentColors() : allThemePackages;
            // The playing row uses index 11 and the others use 46; themePackageId is the theme
            // type when called from bindItem, or -1 when called from the payload path.
            ThemeTints.setTextColorIfEnabled(resolvedAllThemePackages, themePackageId, boundId == playingId ? 11 : 46, titleView);
        }

        @Override
        public void bindItem(final ThemeColors allThemePackages, final int type, final int themePackageId) {
            updateProgress(allThemePackages);
            updateTitle(allThemePackages, type);
            // Selection and title are refreshed before this check, so they stay correct even when
            // isStale ends the rest of the theme pass.
            if (isStale(allThemePackages)) return;
            // The shared icon was already tinted in bindIcons, so a redraw is all this row needs.
            if (ThemeTints.isAnyOf(type, 40)) iconView.postInvalidateOnAnimation();
            ThemeTints.setTextColorIfEnabled(allThemePackages, type, 48, countView);
            ThemeTints.applyPlainBackgrounds(allThemePackages, type, (ViewGroup) progressBar);
        }

        @Override
        public void onClick(final View v) {
            if (listener != null) {
                int p = getBindingAdapterPosition();
                // getBindingAdapterPosition gives -1 while the holder has no valid position, and
                // the upper bound guards against a position past a list that setItems has just
                // replaced.
                if (p > -1 && p < items.size())
                    listener.onItemClick(v, p);
            }
        }

        @Override
        public boolean onLongClick(final View v) {
            if (listener != null) {
                int p = getBindingAdapterPosition();
                // Same guard as onClick; returns false so the long press is not consumed when no
                // listener is set or no item is hit.
                if (p > -1 && p < items.size())
                    return listener.onItemLongClick(v, p);
            }
            return false;
        }
    }

    public GenreEntry getItem(final int position) {
        // Returns null only when no list has been set; an out-of-range position still throws from
        // the list.
        return items == null ? null : (GenreEntry) items.get(position);
    }

    public void onBindItem(final ItemHolder holder, final int position) {
        GenreEntry item = (GenreEntry) items.get(position);
        holder.boundId = item.id;
        holder.titleView.setText(item.title);
        final int count = item.count;
        // A count of 0 or below leaves the field empty; for example, 3 shows "3" and 0 shows
        // nothing.
        holder.countView.setText(count > 0 ? String.valueOf(count) : "");
        holder.iconView.setImageDrawable(icon);
        holder.refreshState();
    }

    public void onBindPayloads(final ItemHolder holder, final int position, final List<Object> payloads) {
        // An empty payload list means a full rebind, so it is handed to the superclass's
        // three-argument bind.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
            return;
        }
        // Several notifications can arrive merged, so each payload is applied in turn; codes 1, 2
        // and 7 are handled, and other values or non-Integer payloads are ignored.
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
    public ItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The inflater is created once from the first parent's context and reused for every later
        // row.
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row view itself.
        View v = inflater.inflate(LayoutIds.playlistItem, parent, false);
        return new ItemHolder(v);
    }

    /**
     * Sets both ids without notifying, so rows pick them up only on their next bind, such as the
     * full rebind from setItems.
     */
    public void setIds(final long selectedId, final long playingId) {
        this.selectedId = selectedId;
        this.playingId = playingId;
    }

    public void setSelectedId(final long id) {
        // Skips the notify when the id is unchanged; payload 1 reruns only updateProgress on the
        // bound rows.
        if (selectedId != id) {
            selectedId = id;
            notifyPayloadChanged(1);
        }
    }

    public void setPlayingId(final long id) {
        if (playingId != id) {
            playingId = id;
            // A playing change only re-runs updateTitle, which gives the playing row's title the
            // accent color.
            notifyPayloadChanged(2);
        }
    }

    public void setItems(final List aItems) {
        // The list is kept by reference and cast to GenreEntry at each position;
        // notifyDataSetChanged rebinds every row.
        this.items = aItems;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(final int position) {
        // The same id that onBindItem stores as boundId.
        return ((GenreEntry) items.get(position)).id;
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        // Lets the pool keep up to 21 spare holders of view type 0, set before delegating to the
        // superclass.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 21);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Both bind overrides cast to ItemHolder, the only holder onCreateViewHolder creates.
        onBindItem((ItemHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, final List<Object> payloads) {
        onBindPayloads((ItemHolder) holder, position, payloads);
    }
}
