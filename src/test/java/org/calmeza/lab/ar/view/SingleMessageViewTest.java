/*
 * Robolectric tests that drive feed items (SingleMessageView) through like, unlike, comment and
 * reply, and check each step in three places: the item's own views, the local feed table read
 * through AR_SQLiteOpenHelper, and the server's copy fetched over HTTP. One test works on the full
 * home feed after logging in. The other tests build one item from a twelve-entry array that is
 * also inserted as its table row, so the view and the row start out matching. Toasts and started
 * intents are read through Robolectric shadows.
 */
package org.calmeza.lab.ar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.AR_SQLiteOpenHelper;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.activity.ImageActivity;
import org.calmeza.lab.ar.activity.InfoNewActivity;
import org.calmeza.lab.ar.activity.MsgDetailActivity;
import org.calmeza.lab.ar.fragment.PhotoSpaceFragmentTest;
import org.calmeza.lab.ar.tab.MainActivity;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SingleMessageViewTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(PhotoSpaceFragmentTest::closeHome);

	/**
	 * Returns the first feed item whose texts include the description. If none does, it throws an
	 * AssertionError carrying that description, so the test fails and names the missing item.
	 */
	static SingleMessageView item(MainActivity activity, String description) {
		for (SingleMessageView v : PhotoSpaceFragmentTest.feedItems(activity)) {
			if (TestHost.texts(v).contains(description)) {
				return v;
			}
		}
		throw new AssertionError(description);
	}

	/**
	 * Likers appear as names joined by ", ", for example "xiaoming, wangfang"; no likers gives "".
	 */
	static String likes(SingleMessageView v) {
		return ((TextView) v.findViewById(R.id.linear_likes)).getText().toString();
	}

	/**
	 * Each comment line reads "user : text", or "user 回复 other : text" for a reply.
	 */
	static List<String> comments(SingleMessageView v) {
		return TestHost.texts(v.findViewById(R.id.linear_comments_likes));
	}

	/**
	 * The send button posts whatever the edit box holds; an empty box is refused with a toast
	 * instead.
	 */
	static void comment(SingleMessageView v, String text) {
		((EditText) v.findViewById(R.id.comment_edit)).setText(text);
		v.findViewById(R.id.sentComment).performClick();
	}

	/** like_count, like_users, comment_count, comment_users, commented_users, comment_content of a row. */
	static String row(String pictureId) {
		// Goes through every row and keeps the last one whose first column equals the id, or null
		// if none does. It joins columns 7, 10, 9, 11, 12 and 13 with "/"; for example, "0//0///"
		// is a row with no likes and no comments.
		Cursor c = AR_SQLiteOpenHelper.getInstance().select();
		String out = null;
		while (c.moveToNext()) {
			if (c.getString(0).equals(pictureId)) {
				out = c.getString(7) + "/" + c.getString(10) + "/" + c.getString(9) + "/"
						+ c.getString(11) + "/" + c.getString(12) + "/" + c.getString(13);
			}
		}
		c.close();
		return out;
	}

	/** The picture as the stub server holds it. */
	static JSONObject onServer(String pictureId) throws Exception {
		// Sends pic_id as a UTF-8 form post and returns the first object in the response's "data"
		// array.
		HttpPost post = new HttpPost("http://server.example/api/singlepicture.json");
		post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("pic_id", pictureId)), "UTF-8"));
		String body = EntityUtils.toString(ARUtils.GetHttpClient().execute(post).getEntity());
		return new JSONObject(body).getJSONArray("data").getJSONObject(0);
	}

	/**
	 * Removes and returns one queued started-activity intent, so each call sees a newer start than
	 * the call before.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void likeUnlikeCommentReplyProfileAndPicture() throws Exception {
		MainActivity activity = PhotoSpaceFragmentTest.startHome();
		SingleMessageView sunrise = item(activity, "山顶日出");
		// Before login, a like is refused with a prompt to log in.
		sunrise.findViewById(R.id.imgbtn_like).performClick();
		assertEquals("请您先登录", ShadowToast.getTextOfLatestToast());

		TestHost.logIn(activity, "xiaoming", "123456");
		// xiaoming liked lihua's 山顶日出 already: unlike, then like again
		assertEquals("xiaoming", likes(sunrise));
		sunrise.findViewById(R.id.imgbtn_like).performClick();
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("您成功取消赞"), 5000));
		assertEquals("", likes(sunrise));
		// After the unlike, both counts are zero and the like, commenter, addressee and content
		// lists are empty.
		assertEquals("0//0///", row("4"));
		sunrise.findViewById(R.id.imgbtn_like).performClick();
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("点赞成功！"), 5000));
		assertEquals("xiaoming", likes(sunrise));
		assertEquals("1/xiaoming/0///", row("4"));
		assertEquals("xiaoming", onServer("4").getString("like_users"));

		// two comments on wangfang's picture, an empty one refused
		SingleMessageView dinner = item(activity, "今天的晚餐");
		// The comment button with no comment picked addresses the picture's author, as the hint
		// shows.
		dinner.findViewById(R.id.imgbtn_comment).performClick();
		assertEquals(" 回复  wangfang : ", ((EditText) dinner.findViewById(R.id.comment_edit)).getHint().toString());
		comment(dinner, "");
		assertEquals("评论内容不能为空！", ShadowToast.getTextOfLatestToast());
		comment(dinner, "真好吃");
		assertTrue(TestHost.settle(() -> comments(dinner).size() == 2, 5000));
		dinner.findViewById(R.id.imgbtn_comment).performClick();
		comment(dinner, "再来一份");
		assertTrue(TestHost.settle(() -> comments(dinner).size() == 3, 5000));
		assertEquals(List.of("xiaoming : 看起来好好吃", "xiaoming : 真好吃", "xiaoming : 再来一份"), comments(dinner));
		// Like count 1 by lihua; three comments, all by xiaoming and all addressed to wangfang,
		// the author. The contents are kept in posting order, joined by "|".
		assertEquals("1/lihua/3/xiaoming|xiaoming|xiaoming/wangfang|wangfang|wangfang/看起来好好吃|真好吃|再来一份", row("2"));
		assertEquals("看起来好好吃|真好吃|再来一份", onServer("2").getString("comment_contents"));

		// a reply to wangfang's comment on xiaoming's own picture
		SingleMessageView campus = item(activity, "校园一角");
		LinearLayout campusComments = (LinearLayout) campus.findViewById(R.id.linear_comments_likes);
		// Clicking a comment line makes its writer, wangfang, the reply target.
		campusComments.getChildAt(0).performClick();
		assertEquals(" 回复  wangfang : ", ((EditText) campus.findViewById(R.id.comment_edit)).getHint().toString());
		comment(campus, "东校区");
		assertTrue(TestHost.settle(() -> comments(campus).size() == 2, 5000));
		assertEquals("xiaoming 回复 wangfang : 东校区", comments(campus).get(1));
		// The addressee list shows the first comment addressed to xiaoming, the picture's owner,
		// and the reply addressed to wangfang.
		assertEquals("1/lihua/2/wangfang|xiaoming/xiaoming|wangfang/这是哪个校区？|东校区", row("3"));
		assertEquals("xiaoming|wangfang", onServer("3").getString("commented_users"));

		// the author's name opens the profile, the picture opens ImageActivity
		nextStarted();
		// The nextStarted call just before this drops an earlier queued start, so the intents read
		// below come from these clicks.
		dinner.findViewById(R.id.txt_username).performClick();
		Intent profile = nextStarted();
		assertEquals(InfoNewActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("wangfang", profile.getStringExtra("name"));
		// Builds the profile screen from the captured intent and waits for the profile text to
		// load.
		InfoNewActivity info = Robolectric.buildActivity(InfoNewActivity.class, profile).setup().get();
		assertTrue(TestHost.settle(() -> TestHost.texts(info.getWindow().getDecorView()).contains("吃货一枚"), 5000));
		assertTrue(TestHost.texts(info.getWindow().getDecorView()).contains("wangfang"));
		dinner.findViewById(R.id.grid_pictures).performClick();
		Intent picture = nextStarted();
		assertEquals(ImageActivity.class.getName(), picture.getComponent().getClassName());
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, picture).setup().get();
		View shown = ((ViewGroup) image.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(160, PhotoSpaceFragmentTest.width(shown));
	}

	/** A feed item on its own, its row in the feed table, the user logged in as the login screen leaves it. */
	static SingleMessageView standalone(String[] infoPack, String user, String password) {
		// The array is read by position: entry i goes into columns[i]. Name, description,
		// "|"-split time, picture path, likers, commenters, addressees, contents, portrait path,
		// id, like count and comment count follow the same order as the test data below.
		String[] columns = { AR_SQLiteOpenHelper.UN, AR_SQLiteOpenHelper.DN, AR_SQLiteOpenHelper.TS,
				AR_SQLiteOpenHelper.PU, AR_SQLiteOpenHelper.LU, AR_SQLiteOpenHelper.CU,
				AR_SQLiteOpenHelper.CDU, AR_SQLiteOpenHelper.CCT, AR_SQLiteOpenHelper.HIU,
				AR_SQLiteOpenHelper.PI, AR_SQLiteOpenHelper.LC, AR_SQLiteOpenHelper.CC };
		ContentValues cv = new ContentValues();
		for (int i = 0; i < columns.length; i++) {
			cv.put(columns[i], infoPack[i]);
		}
		AR_SQLiteOpenHelper.getInstance().onCreate(null);
		AR_SQLiteOpenHelper.getInstance().inSert(AR_SQLiteOpenHelper.TABLE_NAME, cv);
		// The same array then builds the view, so the row and what the item shows agree before any
		// click.
		TestHost.loggedIn(user, password);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SingleMessageView view = new SingleMessageView(activity, infoPack);
		activity.setContentView(view);
		return view;
	}

	static void like(SingleMessageView v, String toast) {
		// The toasts are cleared first because the same text repeats across clicks; otherwise
		// showedToast could match a toast from an earlier like.
		ShadowToast.reset();
		v.findViewById(R.id.imgbtn_like).performClick();
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast(toast), 5000));
	}

	@Test
	public void likeTextAndRowFollowEachLikeAndUnlike() throws Exception {
		SingleMessageView lake = standalone(new String[] { "lihua", "西湖的早晨", "2024|05|01|08|30|00",
				"/static/server_resource/user_pictures/1.jpg", "xiaoming|wangfang", "xiaoming|lihua",
				"lihua|xiaoming", "真美！|谢谢", "/static/server_resource/user_portraits/lihua_portrait.jpg",
				"1", "2", "2" }, "xiaoming", "123456");
		// The stored "xiaoming|wangfang" is shown as "xiaoming, wangfang".
		assertEquals("xiaoming, wangfang", likes(lake));
		assertEquals(List.of("xiaoming : 真美！", "lihua 回复 xiaoming : 谢谢"), comments(lake));

		like(lake, "您成功取消赞");
		assertEquals("wangfang", likes(lake));
		// Unliking removes xiaoming: "1/wangfang" is the first 10 characters of the row.
		assertEquals("1/wangfang", row("1").substring(0, 10));
		like(lake, "点赞成功！");
		assertEquals("wangfang, xiaoming", likes(lake));
		// A new like is appended at the end, not put back in its old place, giving
		// "2/wangfang|xiaoming" (19 characters).
		assertEquals("2/wangfang|xiaoming", row("1").substring(0, 19));
		like(lake, "您成功取消赞");
		assertEquals("wangfang", likes(lake));
		assertEquals("1/wangfang", row("1").substring(0, 10));
		// Switching to wangfang shows that an unlike removes the current user's name, not
		// whichever name is first.
		TestHost.loggedIn("wangfang", "qwerty123");
		like(lake, "您成功取消赞");
		assertEquals("", likes(lake));
		assertEquals("0//", row("1").substring(0, 3));
		like(lake, "点赞成功！");
		assertEquals("wangfang", likes(lake));
		assertEquals("1/wangfang", row("1").substring(0, 10));
		assertEquals("wangfang", onServer("1").getString("like_users"));
	}

	@Test
	public void firstCommentsOwnCommentAndServerRefusals() throws Exception {
		SingleMessageView sunrise = standalone(new String[] { "lihua", "山顶日出", "2024|05|06|05|40|00",
				"/static/server_resource/user_pictures/4.jpg", "xiaoming", "", "", "",
				"/static/server_resource/user_portraits/lihua_portrait.jpg", "4", "1", "0" }, "wangfang", "qwerty123");
		// Empty list fields in the array give an item with no comment lines.
		assertEquals(List.of(), comments(sunrise));
		sunrise.findViewById(R.id.imgbtn_comment).performClick();
		// With no reply target, each comment, including the second one sent without clicking the
		// comment button again, is addressed to the author lihua.
		comment(sunrise, "好美");
		assertTrue(TestHost.settle(() -> comments(sunrise).size() == 1, 5000));
		comment(sunrise, "几点起的？");
		assertTrue(TestHost.settle(() -> comments(sunrise).size() == 2, 5000));
		assertEquals(List.of("wangfang : 好美", "wangfang : 几点起的？"), comments(sunrise));
		assertEquals("1/xiaoming/2/wangfang|wangfang/lihua|lihua/好美|几点起的？", row("4"));

		// one's own comment takes no reply
		TestHost.loggedIn("xiaoming", "123456");
		// This item is built straight from an array and never inserted into the table, so only its
		// click handling is checked.
		SingleMessageView campus = new SingleMessageView(sunrise.getContext(), new String[] { "xiaoming",
				"校园一角", "2024|05|05|15|00|00", "/static/server_resource/user_pictures/3.jpg", "lihua",
				"wangfang|xiaoming", "xiaoming|wangfang", "这是哪个校区？|东校区", "", "3", "1", "2" });
		((LinearLayout) campus.findViewById(R.id.linear_comments_likes)).getChildAt(1).performClick();
		assertEquals("您不能对自己评论", ShadowToast.getTextOfLatestToast());

		// a password changed elsewhere: the server refuses like and comment
		TestHost.loggedIn("wangfang", "old-password");
		like(sunrise, "点赞失败，请稍后重试");
		sunrise.findViewById(R.id.imgbtn_comment).performClick();
		comment(sunrise, "再来");
		assertTrue(TestHost.settle(() -> ShadowToast.showedToast("评论失败，请稍后重试。。。"), 5000));
		assertEquals(2, comments(sunrise).size());
		assertEquals("xiaoming", onServer("4").getString("like_users"));
		assertEquals("好美|几点起的？", onServer("4").getString("comment_contents"));
	}

	@Test
	public void withoutACardTheItemShowsItsPictureAndADetailReplyIsShownAndStored() throws Exception {
		// With external storage unmounted, the item still loads its picture; the test waits for a
		// width of 160.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// These two static fields stay set after this test finishes.
		SingleMessageView.isDetail = true; // as a message's detail screen leaves it: reply to the message's sender
		MsgDetailActivity.commentedUser = "wangfang";
		SingleMessageView campus = standalone(new String[] { "xiaoming", "校园一角", "2024|05|05|15|00|00",
				"/static/server_resource/user_pictures/3.jpg", "lihua", "wangfang", "xiaoming", "这是哪个校区？",
				"/static/server_resource/user_portraits/xiaoming_portrait.jpg", "3", "1", "1" }, "xiaoming", "123456");
		assertTrue(TestHost.settle(() -> PhotoSpaceFragmentTest.width(campus.user_pic) == 160, 5000));
		EditText edit = (EditText) campus.findViewById(R.id.comment_edit);
		assertEquals(" 回复  wangfang : ", edit.getHint().toString());
		// In detail mode every comment goes to commentedUser. Both comments here are addressed to
		// wangfang, unlike the earlier test where a comment with no target went to the author.
		comment(campus, "东校区");
		assertTrue(TestHost.settle(() -> comments(campus).size() == 2, 5000));
		assertEquals("xiaoming 回复 wangfang : 东校区", comments(campus).get(1));
		comment(campus, "欢迎来玩");
		assertTrue(TestHost.settle(() -> comments(campus).size() == 3, 5000));
		// Commenters wangfang, xiaoming, xiaoming; addressees xiaoming, wangfang, wangfang; the
		// count rises from 1 to 3.
		assertEquals("1/lihua/3/wangfang|xiaoming|xiaoming/xiaoming|wangfang|wangfang/这是哪个校区？|东校区|欢迎来玩", row("3"));
	}
}
