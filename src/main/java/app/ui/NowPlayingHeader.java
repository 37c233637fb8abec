/*
 * Drives a banner that appears only when some track title, split by the given letters, falls into
 * more than one piece, and only while the settings are enabled and the trial clock is not expired.
 * Subclasses supply the track list, the activity and a hide callback. refresh() scans the tracks,
 * builds a bullet list from the first such title and fills the label. The button hides the banner,
 * and a tap on the banner opens the activity's settings flow.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.music.ui.ResourceIds;

import app.adapter.AlbumItem;

import app.util.LocaleHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.App;

public abstract class NowPlayingHeader {

    final ViewGroup container;
    final TextView label;
    final ImageButton button;
    final char[] letters;

    public NowPlayingHeader(final ViewGroup container, final TextView label, final ImageButton button, final char[] letters) {
        this.container = container;
        this.label = label;
        this.button = button;
        this.letters = letters;
    }

    public abstract List<AlbumItem> getTracks();
    public abstract ActivityMain getActivity();
    public abstract void onHidden();

    /**
     * Hiding only changes visibility, so a later refresh() can show the banner again.
     */
    private void onHideClick(final View v) {
        container.setVisibility(View.GONE);
        onHidden();
    }

    private void onOpenClick(final View v) {
        final ActivityMain activity = getActivity();
        if (null != activity) {
            activity.openSettingsFlow();
        }
    }

    public void refresh() {
        // Without any of the three views there is nothing to update, so even the visibility is
        // left as it is.
        if (null == container || null == label || null == button) {
            return;
        }
        final List<AlbumItem> list = getTracks();
        boolean visible = false;

        String sign = null;
        if (null != list && ! list.isEmpty() && App.instance().getSettings().isEnabled() && ! App.instance().getTrialClock().isExpired()) {
            boolean blocked = false;
            String last = null;
            final List<String> buffer = new ArrayList<>();
            for (final AlbumItem song : list) {
                buffer.clear();
                last = song.title;
                StringUtils.splitInto(buffer, last, letters);
                if (buffer.size() > 1) {
                    blocked = true;
                }
                // The loop stops at the first title that splits, so buffer keeps that title's
                // pieces and last keeps its text.
                if (blocked) {
                    break;
                }
            }
            visible = blocked;
            if (blocked) {
                final StringBuilder sb = new StringBuilder();
                int count = 0;
                String stop = "";
                // Lists at most three distinct pieces, each once, removing all its copies. Pieces
                // a,b,a,c,d give bullets a,b,c and leave d.
                while (! buffer.isEmpty() && count++ < 3) {
                    stop = buffer.get(0);
                    sb.append("\n  ● ").append(stop); // "\u25cf"
                    while (buffer.remove(stop)) ;
                }
                String splitted = null;
                // Leftover pieces add an ellipsis, and the title shown is cut right after the
                // first occurrence of the last listed piece, after c in that example.
                if (! buffer.isEmpty()) {
                    sb.append(" …"); //\u2026
                    final int index = last.indexOf(stop);
                    if (index > -1) {
                        splitted = last.substring(0, index + stop.length()) + " …";
                    }
                }
                sign = null != splitted ? splitted : last;
                label.setText(LocaleHelper.getFormattedString(label.getContext(), ResourceIds.J1, sb.toString(), sign));
                button.setOnClickListener(this::onHideClick);
                container.setOnClickListener(this::onOpenClick);
            }
        }
        container.setVisibility(! visible ? View.GONE : View.VISIBLE);
    }
}
