/*
 * Keeps a stack of open panels and drives their slide-in and slide-out. pushPanel builds a panel
 * from a numeric id, attaches it one layout height above its resting place, then animates it down
 * after the first pre-draw. Pop, remove and removeAll mark panels closing and slide them back up,
 * detaching each in the animation's end action. Back presses pop the top panel unless it blocks,
 * and lifecycle and inset changes are forwarded to every stacked panel.
 */
package mr.dzianis.music_player.ui.slide;

import android.os.Bundle;

import app.music.ui.EqualizerPanel;
import app.music.ui.FragmentPanel;
import app.model.ObjectStack;
import layout.MainLayout;
import app.util.UiUtils;
import app.util.ViewUtils;

import java.util.Iterator;

import mr.dzianis.music_player.ActivityMain;
import mr.dzianis.music_player.PlaylistFragment;

public class SlidePanelManager
{
	private final ActivityMain activity;
	private final MainLayout layout;
	private final ObjectStack panels;

	public SlidePanelManager(ActivityMain activity, MainLayout layout)
	{
		this.activity = activity;
		this.layout = layout;
		this.panels = new ObjectStack(3);
	}

	private void closePanel(SlidePanel panel, boolean refreshUi)
	{
		closePanel(panel, refreshUi, true);
	}

	private void closePanel(SlidePanel panel, boolean refreshUi, boolean animate)
	{
		if (panel != null)
		{
			panel.markClosing();
			// The target matches pushPanel's start position, so the panel leaves fully above the
			// layout before removePanelView detaches it.
			panel.slideTo(() -> removePanelView(panel), -layout.getHeight() + layout.getPaddingTop(), animate);
		}
		UiUtils.hideKeyboard(activity);
		if (refreshUi) { activity.refreshUi(false); }
	}

	private void removePanelView(SlidePanel panel)
	{
		layout.detachPanel(panel);
		panel.resetIdle();
	}

	private static void showPanelAt(SlidePanel panel, int offset)
	{
		panel.animateTo(panel::onPanelHidden, offset);
	}

	private SlidePanel createPanel(int panelId, Bundle args)
	{
		switch (panelId)
		{
		case 0:
			// Any construction failure is swallowed and turns into null, which pushPanel treats as
			// nothing to show.
			try { return new FragmentPanel(activity, args); } catch (Throwable ignore) {}
			return null;
		case 1:
			try { return new PlaylistFragment(activity, args); } catch (Throwable ignore) {}
			return null;
		case 2:
			try { return new EqualizerPanel(activity, args); } catch (Throwable ignore) {}
			return null;
		default: return null;
		}
	}

	public void removeAll(boolean refreshUi)
	{
		while (!panels.isEmpty())
		{
			// Panels close without animation and without a refresh each, then the UI refreshes
			// once below.
			closePanel((SlidePanel) panels.pop(), false, false);
		}
		if (refreshUi) { activity.refreshUi(false); }
	}

	public void removePanel(SlidePanel slidePanel)
	{
		// Searches from the top of the stack down, and only the topmost match is removed.
		for (int i = panels.size(); i-- > 0;)
		{
			if ((SlidePanel) panels.get(i) == slidePanel)
			{
				closePanel((SlidePanel) panels.remove(i), true);
				break;
			}
		}
		// Runs even when the panel was not found in the stack.
		activity.refreshUi(false);
	}

	public void popPanel()
	{
		if (panels.isEmpty()) { return; }
		SlidePanel slidePanel = (SlidePanel) panels.pop();
		closePanel(slidePanel, true);
	}

	public void pushPanel(int panelId, Bundle args)
	{
		SlidePanel slidePanel = createPanel(panelId, args);
		if (slidePanel == null) { return; }
		slidePanel.applyInsets(layout.getInsetTop(), layout.getInsetBottom());
		slidePanel.setSlidePanel(this);
		panels.push(slidePanel);
		UiUtils.hideKeyboard(activity);
		layout.attachPanel(slidePanel);
		slidePanel.onPanelAttached();
		final int offset = layout.getPaddingTop();
		// Starts off-screen above: height 1000 with top padding 50 puts the top at -950.
		slidePanel.showAt(layout, -layout.getHeight() + offset);
		// Waiting for pre-draw ensures the panel is laid out before it animates down to the
		// padding offset.
		ViewUtils.runOnPreDraw(slidePanel, () -> showPanelAt(slidePanel, offset));
	}

	public boolean handleBack()
	{
		if (hasPanels())
		{
			// A blocking top panel still consumes the back press but stays open.
			if (!((SlidePanel) panels.peek()).isBlocking()) { popPanel(); }
			return true;
		}
		else { return false; }
	}

	public boolean hasPanels()
	{
		return panels.size() > 0;
	}

	public void destroy()
	{
		while (!panels.isEmpty())
		{
			// Unlike removeAll, this neither animates nor detaches; it only marks each panel
			// closing and resets its idle flag.
			SlidePanel panel = (SlidePanel) panels.pop();
			if (panel != null)
			{
				panel.markClosing();
				panel.resetIdle();
			}
		}
	}

	public void onResume()
	{
		Iterator iterator = panels.iterator();
		while (iterator.hasNext())
		{
			((SlidePanel) iterator.next()).markIdle();
		}
	}

	public void onPause()
	{
		Iterator iterator = panels.iterator();
		while (iterator.hasNext())
		{
			((SlidePanel) iterator.next()).markBusy();
		}
	}

	public void setInsets(int top, int bottom)
	{
		// Forwards to every stacked panel so that new insets reach panels that are already open.
		for (int i = panels.size(); i-- > 0;)
		{
			((SlidePanel) panels.get(i)).applyInsets(top, bottom);
		}
	}
}
