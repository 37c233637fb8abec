/*
 * A FrameLayout that records the top and bottom system window insets each time they are
 * dispatched, and adds or removes slide panels as full-size children. FrameLayout draws later
 * children above earlier ones, so an added panel covers the views before it.
 */
package layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import mr.dzianis.music_player.ui.slide.SlidePanel;

/**
 * The main screen's root: it keeps the system bars' insets and hosts the slide panels over its
 * other children.
 */
public class MainLayout extends FrameLayout {

    private int insetTop, insetBottom;

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // Both stay 0 until the first insets arrive; the insets are then passed on unchanged.
        insetTop = insets.getSystemWindowInsetTop();
        insetBottom = insets.getSystemWindowInsetBottom();
        return super.onApplyWindowInsets(insets);
    }

    public int getInsetTop() {
        return insetTop;
    }

    public int getInsetBottom() {
        return insetBottom;
    }

    public void attachPanel(SlidePanel panel) {
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void detachPanel(SlidePanel panel) {
        removeView(panel);
    }
}
