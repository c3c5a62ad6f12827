package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.AR_SQLiteOpenHelper;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageDetailActivityTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	/** Opens the 热门推荐 tab and waits for n pictures in its waterfall; returns the three columns. */
	public static LinearLayout[] openHot(Activity home, int n) {
		((TabHost) home.findViewById(R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
		View page = home.findViewById(R.id.my_scroll_view);
		LinearLayout[] cols = { (LinearLayout) page.findViewById(R.id.first_column),
				(LinearLayout) page.findViewById(R.id.second_column), (LinearLayout) page.findViewById(R.id.third_column) };
		assertTrue(TestHost.settle(() -> cols[0].getChildCount() + cols[1].getChildCount() + cols[2].getChildCount() >= n, 30000));
		return cols;
	}

	/** The picture ids in the columns, column by column: "1,2|4|3". */
	public static String columns(LinearLayout[] cols) {
		StringBuilder sb = new StringBuilder();
		for (LinearLayout col : cols) {
			for (int i = 0; i < col.getChildCount(); i++) {
				String url = (String) col.getChildAt(i).getTag(R.string.image_url);
				sb.append(url.substring(url.lastIndexOf('/') + 1).replace(".jpg", "")).append(' ');
			}
			sb.append("| ");
		}
		return sb.toString().trim();
	}

	/** Taps the waterfall picture of the id and shows the detail screen it starts. */
	public static Activity openPicture(Activity home, LinearLayout[] cols, int id) {
		for (LinearLayout col : cols) {
			for (int i = 0; i < col.getChildCount(); i++) {
				if (("/static/server_resource/user_pictures/" + id + ".jpg").equals(col.getChildAt(i).getTag(R.string.image_url))) {
					col.getChildAt(i).performClick();
				}
			}
		}
		Activity detail = TestHost.next(home);
		assertTrue(detail instanceof ImageDetailActivity);
		return detail;
	}

	/** popimgdb's row of the picture: like_count;like_users;comment_count;comment_users;commented_users;comment_content */
	public static String row(int id) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AR_SQLiteOpenHelper.dbFile, null);
		Cursor c = db.rawQuery("select like_count, like_users, comment_count, comment_users, commented_users, comment_content"
				+ " from popimgdb where picture_id = ?", new String[] { String.valueOf(id) });
		StringBuilder sb = new StringBuilder();
		if (c.moveToFirst()) {
			for (int i = 0; i < 6; i++) {
				sb.append(i == 0 ? "" : ";").append(c.getString(i));
			}
		}
		c.close();
		db.close();
		return sb.toString();
	}

	/** The server's picture item, as singlepicture.json gives it. */
	public static JSONObject picture(int id) throws Exception {
		return new JSONObject(TestHost.post("http://photolife.example/api/singlepicture.json", "pic_id", String.valueOf(id)))
				.getJSONArray("data").getJSONObject(0);
	}

	static String texts(Activity a, int id) {
		return TestHost.texts(a.findViewById(id)).toString();
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		TestHost.settle(1200);
	}

	@Test
	public void hotPictureDetailLikesUnlikesCommentsAndReplies() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity detail = openPicture(home, openHot(home, 4), 1);
		assertEquals("[lihua,  分享了图片 , 西湖的早晨]", TestHost.texts(detail.findViewById(R.id.LinearLayout_msg)).subList(0, 3).toString());
		assertEquals("[xiaoming, wangfang]", texts(detail, R.id.linear_likes));
		assertEquals("[xiaoming : 真美！, lihua 回复 xiaoming : 谢谢]", texts(detail, R.id.linear_comments_likes));

		tap(detail, R.id.imgbtn_like); // logged out: the server refuses
		assertEquals("点赞失败，请稍后重试。。。", ShadowToast.getTextOfLatestToast());
		TestHost.logIn(home, "xiaoming", "123456");
		tap(detail, R.id.imgbtn_like); // xiaoming had liked it: unlike
		assertEquals("您成功取消赞", ShadowToast.getTextOfLatestToast());
		assertEquals("[wangfang]", texts(detail, R.id.linear_likes));
		assertEquals("1;wangfang", row(1).substring(0, 10));
		tap(detail, R.id.imgbtn_like);
		assertEquals("点赞成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("[wangfang, xiaoming]", texts(detail, R.id.linear_likes));
		assertEquals("2;wangfang|xiaoming", row(1).substring(0, 19));
		assertEquals("wangfang|xiaoming", picture(1).getString("like_users"));

		tap(detail, R.id.imgbtn_comment);
		EditText edit = (EditText) detail.findViewById(R.id.comment_edit);
		tap(detail, R.id.sentComment); // empty: nothing is sent
		assertEquals("2", picture(1).getString("comment_count"));
		edit.setText("第一条评论");
		tap(detail, R.id.sentComment);
		assertEquals("评论成功！", ShadowToast.getTextOfLatestToast());
		tap(detail, R.id.imgbtn_comment); // closes the box
		LinearLayout lines = (LinearLayout) detail.findViewById(R.id.linear_comments_likes);
		lines.getChildAt(1).performClick(); // lihua's line: reply to lihua
		assertEquals(" 回复  lihua : ", edit.getHint().toString());
		edit.setText("谢谢你的照片");
		tap(detail, R.id.sentComment);
		assertEquals("[xiaoming : 真美！, lihua 回复 xiaoming : 谢谢, xiaoming : 第一条评论, xiaoming 回复 lihua : 谢谢你的照片]",
				texts(detail, R.id.linear_comments_likes));
		lines.getChildAt(0).performClick(); // one's own line
		assertEquals("您不能对自己回复。", ShadowToast.getTextOfLatestToast());

		JSONObject pic = picture(1);
		assertEquals("xiaoming|lihua|xiaoming|xiaoming", pic.getString("comment_users"));
		assertEquals("lihua|xiaoming|lihua|lihua", pic.getString("commented_users"));
		assertEquals("2;wangfang|xiaoming;4;xiaoming|lihua|xiaoming|xiaoming;lihua|xiaoming|lihua|lihua;真美！|谢谢|第一条评论|谢谢你的照片",
				row(1));
	}

	@Test
	public void soleLikerTogglesThenAFailedAndAFirstComment() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.logIn(home, "xiaoming", "123456");
		LinearLayout[] cols = openHot(home, 4);
		Activity detail = openPicture(home, cols, 4); // liked by xiaoming alone
		assertEquals("[xiaoming]", texts(detail, R.id.linear_likes));
		tap(detail, R.id.imgbtn_like);
		assertEquals("[]", texts(detail, R.id.linear_likes));
		assertEquals("0;", row(4).substring(0, 2));
		tap(detail, R.id.imgbtn_like);
		assertEquals("[xiaoming]", texts(detail, R.id.linear_likes));
		assertEquals("1;xiaoming;0", row(4).substring(0, 12));

		ARUtils.password = "wrong"; // the server refuses the comment
		tap(detail, R.id.imgbtn_comment);
		((EditText) detail.findViewById(R.id.comment_edit)).setText("看不到的评论");
		tap(detail, R.id.sentComment);
		assertEquals("评论失败，请稍后重试。。。", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", texts(detail, R.id.linear_comments_likes));
		assertEquals("0", picture(4).getString("comment_count"));
		assertEquals("1;xiaoming;0;;;", row(4));

		ARUtils.password = "123456"; // the first comment: reopened, one line, and no separator in the row
		((EditText) detail.findViewById(R.id.comment_edit)).setText("日出真美");
		tap(detail, R.id.sentComment);
		detail.finish();
		detail = openPicture(home, cols, 4);
		assertEquals("[xiaoming : 日出真美]", texts(detail, R.id.linear_comments_likes));
		assertEquals("1;xiaoming;1;xiaoming;lihua;日出真美", row(4));
	}
}
