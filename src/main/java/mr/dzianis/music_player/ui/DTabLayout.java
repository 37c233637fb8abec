/*
 * Fixes the requested tab width at 99 dp. After each measure pass it writes that width into the
 * Material TabLayout's private requested minimum and maximum tab width fields through reflection.
 * It then calls the private updateTabViews(true) so the tabs pick the width up. The reflective
 * handles are looked up once, from the constructor.
 */
package mr.dzianis.music_player.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.util.DensityUtils;

public class DTabLayout extends TabLayout {
    private int maxTabWidth;
    private Field minTabWidthField;
    private Field maxTabWidthField;
    private Method updateTabViewsMethod;

    public DTabLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initReflection();
    }

    private void applyTabWidth(int width) {
        // The same value goes into both fields, so minimum and maximum match.
        var maxWidth = maxTabWidth;
        try {
            minTabWidthField.set(this, maxWidth);
            maxTabWidthField.set(this, maxWidth);
        } catch (IllegalAccessException ignored) {

        }
    }

    private void forceUpdateTabViews() {
        try {
            // Failures are swallowed, which leaves the tabs at their previous widths.
            updateTabViewsMethod.invoke(this, Boolean.TRUE);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure on every pass.
        applyTabWidth(getMeasuredWidth());
        forceUpdateTabViews();
    }

    private int dpToPx(int dp) {
        // 99 dp at density 3 gives 297 px.
        return Math.round(DensityUtils.getDensity() * dp);
    }

    private void initReflection() {
        try {
            // Looked up on TabLayout.class, where these members are declared; the names must match
            // the library's private members.
            minTabWidthField = TabLayout.class
                    .getDeclaredField("requestedTabMinWidth");
            minTabWidthField.setAccessible(true);
            maxTabWidthField = TabLayout.class
                    .getDeclaredField("requestedTabMaxWidth");
            maxTabWidthField.setAccessible(true);
            updateTabViewsMethod = TabLayout.class
                    .getDeclaredMethod("updateTabViews", boolean.class);
            updateTabViewsMethod.setAccessible(true);
        } catch (Throwable ignored) {
        }
        maxTabWidth = dpToPx(99);
    }

}
