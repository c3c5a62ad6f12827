/*
 * Runs the message-reminder flow under Robolectric. One account likes and comments on another's
 * picture through the picture detail helpers. A reminder service, started when the home screen
 * resumes, polls the server and shows a count on two badges plus a notification. The message list
 * screen then lists, opens, answers, reloads and clears those messages. The badges are static
 * fields of MainActivity, so every step reads the same two views. Some steps set ARUtils.username
 * and ARUtils.password directly, to switch accounts or to make the server refuse a poll.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.ImageLoader;
import org.calmeza.lab.ar.MsgReminderService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.calmeza.lab.ar.view.BadgeView;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MesReminderActivityTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	/**
	 * Reads the static field by reflection, so the view returned is whatever MainActivity last
	 * stored there; the names used are "msgBadge" and "menuBadge".
	 */
	static BadgeView badge(String name) {
		return ReflectionHelpers.getStaticField(MainActivity.class, name);
	}

	/**
	 * Only VISIBLE counts as shown; both INVISIBLE and GONE count as hidden.
	 */
	static boolean shown(BadgeView badge) {
		return badge.getVisibility() == View.VISIBLE;
	}

	static List<Notification> notifications(Context c) {
		// Lists what the shadow NotificationManager currently holds, so an empty list means
		// nothing was posted or everything was cancelled.
		return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The service the home screen started on resuming, created: its first poll runs at once. */
	static ServiceController<MsgReminderService> poll(ActivityController<MainActivity> home) {
		// Pausing first lets the already resumed activity pass through onResume again, which is
		// where the home screen starts the service.
		home.pause().resume();
		// Takes the next queued service intent, and the assertion proves it targets the reminder
		// service and no other service.
		Intent service = shadowOf(home.get()).getNextStartedService();
		assertEquals(MsgReminderService.class.getName(), service.getComponent().getClassName());
		// Only create() is run on the built service, with the same intent the home screen sent.
		return Robolectric.buildService(MsgReminderService.class, service).create();
	}

	/** The drawer's 新消息 button and the message screen it starts. */
	static ActivityController<MesReminderActivity> openMessages(MainActivity home) {
		// The drawer is opened first, as a user would, before its button is tapped.
		home.findViewById(R.id.menuButton).performClick();
		home.findViewById(R.id.btn_new_msg).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// setup() takes the new screen through create, start and resume, so it begins loading at
		// once.
		return Robolectric.buildActivity(MesReminderActivity.class, intent).setup();
	}

	/** The list's items (the footer 更多 aside): who, and what. */
	static String items(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Stops one short of the count so the footer row is skipped; with a count of 5, rows 0 to
		// 3 are read, and a count of 1 yields an empty string.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			// A null convertView makes every row a fresh inflation, so no recycled view can carry
			// over text.
			View item = list.getAdapter().getView(i, null, list);
			sb.append(((TextView) item.findViewById(R.id.mTextViewFirst)).getText()).append(':')
					.append(((TextView) item.findViewById(R.id.mTextViewSecond)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	static String unread(String name, String password) throws Exception {
		// optString gives an empty string rather than throwing when the reply has no count field.
		return new JSONObject(TestHost.post("http://app.example/api/message.json", "userName", name, "passWord", password))
				.optString("count");
	}

	@Test
	public void anotherUsersLikeAndCommentBecomeBadgesMessagesAndAReply() throws Exception {
		ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = hc.get();
		TestHost.logIn(home, "wangfang", "qwerty123");
		// Opens the picture that is read back later through picture(3).
		Activity detail = ImageDetailActivityTest.openPicture(home, ImageDetailActivityTest.openHot(home, 4), 3);
		ImageDetailActivityTest.tap(detail, R.id.imgbtn_like);
		ImageDetailActivityTest.tap(detail, R.id.imgbtn_comment);
		((EditText) detail.findViewById(R.id.comment_edit)).setText("在主校区");
		ImageDetailActivityTest.tap(detail, R.id.sentComment);
		// The server count is checked before the owner logs in, so the badge count of 4 seen later
		// can only come from the poll.
		assertEquals("4", unread("xiaoming", "123456")); // the seed's two and these two
		detail.finish();

		// Switching accounts makes the next poll ask about the picture owner's messages.
		TestHost.loggedOut();
		TestHost.logIn(home, "xiaoming", "123456");
		ServiceController<MsgReminderService> service = poll(hc);
		BadgeView msgBadge = badge("msgBadge"), menuBadge = badge("menuBadge");
		// The poll answers asynchronously, so both the badge and the notification are awaited for
		// up to 10 seconds.
		assertTrue(TestHost.settle(() -> shown(msgBadge) && !notifications(home).isEmpty(), 10000));
		assertEquals("4", msgBadge.getText().toString());
		assertTrue(shown(menuBadge));
		assertEquals("您有4新消息", notifications(home).get(0).tickerText.toString());

		ActivityController<MesReminderActivity> mc = openMessages(home);
		ListView list = (ListView) mc.get().findViewById(R.id.msglist);
		// Four messages plus the footer give a count of 5.
		assertTrue(TestHost.settle(() -> list.getAdapter().getCount() == 5, 10000));
		// The two new messages come before the two seeded ones.
		assertEquals("wangfang:在主校区 wangfang:wangfang赞了您 wangfang:这是哪个校区？ lihua:lihua赞了您", items(list));
		// Opening the list removes the notification.
		assertTrue(notifications(home).isEmpty());

		// Row 0 is the newest comment.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity msgDetail = TestHost.next(mc.get());
		assertTrue(msgDetail instanceof MsgDetailActivity);
		LinearLayout lines = (LinearLayout) msgDetail.findViewById(R.id.linear_comments_likes);
		// Two lines at first: the seeded comment and the new one.
		assertTrue(TestHost.settle(() -> lines.getChildCount() == 2, 10000));
		assertEquals("xiaoming", ((TextView) msgDetail.findViewById(R.id.txt_username)).getText().toString());
		assertEquals("校园一角", ((TextView) msgDetail.findViewById(R.id.txt_user_said)).getText().toString());
		assertEquals("[lihua, wangfang]", TestHost.texts(msgDetail.findViewById(R.id.linear_likes)).toString());
		EditText edit = (EditText) msgDetail.findViewById(R.id.comment_edit);
		assertTrue(TestHost.settle(() -> " 回复  wangfang : ".equals(String.valueOf(edit.getHint())), 10000)); // pictures in
		ImageDetailActivityTest.tap(msgDetail, R.id.imgbtn_comment); // 评论: a comment on the picture
		assertTrue(edit.isShown());
		edit.setText("欢迎来玩");
		ImageDetailActivityTest.tap(msgDetail, R.id.sentComment);
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		lines.getChildAt(1).performClick(); // wangfang's comment: reply to wangfang
		assertEquals(" 回复  wangfang : ", edit.getHint().toString());
		edit.setText("主校区东门见");
		ImageDetailActivityTest.tap(msgDetail, R.id.sentComment);
		// Index 2 holds the plain comment sent just before, so the reply is the fourth line.
		assertEquals("xiaoming 回复 wangfang : 主校区东门见", ((TextView) lines.getChildAt(3)).getText().toString());
		JSONObject pic = ImageDetailActivityTest.picture(3);
		// comment_users and commented_users are parallel pipe-separated lists. Entry 3 pairs the
		// owner with itself for the plain comment, and entry 4 pairs the owner with the other
		// commenter for the reply.
		assertEquals("wangfang|wangfang|xiaoming|xiaoming", pic.getString("comment_users"));
		assertEquals("xiaoming|xiaoming|xiaoming|wangfang", pic.getString("commented_users"));
		// A like is a toggle: the first tap adds the owner to the likes, and the second removes
		// them again.
		ImageDetailActivityTest.tap(msgDetail, R.id.imgbtn_like);
		assertEquals("[lihua, wangfang, xiaoming]", TestHost.texts(msgDetail.findViewById(R.id.linear_likes)).toString());
		ImageDetailActivityTest.tap(msgDetail, R.id.imgbtn_like);
		assertEquals("您成功取消赞", ShadowToast.getTextOfLatestToast());
		assertEquals("[lihua, wangfang]", TestHost.texts(msgDetail.findViewById(R.id.linear_likes)).toString());

		mc.pause().stop().destroy(); // back home: messages seen
		// Leaving the message screen hides both badges within 2 seconds.
		assertTrue(TestHost.settle(() -> !shown(msgBadge) && !shown(menuBadge), 2000));
		mc = openMessages(home);
		// Nothing is unread any more, so reopening the list shows the empty toast instead of rows.
		assertEquals("暂无最新消息", ShadowToast.getTextOfLatestToast());
		ListView history = (ListView) mc.get().findViewById(R.id.msglist);
		mc.get().findViewById(R.id.bt_load).performClick(); // 更多
		assertTrue(TestHost.settle(() -> history.getAdapter().getCount() == 5, 10000));
		// The history reload shows the same four rows that the first load listed.
		assertEquals(items(list), items(history));

		shadowOf(mc.get()).clickMenuItem(R.id.action_clear);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestHost.settle(() -> "所有消息已被清空".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// Only the footer remains, and the server count drops to 0.
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("0", unread("xiaoming", "123456"));
		service.destroy();
	}

	@Test
	public void failedPollHidesBadgesAndAnEmptyAccountHasNothingToShowOrClear() throws Exception {
		ActivityController<MainActivity> hc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = hc.get();
		TestHost.logIn(home, "xiaoming", "123456");
		ServiceController<MsgReminderService> service = poll(hc);
		BadgeView msgBadge = badge("msgBadge"), menuBadge = badge("menuBadge");
		assertTrue(TestHost.settle(() -> shown(msgBadge) && !notifications(home).isEmpty(), 10000));
		assertEquals("2", msgBadge.getText().toString());
		// Destroying the service also removes its notification.
		service.destroy();
		assertTrue(notifications(home).isEmpty());
		// drawn once, the badge takes the next count: wangfang likes xiaoming's picture
		home.findViewById(R.id.menuButton).performClick();
		// The wait lets the opened drawer draw its button, with the badge, before the screenshot.
		TestHost.settle(500);
		TestHost.screenshot(home.findViewById(R.id.btn_new_msg), new File(home.getCacheDir(), "badge.png"));
		// The like is posted straight to the server, so only the next poll can show it.
		TestHost.post("http://photolife.example/api/like.json", "userName", "wangfang", "passWord", "qwerty123", "picture_id", "3");
		service = poll(hc);
		// The seed's 2 plus the new like make 3.
		assertTrue(TestHost.settle(() -> "3".equals(msgBadge.getText().toString()), 10000));
		service.destroy();

		ARUtils.password = "changed elsewhere"; // the server refuses the poll: no messages, no badges
		service = poll(hc);
		assertTrue(TestHost.settle(() -> !shown(msgBadge) && !shown(menuBadge), 10000));
		service.destroy();

		ARUtils.username = "guest_account"; // an account with no messages, as the login screen sets it
		ARUtils.password = "PASSWORD_PLACEHOLDER";
		// The account has nothing unread, so opening the list toasts at once.
		ActivityController<MesReminderActivity> mc = openMessages(home);
		assertEquals("暂无最新消息", ShadowToast.getTextOfLatestToast());
		mc.get().findViewById(R.id.bt_load).performClick();
		// The history load finds nothing either.
		assertTrue(TestHost.settle(() -> "此用户无历史消息".equals(ShadowToast.getTextOfLatestToast()), 10000));
		shadowOf(mc.get()).clickMenuItem(R.id.action_clear);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With no history, the confirmed clear only toasts.
		assertTrue(TestHost.settle(() -> "没有历史消息可以清空".equals(ShadowToast.getTextOfLatestToast()), 10000));
		// offline after a 更多 that found nothing, 更多 comes back
		shadowOf((ConnectivityManager) mc.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		mc.get().findViewById(R.id.bt_load).performClick();
		// Two seconds of main-looper time run the delayed steps that bring the button back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, mc.get().findViewById(R.id.bt_load).getVisibility());
	}

	@Test
	public void reusedRowsKeepTheirPicturesAGonePictureLetsGoAndOfflineMoreComesBack() throws Exception {
		TestHost.loggedIn("xiaoming", "123456");
		// The msgCount extra of 0 opens the list with nothing new.
		MesReminderActivity m = Robolectric.buildActivity(MesReminderActivity.class, new Intent().putExtra("msgCount", 0)).setup().get();
		ListView list = (ListView) m.findViewById(R.id.msglist);
		// a row view reused for lihua's message while wangfang's portrait still downloads keeps lihua's
		List<Content> rows = new ArrayList<Content>();
		// Each row gets its own portrait URL and its own cached portrait file; deleting the file
		// forces a download.
		for (String name : new String[] { "wangfang", "lihua" }) {
			Content c = new Content();
			c.setName(name);
			c.setContent("#");
			c.setTime("");
			c.setPicId(name.equals("lihua") ? "1" : "3");
			c.setPathf("http://photowall.example/static/server_resource/user_portraits/" + name + "_portrait_tn.jpg?reused");
			c.setPaths("http://photowall.example/static/server_resource/user_pictures/" + c.getPicId() + ".jpg?reused");
			rows.add(c);
			new File(ARUtils.getAppPath() + "/user_portrait_tn/" + name + ".jpg").delete();
		}
		Bitmap lihua = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The second row's portrait is already in the memory cache, so binding it sets the bitmap
		// at once.
		ImageLoader.getInstance().addBitmapToMemoryCache(rows.get(1).getPathf(), lihua);
		MesReminderActivity.BooksListAdapter adapter = m.new BooksListAdapter(m, rows, R.layout.listitem);
		// The view that getView(0) builds starts a download, and is then passed back as
		// convertView for row 1.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertTrue(TestHost.settle(() -> new File(ARUtils.getAppPath() + "/user_portrait_tn/wangfang.jpg").exists(), 5000));
		// The extra 300 ms gives the finished download time to reach the row.
		TestHost.settle(300);
		// The download, though it finished, did not replace the bitmap of the row that now belongs
		// to row 1.
		assertSame(lihua, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.mImageView)).getDrawable()).getBitmap());

		// a message whose picture is gone: the loading dialog goes
		Robolectric.buildActivity(MsgDetailActivity.class, new Intent().putExtra("picId", "99").putExtra("commentedUser", "lihua")).setup();
		assertTrue(TestHost.settle(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));

		// offline, 更多 shows its spinner, the footer row beside it takes no tap, and the button comes back
		shadowOf((ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		m.findViewById(R.id.bt_load).performClick();
		// The spinner shows at once, before any network answer.
		assertEquals(View.VISIBLE, m.findViewById(R.id.pg).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The footer is the last child of the laid-out list.
		View footer = list.getChildAt(list.getChildCount() - 1);
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// A down and an up event at the footer's vertical centre, 5 px from the left, make a
			// tap.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, footer.getTop() + footer.getHeight() / 2, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// The tap started no activity.
		assertNull(shadowOf(m).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, m.findViewById(R.id.bt_load).getVisibility());
		assertFalse(m.findViewById(R.id.pg).isShown());
	}
}
