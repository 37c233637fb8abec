/*
 * Static helpers that color Android views and build drawables and ColorStateLists from a
 * ThemeColors config, addressed by integer color keys such as 11 for accent. Most public methods
 * take a flags value that isAnyOf compares against the key they would apply, and -1 matches every
 * key. A full theme push therefore retints everything, while a single-key edit touches only the
 * views using that key. Several entry points also require config.isCustom(). State lists, the
 * progress tint and the scrollbar thumb live in single-slot static caches shared by all callers.
 */
package app.diff;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import app.adapter.ItemDecoration;
import app.adapter.BaseListAdapter;

import app.span.MutableColorStateList;

import app.ui.AnimatedSeekBar;
import app.ui.IndexHolder;

import app.util.DensityUtils;
import app.util.ColorUtils;

import app.drawable.ScrollBarDrawable;
import app.drawable.UnderlineDrawable;

public abstract class ThemeTints {

    private static ColorStateList indeterminateTintList;
    /**
     * A single empty state set matches every view state, so a list built from it has one color
     * whatever the state.
     */
    private static final int[][] emptyStates = {new int[0]};
    /**
     * shadowAlphaFor(true) evaluates to 8, and ThemeManager sends this value with each full-theme
     * push.
     */
    public static final int shadowAlpha = shadowAlphaFor(true);
    public static final int SHADOW_ALPHA = shadowAlpha;

    /**
     * One drawable is shared by every view that setScrollbarTint handles, and each call recolors
     * that same instance.
     */
    private static ScrollBarDrawable scrollDrawable;
    /**
     * Cache keys for getTintList, with -1 as the empty value. The list is rebuilt whenever the
     * config version or the key differs from the last call.
     */
    private static int cachedDirection = -1;
    private static int cachedKeyId = -1;
    private static ColorStateList cachedTintList;

    /**
     * Paired with indeterminateTintList; the null check on the list, not this 0, forces the first
     * build.
     */
    private static int cachedProgressColor = 0;

    /**
     * Single-slot cache for getCachedStateList. cachedColor holds the enabled color of the last
     * pair built, and cachedAlpha holds the other color of that pair.
     */
    private static ColorStateList cachedEnabledList;
    private static int cachedColor, cachedAlpha;
    /**
     * Focused maps to the first color and unfocused to the second. styleInputLayout overwrites
     * both colors in place on each call and hands this one instance to every layout it styles.
     */
    private static final MutableColorStateList focusStateList = new MutableColorStateList(
        new int[][]{{android.R.attr.state_focused}, {-android.R.attr.state_focused}},
        new int[]{0, 0});

    /**
     * The checked track is base and accent blended at 0.46 and forced to alpha 255, and unchecked
     * is its grayscale. Both disabled variants are those colors passed through opaque().
     */
    public static ColorStateList createTrackTint(int accentColor, int baseColor) {
        int blendedColor = ColorUtils.withAlpha(ColorUtils.blendColors(baseColor, accentColor, 0.46f), 255);

        int disabledColor = ColorUtils.grayscale(blendedColor, 255);

        return createCheckStateList(blendedColor, 
            getContrastColor(blendedColor), 
            disabledColor, 
            getContrastColor(disabledColor));
    }

    /**
     * Same layout as the track tint, but blended at ratio 1.0. The disabled variants blend the
     * base with the thumb color at ratio 0.2.
     */
    public static ColorStateList createThumbTint(int accentColor, int baseColor) {
        int blendedColor = ColorUtils.withAlpha(ColorUtils.blendColors(baseColor, accentColor, 1.0f), 255);

        int foregroundForeground = ColorUtils.grayscale(blendedColor, 255);

        return createCheckStateList(blendedColor,
            ColorUtils.blendColors(baseColor, blendedColor, 0.2f),
            foregroundForeground,
            ColorUtils.blendColors(baseColor, foregroundForeground, 0.2f));
    }

    /**
     * Tests bit value 8: flags 12 gives 12 & 8 = 8, so true; flags 4 gives 0, so false.
     */
    public static boolean isShadowFlagSet(int flags) {
        return (flags & 8) != 0;
    }

    public static Drawable getMultipleChoiceIndicator(Context context) {
        return resolveDrawableAttr(context, android.R.attr.listChoiceIndicatorMultiple);
    }

