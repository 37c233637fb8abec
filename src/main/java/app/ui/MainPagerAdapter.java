/*
 * Supplies the pages of the main ViewPager2 and styles the matching TabLayout tabs. The page count
 * is the length of TAB_ICONS, so adding a page means adding an icon and a createFragment case
 * together. setTabIcons and applyTabTint walk the same array by index and affect only tabs that
 * already exist in the TabLayout.
 */
package app.ui;

import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;

import app.diff.DrawableProvider;
import app.diff.ThemeColors;
import app.diff.ThemeTints;
import app.music.ui.DrawableIds;
import app.music.ui.FragmentUtils;
import app.music.ui.ListFragmentFactory;
import app.music.ui.ArtistSelectFragment;
import app.music.ui.SongListFragment;
import app.music.ui.TrackListFragment2;

public class MainPagerAdapter extends FragmentStateAdapter {
	public static final int TAB_ICONS[] = {DrawableIds.firstPageIcon, DrawableIds.secondPageIcon, DrawableIds.thirdPageIcon, DrawableIds.fourthPageIcon, DrawableIds.fifthPageIcon};

	public MainPagerAdapter(FragmentActivity fragmentManager) {
		super(fragmentManager);
	}

	public static void setTabIcons(TabLayout tabs) {
		// Walks indices from last down to 0; a missing tab or an icon that fails to load is
		// skipped.
		for (int index = TAB_ICONS.length; index > 0; ) {
			--index;
			TabLayout.Tab tab = tabs.getTabAt(index);
			Drawable icon = DrawableProvider.loadIcon(tabs.getContext(), TAB_ICONS[index]);
			if (tab != null && icon != null) {
				tab.setIcon(icon);
			}
		}
	}

	public static void applyTabTint(TabLayout tabLayout, ThemeColors theme, int tintMode) {
		int accentColor = theme.getColor(11);

		int textColor = theme.getColor(39);
		for (int index = TAB_ICONS.length; index > 0; ) {
			--index;
			TabLayout.Tab tab = tabLayout.getTabAt(index);
			if (tab != null) {
				Drawable icon = tab.getIcon();
				if (icon != null) {
					ThemeTints.applyDrawable(textColor, icon);
					// The background is styled only for tabs that carry an icon, so a tab left
					// without one keeps its default look.
					ThemeTints.applyPlainTextBackground(theme, tintMode, tab.view);
				}
			}
		}
		tabLayout.setSelectedTabIndicatorColor(accentColor);
	}

	@Override
	public Fragment createFragment(int position) {
		switch (position) {
			case 1:
				return FragmentUtils.createFragment(position);
			case 2:
				return SongListFragment.newInstance(position);
			case 3:
				return ArtistSelectFragment.newInstance(position);
			case 4:
				return ListFragmentFactory.newInstance(position);
			// Position 0, and any position outside 1..4, gets TrackListFragment2 with argument 0.
			default:
				return TrackListFragment2.newInstance(0);
		}
	}

	@Override
	public int getItemCount() {
		return TAB_ICONS.length;
	}
}
