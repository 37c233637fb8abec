/*
 * Hosts the player preferences fragment inside a slide panel: the constructor sets the panel
 * layout and commits a transaction that places a new PlayerPrefsFragment in the container view.
 * resetIdle removes that fragment again, and theme changes tint the title and are forwarded to the
 * fragment.
 */
package app.music.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.ui.slide.SlidePanel;

/**
 * Panel that hosts the {@link PlayerPrefsFragment}.
 */
public class FragmentPanel extends SlidePanel implements View.OnClickListener {
    /** Panel title. */
    private final TextView titleLabel;
    /** The innerPanel with the preferences panel. */
    private final PlayerPrefsFragment innerPanel;

    public FragmentPanel(ActivityMain activity, Bundle save) {
        super(activity);
        setContentLayout(LayoutIds.panelPrefs);
        closeView.setOnClickListener(this);
        titleLabel = (TextView) rootView.findViewById(ViewIds.prefsTitle);
        // Preference
        innerPanel = new PlayerPrefsFragment();
        // replace swaps out any fragment already in the container.
        this.activity.getSupportFragmentManager().beginTransaction()
                .replace(ViewIds.prefsContainer, innerPanel).commit();
    }

    @Override
    public void resetIdle() {
        super.resetIdle();
        try {
            // Removal errors are swallowed so idling the panel does not fail on a fragment
            // transaction.
            activity.getSupportFragmentManager().beginTransaction().remove(innerPanel).commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.panelClose) {
            requestRemove();
        }
    }

    @Override
    public void onThemeChanged(ThemeColors theme, int color, int items) {
        super.onThemeChanged(theme, color, items);
        ThemeTints.setTextColorIfEnabled(theme, color, 53, titleLabel);
        innerPanel.onThemeChanged(theme, color, items);
    }
}
