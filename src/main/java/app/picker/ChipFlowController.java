/*
 * Shows list items as chips inside a flow layout and reports clicks and long clicks by item
 * serial. attach must run first; until then addChip, setChips and removeChip return without doing
 * anything. The chips list acts as a pool: addChip treats the entry at the current child count as
 * the next free chip, and removeChip moves a removed chip to the end of the pool so it can be
 * reused. Each layout change first starts a transition on the flow layout's parent. A long click
 * fades the chip out before the listener is told.
 */
package app.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import app.music.ui.LayoutIds;

import app.diff.ThemeColors;
import app.diff.ThemeTints;

import app.util.ColorUtils;
import app.util.DensityUtils;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mr.dzianis.music_player.App;
import mr.dzianis.music_player.ui.DFlowLayout;
import mr.dzianis.music_player.ui.chip.DChip;

public class ChipFlowController implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Every chip created since the last setChips, shown or not, in the order that decides which
	 * one addChip reuses; set only by setChips.
	 */
	private List chips;
	private DFlowLayout flowLayout;
	private ChipListener listener;
	/**
	 * Built on first use and then shared by every chip.
	 */
	private ViewOutlineProvider outlineProvider;
	/**
	 * The flow layout's parent, on which a transition starts before each add or remove.
	 */
	private ViewGroup parentView;

	public interface ChipListener {

		void onChipClick(int serial);

		void onChipLongClick(int serial);

	}

	static ChipListener getListener(ChipFlowController controller) {
		return controller.listener;
	}

	/**
	 * The chip is added to the pool here, so callers must only add it to the layout.
	 */
	private DChip createChip(LayoutInflater layoutInflater, ThemeColors themeColors) {
		DChip chip = (DChip) layoutInflater.inflate(LayoutIds.chip, null);
		this.chips.add(chip);
		bindChip(themeColors, -1, chip);
		if (this.outlineProvider == null) {
			this.outlineProvider = ViewUtils.roundedOutline (DensityUtils.scaleInt (8));
		}
		chip.setOutlineProvider(this.outlineProvider);
		chip.setClipToOutline(true);
		chip.setOnClickListener(this);
		chip.setOnLongClickListener(this);
		return chip;
	}

	private void bindChip(ThemeColors theme, int variant, DChip chip) {
		ThemeTints.setTextColorIfEnabled(theme, variant, 28, chip);
		ThemeTints.applyPlainBackgrounds (theme, variant, chip);
		chip.setChipColor(ColorUtils.withAlpha(theme.getColor(11), 33));
	}

	public void addChip(ListItem item) {
		if (this.flowLayout == null) {
			return;
		}
		// The child count doubles as the pool index of the next free chip: with 3 chips shown and
		// 5 in the pool, chip 3 is reused; with 3 in the pool, a new one is inflated.
		int i = this.flowLayout.getChildCount();
		DChip view = null;
		// Reuse a previously created chip when one is available
		if (i < this.chips.size()) {
			view = (DChip) this.chips.get(i);
		} else {
			view = createChip(LayoutInflater.from(this.flowLayout.getContext()), App.instance().getAppState().getThemeColors());
		}
		view.setChipContent(item.serial, (CharSequence) item.value);
		// A chip removed after a long click was faded to zero alpha, so a reused chip has to be
		// made opaque again.
		view.setAlpha(1.0f);
		ViewUtils.applyTransition(this.parentView, 0);
		this.flowLayout.addView(view);
	}

	public void attach(DFlowLayout flowLayout, ChipListener chipListener) {
		this.flowLayout = flowLayout;
		this.parentView = (ViewGroup) flowLayout.getParent();
		flowLayout.setItemSpacing(DensityUtils.scaleInt(4));
		flowLayout.setGravity(8388611);
		this.listener = chipListener;
	}

	public void setChips(List list) {
		if (this.flowLayout == null) {
			return;
		}
		// Builds a fresh pool sized to the list; createChip appends each new chip to it, and the
		// loop appends the same chip to the layout.
		this.chips = new ArrayList(list.size());
		LayoutInflater layoutInflater = LayoutInflater.from(this.flowLayout.getContext());
		ThemeColors themeColors = App.instance().getAppState().getThemeColors();
		ViewUtils.applyTransition(this.parentView, 0);
		for (int i = 0;i < list.size();i ++) {
			ListItem item = (ListItem) list.get(i);
			DChip createChip = createChip(layoutInflater, themeColors);
			createChip.setChipContent(item.serial, (CharSequence) item.value);
			this.flowLayout.addView(createChip);
		}
	}

	public void removeChip(ListItem item) {
		DFlowLayout dFlowLayout = this.flowLayout;
		if (dFlowLayout == null) {
			return;
		}
		// Finds the pool index of the chip whose id equals the item's serial.
		int i = item.serial;
		int i2 = -1;
		int index = 0;
		while (true) {
			if (index >= this.chips.size()) {
				break;
			} else if (((DChip) this.chips.get(index)).getChipId() == i) {
				i2 = index;
				break;
			} else {
				index++;
			}
		}
		// No chip carries this serial, so nothing changes.
		if (i2 < 0) {
			return;
		}
		// Move the chip to the end of the pool so it can be reused
		List list = this.chips;
		list.add((DChip) list.remove(i2));
		ViewUtils.applyTransition(this.parentView, 0);
		int childCount = dFlowLayout.getChildCount();
		// Fast path for when the pool index still matches the child position.
		if (i2 < childCount && ((DChip) dFlowLayout.getChildAt(i2)).getChipId() == i) {
			dFlowLayout.removeViewAt(i2);
			return;
		}
		// Otherwise search the shown chips from the end
		while (true) {
			int lastIndex = childCount - 1;
			// When no shown chip has the serial, the loop ends without removing anything; with
			// childCount 3 it checks children 2, 1 and then 0.
			if (childCount <= 0) {
				return;
			}
			if (((DChip) dFlowLayout.getChildAt(lastIndex)).getChipId() == i) {
				dFlowLayout.removeViewAt(lastIndex);
				return;
			}
			childCount = lastIndex;
		}
	}

	@Override
	public void onClick(View view) {
		ChipListener chipListener = this.listener;
		if (chipListener != null) {
			chipListener.onChipClick(((DChip) view).getChipId());
		}
	}

	@Override
	public boolean onLongClick(final View view) {
		// Fades the chip out over 111 ms and reports the long click only when the fade ends, to
		// whichever listener is set at that moment.
		view.animate().setDuration(111L).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				if (ChipFlowController.getListener(ChipFlowController.this) != null) {
					ChipFlowController.getListener(ChipFlowController.this).onChipLongClick(((DChip) view).getChipId());
				}
			}
		});
		// Returning true consumes the long click, so no ordinary click follows it.
		return true;
	}

	/**
	 * Does nothing until a pool exists; the variant is passed on to the same binding that new
	 * chips get with variant -1.
	 */
	public void rebindChips(ThemeColors themeColors, int i) {
		List list = this.chips;
		if (list == null) {
			return;
		}
		Iterator it = list.iterator();
		while (it.hasNext()) {
			bindChip(themeColors, i, (DChip) it.next());
		}
	}
}
