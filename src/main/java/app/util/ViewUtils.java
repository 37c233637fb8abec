/*
 * Static helpers for Android views: a shake animator, hit testing in screen coordinates, one-shot
 * layout and pre-draw callbacks, cached transitions, rounded outlines, read-only toggling of text
 * views, and null-tolerant bulk setters. The two transition sets live in static fields, are built
 * on first use and are then reused by every call. setReadOnly keeps a view's key listener in a
 * view tag, so a later call with false can put it back. BlinkEffect builds its alpha animation
 * once and reuses it on each start.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.graphics.Outline;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import app.music.ui.DrawableIds;
import app.music.ui.ViewIds;

public abstract class ViewUtils {

    public static ObjectAnimator shakeAnimator(View view, int distance) {
        // The keyframes swing by f twice, then by 60% and 24% of f, and end at 0 so the view
        // returns to rest. For example, f = 10 gives 0, 10, -10, 10, -10, 6, -6, 2.4, -2.4, 0. The
        // caller must start the returned animator.
        float f = DensityUtils.scaleToPx(distance);
        return ObjectAnimator.ofFloat(
                view,
                "translationY",
                0f,
                +f,
                -f,
                +f,
                -f,
                +f * 0.60f,
                -f * 0.60f,
                +f * 0.24f,
                -f * 0.24f,
                0f
        );
    }

    public static int getStateIconRes(int state)
    {
        // Any state other than 2 gets the default icon, so unknown values behave like state 1.
        switch(state)
        {
            case 1:

                return DrawableIds.iconStateDefault;
            case 2:

                return DrawableIds.iconStateAlternate;
        }

        return DrawableIds.iconStateDefault;
    }

    public static int[] getScreenLocation(@NonNull View view)
    {
        int [] point = new int[]{0,0};

        view.getLocationOnScreen(point);

        return point;
    }

    public static boolean isPointInView(View view, float x, float y)
    {
        if(view == null || view.getVisibility() != View.VISIBLE) return false;

        int [] point = getScreenLocation(view);

        // x and y must be raw screen coordinates, because the bounds come from
        // getLocationOnScreen. The right and bottom edges are exclusive, so a view at x 100 with
        // width 50 covers x 100 to 149.
        return x >= point[0] && x < point[0] + view.getWidth() && y >= point[1] && y < point[1] + view.getHeight();
    }

    public static boolean isVisible(View view)
    {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void runOnLayout(@NonNull View view, Runnable runnable)
    {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // Width 0 means layout has not produced a size yet. The listener then stays
                // registered for a later pass, and the runnable runs once, on the first pass with
                // a width.
                if(view.getWidth() == 0) return;

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                runnable.run();
            }
        });
    }

    public static void runOnPreDraw(@NonNull View view, Runnable runnable)
    {
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so it fires only once.
                view.getViewTreeObserver().removeOnPreDrawListener(this);

                // Posting with 1 ms delay runs the runnable after this callback instead of inside
                // the pre-draw pass.
                view.postDelayed(runnable, 1);

                // Returning false cancels the current draw.
                return false;
            }
        });
    }

    private static TransitionSet basicTransition, fullTransition;

    public static void applyTransition(@NonNull ViewGroup viewGroup, int type)
    {
        TransitionSet transitionSet;

        // Type 0 both fades and animates bounds; any other value only fades. Call this before
        // changing the children, so the transition records their start state.
        if(type == 0)
        {
            if(fullTransition == null) fullTransition = new TransitionSet().addTransition(new Fade()).addTransition(new ChangeBounds());

            transitionSet = fullTransition;
        }
        else
        {
           if(basicTransition == null) basicTransition = new TransitionSet().addTransition(new Fade());

            transitionSet = basicTransition;
        }

        TransitionManager.beginDelayedTransition(viewGroup, transitionSet);
    }

    public static ViewOutlineProvider roundedOutline(final float radius)
    {
        return new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is rebuilt from the view's current size each time it is queried, so
                // it follows resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        };
    }

    public static void setReadOnly(boolean readOnly, TextView... views)
    {
        for(TextView textView : views)
        {
            textView.setCursorVisible(!readOnly);
            // The text stays selectable in both modes; only editing and the cursor are toggled.
            textView.setTextIsSelectable(true);

            if(readOnly)
            {
                // The listener is saved only when non-null, so a second read-only call does not
                // overwrite the saved listener with null.
                if(textView.getKeyListener() != null) textView.setTag(ViewIds.keyListenerTag, textView.getKeyListener());
                textView.setKeyListener(null);
            }
            else
            {
                Object keyListener = textView.getTag(ViewIds.keyListenerTag);

                // If nothing was saved, the current listener is left unchanged.
                if(keyListener instanceof KeyListener) textView.setKeyListener((KeyListener) keyListener);
            }
        }
    }

    public static View findChildOfType(ViewGroup viewGroup, Class viewClass)
    {
        View view;

        for(int i = 0; i < viewGroup.getChildCount(); i++)
        {
            view = viewGroup.getChildAt(i);

            // Only direct children are checked; the first match is returned, or null if none
            // matches.
            if(viewClass.isInstance(view)) return (View) viewClass.cast(view);
        }

        return null;
    }

    public static String getTextString(@NonNull EditText editText)
    {
        Editable editable = editText.getText();

        return editable != null ? editable.toString() : "";
    }

    public static String getTrimmedText(@NonNull EditText editText)
    {
        return getTextString(editText).trim();
    }

    public static void setViewsEnabled(boolean enabled, View... views)
    {
        for(View view : views)
        {
            if(view != null) view.setEnabled(enabled);
        }
    }

    public static void setViewsVisibility(int visibility, View... views)
    {
        for(View view : views)
        {
            if(view != null) view.setVisibility(visibility);
        }
    }

    public static void setViewsAlpha(float alpha, View... views)
    {
        for(View view : views)
        {
            if(view != null) view.setAlpha(alpha);
        }
    }

    public static class BlinkEffect
    {
        private final long duration;
        private final int repeatCount;

        private Animation animation;

        public BlinkEffect(long duration, int repeatCount)
        {
            this.duration = duration;
            this.repeatCount = repeatCount;
        }

        public void startBlink(View view)
        {
            if(animation == null)
            {
                // The animation is built on the first call from the values given at construction
                // and then shared by every view passed in. REVERSE makes each repeat fade back
                // from 1 to 0.1.
                animation = new AlphaAnimation(0.1f, 1f);
                animation.setDuration(duration);
                animation.setRepeatMode(Animation.REVERSE);
                animation.setRepeatCount(repeatCount);
            }

            // Clearing first stops a running blink, so the shared animation restarts from its
            // beginning.
            view.clearAnimation();
            view.startAnimation(animation);
        }
    }
}
