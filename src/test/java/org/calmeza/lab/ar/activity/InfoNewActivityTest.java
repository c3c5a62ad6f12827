/*
 * Drives the profile screen under Robolectric and checks what it loads over the network, starting
 * from the home screen of a logged-in user. Each test begins at the MainActivity given by the Host
 * rule, which setUp logs in as xiaoming, and moves between screens with TestHost.next.
 * Network-backed state is awaited with TestHost.settle and a condition, with an 8000 ms bound, so
 * assertions run only once lists, pictures or the follow button have caught up. The private
 * helpers read state back from views: a feed item found by its first text, the picture count
 * across three column layouts, and the names in a ListView's rows.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.ImageLoader;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.calmeza.lab.ar.view.SingleMessageView;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InfoNewActivityTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);
	/**
	 * Home screen of the logged-in user, which every test navigates from.
	 */
	private MainActivity home;

	@Before
	public void setUp() {
		home = host.get();
		// Logging in before each test makes the profile opened from the head icon xiaoming's own,
		// and makes every follow check below run as xiaoming.
		TestHost.logIn(home, "xiaoming", "123456");
	}

	@Test
	public void ownProfileShowsAccountPicturesFollowingAndFans() {
		// For a logged-in user the head icon opens their own profile, so the action button reads
		// 编辑资料 (edit profile) rather than a follow label.
		home.findViewById(R.id.imageBtn_head_icon).performClick();
		InfoNewActivity profile = TestHost.next(home);
		assertEquals("xiaoming", TestHost.text(profile, R.id.new_username));
		assertEquals("摄影爱好者", TestHost.text(profile, R.id.new_tab));
		assertEquals("用镜头记录生活", TestHost.text(profile, R.id.new_sign));
		assertEquals("编辑资料", TestHost.text(profile, R.id.add_attention));
		ImageView portrait = (ImageView) profile.findViewById(R.id.big_img);
		// The portrait must be decoded from the portrait directory under the app path, in a file
		// named after the user; Robolectric's shadow bitmap records that source file in its
		// description.
		assertEquals("Bitmap for file:" + ARUtils.getAppPath() + "/portrait/xiaoming.jpg",
				shadowOf(((BitmapDrawable) portrait.getDrawable()).getBitmap()).getDescription());
		// my pictures: xiaoming has one (校园一角)
		assertTrue(TestHost.settle(() -> pictures(profile) == 1, 8000));

		// The attentioned view opens the fans list and the attention view opens the following
		// list; xiaoming has two fans, wangfang then lihua, and follows only lihua.
		TestHost.click(profile.findViewById(R.id.attentioned));
		FansListActivity fans = TestHost.next(profile);
		assertTrue(TestHost.settle(() -> names(fans, R.id.fans_list).size() == 2, 8000));
		assertEquals(List.of("wangfang", "lihua"), names(fans, R.id.fans_list));

		TestHost.click(profile.findViewById(R.id.attention));
		FriendsListActivity following = TestHost.next(profile);
		assertTrue(TestHost.settle(() -> names(following, R.id.friends_list).equals(List.of("lihua")), 8000));
		ListView list = (ListView) following.findViewById(R.id.friends_list);
		// Row 0 is lihua, so this opens her profile; xiaoming already follows her, so once the
		// relationship loads the button must read 已关注 (followed).
		shadowOf(list).performItemClick(0);
		InfoNewActivity lihua = TestHost.next(following);
		assertTrue(TestHost.settle(() -> "旅行".equals(TestHost.text(lihua, R.id.new_tab)), 8000));
		assertEquals("lihua", TestHost.text(lihua, R.id.new_username));
		assertEquals("一直在路上", TestHost.text(lihua, R.id.new_sign));
		assertTrue(TestHost.settle(() -> "已关注".equals(TestHost.text(lihua, R.id.add_attention)), 8000));
	}

	@Test
	public void otherUsersProfileFollows() throws Exception {
		// The home feed fills asynchronously, so the test waits for a post by wangfang to exist
		// before clicking its poster image.
		LinearLayout feed = (LinearLayout) home.findViewById(R.id.list_friends_circle);
		assertTrue(TestHost.settle(() -> item(feed, "wangfang") != null, 8000));
		TestHost.click(item(feed, "wangfang").findViewById(R.id.imageView_user));
		InfoNewActivity wangfang = TestHost.next(home);
		assertTrue(TestHost.settle(() -> "美食".equals(TestHost.text(wangfang, R.id.new_tab)), 8000));
		Thread.sleep(700); // the pictures are asked for 500 ms after opening
		// Idling the main looper runs the picture request that was posted with a delay.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(500); // their answer is in, not yet shown; the user comes back to the screen
		// Calling onResume at this point covers a resume that lands between the picture answer and
		// its display; the count must still end at exactly one.
		wangfang.onResume();
		Thread.sleep(500);
		assertTrue(TestHost.settle(() -> pictures(wangfang) == 1, 8000));
		assertEquals("wangfang", TestHost.text(wangfang, R.id.new_username));
		assertEquals("吃货一枚", TestHost.text(wangfang, R.id.new_sign));
		assertEquals("关注", TestHost.text(wangfang, R.id.add_attention));

		// After the follow the button turns to 已关注, and the server's follow list, fetched with
		// xiaoming's credentials, must hold both wangfang and lihua.
		TestHost.click(wangfang.findViewById(R.id.add_attention));
		assertTrue(TestHost.settle(() -> "已关注".equals(TestHost.text(wangfang, R.id.add_attention)), 8000));
		String follows = TestHost.post("http://app-server.example/api/follow_list.json",
				"username", "xiaoming", "password", "123456");
		assertTrue(follows, follows.contains("\"followed_username\":\"wangfang\""));
		assertTrue(follows, follows.contains("\"followed_username\":\"lihua\""));
	}

	@Test
	public void profileAndEditProfileOpenWithoutSdCard() {
		// With external storage unmounted, both the profile and the edit-profile screen must still
		// open and show the username.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		TestHost.click(home.findViewById(R.id.imageBtn_head_icon));
		InfoNewActivity profile = TestHost.next(home);
		assertEquals("xiaoming", TestHost.text(profile, R.id.new_username));
		TestHost.click(profile.findViewById(R.id.add_attention));
		UserInfoActivity info = TestHost.next(profile);
		assertEquals("xiaoming", TestHost.text(info, R.id.userName));
	}

	@Test
	public void ownProfileOpenedAsAnothersEditsInsteadOfFollowing() {
		// opened as another user's profile; the server answers it is one's own
		ARUtils.own_information = false;
		// The name extra is the logged-in user's own, so the button must end as 编辑资料 and open
		// UserInfoActivity instead of following.
		Intent intent = new Intent(home, InfoNewActivity.class).putExtra("name", "xiaoming");
		InfoNewActivity profile = Robolectric.buildActivity(InfoNewActivity.class, intent).setup().get();
		assertTrue(TestHost.settle(() -> "编辑资料".equals(TestHost.text(profile, R.id.add_attention)), 8000));
		TestHost.click(profile.findViewById(R.id.add_attention));
		assertTrue(TestHost.next(profile) instanceof UserInfoActivity);
	}

	@Test
	public void listsEndTheirWaitAndKeepEachRowsPortrait() throws Exception {
		// Making xiaoming follow wangfang puts the same two people, wangfang and lihua, in both
		// the fans and following lists, each row needing a downloaded portrait.
		TestHost.post("http://app-server.example/api/follow_user.json", "username", "xiaoming", "password", "123456",
				"followed_username", "wangfang");
		File tn = new File(ARUtils.getAppPath(), "user_portrait_tn");
		// the home's feed caches its posters' portraits under the lists' URLs; its downloads end before the cache is emptied
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		assertTrue(TestHost.settle(() -> pool.getActiveCount() == 0, 8000));
		TestHost.settle(100);
		for (int id : new int[] { R.id.fans_list, R.id.friends_list }) {
			// Clearing ImageLoader's memory cache by reflection makes each list fetch its
			// portraits again and write them into user_portrait_tn, which the wait below checks
			// file by file.
			ReflectionHelpers.<LruCache<?, ?>>getField(ImageLoader.getInstance(), "mMemoryCache").evictAll();
			Class<? extends android.app.Activity> cls = id == R.id.fans_list ? FansListActivity.class
					: FriendsListActivity.class;
			android.app.Activity a = Robolectric.buildActivity(cls).setup().get();
			assertTrue(TestHost.settle(() -> names(a, id).size() == 2 && new File(tn, "wangfang.jpg").exists()
					&& new File(tn, "lihua.jpg").exists(), 8000));
			TestHost.settle(300);
			List<String> rows = names(a, id);
			// after a restart wangfang's portrait is still to come; scrolling hands its row to lihua meanwhile
			ReflectionHelpers.<LruCache<?, ?>>getField(ImageLoader.getInstance(), "mMemoryCache").evictAll();
			new File(tn, "wangfang.jpg").delete();
			ListView list = (ListView) a.findViewById(id);
			// Binds a row for wangfang, whose portrait is now gone from both memory and disk, then
			// rebinds the same view to lihua, as scrolling would.
			View row = list.getAdapter().getView(rows.indexOf("wangfang"), null, list);
			list.getAdapter().getView(rows.indexOf("lihua"), row, list);
			assertTrue(TestHost.settle(() -> new File(tn, "wangfang.jpg").exists(), 8000));
			TestHost.settle(500);
			ImageView portrait = (ImageView) row.findViewById(R.id.mImageView);
			// The row must show lihua's file after wangfang's download lands, so a portrait goes
			// to the row's current position rather than to the request that was started first.
			assertEquals("Bitmap for file:" + new File(tn, "lihua.jpg"),
					shadowOf(((BitmapDrawable) portrait.getDrawable()).getBitmap()).getDescription());
		}

		// the password was changed on another phone: the list's wait still ends
		TestHost.loggedIn("xiaoming", "changed1");
		Robolectric.buildActivity(FriendsListActivity.class).setup();
		TestHost.settle(1000);
		// The latest dialog must have closed even though the request failed with the changed
		// password.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Returns null while the feed has not yet loaded the user's post; the settle condition in
	 * otherUsersProfileFollows relies on that null.
	 */
	private static SingleMessageView item(LinearLayout feed, String user) {
		for (int i = 0; i < feed.getChildCount(); i++) {
			View v = feed.getChildAt(i);
			if (v instanceof SingleMessageView && TestHost.texts(v).get(0).equals(user)) {
				return (SingleMessageView) v;
			}
		}
		return null;
	}

	/**
	 * Pictures are counted as the children of the three column layouts combined.
	 */
	private static int pictures(InfoNewActivity profile) {
		int count = 0;
		for (int id : new int[] { R.id.first_column, R.id.second_column, R.id.third_column }) {
			count += ((ViewGroup) profile.findViewById(id)).getChildCount();
		}
		return count;
	}

	/**
	 * populateItems has Robolectric lay out the adapter's rows so that getChildCount reflects the
	 * data; names come from each row's mTextViewFirst, in display order.
	 */
	private static List<String> names(android.app.Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		shadowOf(list).populateItems();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.mTextViewFirst)).getText().toString());
		}
		return out;
	}
}
