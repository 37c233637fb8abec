/*
 * Base panel that the manager stacks. It inflates a content layout into the frame, pads it for
 * system insets and keeps a link back to the manager so the panel can remove itself. It also holds
 * an idle flag, which the manager sets on resume and clears on pause and hide.
 */
package mr.dzianis.music_player.ui.slide;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import app.music.ui.ViewIds;

import mr.dzianis.music_player.ActivityMain;

public abstract class SlidePanel extends SlideFrame
{
	public final ActivityMain activity;
	private boolean idle = true;
	protected SlidePanelManager slidePanel = null;

	public SlidePanel(ActivityMain activity)
	{
		super(activity);
		this.activity = activity;
	}

	public void applyInsets(int top, int bottom)
	{
		if (contentView != null)
		{
			// Only the header takes the top inset, with its other padding set to zero; the content
			// keeps its other sides and gets the bottom inset.
			View headerView = contentView.findViewById(ViewIds.header);
			if (headerView != null) { headerView.setPadding(0, top, 0, 0); }
			contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), bottom);
		}
	}

	protected void requestRemove()
	{
		// Requires setSlidePanel to have run first, which pushPanel does before attaching.
		slidePanel.removePanel(this);
	}

	protected void setContentLayout(int layoutId)
	{
		contentView = LayoutInflater.from(activity).inflate(layoutId, null);
		addView(contentView);
		// findViews reads contentView, so it must follow the inflation.
		findViews();
	}

	public void onPanelHidden()
	{
		// The manager runs this as the end action of the opening animation.
		markBusy();
	}

	/**
	 * Runs once the manager has attached the panel to the layout.
	 */
	public void onPanelAttached()
	{
	}

	public boolean isBlocking()
	{
		return false;
	}

	public void resetIdle()
	{
		if (!idle) { markIdle(); }
	}

	public void markIdle()
	{
		idle = true;
	}

	public void markBusy()
	{
		idle = false;
	}

	public Activity getActivity()
	{
		return activity;
	}

	void setSlidePanel(SlidePanelManager slidePanel)
	{
		this.slidePanel = slidePanel;
	}
}
