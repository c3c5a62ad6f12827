/*
 * Exercises MainActivityNew, the home screen with a sliding menu, under Robolectric, with the Host
 * rule built with false. The tests drive it through clicks, touch swipes and direct
 * onActivityResult calls, and read the results back from started intents, dialogs, toasts and, by
 * reflection, the static badge fields. The message count comes from MsgReminderService, which the
 * tests create and destroy by hand from the intent the activity recorded, so the badge changes
 * only while a service instance is alive. One test logs in, then pauses and resumes the activity,
 * after which the menu shows the user and the service intent can be found.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.MsgReminderService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.fragment.PhotoSpaceFragmentTest;
import org.calmeza.lab.ar.view.BadgeView;
import org.calmeza.lab.ar.view.SlideMenuView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Returns the next intent the activity started, or null if there was none; the members-only
	 * checks rely on that null.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** A finger moving along y from x0 to x1 in 50 ms. */
	static void swipe(Activity a, float x0, float x1, float y) {
		// All events share the down time t. The four moves each step a quarter of the way, 10 ms
		// apart: from 5 to 200 they land on 53.75, 102.5, 151.25 and 200, and the up follows at 50
		// ms.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 4; i++)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
		// Leaves 500 ms before callers check the menu's position.
		TestHost.settle(500);
	}

	@Test
	public void slideMenuHomeCoverMenuBadgesAndBackground() throws Exception {
		ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class).setup();
		MainActivityNew a = controller.get();
		View root = a.getWindow().getDecorView();
		// the cover comes after 3 s; it opens the issues list
		assertTrue(TestHost.settle(() -> TestHost.texts(root).contains("影映生活"), 8000));
		// The cover view is found by its image_name tag, and clicking it passes that name to the
		// issues list as img_name.
		TestHost.find(root, v -> "影映生活".equals(v.getTag(R.string.image_name))).performClick();
		Intent issues = next(a);
		assertEquals(MagznIssuedListActivity.class.getName(), issues.getComponent().getClassName());
		assertEquals("影映生活", issues.getStringExtra("img_name"));

		// logged out: messages are for members only
		click(a, R.id.menuButton);
		TestHost.settle(500);
		// Opening the menu shows the message button; while logged out, that button opens a
		// reminder dialog whose positive button leads to UserLoginActivity.
		assertTrue(a.findViewById(R.id.btn_new_msg).isShown());
		assertTrue(TestHost.texts(root).contains("未登录"));
		click(a, R.id.btn_new_msg);
		AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(reminder.isShowing());
		reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestHost.settle(100);
		assertEquals(UserLoginActivity.class.getName(), next(a).getComponent().getClassName());

		// logged in: the message service's count shows on the badges and goes to the messages
		TestHost.logIn(a, "xiaoming", "123456");
		// Pausing and resuming lets the activity pick up the login: the menu then shows the
		// username and a MsgReminderService start is recorded.
		controller.pause().resume();
		assertTrue(TestHost.texts(root).contains("xiaoming"));
		Intent service = shadowOf(a.getApplication()).getNextStartedService();
		assertEquals(MsgReminderService.class.getName(), service.getComponent().getClassName());
		// Robolectric records started services without running them, so the test builds one from
		// the recorded intent; creating it fetches the count that makes the badge visible.
		ServiceController<MsgReminderService> reminderService = Robolectric.buildService(MsgReminderService.class, service).create();
		// msgBadge is a static field of MainActivityNew and can only be reached by reflection.
		BadgeView msgBadge = ReflectionHelpers.getStaticField(MainActivityNew.class, "msgBadge");
		assertTrue(TestHost.settle(() -> msgBadge.getVisibility() == View.VISIBLE, 5000));
		// The first service is destroyed before the badge is read; a fresh one is created after
		// the like so that the new count, 3, is fetched.
		reminderService.destroy();
		assertEquals("2", msgBadge.getText().toString());
		// drawn once, the badge takes the next count: wangfang likes xiaoming's picture
		TestHost.screenshot(a.findViewById(R.id.btn_new_msg), new File(a.getCacheDir(), "badge.png"));
		// Wangfang's like on picture 3 adds one message, taking the count from 2 to 3.
		TestHost.post("http://photolife.example/api/like.json", "userName", "wangfang", "passWord", "qwerty123", "picture_id", "3");
		reminderService = Robolectric.buildService(MsgReminderService.class, service).create();
		assertTrue(TestHost.settle(() -> "3".equals(msgBadge.getText().toString()), 5000));
		reminderService.destroy();
		assertEquals(View.VISIBLE, ((BadgeView) ReflectionHelpers.getStaticField(MainActivityNew.class, "menuBadge")).getVisibility());
		click(a, R.id.btn_new_msg);
		Intent messages = next(a);
		assertEquals(MesReminderActivity.class.getName(), messages.getComponent().getClassName());
		// The messages screen receives the badge count as msgCount, here 3.
		assertEquals(3, messages.getIntExtra("msgCount", -1));

		// background picture: the gallery's picture, cropped, goes to the server
		String path = a.getCacheDir() + "/bg.jpg";
		// A 40x40 blue JPEG in the cache dir is what TestHost.gallery offers as the picked
		// picture.
		Bitmap picked = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picked.eraseColor(Color.BLUE);
		picked.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(path));
		TestHost.gallery(path);
		click(a, R.id.backgroundImg);
		// Item 0 starts an ACTION_PICK; the pick's result starts the crop, and the crop's result
		// carries the bitmap in the data extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 从相册中选择
		ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", picked));
		// The upload counts as done when the toast appears and the server serves xiaoming.jpg from
		// user_backgrounds.
		assertTrue(TestHost.settle(() -> "头像设置成功！".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertTrue(TestHost.get("http://photolife.example/static/server_resource/user_backgrounds/xiaoming.jpg").length > 0);
	}

	@Test
	public void slideMenuOpensAndClosesByButtonAndFling() {
		MainActivityNew a = Robolectric.buildActivity(MainActivityNew.class).setup().get();
		SlideMenuView menu = (SlideMenuView) a.findViewById(R.id.slidingLayout);
		// The menu starts closed, with the content scrolled right by the menu's width; opening
		// brings scrollX back to 0.
		int menuWidth = a.findViewById(R.id.menu).getWidth();
		assertEquals(menuWidth, menu.getScrollX());
		// a fling that starts away from the edge does not open, one from the edge does, a fling back closes
		swipe(a, 60, 260, 300);
		assertFalse(menu.isLeftLayoutVisible());
		assertEquals(menuWidth, menu.getScrollX());
		// A swipe starting 5 px from the left edge opens the menu, whereas the one from 60 px
		// above did not.
		swipe(a, 5, 200, 300);
		assertTrue(menu.isLeftLayoutVisible());
		assertEquals(0, menu.getScrollX());
		swipe(a, 300, 100, 300);
		assertFalse(menu.isLeftLayoutVisible());
		assertEquals(menuWidth, menu.getScrollX());
		// the menu button toggles
		click(a, R.id.menuButton);
		TestHost.settle(500);
		assertEquals(0, menu.getScrollX());
		click(a, R.id.menuButton);
		TestHost.settle(500);
		assertEquals(menuWidth, menu.getScrollX());
	}

	@Test
	public void buttonsOpenTheirScreensAndMembersOnesAskForLogin() {
		MainActivityNew a = Robolectric.buildActivity(MainActivityNew.class).setup().get();
		// open and screens are parallel arrays, so each button must start the screen at the same
		// index; while logged out, the head icon leads to login.
		int[] open = { R.id.btn_pop_images, R.id.btn_friend_list, R.id.btn_app_about, R.id.imageBtn_head_icon };
		Class<?>[] screens = { PopImgsActivity.class, FriendsListActivity.class, AppAboutActivity.class, UserLoginActivity.class };
		for (int i = 0; i < open.length; i++) {
			click(a, open[i]);
			assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
		}
		// Members-only buttons show a dialog and start nothing while logged out; each dialog is
		// dismissed so the next check sees its own.
		for (int id : new int[] { R.id.btn_user_page, R.id.btn_advice_back }) {
			click(a, id);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(null, next(a));
			ShadowDialog.getLatestDialog().dismiss();
		}
		// a system picture the gallery cannot give a path for
		TestHost.gallery();
		// The result goes straight to onActivityResult under the gallery's request code, skipping
		// the dialog flow used in the first test.
		a.onActivityResult(MainActivityNew.PHOTOZOOM, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/9")));
		assertEquals("您不能上传系统图片！", ShadowToast.getTextOfLatestToast());

		// Setting isLogin directly is enough for the members-only buttons to open their screens;
		// the user face opens the profile.
		ARUtils.isLogin = true;
		int[] members = { R.id.btn_user_page, R.id.btn_advice_back, R.id.imgView_user_face };
		Class<?>[] memberScreens = { FriendCircleActivity.class, AdviceActivity.class, InfoNewActivity.class };
		for (int i = 0; i < members.length; i++) {
			click(a, members[i]);
			assertEquals(memberScreens[i].getName(), next(a).getComponent().getClassName());
		}
	}

	@Test
	public void savedBackgroundStaysAndACropWithoutPictureChangesNothing() throws Exception {
		TestHost.loggedIn("xiaoming", "123456");
		File dir = new File(ARUtils.getAppPath(), "background");
		dir.mkdirs();
		// A 40-pixel-wide JPEG saved as background/xiaoming.jpg under the app path must be loaded
		// as the background at start, which the width check confirms.
		Bitmap saved = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		saved.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(dir, "xiaoming.jpg")));
		ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class).setup();
		MainActivityNew a = controller.get();
		View background = a.findViewById(R.id.backgroundImg);
		assertEquals(40, PhotoSpaceFragmentTest.width(background));
		// A crop result with no data extra must leave the background as it was, still 40 wide.
		a.onActivityResult(MainActivityNew.PHOTORESULT, Activity.RESULT_OK, new Intent());
		assertEquals(40, PhotoSpaceFragmentTest.width(background));
		// After a full pause, stop and destroy, no MsgReminderReceiver may remain registered with
		// the application.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(a.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.broadcastReceiver instanceof MainActivityNew.MsgReminderReceiver));
	}
}
