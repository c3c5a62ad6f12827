/*
 * Runs MainActivity under Robolectric. The first test waits for the feed, checks the three tab
 * labels and opens the side drawer. The second turns the screen with recreate, then checks the
 * pager position, that the restored hot page loads its pictures, and that MsgReminderReceiver
 * registrations go from one to none on destroy.
 */
package org.calmeza.lab.ar.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	@Test
	public void homeShowsThreeTabsFeedAndOpensDrawer() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View feed = activity.findViewById(R.id.list_friends_circle);
		assertTrue(TestHost.settle(() -> TestHost.texts(feed).contains("山顶日出"), 8000));
		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabhost);
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		List<String> texts = TestHost.texts(tabHost.getTabWidget());
		// The texts list is the failure message, so a wrong set of labels shows up in the report.
		assertTrue(texts.toString(), texts.containsAll(List.of("影映空间", "热门推荐", "影映生活")));

		activity.findViewById(R.id.menuButton).performClick();
		// Half a second lets the drawer open before its button is checked.
		TestHost.settle(500);
		View drawerButton = activity.findViewById(R.id.btn_new_msg);
		assertTrue(drawerButton.isShown());
	}

	static long receivers() {
		// Only MsgReminderReceiver instances are counted, so other receivers the application
		// registers do not change the totals.
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver instanceof MainActivity.MsgReminderReceiver).count();
	}

	@Test
	public void turnedHomeKeepsItsPagesAndLeavesNoReceiver() {
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		((ViewPager) home.get().findViewById(R.id.pager)).setCurrentItem(2);
		// recreate destroys the old instance and builds a new one, so exactly one receiver means
		// the old instance unregistered its own.
		home.recreate();
		assertEquals(1, receivers());
		// turned on 影映生活, the restored pager's first selection loads the hot pictures into the restored page
		MainActivity activity = home.get();
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		View hot = activity.findViewById(R.id.my_scroll_view);
		// Allows up to 20 s for the hot pictures to fill the first column.
		assertTrue(TestHost.settle(() -> ((ViewGroup) hot.findViewById(R.id.first_column)).getChildCount() > 0, 20000));
		home.pause().stop().destroy();
		assertEquals(0, receivers());
	}
}
