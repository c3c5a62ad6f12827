/*
 * Tests the picture waterfall used by the hot and new tabs and by PopImgsActivity. One test orders
 * the hot pictures, stores them in popimgdb and switches to newest first. Another places six local
 * pictures by column height and covers the end of the list, no network and no SD card. The last
 * builds a PrisScrollView before layout and pages it with release, which scrolls and sends a
 * touch-up straight to the view's onTouch. columns and shown read the three column layouts that
 * all three tests check.
 */
package org.calmeza.lab.ar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.AR_SQLiteOpenHelper;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.activity.ImageDetailActivityTest;
import org.calmeza.lab.ar.activity.PopImgsActivity;
import org.calmeza.lab.ar.tab.MainActivity;
import org.calmeza.lab.ar.view.PrisScrollView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HotImgsFragmentTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	/**
	 * The three columns come back left to right, the order the text from
	 * ImageDetailActivityTest.columns follows.
	 */
	static LinearLayout[] columns(Activity a) {
		return new LinearLayout[] { (LinearLayout) a.findViewById(R.id.first_column),
				(LinearLayout) a.findViewById(R.id.second_column), (LinearLayout) a.findViewById(R.id.third_column) };
	}

	@Test
	public void hotTabShowsPopularPicturesStoresThemAndSwitchesToNew() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		LinearLayout[] cols = ImageDetailActivityTest.openHot(home, 4);
		assertEquals("正在加载", ShadowToast.getTextOfLatestToast());
		// most liked first (1: two likes), then newest: 4, 3, 2; each into the shortest column
		assertEquals("1 2 | 4 | 3 |", ImageDetailActivityTest.columns(cols));
		// Every downloaded hot picture is stored as a row of popimgdb, four in all.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AR_SQLiteOpenHelper.dbFile, null);
		Cursor c = db.rawQuery("select count(*) from popimgdb", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		db.close();
		assertEquals("1;lihua;1;wangfang;xiaoming;这是哪个校区？", ImageDetailActivityTest.row(3));

		home.findViewById(R.id.btn_new_imgs).performClick();
		// The new tab lists newest first, so 4 moves to the top and 1, the most liked, comes next.
		assertTrue(TestHost.settle(() -> ImageDetailActivityTest.columns(cols).equals("4 1 | 3 | 2 |"), 20000));
		// The active tab's button is disabled and the other enabled.
		assertFalse(home.findViewById(R.id.btn_new_imgs).isEnabled());
		assertTrue(home.findViewById(R.id.btn_hot_imgs).isEnabled());

		PopImgsActivity pop = Robolectric.buildActivity(PopImgsActivity.class).setup().get();
		LinearLayout[] popCols = columns(pop);
		// PopImgsActivity shows the same hot order as the home screen's hot tab.
		assertTrue(TestHost.settle(() -> ImageDetailActivityTest.columns(popCols).equals("1 2 | 4 | 3 |"), 20000));
	}

	@Test
	public void waterfallFillsTheShortestColumnAndSaysWhenNothingIsLeft() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/org.calmeza.lab.ar/hotAndNew");
		dir.mkdirs();
		String[] urls = new String[6];
		for (int i = 0; i < urls.length; i++) {
			// w0 is 90 by 270 and the other five are 90 by 90, so the column heights decide the
			// placement.
			ImageIO.write(new BufferedImage(90, i == 0 ? 270 : 90, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "w" + i + ".jpg"));
			urls[i] = "/static/test/w" + i + ".jpg";
		}
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.activity_pop_imgs);
		// The layout gets time to be measured before pictures are added to its columns.
		TestHost.settle(300);
		PrisScrollView waterfall = (PrisScrollView) a.findViewById(R.id.my_scroll_view);
		waterfall.refreshView(urls);
		LinearLayout[] cols = columns(a);
		// Each picture adds one token and each column one "|", so 6 pictures in 3 columns make 9
		// tokens once all are shown.
		assertTrue(TestHost.settle(() -> ImageDetailActivityTest.columns(cols).split(" ").length == 9, 10000));
		// w0 is three times as tall: the next ones go to the two other columns, ties to the left
		assertEquals("w0 | w1 w3 w5 | w2 w4 |", ImageDetailActivityTest.columns(cols));

		waterfall.loadMoreImages();
		// All six are already shown, so loading more has nothing left and says so.
		assertEquals("已没有更多图片", ShadowToast.getTextOfLatestToast());
		// a picture not on the card while the phone is offline
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		waterfall.refreshView(new String[] { "/static/test/offline.jpg" });
		assertTrue(TestHost.settle(() -> "没有网络连接，请检查手机网络！".equals(ShadowToast.getTextOfLatestToast()), 5000));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		waterfall.loadMoreImages();
		// With the card gone the check for the card is reported instead of a load.
		assertEquals("未发现SD卡", ShadowToast.getTextOfLatestToast());
	}

	static int shown(LinearLayout[] cols) {
		return cols[0].getChildCount() + cols[1].getChildCount() + cols[2].getChildCount();
	}

	/** The finger leaves the list scrolled to y; the next page loads when that is its bottom. */
	static void release(PrisScrollView list, int y) {
		list.scrollTo(0, y);
		long t = SystemClock.uptimeMillis();
		list.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	@Test
	public void waterfallLoadsAfterItsFirstLayoutAndPagesOnByItsOwnBottomAndTasks() {
		String[] urls = new String[20];
		for (int i = 0; i < urls.length; i++) {
			urls[i] = "/static/test/cover" + i + ".jpg";
		}
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The display width is set from the test activity's metrics before the list lays out its
		// columns.
		ARUtils.displayWidth = a.getResources().getDisplayMetrics().widthPixels;
		View root = LayoutInflater.from(a).inflate(R.layout.activity_pop_imgs, null);
		PrisScrollView list = (PrisScrollView) root.findViewById(R.id.my_scroll_view);
		list.widgetType = 1;
		// refreshed before it is laid out: the first page comes once it has its columns
		list.refreshView(urls);
		TestHost.settle(1000);
		a.setContentView(root);
		LinearLayout[] cols = columns(a);
		// Of the 20 pictures the first page shows 15.
		assertTrue(TestHost.settle(() -> shown(cols) == 15, 10000));
		// refreshed again while the page loads: the cancelled tasks hold nothing back
		list.refreshView(urls);
		list.refreshView(urls);
		// Two back-to-back refreshes cancel the running tasks and still end with the same 15
		// shown.
		assertTrue(TestHost.settle(() -> shown(cols) == 15, 10000));

		// a second list laid out on another screen: its height is not this list's bottom
		Activity b = Robolectric.buildActivity(Activity.class).setup().get();
		b.setContentView(R.layout.activity_pop_imgs);
		TestHost.settle(300);
		// Scroll 0 is not the bottom, so after a second there are still 15 pictures.
		release(list, 0);
		TestHost.run(() -> false, 1000);
		assertEquals(15, shown(cols));
		// 100000 is past any height the list has, and ScrollView clamps the scroll to its end,
		// which is its bottom; the remaining 5 then load, making 20.
		release(list, 100000);
		assertTrue(TestHost.run(() -> shown(cols) == 20, 5000));
	}
}
