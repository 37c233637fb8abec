/*
 * Smoke test that ActivityMain starts fully: the activity's application is the same object
 * App.instance() returns, and the tabs view is in its layout.
 */
package mr.dzianis.music_player;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void mainActivityOpensWithItsTabs() {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		assertSame(activity.getApplication(), App.instance());
		TabLayout tabs = activity.findViewById(R.id.tabs);
		assertNotNull(tabs);
	}
}