    /**
     * Matches by exact equality, not as a bitmask. -1 matches everything, so isAnyOf(-1, 14) is
     * true, isAnyOf(12, 11, 12) is true, and isAnyOf(11, 14) is false.
     */
    public static boolean isAnyOf(int value, int... options) {
        if (value == -1) {
            return true;
        }
        for (int v : options) {
            if (value == v) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the background only for custom configs or when the pushed key is 14 or -1. The
     * ripple is filled with key 14 and ripples in the blended accent.
     */
    public static void applyRippleBackground(ThemeColors config, int flags, View view) {
        if (config.isCustom() || isAnyOf(flags, 14)) {
            view.setBackground(createRippleBackground(8, config.getColor(14), getAccentColor(config)));
        }
    }

    public static Drawable getSingleChoiceIndicator(Context context) {
        return resolveDrawableAttr(context, android.R.attr.listChoiceIndicatorSingle);
    }

    public static int shadowAlphaFor(boolean elevated) {
        return elevated ? 8 : 0;
    }

    /**
     * An existing background keeps its shape and is tinted, while a view without one gets a plain
     * color background. Null views are skipped.
     */
    public static void tintBackgrounds(int color, View... views) {
        for (View view : views) {
            if (view == null) continue;
            Drawable background = view.getBackground();
            if (background != null) {
                background.setTint(color);
            } else {
                view.setBackgroundColor(color);
            }
        }
    }

    /**
     * forceRefresh posts a redraw on the next animation frame. Views without a drawable get
     * neither a tint nor a redraw.
     */
    public static void tintDrawables(int color, boolean forceRefresh, ImageView... imageViews) {
        for (ImageView imageView : imageViews) {
            if (imageView == null) continue;
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                continue;
            }
            tintDrawable(color, drawable);
            if (forceRefresh) {
                imageView.postInvalidateOnAnimation();
            }
        }
    }

    public static void tintImages(ThemeColors config, int flags, int keyId, ImageView... imageViews) {
        tintImageViews(config, flags, keyId, imageViews);
        applyRippleViews(config, flags, imageViews);
    }

    /**
     * Not gated by flags. Enabled text gets the key's color and every other state gets the opaque
     * form of it, through the shared cached list.
     */
    public static void tintTextViews(ThemeColors config, int keyId, TextView... textViews) {
        int textColor = config.getColor(keyId);
        int hintColor = getContrastColor(textColor);
        setTextStateColors(textColor, hintColor, textViews);
    }

    /**
     * Text uses key 15 under the flag check, and ripple backgrounds follow applyRippleBackground's
     * rule. Horizontal padding is reset last because setBackground can apply the new drawable's
     * own padding.
     */
    public static void styleButtons(ThemeColors config, int flags, Button... buttons) {
        tintTextColors(config, flags, 15, buttons);
        for (Button button : buttons) {
            if (button == null) continue;
            applyRippleBackground(config, flags, button);
        }
        applyButtonPadding(buttons);
    }

    /**
     * Sets left and right padding to 16 scaled by DensityUtils.scaleInt and keeps top and bottom
     * unchanged.
     */
    public static void applyButtonPadding(Button... buttons) {
        int horizontalPadding = DensityUtils.scaleInt(16);
        for (View button : buttons) {
            if (button == null) continue;
            button.setPadding(horizontalPadding, button.getPaddingTop(),
                horizontalPadding, button.getPaddingBottom());
        }
    }

    public static void applyButtonStyles(ThemeColors config, int flags, Button... buttons) {
        if ((config.isCustom() || isAnyOf(flags, 11))) {
            for (Button button : buttons) {
                if (button == null) continue;
                styleButton(config, button);
            }
        }
    }

    private static void styleButton(ThemeColors config, Button button) {
        button.setBackground(createRippleBackground(8, getTransparentColor(config), getAccentColor(config)));
        applyButtonPadding(button);
    }

    /**
     * Thumb and track both derive from accent key 11 and the given track key. applyRipple passes
     * -1, so the key check always passes, but applyBackgrounds still requires a custom config.
     */
    public static void tintSwitch(ThemeColors config, boolean applyRipple, int trackKeyId, SwitchCompat switchView) {
        if (switchView == null) {
            return;
        }
        int accentColor = config.getColor(11);
        int trackColor = config.getColor(trackKeyId);
        ColorStateList thumbTint = createThumbTint(accentColor, trackColor);
        switchView.setThumbTintList(thumbTint);
        switchView.setTrackTintList(createTrackTint(accentColor, trackColor));
        if (applyRipple) {
            applyRippleViews(config, -1, switchView);
        }
    }

    /**
     * Unchecked boxes use the track color at alpha factor 0.55. One list is shared by all boxes in
     * the call, and each box's label is also colored from the track key.
     */
    public static void tintCheckBoxes(ThemeColors config, int trackKeyId, CheckBox... checkBoxes) {
        int accentColor = config.getColor(11);
        int trackColor = config.getColor(trackKeyId);

        int mutedColor = getMutedColor(trackColor);
        ColorStateList stateList = createCheckStateList(accentColor, 
            getContrastColor(accentColor), 
            mutedColor, 
            getContrastColor(mutedColor));

        for (CheckBox checkBox : checkBoxes) {
            if (checkBox == null) continue;
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(checkBox, stateList);
            applyRippleViews(config, -1, checkBox);
            tintTextViews(config, trackKeyId, checkBox);
        }
    }

    public static void tintDrawableFromConfig(ThemeColors config, int keyId, Drawable drawable) {
        drawable.setTintList(getTintList(config, keyId));
    }

    /**
     * The first match wins: the enabled entry is tested first, and the empty set catches every
     * remaining state.
     */
    private static ColorStateList createEnabledStateList(int enabledColor, int disabledColor) {
        return new ColorStateList(
            new int[][]{{android.R.attr.state_enabled}, new int[0]},
            new int[]{enabledColor, disabledColor});
    }

    /**
     * Order matters because the first matching spec wins. For enabled and checked, the first three
     * specs fail (two need not-enabled, one needs not-checked), so checkedColor applies. Disabled
     * and unchecked hits the first spec, and disabled and checked hits the second.
     */
    private static ColorStateList createCheckStateList(int checkedColor, int disabledColor, int uncheckedColor,
            int disabledUncheckedColor) {
        return new ColorStateList(
            new int[][]{{-android.R.attr.state_enabled, -android.R.attr.state_checked},
                {-android.R.attr.state_enabled}, {-android.R.attr.state_checked}, {android.R.attr.state_checked}},
            new int[]{disabledUncheckedColor, disabledColor, uncheckedColor, checkedColor});
    }

    public static void setTextColors(int color, TextView... textViews) {
        for (TextView textView : textViews) {
            if (textView == null) continue;
            textView.setTextColor(color);
        }
    }

    public static void applyViewBackgrounds(ThemeColors config, int flags, boolean plain, View... views) {
        // Note the argument order: plain lands in the selectable slot. So true gives a bounded
        // ripple and false gives a pressed-state drawable.
        applyBackgrounds(config, flags, 11, false, plain, views);
    }

    /**
     * insetH is used as every corner radius, contentInset as the fill color, and colorLeft as the
     * single ripple color. With hasSelect true there is neither content nor mask, so the ripple is
     * unbounded and is returned bare. Otherwise a rounded fill and a matching mask bound it, and
     * bothEnds wraps the result in an inset of 8 by 12 pixels.
     */
    public static Drawable createRippleDrawable(int radius, int insetH, int contentInset, int colorLeft, int colorRight, boolean hasSelect, boolean bothEnds) {
        float[] corners = {insetH, insetH, insetH, insetH, insetH, insetH, insetH, insetH};
        RoundRectShape roundRect = new RoundRectShape(corners, null, null);

        ShapeDrawable shapeDrawable = new ShapeDrawable(roundRect);
        shapeDrawable.getPaint().setColor(contentInset);

        ShapeDrawable maskDrawable = new ShapeDrawable(roundRect);
        ColorStateList rippleColor = new ColorStateList(new int[][]{StateSet.WILD_CARD}, new int[]{colorLeft});
        Drawable foreground = hasSelect ? null : shapeDrawable;
        Drawable mask = hasSelect ? null : maskDrawable;
        RippleDrawable rippleDrawable = new RippleDrawable(rippleColor, foreground, mask);

        if (hasSelect || !bothEnds) {
            return rippleDrawable;
        }
        return new InsetDrawable(rippleDrawable, 8, 12, 8, 12);
    }

    /**
     * Produces rounded corners of cornerRadius, a colorTop fill and a colorBottom ripple, with the
     * inset applied.
     */
    public static Drawable createRippleBackground(int cornerRadius, int colorTop, int colorBottom) {
        return createRippleDrawable(21, cornerRadius, colorTop, colorBottom, colorBottom, false, true);
    }

    /**
     * Produces an unbounded ripple colored by the second argument.
     */
    public static Drawable createFilledRippleBackground(int colorTop, int cornerRadius) {
        return createRippleDrawable(21, -1, colorTop, cornerRadius, cornerRadius, true, false);
    }

    /**
     * Produces a bounded ripple colored by the second argument over a fill of the first, with no
     * inset.
     */
    public static Drawable createOutlineRippleBackground(int colorTop, int cornerRadius) {
        return createRippleDrawable(21, -1, colorTop, cornerRadius, cornerRadius, false, false);
    }

    /**
     * Uses the same gate as applyButtonStyles. The fill is key 11 passed through replaceAlpha with
     * key 12.
     */
    public static void applySecondaryRippleBackground(ThemeColors config, int flags, View view) {
        if ((config.isCustom()) || isAnyOf(flags, 11)) {
            view.setBackground(createRippleBackground(8, 
                ColorUtils.replaceAlpha(config.getColor(11), config.getColor(12)), 
                getAccentColor(config)));
        }
    }

    public static void tintViewsFromConfig(ThemeColors config, int keyId, View... views) {
        setViewsBackgroundColor(config.getColor(keyId), views);
    }

    public static void setViewsBackgroundColor(int color, View... views) {
        for (View view : views) {
            if (view == null) continue;
            view.setBackgroundColor(color);
        }
    }

    public static void updateEditText(ThemeColors config, EditText editText) {
    }

    public static void applyPlainBackgrounds(ThemeColors config, int flags, View... views) {
        applyBackgrounds(config, flags, 11, false, true, views);
    }

    /**
     * The scrollbar is tinted whenever recyclerView is present, but the item decoration only when
     * flags match indexFlag. The adapter is themed even when there is no recyclerView.
     */
    public static void styleRecyclerView(ThemeColors config, int flags, int index, RecyclerView recyclerView, BaseListAdapter adapter, ItemDecoration itemDecoration, int indexFlag) {
        if (recyclerView != null) {
            setScrollbarTint(config, flags, recyclerView);
            if (isAnyOf(flags, indexFlag) && itemDecoration != null) {
                itemDecoration.setColor(config.getColor(indexFlag));
                recyclerView.invalidateItemDecorations();
            }
        }
        if (adapter != null) {
            adapter.applyTheme(config, flags, index);
        }
    }

    public static void applyRippleViews(ThemeColors config, int flags, View... views) {
        applyBackgrounds(config, flags, 11, true, true, views);
    }

    /**
     * The list is rebuilt only when key 11's color changes, so repeated pushes with the same
     * accent reuse one object.
     */
    public static void tintProgressBars(ThemeColors config, int flags, ProgressBar... progressBars) {
        if (isAnyOf(flags, 11)) {
            int color = config.getColor(11);
            if (indeterminateTintList == null || cachedProgressColor != color) {
                cachedProgressColor = color;
                indeterminateTintList = new ColorStateList(emptyStates, new int[]{color});
            }
            for (ProgressBar progressBar : progressBars) {
                if (progressBar == null) continue;
                progressBar.setIndeterminateTintList(indeterminateTintList);
            }
        }
    }

    /**
     * The recycler path runs only when both recyclerView and adapter are present, using decoration
     * key 49. An IndexHolder gets the accent at alpha 0x1A (26 of 255).
     */
    public static void styleRecyclerAndViews(ThemeColors config, int flags, int index, RecyclerView recyclerView, BaseListAdapter adapter, ItemDecoration itemDecoration, ViewGroup viewGroup, TextView textView, ImageView imageView) {
        if (recyclerView != null && adapter != null) {
            styleRecyclerView(config, flags, index, recyclerView, adapter, itemDecoration, 49);
        }
        if (viewGroup instanceof IndexHolder) {
            ((IndexHolder)viewGroup).setIndex(ColorUtils.withAlpha(config.getColor(11), 0x1A));
        }
        applyPlainBackgrounds(config, flags, viewGroup);
        setTextColorIfEnabled(config, flags, 46, textView);
        tintImages(config, flags, 39, imageView);
    }

    /**
     * Each spinner gets its own ColorDrawable from popupBgKeyId, for custom configs or a matching
     * key.
     */
    public static void tintSpinnerPopups(ThemeColors config, int flags, int popupBgKeyId, Spinner... spinners) {
        if (config.isCustom() || isAnyOf(flags, popupBgKeyId)) {
            for (Spinner spinner : spinners) {
                if (spinner == null) continue;
                spinner.setPopupBackgroundDrawable(new ColorDrawable(config.getColor(popupBgKeyId)));
            }
        }
    }

    /**
     * Calls the overload without refresh, so no redraw is posted.
     */
    public static void tintImageViews(ThemeColors config, int flags, int keyId, ImageView... views) {
        if (isAnyOf(flags, keyId)) {
            tintDrawables(config.getColor(keyId), false, views);
        }
    }

    public static void tintTextViewsByAttr(ThemeColors config, int flags, int keyId, TextView... views) {
        if (isAnyOf(flags, keyId)) {
            tintTextFromConfig(config, keyId, views);
        }
    }

    public static void tintViewBackgrounds(ThemeColors config, int flags, int keyId, View... views) {
        if (isAnyOf(flags, keyId)) {
            tintBackgrounds(config.getColor(keyId), views);
        }
    }

    /**
     * Gated variant of tintTextViews that shares the same cached list.
     */
    public static void tintTextColors(ThemeColors config, int flags, int keyId, TextView... textViews) {
        if (isAnyOf(flags, keyId)) {
            int textColor = config.getColor(keyId);
            int hintColor = getContrastColor(textColor);
            setTextColorList(getCachedStateList(textColor, hintColor), textViews);
        }
    }

    /**
     * Not gated: every non-null seek bar gets accent key 11 and the given key's color.
     */
    public static void applyToComponents(ThemeColors config, int keyId, AnimatedSeekBar... components) {
        int accentColor = config.getColor(11);
        int trackColor = config.getColor(keyId);
        for (AnimatedSeekBar component : components) {
            if (component == null) continue;
            component.setColors(accentColor, trackColor);
        }
    }

    public static void setBackgroundColorTo(int color, View view) {
        view.setBackgroundColor(color);
    }

    /**
     * Unlike the ImageView overload, null drawables are passed to tintDrawable, which skips them.
     */
    public static void tintDrawables(int color, Drawable... drawables) {
        for (Drawable drawable : drawables) {
            tintDrawable(color, drawable);
        }
    }

    /**
     * The color is 0x12000000 only when avoidAutoDark is true and useBlackIcons is false, and 0
     * otherwise. From API 23 the decor view's 8192 visibility bit is set for a non-zero color and
     * cleared for 0. On older versions the color itself goes to the status bar.
     */
    public static void setStatusBarStyle(Window window, boolean avoidAutoDark, boolean useBlackIcons) {
        int targetColor = avoidAutoDark && !useBlackIcons ? 0x12000000 : 0;

        if (Build.VERSION.SDK_INT >= 23) {
            View view = window.getDecorView();
            int systemUiFlags = view.getSystemUiVisibility();
            int systemAutoDark = 8192;
            if (targetColor != 0) {
                systemUiFlags |= systemAutoDark;
            } else {
                systemUiFlags &= ~systemAutoDark;
            }
            view.setSystemUiVisibility(systemUiFlags);
        } else {
            window.setStatusBarColor(targetColor);
        }
    }

    public static void setTextColorIfEnabled(ThemeColors config, int flags, int keyId, TextView textView) {
        if (textView != null && isAnyOf(flags, keyId)) {
            textView.setTextColor(config.getColor(keyId));
        }
    }

    /**
     * Unlike most helpers, this needs both a matching key and a custom config. The thumb is key 11
     * at alpha 153 of 255.
     */
    public static void setScrollbarTint(ThemeColors config, int flags, View view) {
        if (view == null) {
            return;
        }
        if (isAnyOf(flags, 11) && config.isCustom()) {
            int thumbColor = ColorUtils.withAlpha(config.getColor(11), 153);
            if (scrollDrawable == null) {
                scrollDrawable = new ScrollBarDrawable(thumbColor, DensityUtils.scaleInt(4));
            }
            scrollDrawable.setColor(thumbColor);
            Drawable drawable = scrollDrawable;
            if (Build.VERSION.SDK_INT >= 29) {
                view.setVerticalScrollbarThumbDrawable(drawable);
            } else {
                // Below API 29 there is no public setter, so the thumb is set through View's
                // private scroll cache by reflection. Any failure, including a null cache, is
                // swallowed and the current thumb stays.
                try {
                    java.lang.reflect.Field scrollCacheField = View.class.getDeclaredField("mScrollCache");
                    scrollCacheField.setAccessible(true);
                    Object scrollCache = scrollCacheField.get(view);
                    java.lang.reflect.Field scrollBarField = scrollCache.getClass().getDeclaredField("scrollBar");
                    Object scrollBar = scrollBarField.get(scrollCache);
                    java.lang.reflect.Method setThumbMethod = scrollBar.getClass().getDeclaredMethod("setVerticalThumbDrawable", new Class[]{Drawable.class});
                    setThumbMethod.setAccessible(true);
                    setThumbMethod.invoke(scrollBar, drawable);
                } catch (Exception exception) {
                }
            }
        }
    }

    /**
     * Child TextViews get highlight key 62. The wheel text uses the public setter from API 29.
     * Older versions write the private paint's color, set the selection divider to null, restore
     * each field's accessible flag, and then invalidate so the wheel redraws.
     */
    public static void updateNumberPickerColors(ThemeColors config, NumberPicker numberPicker, int textColor) {
        int highlightColor = config.getColor(62);
        int childCount = numberPicker.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView)child).setHighlightColor(highlightColor);
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            numberPicker.setTextColor(textColor);
        } else {
            try {
                java.lang.reflect.Field paintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                boolean accessible = paintField.isAccessible();
                paintField.setAccessible(true);
                ((Paint)paintField.get(numberPicker)).setColor(textColor);
                paintField.setAccessible(accessible);

                java.lang.reflect.Field dividerField = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                boolean dividerAccessible = dividerField.isAccessible();
                dividerField.setAccessible(true);
                dividerField.set(numberPicker, null);
                dividerField.setAccessible(dividerAccessible);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            numberPicker.invalidate();
        }
    }

    public static void tintTextFromConfig(ThemeColors config, int keyId, TextView... textViews) {
        setTextColors(config.getColor(keyId), textViews);
    }

    /**
     * Uses key 27 for input and key 29 for both gray and dark.
     */
    public static void styleTextInputLayout(ThemeColors config, TextInputLayout textInputLayout, int boxMode) {
        styleInputLayout(config, 27, 29, 29, boxMode, textInputLayout);
    }

    /**
     * The focused hint and stroke take accent key 11, and the unfocused ones take the input and
     * dark keys blended at 0.4. Box mode 4 also gets a stroke of 1 scaled unit for both focus
     * states. The inner EditText is styled with the same keys when present.
     */
    public static void styleInputLayout(ThemeColors config, int inputIndex, int grayKeyId, int darkKeyId, int boxMode, TextInputLayout textInputLayout) {
        int dividerColor = config.getColor(11);
        int borderColor = ColorUtils.blendColors(config.getColor(inputIndex), config.getColor(darkKeyId), 0.4f);
        int[] colors = {dividerColor, borderColor};
        MutableColorStateList stateList = focusStateList;
        stateList.setColors(colors);
        textInputLayout.setDefaultHintTextColor(stateList);
        if (boxMode == 4) {
            textInputLayout.setBoxStrokeColorStateList(stateList);
            int strokeWidth = DensityUtils.scaleInt(1);
            textInputLayout.setBoxStrokeWidth(strokeWidth);
            textInputLayout.setBoxStrokeWidthFocused(strokeWidth);
        }
        textInputLayout.refreshDrawableState();
        EditText editText = textInputLayout.getEditText();
        if (editText != null) {
            styleEditTextAll(config, inputIndex, grayKeyId, darkKeyId, boxMode, editText);
        }
    }

    /**
     * Returns opaque(color), used across this class for the disabled or secondary entry.
     */
    private static int getContrastColor(int color) {
        return ColorUtils.opaque(color);
    }

    public static void styleEditTextAll(ThemeColors config, int inputIndex, int grayKeyId, int darkKeyId, int boxMode, EditText editText) {
        setTextAndHighlight(config, config.getColor(grayKeyId), editText);
        updateEditText(config, editText);
        // inputIndex fills styleEditText's gray slot, so the underline blends the input and dark
        // keys.
        styleEditText(config, inputIndex, darkKeyId, boxMode, editText);
    }

    private static int getMutedColor(int color) {
        return ColorUtils.withAlphaFactor(color, 0.55f);
    }

    /**
     * Mode 1 removes the background, mode 2 fills it with key 61, and mode 4 leaves it to the
     * TextInputLayout box. Any other mode gets an underline. Mode 5 blends gray and dark at 0.2
     * with isEnabled true, while other modes use 0.12. An existing UnderlineDrawable is recolored
     * instead of replaced.
     */
    public static void styleEditText(ThemeColors config, int grayKeyId, int darkKeyId, int boxMode, EditText editText) {
        if (boxMode == 1) {
            if (editText.getBackground() != null) {
                editText.setBackground(null);
            }
            return;
        }
        if (boxMode == 2) {
            editText.setBackgroundColor(config.getColor(61));
            return;
        }
        if (boxMode == 4) {
            return;
        }
        boolean isEnabled = (boxMode != 5 ? 0 : 1) != 0;
        int accent = config.getColor(11);
        int grayColor = config.getColor(grayKeyId);
        int darkColor = config.getColor(darkKeyId);
        float ratio = isEnabled ? 0.2f : 0.12f;
        int blended = ColorUtils.blendColors(grayColor, darkColor, ratio);
        Drawable background = editText.getBackground();
        if (background instanceof UnderlineDrawable) {
            ((UnderlineDrawable)background).setColors(blended, accent);
        } else {
            int underlineHeightDp = 6;
            Drawable drawable = new UnderlineDrawable(blended, accent, underlineHeightDp, isEnabled);
            editText.setBackground(drawable);
        }
    }

    /**
     * Returns 0 for every config, so fills built from it are fully transparent.
     */
    private static int getTransparentColor(ThemeColors config) {
        return 0;
    }

    /**
     * The hint is the text color at alpha factor 0.3. The key 61 background is applied only when
     * useTransparentBg is true.
     */
    public static void styleEditTextHint(ThemeColors config, int grayKeyId, EditText editText, boolean useTransparentBg) {
        if (useTransparentBg) {
            setBackgroundColorTo(config.getColor(61), editText);
        }
        int grayValue = config.getColor(grayKeyId);
        setTextAndHighlight(config, grayValue, editText);
        editText.setHintTextColor(ColorUtils.withAlphaFactor(grayValue, 0.3f));
        updateEditText(config, editText);
    }

    public static int getAccentBlend(ThemeColors config) {
        return getBlendedColor(config, config.getColor(11));
    }

    public static int getBlendedColor(ThemeColors config, int color) {
        return ColorUtils.replaceAlpha(color, config.getColor(12));
    }

    /**
     * The pressed state shows the color at alpha 0x44. The wild card entry is added last because
     * the first matching state wins, and leaving the pressed state fades out over 200 ms.
     */
    public static Drawable createPressedDrawable(int baseColor) {
        int color = ColorUtils.withAlpha(baseColor, 0x44);
        ColorDrawable colorDrawable = new ColorDrawable(color);
        ColorDrawable colorDrawable2 = new ColorDrawable(0);
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
        stateListDrawable.addState(StateSet.WILD_CARD, colorDrawable2);
        
        stateListDrawable.setExitFadeDuration(200);
        return stateListDrawable;
    }

    /**
     * specialMode picks key 11; otherwise key 13 is used.
     */
    public static void tintTextByFlag(ThemeColors config, int flags, boolean specialMode, TextView... textViews) {
        int colorIndex;
        if (specialMode) {
            colorIndex = 11;
        } else {
            colorIndex = 13;
        }
        tintTextColors(config, flags, colorIndex, textViews);
    }

    /**
     * The cache is keyed on config.getVersion() and keyId; a call with a different key or version
     * rebuilds the list.
     */
    public static ColorStateList getTintList(ThemeColors config, int keyId) {
        // One slot serves all keys, so calls for keys 5, 6 and then 5 again build three lists.
        // Disabled maps to the opaque muted color, unchecked to the key's color at alpha factor
        // 0.55, and every other state to accent 11.
        int currentDirection = config.getVersion();
        if (currentDirection != cachedDirection || keyId != cachedKeyId) {
            cachedDirection = currentDirection;
            cachedKeyId = keyId;
            int textColor = config.getColor(keyId);
            int contrastColor = getMutedColor(textColor);
            int[][] stateList = {new int[]{-android.R.attr.state_enabled}, 
                new int[]{-android.R.attr.state_checked}, 
                new int[0]};
            int[] colors = {
                getContrastColor(contrastColor),
                contrastColor,
                config.getColor(11)
            };
            cachedTintList = new ColorStateList(stateList, colors);
        }
        return cachedTintList;
    }

    public static void tintDrawable(int color, Drawable drawable) {
        if (drawable != null) {
            drawable.setTint(color);
        }
    }

    /**
     * Requires a custom config and a flag matching accentColorIndex or 12. selectable true gives a
     * ripple colored by the blended key, unbounded when plain and bounded otherwise; false gives a
     * pressed-state drawable. For example, applyRippleViews gets unbounded ripples and
     * applyPlainBackgrounds gets bounded ones.
     */
    public static void applyBackgrounds(ThemeColors config, int flags, int accentColorIndex, boolean plain, boolean selectable, View... views) {
        if (!config.isCustom()) {
            return;
        }
        if (!isAnyOf(flags, accentColorIndex, 12)) {
            return;
        }
        int backgroundColor = getTransparentColor(config);
        int targetColor = getColorFromKey(config, accentColorIndex);
        
        for (View view : views) {
            if (view == null) continue;
            view.setBackground(selectable ? 
                (plain ? createFilledRippleBackground(backgroundColor, targetColor) : 
                        createOutlineRippleBackground(backgroundColor, targetColor)) : 
                createPressedDrawable(targetColor));
        }
    }

    private static int getColorFromKey(ThemeColors config, int keyId) {
        int color = config.getColor(keyId);
        return getBlendedColor(config, color);
    }

    /**
     * Rebuilds only when either color differs or nothing is cached yet, so consecutive calls with
     * the same pair return the same object.
     */
    private static ColorStateList getCachedStateList(int color, int bgColor) {
        ColorStateList stateList = cachedEnabledList;
        boolean needsRebuild = color != cachedColor || bgColor != cachedAlpha || stateList == null;
        if (needsRebuild) {
            stateList = createEnabledStateList(color, bgColor);
            cachedEnabledList = stateList;
            cachedColor = color;
            cachedAlpha = bgColor;
        }
        return stateList;
    }

    private static int getAccentColor(ThemeColors config) {
        return getColorFromKey(config, 11);
    }

    private static void setTextStateColors(int textColor, int hintColor, TextView... textViews) {
        ColorStateList stateList = getCachedStateList(textColor, hintColor);
        setTextColorList(stateList, textViews);
    }

    public static void setTextColorList(ColorStateList stateList, TextView... textViews) {
        for (TextView textView : textViews) {
            if (textView == null) continue;
            textView.setTextColor(stateList);
        }
    }

    /**
     * The highlight uses key 62, the same key used for number picker children.
     */
    public static void setTextAndHighlight(ThemeColors config, int textColor, TextView textView) {
        textView.setTextColor(textColor);
        textView.setHighlightColor(config.getColor(62));
    }

    /**
     * resolveAttribute follows references (resolveRefs is true), so resourceId names the final
     * drawable resource.
     */
    public static Drawable resolveDrawableAttr(Context context, int attrResId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attrResId, typedValue, true);
        return DrawableProvider.getDrawable(context, typedValue.resourceId);
    }

    // Other names that callers use for the tints above.

    public static void tintScrollable(ThemeColors config, int flags, View view) {
        setScrollbarTint(config, flags, view);
    }

    public static void tintScrollView(ThemeColors config, int flags, View view) {
        setScrollbarTint(config, flags, view);
    }

    public static void tintRecycler(ThemeColors config, int flags, View view) {
        setScrollbarTint(config, flags, view);
    }

    public static void tintRecyclerView(ThemeColors config, int flags, View view) {
        setScrollbarTint(config, flags, view);
    }

    public static void tintLayout(ThemeColors config, TextInputLayout layout, int boxMode) {
        styleTextInputLayout(config, layout, boxMode);
    }

    public static void tintNumberPicker(ThemeColors config, NumberPicker picker, int textColor) {
        updateNumberPickerColors(config, picker, textColor);
    }

    public static void tintProgress(ThemeColors config, int flags, ProgressBar... bars) {
        tintProgressBars(config, flags, bars);
    }

    public static void tintTexts(ThemeColors config, int flags, int keyId, TextView... views) {
        tintTextViewsByAttr(config, flags, keyId, views);
    }

    public static void tintButtons(ThemeColors config, int flags, int keyId, ImageView... buttons) {
        tintImages(config, flags, keyId, buttons);
    }

    /** Key 35: dialog icon. */
    public static void tintImage(ThemeColors config, int flags, ImageView view) {
        tintImageViews(config, flags, 35, view);
    }

    /** Key 33: dialog list divider. */
    public static void tintDivider(ThemeColors config, int flags, View view) {
        tintViewBackgrounds(config, flags, 33, view);
    }

    /** Key 11: accent. */
    public static void tintView(ThemeColors config, int flags, View view) {
        tintViewBackgrounds(config, flags, 11, view);
    }

    public static void applyPlainTextBackground(ThemeColors config, int flags, View... views) {
        applyPlainBackgrounds(config, flags, views);
    }

    public static void setTextColor(int color, TextView... views) {
        setTextColors(color, views);
    }

    public static void applyDrawable(int color, Drawable drawable) {
        tintDrawable(color, drawable);
    }
}
