/*
 * Tests the login screen from three angles: a successful login that downloads and shows the user's
 * portrait, field checks with the server's refusals, and what happens when the home key is pressed
 * or the server cannot be reached. Logins are started by filling both fields with type and
 * clicking the login button, then waiting on state kept in ARUtils (username, isLogin,
 * isPortraitReady) or on the latest toast. Fresh UserLoginActivity instances built after a login
 * show which names the app remembers.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	private static final String PORTRAITS = "http://app-server.example/static/server_resource/user_portraits/";

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);

	@Test
	public void logInFromHeadIconShowsPortraitAndRemembersUsers() throws Exception {
		MainActivity home = host.get();
		home.findViewById(R.id.imageBtn_head_icon).performClick();
		UserLoginActivity login = TestHost.next(home);
		// The login screen is reached from the head icon while logged out.
		type(login, "xiaoming", "123456");
		login.findViewById(R.id.Login).performClick();
		// Login is judged finished only once the portrait download flag is set, so the file checks
		// below can read the portrait.
		assertTrue(TestHost.settle(() -> ARUtils.isPortraitReady, 10000));
		// The expected toast ends in a space, and the comparison is exact.
		assertEquals("欢迎您, xiaoming！请您设置个人信息。 ", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertEquals("xiaoming", ARUtils.username);

		// the portrait the server holds is downloaded and shown on the head icon and in the drawer
		String portrait = ARUtils.getAppPath() + "/portrait/xiaoming.jpg";
		// The local portrait file must hold the same bytes the server serves for this user.
		assertArrayEquals(TestHost.get(PORTRAITS + "xiaoming_portrait.jpg"), Files.readAllBytes(Paths.get(portrait)));
		for (int id : new int[] { R.id.imageBtn_head_icon, R.id.imgView_user_face }) {
			ImageView head = (ImageView) home.findViewById(id);
			assertEquals("Bitmap for file:" + portrait,
					shadowOf(((BitmapDrawable) head.getDrawable()).getBitmap()).getDescription());
		}

		// the next login screen offers the remembered user; a second user joins the list
		UserLoginActivity again = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		AutoCompleteTextView name = (AutoCompleteTextView) again.findViewById(R.id.UserName);
		assertEquals("xiaoming", name.getText().toString());
		type(again, "lihua", "abcdef");
		again.findViewById(R.id.Login).performClick();
		// Both the new username and the closing screen are awaited, because either can come first.
		assertTrue(TestHost.settle(() -> "lihua".equals(ARUtils.username) && again.isFinishing(), 10000));
		name = (AutoCompleteTextView) Robolectric.buildActivity(UserLoginActivity.class).setup().get()
				.findViewById(R.id.UserName);
		assertEquals("lihua", name.getText().toString());
		ListAdapter offered = name.getAdapter();
		// Exactly two remembered names are offered. Set.of rejects duplicate elements, so the same
		// name offered twice would throw instead of comparing.
		assertEquals(2, offered.getCount());
		// Comparing as sets ignores the order in which the adapter lists the names.
		assertEquals(java.util.Set.of("xiaoming", "lihua"), java.util.Set.of(offered.getItem(0), offered.getItem(1)));
	}

	@Test
	public void loginChecksFieldsAndShowsServerErrors() {
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		TextView result = (TextView) login.findViewById(R.id.tx_log_result);
		// An empty password is rejected before anything is sent.
		type(login, "xiaoming", "");
		login.findViewById(R.id.Login).performClick();
		assertEquals("用户名或密码不能为空", result.getText().toString());
		type(login, "xiao ming", "123456");
		login.findViewById(R.id.Login).performClick();
		assertEquals("用户名不能包含空格！", result.getText().toString());

		// more than 10 characters: the last one typed is taken back
		TextView name = (TextView) login.findViewById(R.id.UserName);
		// Ten characters is the limit: the cursor is set after the tenth so the append adds an
		// eleventh, which the field removes again with a toast.
		name.setText("abcdefghij");
		((android.widget.EditText) name).setSelection(10);
		((android.widget.EditText) name).getText().append("k");
		assertEquals("abcdefghij", name.getText().toString());
		assertEquals("你输入10个字符以内的会员名！", ShadowToast.getTextOfLatestToast());

		type(login, "nobody", "123456");
		login.findViewById(R.id.Login).performClick();
		// Unknown users and wrong passwords come back from the server, so these checks wait for
		// the toast rather than reading it at once.
		assertTrue(TestHost.settle(() -> "用户名不存在，请您重新登录！ ".equals(ShadowToast.getTextOfLatestToast()), 8000));
		type(login, "xiaoming", "654321");
		login.findViewById(R.id.Login).performClick();
		assertTrue(TestHost.settle(() -> "密码错误，请您重新输入密码！ ".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// After both refusals the user is still logged out and the screen stays open for another
		// try.
		assertFalse(ARUtils.isLogin);
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginGoesOnAfterHomeKeyAndTellsAnUnreachableServer() {
		ActivityController<UserLoginActivity> c = Robolectric.buildActivity(UserLoginActivity.class).setup();
		EditText name = (EditText) c.get().findViewById(R.id.UserName);
		name.setText("xiao");
		// all of it selected and pasted over: the start of the paste is kept
		name.setSelection(0, name.length());
		// The 14-character paste replaces "xiao" and is cut to its first 10 characters,
		// "xiaoming_p".
		name.getText().replace(0, name.length(), "xiaoming_photo");
		assertEquals("xiaoming_p", name.getText().toString());

		// the home key while logging in: the screen closes, the login still finishes
		type(c.get(), "xiaoming", "123456");
		c.get().findViewById(R.id.Login).performClick();
		// Pausing and stopping while the login request is pending must leave no progress dialog
		// showing.
		c.pause().stop();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The activity is destroyed before the login completes, yet ARUtils still ends up with the
		// user and the portrait.
		c.destroy();
		assertTrue(TestHost.settle(() -> ARUtils.isPortraitReady, 10000));
		assertEquals("xiaoming", ARUtils.username);

		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		type(login, "lihua", "abcdef");
		// The server is stopped before the click, so the request fails and the no-data toast is
		// shown while the screen stays open.
		host.server.stop();
		login.findViewById(R.id.Login).performClick();
		assertTrue(TestHost.settle(() -> "未获得数据，请稍候重试…".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertFalse(login.isFinishing());
	}

	/**
	 * Sets both fields directly without moving focus.
	 */
	private static void type(UserLoginActivity login, String name, String password) {
		((TextView) login.findViewById(R.id.UserName)).setText(name);
		((TextView) login.findViewById(R.id.PassWord)).setText(password);
	}
}
