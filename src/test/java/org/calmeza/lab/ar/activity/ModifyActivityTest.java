/*
 * Covers the account-edit screen reached from the user-info screen: renaming, changing the
 * password, logging out, the rule messages for bad input, and cancelling a pending save. Each
 * success is checked three ways: the statics in ARUtils, the result text, and fresh login posts to
 * the server. The rule is built with true, and its get() supplies the home activity.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ModifyActivityTest {

	/**
	 * Login endpoint used to confirm on the server which name and password pair is accepted.
	 */
	private static final String LOGIN = "http://app-server.example/api/login.json";

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);

	@Test
	public void nameThenPasswordChangeThenLogout() throws Exception {
		MainActivity home = host.get();
		// Opens the profile screen logged in as the seeded account.
		UserInfoActivity info = UserInfoActivityTest.openEditProfile(home, "xiaoming", "123456");

		ModifyActivity modify = open(info);
		TestHost.click(modify.findViewById(R.id.modify_name));
		TestHost.type(modify, R.id.new_name, "xiaoming2");
		TestHost.type(modify, R.id.old_password, "123456");
		TestHost.click(modify.findViewById(R.id.save));
		// The screen finishes only once a save has succeeded, and the result text stays readable
		// afterwards.
		assertTrue(TestHost.settle(modify::isFinishing, 8000));
		assertEquals("用户名修改成功！", TestHost.text(modify, R.id.tx_modify_result));
		assertEquals("xiaoming2", ARUtils.username);
		// The saved portrait file now carries the new name.
		assertTrue(new File(ARUtils.getAppPath() + "/portrait/xiaoming2.jpg").exists());
		assertTrue(TestHost.post(LOGIN, "username", "xiaoming2", "password", "123456").contains("login success!"));
		// On the server the old name no longer exists.
		assertTrue(TestHost.post(LOGIN, "username", "xiaoming", "password", "123456").contains("un_not_exist"));

		modify = open(info);
		TestHost.click(modify.findViewById(R.id.modify_password));
		TestHost.type(modify, R.id.modify_old_password, "123456");
		TestHost.type(modify, R.id.new_password, "654321");
		TestHost.type(modify, R.id.affirm_password, "654321");
		TestHost.click(modify.findViewById(R.id.save));
		assertTrue(TestHost.settle(modify::isFinishing, 8000));
		assertEquals("密码修改成功！", TestHost.text(modify, R.id.tx_modify_result));
		// The new password is stored in the app's static state.
		assertEquals("654321", ARUtils.password);
		assertTrue(TestHost.post(LOGIN, "username", "xiaoming2", "password", "654321").contains("login success!"));

		// onResume is called by hand so the screen reloads its name label.
		info.onResume();
		assertEquals("xiaoming2", TestHost.text(info, R.id.userName));
		modify = open(info);
		// The cancel button here logs the account out.
		TestHost.click(modify.findViewById(R.id.cancel));
		assertTrue(TestHost.settle(modify::isFinishing, 8000));
		assertFalse(ARUtils.isLogin);
		info.onResume();
		assertEquals("未登录", TestHost.text(info, R.id.userName));
		// logged out: the head icon opens the login screen again
		TestHost.click(home.findViewById(R.id.imageBtn_head_icon));
		assertTrue(TestHost.next(home) instanceof UserLoginActivity);
	}

	@Test
	public void nameAndPasswordRules() throws Exception {
		// Sets login state directly, without the login screen.
		TestHost.loggedIn("xiaoming", "123456");
		ModifyActivity modify = Robolectric.buildActivity(ModifyActivity.class).setup().get();
		TestHost.click(modify.findViewById(R.id.modify_name));
		// Each row holds the new name, the current password and the expected message. The cases
		// are too short (3 characters against the 4–10 rule), unchanged, wrong current password,
		// and a name already taken.
		String[][] names = { { "abc", "123456", "请输入4-10个字符长度的用户名\n且只能由字母、数字-或_组成" },
				{ "xiaoming", "123456", "新旧用户名相同！" },
				{ "xiaoming10", "abcdef", "当前密码错误！" },
				{ "lihua", "123456", "修改失败,您要修改的用户名已存在！" } };
		for (String[] c : names) {
			TestHost.type(modify, R.id.new_name, c[0]);
			TestHost.type(modify, R.id.old_password, c[1]);
			TestHost.click(modify.findViewById(R.id.save));
			// The result is polled with a wait because some of these cases need a server reply;
			// the name is the failure label.
			assertTrue(c[0], TestHost.settle(() -> c[2].equals(TestHost.text(modify, R.id.tx_modify_result)), 8000));
		}

		// The password fields stay hidden while the name section is open.
		assertFalse(modify.findViewById(R.id.modify_password).isShown());
		TestHost.click(modify.findViewById(R.id.modify_name));
		TestHost.click(modify.findViewById(R.id.modify_password));
		assertEquals(View.GONE, modify.findViewById(R.id.modify1).getVisibility());
		// Each row holds the current password, the new one, the confirmation and the expected
		// message. The cases are 5 characters against the 6–15 rule, a mismatch, a wrong current
		// password with a 15-character new one, and an unchanged password.
		String[][] passwords = { { "123456", "12345", "12345", "请输入6-15个字符长度的密码" },
				{ "123456", "654321", "654320", "两次密码输入不一致，请您重新输入新密码！" },
				{ "abcdef", "abcdefghijklmno", "abcdefghijklmno", "当前密码错误！" },
				{ "123456", "123456", "123456", "新旧密码相同！" } };
		for (String[] c : passwords) {
			TestHost.type(modify, R.id.modify_old_password, c[0]);
			TestHost.type(modify, R.id.new_password, c[1]);
			TestHost.type(modify, R.id.affirm_password, c[2]);
			TestHost.click(modify.findViewById(R.id.save));
			// Asserted with no wait, so each message is set before the click returns.
			assertEquals(c[1], c[3], TestHost.text(modify, R.id.tx_modify_result));
		}
		TestHost.settle(300);
		// No case saved, so the screen stays open, and the account still logs in as before.
		assertFalse(modify.isFinishing());
		assertEquals("xiaoming", ARUtils.username);
		assertEquals("123456", ARUtils.password);
		assertTrue(TestHost.post(LOGIN, "username", "xiaoming", "password", "123456").contains("login success!"));
	}

	@Test
	public void cancellingTheWaitKeepsTheAccount() {
		TestHost.loggedIn("xiaoming", "123456");
		ModifyActivity modify = Robolectric.buildActivity(ModifyActivity.class).setup().get();
		TestHost.click(modify.findViewById(R.id.modify_password));
		TestHost.type(modify, R.id.modify_old_password, "123456");
		TestHost.type(modify, R.id.new_password, "654321");
		TestHost.type(modify, R.id.affirm_password, "654321");
		ShadowPausedAsyncTask.overrideExecutor(request -> { }); // the request waits, so the back key comes first
		TestHost.click(modify.findViewById(R.id.save));
		ShadowDialog.getLatestDialog().cancel(); // the back key on the wait dialog
		// reset() puts back the default executor for later tests.
		ShadowPausedAsyncTask.reset();
		// The cancelled dialog leaves the cancel message, and both name and password remain
		// unchanged.
		assertTrue(TestHost.settle(() -> "用户取消操作".equals(TestHost.text(modify, R.id.tx_modify_result)), 8000));
		assertEquals("xiaoming", ARUtils.username);
		assertEquals("123456", ARUtils.password);
	}

	private static ModifyActivity open(UserInfoActivity info) {
		// The base-info arrow starts the edit screen, and next() returns that started activity.
		TestHost.click(info.findViewById(R.id.baseInfo_arrow));
		return TestHost.next(info);
	}
}
