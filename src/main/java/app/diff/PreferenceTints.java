/*
 * Colors a preference row from the current theme: the row's ripple takes the blended accent, and
 * its title and summary text take color keys 56 and 57. One ColorStateList object is reused for
 * every ripple. Its single color is written into a shared int array only when the requested color
 * differs from the last one.
 */
package app.diff;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import mr.dzianis.music_player.App;

public abstract class PreferenceTints {

    private static int cachedColor;
    private static ColorStateList rippleColorList;
    private static int[] colorHolder;
    static {
        colorHolder = new int[] {0};
        rippleColorList = new ColorStateList(new int[][] {StateSet.WILD_CARD}, colorHolder);
    }

    /**
     * cachedColor starts at 0 and colorHolder starts as {0}, so a first call with color 0 writes
     * nothing and still returns a list holding 0.
     */
    private static ColorStateList getRippleColorList(int color) {
        if (cachedColor != color) {
            colorHolder[0] = color;
            cachedColor = color;
        }
        return rippleColorList;
    }

    public static boolean applyRippleColor(ViewGroup viewGroup, int color) {
        Drawable background = viewGroup.getBackground();
        // Backgrounds that are not a RippleDrawable are left alone and false is returned. mutate()
        // keeps the color change away from other views that share the same drawable state.
        if (background instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable)background;
            ColorStateList colorStateList = getRippleColorList(color);
            ((RippleDrawable)rippleDrawable.mutate()).setColor(colorStateList);
            return true;
        }
        return false;
    }

    public static void applyPreferenceTheme(PreferenceViewHolder preference) {
        View itemView = preference.itemView;
        // Item views that are not a ViewGroup are skipped entirely, including their text.
        if (itemView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)itemView;
            ThemeColors themeConfig = App.instance().getThemeManager().getConfig();
            applyRippleColor(viewGroup, ThemeTints.getAccentBlend(themeConfig));
            TextView titleView = (TextView)preference.findViewById(android.R.id.title);
            TextView summaryView = (TextView)preference.findViewById(android.R.id.summary);
            ThemeTints.tintTextViews(themeConfig, 56, titleView);
            ThemeTints.tintTextViews(themeConfig, 57, summaryView);
        }
    }
}
