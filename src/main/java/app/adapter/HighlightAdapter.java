/*
 * Shows list rows in a RecyclerView in one of two modes, read once from AppPrefs at construction.
 * Mode 0 shows the artist text with the characters of a search query highlighted, while mode 1
 * uses a compact layout with titles. Highlighting builds a fresh SpannableString on each bind. It
 * marks matched characters with BackgroundSpan objects taken from a 21-entry pool that the adapter
 * shares across all holders, and each holder only counts how many pool entries the current bind
 * has used. onBindExtra recolors the pooled spans in place on theme changes. Selection and
 * playback ids arrive through setters that post numbered payloads, and bindPayloads turns these
 * into partial refreshes.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.music.ui.LayoutIds;
import app.music.ui.ViewIds;
import app.span.BackgroundSpan;
import app.span.ForegroundSpan;
import app.ui.IndexHolder;
import app.util.AppPrefs;
import app.diff.ThemeColors;
import app.diff.ThemeTints;

import java.util.List;

import mr.dzianis.music_player.App;

import app.util.StringUtils;

public class HighlightAdapter extends BaseListAdapter{

    private int layoutRes =  LayoutIds.highlightRow;

    private final ForegroundSpan lineSpan;
    private final StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
    /**
     * Spans are created lazily and shared by all holders; entries fill from index 0 upward without
     * gaps, which lets onBindExtra stop at the first null.
     */
    private final BackgroundSpan[] spanPool = new BackgroundSpan[21];
    /**
     * Null or empty means no characters are highlighted; setQuery does not notify, so a new query
     * only shows on the next bind.
     */
    private String query = null;

    private List items;
    private LayoutInflater inflater;
    private long selectedId = -1, playingId = -1;
    private int highlightColor;
    /**
     * Fixed at construction; it decides the row layout, which views bindItem fills and whether
     * clicks are delivered at once or delayed.
     */
    private final int mode;

    private final ItemClickListener listener;

    public HighlightAdapter(Context context, ItemClickListener listener) {
        this.listener = listener;
        this.mode = AppPrefs.getFileBrowseMode();

        // Mode 1 swaps in the compact row layout; any other mode keeps highlightRow.
        if (mode == 1)
            this.layoutRes = LayoutIds.highlightRowCompact;

        lineSpan = new ForegroundSpan(Color.TRANSPARENT);
    }

    private CharSequence highlightText(HighlightHolder holder, String s, String q) {
        Spannable result = new SpannableString(s);

        // The counter is reset so this bind hands out pool entries from index 0 again.
        HighlightHolder.setSpanIndex(holder, 0);

        if (q != null && q.length() > 0) {
            int len = q.length(), pos = 0;

            // Each query character is searched for from pos, just after the previous match, so the
            // query matches in order as a subsequence. For example, matches at indices 0 and 2
            // give spans [0,1) and [2,3). The loop stops at the first character not found or when
            // nextSpan runs out of pool entries.
            for (int i = 0; i < len; i++) {
                pos = StringUtils.indexOf(s, q.charAt(i), pos);
                if (pos < 0) break;

                BackgroundSpan span = nextSpan(holder);
                if (span == null) break;

                // Advancing pos first means the next character is looked for after this match, and
                // the span covers exactly the one matched character.
                pos++;
                result.setSpan(span, pos - 1, pos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Text after the last newline is made bold and colored with lineSpan: for "Artist", a
        // newline and "Album", the newline is at index 6, so both spans cover indices 7 to 12.
        // With no newline neither span is added.
        int lineIndex = s.lastIndexOf('\n');
        if (lineIndex > -1) {
            int len = s.length();

            result.setSpan(boldSpan, ++lineIndex, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result.setSpan(lineSpan, lineIndex, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return result;
    }

    /**
     * Returns the pool entry at the holder's counter, creating it with the current highlightColor
     * on first use, and advances the counter; once all 21 entries are used in this bind it returns
     * null.
     */
    private BackgroundSpan nextSpan(HighlightHolder holder) {
        int index = HighlightHolder.getSpanIndex(holder);
        if (index < spanPool.length) {
            BackgroundSpan span = this.spanPool[index];

            if (span == null) {
                span = new BackgroundSpan(highlightColor);
                spanPool[index] = span;
            }

            HighlightHolder.setSpanIndex(holder, HighlightHolder.getSpanIndex(holder) + 1);

            return span;
        }

        return null;
    }

    @Override
    public boolean acceptsType(int type) {
        // Type 62, the color onBindExtra reads for highlights, is accepted only in mode 0, the
        // only mode that builds highlight spans.
        switch (type) {
            case 62:
                return mode == 0;
            case 46:
            case 47:
            case 48:
            case 50:
                return true;
        }

        return false;
    }

    @Override
    public void onBindExtra(ThemeColors colors, int flags, int viewType) {
        // lineSpan and the pooled spans are shared objects, so recoloring them here affects every
        // row already showing them; onBindMedia redraws the mode 0 subtitle to show it.
        lineSpan.setColor(colors.getColor(46));

        highlightColor = colors.getColor(62);

        for (BackgroundSpan span : spanPool) {
            if (span == null) break;
            span.setColor(highlightColor);
        }
    }

    /**
     * Linear scan for the row whose pathHash equals selectedId; it returns -1 when no list is set
     * or nothing matches.
     */
    public int findSelectedPosition() {
        if (items != null) {
            int len = items.size();
            for (int i = 0; i < len; i++)
                if (((ItemRow)items.get(i)).pathHash == selectedId) return i;
        }

        return -1;
    }

    public ItemRow getItem(int position) {
        return items == null ? null : (ItemRow)items.get(position);
    }

    public void bindItem(HighlightHolder holder, int position) {
        ItemRow item = (ItemRow)items.get(position);

        // pathHash doubles as the row id: getItemId returns it and updateIndicator compares it
        // with selectedId.
        holder.boundId = item.pathHash;

        // A track number of 0 or less shows as empty text rather than a number.
        holder.textView.setText(item.trackNumber > 0 ? String.valueOf(item.trackNumber) : "");

        // Only modes 0 and 1 set the title and subtitle; any other mode leaves those views as they
        // were.
        switch (mode) {
            case 0:
                holder.titleView.setVisibility(View.GONE);
                holder.subtitleView.setText(highlightText(holder, item.artist, query), TextView.BufferType.SPANNABLE);
                break;
            case 1: {
                // In mode 1 only the first row shows the artist, and its subtitle is made visible
                // again because a holder reused from a later row has it GONE.
                if (position == 0) {
                    holder.titleView.setText(item.title);
                    holder.subtitleView.setText(item.artist);
                    holder.subtitleView.setVisibility(View.VISIBLE);
                } else {
                    holder.subtitleView.setVisibility(View.GONE);

                    holder.titleView.setText(item.title);
                }
                break;
            }
        }

        holder.refreshState();
    }

    public void bindPayloads(HighlightHolder holder, int position, List payloads) {
        // Integer payloads map to partial refreshes matching the setters' numbers; other objects
        // and unknown values are ignored, and an empty list goes to the superclass's payload
        // overload.
        if (!payloads.isEmpty()) {
            for (Object obj : payloads) {
                if (obj instanceof Integer) {
                    int i = (int)obj;

                    switch (i) {
                        case 1:
                            HighlightHolder.refreshIndicator(holder, null);
                            break;
                        case 2:
                            HighlightHolder.refreshExtra(holder, null);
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
    public HighlightHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null)
            inflater = LayoutInflater.from(parent.getContext());

        return new HighlightHolder(inflater.inflate(layoutRes, parent, false));
    }

    public void setIds(long[] ids) {
        // Expects at least two values: index 0 is the selected id and index 1 the playing id;
        // nothing is notified.
        this.selectedId = ids[0];
        this.playingId = ids[1];
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSelectedId(long selectedId) {
        if (this.selectedId != selectedId) {
            this.selectedId = selectedId;
            notifyPayloadChanged(1);
        }
    }

    public void setPlayingId(long playingId) {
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
        return ((ItemRow)items.get(position)).pathHash;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView parent) {
        parent.getRecycledViewPool().setMaxRecycledViews(0, 15);
        super.onAttachedToRecyclerView(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((HighlightHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindPayloads((HighlightHolder) holder, position, payloads);
    }

    public class HighlightHolder extends BaseHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Number of pool spans the current highlightText call has taken for this holder.
         */
        private int spanIndex = 0;

        private final IndexHolder indicator;

        final TextView titleView, subtitleView, textView;

        HighlightHolder(View root) {
            super(root);

            indicator = (IndexHolder)root.findViewById(ViewIds.indicator);

            titleView = (TextView)root.findViewById(ViewIds.headerText);
            subtitleView = (TextView)root.findViewById(ViewIds.bodyText);

            textView = (TextView)root.findViewById(ViewIds.countText);

            root.setOnClickListener(this);
            root.setOnLongClickListener(this);
        }

        private static int getSpanIndex(HighlightHolder holder) {
            return holder.spanIndex;
        }

        private static void setSpanIndex(HighlightHolder holder, int index) {
            holder.spanIndex = index;
        }

        static void refreshIndicator(HighlightHolder holder, ThemeColors colors) {
            holder.updateIndicator(colors);
        }

        static void refreshExtra(HighlightHolder holder, ThemeColors colors) {
            holder.updateExtra(colors);
        }

        private void dispatchClick(View v, int pos) {
            listener.onItemClick(v, pos);
        }

        private void updateIndicator(ThemeColors colors) {
            if (colors == null) colors = App.instance().getAppState().getColors();

            indicator.setIndex(boundId == selectedId ? colors.getColor(50) : 0);
        }

        private void updateExtra(ThemeColors colors) {

        }

        @Override
        public void onBindMedia(ThemeColors colors, int flags, int vt) {
            updateIndicator(colors);
            updateExtra(colors);

            // Indicator and extra updates run before this check, so they still track selection
            // when the rest of the styling is skipped.
            if (isSkipped(colors)) return;

            ThemeTints.setTextColorIfEnabled(colors, flags, 47, subtitleView);

            switch (mode) {
                case 1:
                    ThemeTints.setTextColorIfEnabled(colors, flags, 46, titleView);
                    break;
                case 0:
                    // The mode 0 subtitle holds the pooled spans that onBindExtra recolors in
                    // place, so it is redrawn on the next animation frame to show the new color.
                    subtitleView.postInvalidateOnAnimation();
                    break;
            }

            ThemeTints.setTextColorIfEnabled(colors, flags, 48, textView);

            ThemeTints.applyViewBackgrounds(colors, flags, mode != 1, (ViewGroup) indicator);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int pos = getBindingAdapterPosition();
                if (pos > -1 && pos < items.size()) {
                    // In mode 1 the listener runs 55 ms later through the view's message queue,
                    // with the position read at click time; other modes call it at once.
                    if (mode != 1)
                        listener.onItemClick(v, pos);
                    else v.postDelayed(() -> dispatchClick(v, pos), 55L);
                }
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
