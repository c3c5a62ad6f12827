package org.calmeza.lab.ar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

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
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AR_SQLiteOpenHelper.f, null);
		Cursor c = db.rawQuery("select count(*) from popimgdb", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();
		db.close();
		assertEquals("1;lihua;1;wangfang;xiaoming;这是哪个校区？", ImageDetailActivityTest.row(3));

		home.findViewById(R.id.btn_new_imgs).performClick();
		assertTrue(TestHost.settle(() -> ImageDetailActivityTest.columns(cols).equals("4 1 | 3 | 2 |"), 20000));
		assertFalse(home.findViewById(R.id.btn_new_imgs).isEnabled());
		assertTrue(home.findViewById(R.id.btn_hot_imgs).isEnabled());

		PopImgsActivity pop = Robolectric.buildActivity(PopImgsActivity.class).setup().get();
		LinearLayout[] popCols = columns(pop);
		assertTrue(TestHost.settle(() -> ImageDetailActivityTest.columns(popCols).equals("1 2 | 4 | 3 |"), 20000));
	}

	@Test
	public void waterfallFillsTheShortestColumnAndSaysWhenNothingIsLeft() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/org.calmeza.lab.ar/hotAndNew");
		dir.mkdirs();
		String[] urls = new String[6];
		for (int i = 0; i < urls.length; i++) {
			ImageIO.write(new BufferedImage(90, i == 0 ? 270 : 90, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "w" + i + ".jpg"));
			urls[i] = "/static/test/w" + i + ".jpg";
		}
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		a.setContentView(R.layout.activity_pop_imgs);
		TestHost.settle(300);
		PrisScrollView waterfall = (PrisScrollView) a.findViewById(R.id.my_scroll_view);
		waterfall.refreshView(urls);
		LinearLayout[] cols = columns(a);
		assertTrue(TestHost.settle(() -> ImageDetailActivityTest.columns(cols).split(" ").length == 9, 10000));
		// w0 is three times as tall: the next ones go to the two other columns, ties to the left
		assertEquals("w0 | w1 w3 w5 | w2 w4 |", ImageDetailActivityTest.columns(cols));

		waterfall.loadMoreImages();
		assertEquals("已没有更多图片", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		waterfall.loadMoreImages();
		assertEquals("未发现SD卡", ShadowToast.getTextOfLatestToast());
	}
}
