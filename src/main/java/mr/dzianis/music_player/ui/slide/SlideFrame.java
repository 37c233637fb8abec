/*
 * A full-size frame that starts hidden and is moved vertically by forcing its top edge to a
 * tracked offset. showAt stores the anchor view and a starting offset, registers for theme updates
 * and makes the frame visible. slideTo and animateTo run a shared animator from the current top to
 * a target top; each update rewrites the offset and reapplies it. When a run ends without being
 * cancelled, the latest stored end action is posted. Theme callbacks recolor the frame, header and
 * action button, and all touches on the frame are consumed.
 */
package mr.dzianis.music_player.ui.slide;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.view.ViewCompat;

import app.diff.ThemeColors;
import app.diff.ThemeManager;
import app.diff.ThemeTints;
import app.music.ui.ViewIds;

import mr.dzianis.music_player.App;

public abstract class SlideFrame extends FrameLayout implements ThemeManager.ThemeListener
{
	/**
	 * One animator serves both slideTo and animateTo, so a new call retargets the same instance.
	 */
	private ValueAnimator animator;
	private View anchorView;
	/**
	 * Each slideTo or animateTo call replaces this, so only the most recent call's action can run.
	 */
	private Runnable endAction;
	/**
	 * The wanted top edge in the parent's coordinates, reapplied after every animation frame and
	 * layout pass.
	 */
	private int offset;
	private boolean closing = false;
	protected View contentView;
	protected View headerView;
	protected ImageButton actionButton;
	/** The panels' names: the content's root and its close button (the header's action button). */
	protected View rootView, closeView;

	public SlideFrame(Context context)
	{
		super(context);
		setLayoutParams(new LayoutParams(-1, -1));
		setVisibility(View.GONE);
		setWillNotDraw(true);
		initAnimator();
	}

	private void postEndAction()
	{
		// Posting with a 1 ms delay runs the action on the UI thread after the animator callback
		// has returned.
		if (endAction != null) { postDelayed(endAction, 1); }
	}

	private void initAnimator()
	{
		animator = new ValueAnimator();
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				offset = (Integer) animation.getAnimatedValue();
				applyOffset();
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			// Reset at each start, so a cancel only suppresses the end action of the run it
			// interrupted.
			private boolean cancelled;

			@Override
			public void onAnimationEnd(Animator animation)
			{
				if (!cancelled) { postEndAction(); }
			}

			@Override
			public void onAnimationCancel(Animator animation)
			{
				cancelled = true;
			}

			@Override
			public void onAnimationStart(Animator animation)
			{
				cancelled = false;
			}
		});
	}

	private void applyOffset()
	{
		// offsetTopAndBottom takes a delta, so subtracting the current top lands it exactly on
		// offset: top 0 with offset -500 shifts by -500.
		ViewCompat.offsetTopAndBottom(this, offset - getTop());
		// anchorView is dereferenced here; showAt sets it before making the frame visible.
		anchorView.postInvalidateOnAnimation();
	}

	protected void findViews()
	{
		headerView = contentView.findViewById(ViewIds.header);
		actionButton = (ImageButton) contentView.findViewById(ViewIds.action_button);
		rootView = contentView;
		closeView = actionButton;
	}

	public void showAt(View parent, int topOffset)
	{
		anchorView = parent;
		offset = topOffset;
		App.instance().getAppState().addListener(this);
		applyOffset();
		setVisibility(View.VISIBLE);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// A layout pass puts the frame back at its laid-out top, so the offset is reapplied
		// afterwards.
		applyOffset();
	}

	public void slideTo(Runnable action, int dstY, boolean animated)
	{
		endAction = action;
		if (animated)
		{
			animator.setIntValues(getTop(), dstY);
			// Duration shrinks with the fraction of the distance already covered: top -200 towards
			// -800 gives 333 × (1 − 0.25) ≈ 249 ms.
			animator.setDuration((long) (333 * (1 - Math.abs((float) getTop() / dstY))));
			animator.start();
		}
		else
		{
			offset = dstY;
			postEndAction();
		}
	}

	public void animateTo(Runnable action, int dstY)
	{
		endAction = action;
		animator.setIntValues(getTop(), dstY);
		animator.setDuration(333L);
		animator.start();
	}

	public void markClosing()
	{
		closing = true;
		App.instance().getAppState().removeListener(this);
	}

	@Override
	public void onThemeChanged(ThemeColors theme, int resId, int phase)
	{
		// Each tint group recolors its own target, and an exact resId match returns early so later
		// groups are skipped.
		if (ThemeTints.isAnyOf(resId, 51)) { setBackgroundColor(theme.getColor(51)); if (resId == 51) { return; } }
		if (ThemeTints.isAnyOf(resId, 52))
		{
			if (headerView != null) { headerView.setBackgroundColor(theme.getColor(52)); }
			if (resId == 52) { return; }
		}
		ThemeTints.tintImages(theme, resId, 54, actionButton);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true keeps touches from reaching views beneath the panel.
		return true;
	}
}
