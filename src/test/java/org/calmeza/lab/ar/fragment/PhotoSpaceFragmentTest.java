/*
 * Drives the home screen's photo feed end to end under Robolectric. Each test starts MainActivity,
 * waits for feed rows, and checks them both as shown on screen and as stored in the local feed
 * table, which is read through AR_SQLiteOpenHelper. Static helpers read rows out of
 * list_friends_circle, imitate a pull-down and a scroll to the bottom on the ElasticScrollView,
 * and post pictures straight to the server over HTTP as a second account would. The static home
 * controller is shared by the helpers and the tests: startHome sets it and closeHome tears it
 * down, so a test with several scenarios closes one screen before TestHost.prepare and the next
 * start.
 */
package org.calmeza.lab.ar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.AR_SQLiteOpenHelper;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.activity.FriendCircleActivity;
import org.calmeza.lab.ar.tab.MainActivity;
import org.calmeza.lab.ar.view.ElasticScrollView;
import org.calmeza.lab.ar.view.SingleMessageView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoSpaceFragmentTest {

	/**
	 * Kept static so the static helpers and the rule's cleanup reach the same controller; it is
	 * null whenever no home screen is open.
	 */
	public static ActivityController<MainActivity> home;

	@Rule
	public final TestHost.Host host = new TestHost.Host(PhotoSpaceFragmentTest::closeHome);

	/** Leaves the home screen (its fragments are kept in static fields until it is destroyed). */
	public static void closeHome() {
		// Repeated calls are harmless: once a test has closed its screen, home is null and a later
		// call does nothing.
		if (home != null) {
			// Runs the lifecycle down in order, pause then stop then destroy, so the activity ends
			// the way it would on a device.
			home.pause().stop().destroy();
			home = null;
		}
	}

	/** The home screen with its feed loaded. */
	public static MainActivity startHome() {
		home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = home.get();
		// Three rows are the first page the feed shows, so fewer means the first load has not
		// landed within 8 s.
		assertTrue(TestHost.settle(() -> feedItems(activity).size() >= 3, 8000));
		return activity;
	}

	public static List<SingleMessageView> feedItems(MainActivity activity) {
		// Only SingleMessageView children are collected, and any other child views of the list are
		// skipped.
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.list_friends_circle);
		List<SingleMessageView> out = new ArrayList<SingleMessageView>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i) instanceof SingleMessageView) {
				out.add((SingleMessageView) list.getChildAt(i));
			}
		}
		return out;
	}

	public static List<String> descriptions(MainActivity activity) {
		List<String> out = new ArrayList<String>();
		for (SingleMessageView item : feedItems(activity)) {
			// Index 2 of an item's texts is the picture's description, while the tests read index
			// 0 as the poster's name.
			out.add(TestHost.texts(item).get(2));
		}
		return out;
	}

	/** The width of the bitmap an image view shows, 0 for none. */
	public static int width(View image) {
		Drawable d = ((ImageView) image).getDrawable();
		// A null drawable also fails the instanceof test, so an empty image view gives 0 as well.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	/** The feed table's rows: picture id and description. */
	static List<String> table() {
		List<String> out = new ArrayList<String>();
		// Column 0 is read as the picture id and column 5 as the description, and the cursor is
		// closed once the last row is read.
		Cursor c = AR_SQLiteOpenHelper.getInstance().select();
		while (c.moveToNext()) {
			out.add(c.getInt(0) + " " + c.getString(5));
		}
		c.close();
		return out;
	}

	static void pullDown(ElasticScrollView view) {
		view.scrollTo(0, 0);
		long t = SystemClock.uptimeMillis();
		// The finger goes down and first moves at y=10, then moves to y=400, a 390 px drag
		// downward before it lifts.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 10, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	static void scrollToBottom(ElasticScrollView view) {
		TestHost.settle(200);
		// Jumping to the top first makes the next scrollTo a real change of position, so scroll
		// handling runs even if the view already sat at the bottom.
		view.scrollTo(0, 0);
		view.scrollTo(0, 100000);
	}

	@Test
	public void feedShowsNewestStoresThemLoadsOlderAndRefreshes() throws Exception {
		MainActivity activity = startHome();
		TestHost.logIn(activity, "xiaoming", "123456");
		// The feed shows three of the four stored pictures, newest first, while the table holds
		// all four in ascending id order.
		assertEquals(List.of("山顶日出", "校园一角", "今天的晚餐"), descriptions(activity));
		assertEquals(List.of("1 西湖的早晨", "2 今天的晚餐", "3 校园一角", "4 山顶日出"), table());
		assertEquals("lihua", TestHost.texts(feedItems(activity).get(0)).get(0));
		// the downloaded picture (160x120) replaces the placeholder
		SingleMessageView first = feedItems(activity).get(0);
		assertTrue(TestHost.settle(() -> width(first.findViewById(R.id.grid_pictures)) == 160, 5000));

		ElasticScrollView scroll = (ElasticScrollView) activity.findViewById(R.id.scrollview1);
		scrollToBottom(scroll);
		// The scroll to the bottom loads the one older picture left, id 1, as the fourth row.
		assertTrue(TestHost.settle(() -> feedItems(activity).size() == 4, 5000));
		assertEquals("西湖的早晨", descriptions(activity).get(3));

		// The toast record is cleared so the check below sees only toasts from this pull-down.
		ShadowToast.reset();
		pullDown(scroll);
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("暂无更新！"), 5000));
		assertEquals(4, feedItems(activity).size());
		// After the other account publishes, the second pull-down finds one newer picture and puts
		// it at the top.
		publishElsewhere("窗外");
		pullDown(scroll);
		assertTrue(TestHost.settle(() -> feedItems(activity).size() == 5, 5000));
		assertEquals("窗外", descriptions(activity).get(0));
	}

	/** Publishes a picture on the stub server as another phone would. */
	static void publishElsewhere(String description) throws Exception {
		HttpPost post = new HttpPost("http://photolife.example/api/upload_picture.json");
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("userName", new StringBody("wangfang", StandardCharsets.UTF_8));
		entity.addPart("passWord", new StringBody("qwerty123", StandardCharsets.UTF_8));
		entity.addPart("imgPublishComment", new StringBody(description, StandardCharsets.UTF_8));
		entity.addPart("imgPublishFile", new FileBody(new File("stubs/server/data/img/pic1.jpg"), "image/jpeg"));
		post.setEntity(entity);
		// The upload counts only if the response body contains upload_success, and the file part
		// reuses a picture from the stub server's data folder.
		assertTrue(EntityUtils.toString(ARUtils.GetHttpClient().execute(post).getEntity()).contains("upload_success"));
	}

	/** Scrolls to the bottom; the feed then holds count items. */
	static void loadMore(MainActivity activity, int count) {
		ShadowToast.reset();
		scrollToBottom((ElasticScrollView) activity.findViewById(R.id.scrollview1));
		// count is the total the feed must reach after the load, not the number of rows added.
		assertTrue(TestHost.settle(() -> feedItems(activity).size() == count, 5000));
	}

	@Test
	public void loadMorePagesOlderPicturesFromTheDatabase() throws Exception {
		// With the four seed pictures these make eight, as the table size confirms after
		// startHome.
		for (int i = 5; i <= 8; i++) {
			publishElsewhere("p" + i);
		}
		MainActivity activity = startHome();
		assertEquals(List.of("p8", "p7", "p6"), descriptions(activity));
		assertEquals(8, table().size());
		// Eight pictures page as 3 at start, 3 more to reach 6, then the last 2 to reach 8, after
		// which a further scroll only brings the no-more toast.
		loadMore(activity, 6);
		loadMore(activity, 8);
		assertEquals(List.of("p8", "p7", "p6", "p5", "山顶日出", "校园一角", "今天的晚餐", "西湖的早晨"),
				descriptions(activity));
		scrollToBottom((ElasticScrollView) activity.findViewById(R.id.scrollview1));
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("已无更多动态！"), 5000));
		assertEquals(8, feedItems(activity).size());
		closeHome();

		// six pictures: the older three are one page
		TestHost.prepare();
		// The assertions below find only the seed pictures plus p5 and p6, so this scenario starts
		// afresh. Here p6, p5 and 山顶日出 fill the first page, and one load brings the other three,
		// making 6.
		publishElsewhere("p5");
		publishElsewhere("p6");
		activity = startHome();
		loadMore(activity, 6);
		assertEquals(List.of("p6", "p5", "山顶日出", "校园一角", "今天的晚餐", "西湖的早晨"), descriptions(activity));
	}

	@Test
	public void refreshAnswersNoneNodataAndFail() throws Exception {
		// none with an empty list: FriendCircleActivity after the home screen shows the newest from the database
		startHome();
		// The toast record is cleared so only the second feed screen's refresh answer is checked.
		ShadowToast.reset();
		FriendCircleActivity circle = Robolectric.buildActivity(FriendCircleActivity.class).setup().get();
		View list = circle.findViewById(R.id.list_friends_circle);
		assertTrue(TestHost.settle(() -> TestHost.texts(list).contains("今天的晚餐"), 5000));
		assertTrue(ShadowToast.showedToast("暂无更新！"));
		assertTrue(TestHost.texts(list).containsAll(List.of("山顶日出", "校园一角")));
		closeHome();

		// nodata: the server holds no pictures
		TestHost.prepare();
		// The server's picture list is reached by reflection through its store field and emptied
		// before the home screen starts, so the first refresh finds nothing.
		Object store = ReflectionHelpers.getField(host.server, "store");
		ReflectionHelpers.<List<?>>getField(store, "pictures").clear();
		home = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("请先上传图片！"), 5000));
		assertEquals(0, feedItems(home.get()).size());
		closeHome();

		// fail: the remembered password no longer holds
		TestHost.prepare();
		// The remembered login carries a password other than the one the other tests log in with,
		// so the refresh fails and the feed stays empty.
		TestHost.loggedIn("xiaoming", "654321");
		home = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("刷新失败，请稍后重试"), 5000));
		assertEquals(0, feedItems(home.get()).size());
	}

	@Test
	public void feedCopesWithAnEmptyTableAPicturelessCameraAndNoCard() throws Exception {
		// nothing newer on the server and nothing stored yet
		ARUtils.last_freshtime = "9999";
		home = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("已无更多动态！"), 5000));
		closeHome();

		// the camera gives no picture, then one, on a card without the app's folder
		TestHost.prepare();
		// Logged in beforehand, so the home screen's camera button leads straight to the camera
		// choices.
		TestHost.loggedIn("xiaoming", "123456");
		MainActivity activity = startHome();
		File app = new File(ARUtils.getAppPath());
		// The folder is deleted deepest first: reverse path order puts each file before the
		// folders that contain it, so every folder is already empty when it is deleted.
		if (app.exists()) {
			java.nio.file.Files.walk(app.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		// The first pass returns no data and the second a 40x30 bitmap in the data extra, and each
		// pass taps the camera, picks dialog item 1 and answers the started activity with
		// RESULT_OK.
		for (Intent data : new Intent[] { null, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)) }) {
			TestHost.click(activity.findViewById(R.id.camera));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
		}
		List<String> uploads = new ArrayList<String>();
		// Every started activity is drained, and only those carrying UserImgUploadPath count as
		// uploads.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null;) {
			if (i.hasExtra("UserImgUploadPath")) {
				uploads.add(i.getStringExtra("UserImgUploadPath"));
			}
		}
		// There is exactly one upload: the null result started none, and the bitmap still reached
		// a non-empty file even though its folder had been deleted.
		assertEquals(1, uploads.size());
		assertTrue(new File(uploads.get(0)).length() > 0);
		closeHome();

		// no card mounted
		TestHost.prepare();
		// The card state is set before setup so the activity sees it from its first create.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		home = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(home.get().findViewById(R.id.camera).isShown());
	}
}
