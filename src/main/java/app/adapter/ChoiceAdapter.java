/*
 * Feeds a spinner its choices from a fixed array, using the platform's stock spinner row and
 * drop-down layouts. Each row view is restyled as it is handed out: its text colour comes from the
 * current theme colours under textKey, and its text is single-line or wrapping as asked.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.diff.ThemeColors;
import mr.dzianis.music_player.App;

/** A spinner's choices, their text in the theme colour of the given key. */
public class ChoiceAdapter extends ArrayAdapter<CharSequence> {

    private final boolean singleLine;
    private final int textKey;

    public ChoiceAdapter(Context context, CharSequence[] items, boolean singleLine, int textKey) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.singleLine = singleLine;
        this.textKey = textKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return style(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style(super.getDropDownView(position, convertView, parent));
    }

    /**
     * Colours are read on every call rather than stored, so rows made after a theme change get the
     * new colour. A view that is not a TextView is returned untouched.
     */
    private View style(View view) {
        if (view instanceof TextView) {
            ThemeColors colors = App.instance().getAppState().getThemeColors();
            ((TextView) view).setTextColor(colors.getColor(textKey));
            ((TextView) view).setSingleLine(singleLine);
        }
        return view;
    }
}
