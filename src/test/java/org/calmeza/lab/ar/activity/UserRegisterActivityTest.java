/*
 * Tests the registration screen: e-mail suggestions, field checks run as focus moves between
 * fields, the server's refusals, cut-off pasted names and an unreachable server. fill types name
 * and both passwords in field order, moving the focus first each time, because a field's check is
 * seen here only after the focus has moved on. A successful registration is checked in three
 * places: ARUtils login state, a direct POST to the login endpoint, and the names a fresh login
 * screen remembers. items turns an adapter into a list so suggestions and remembered names can be
 * compared with List.of.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterActivityTest {

	private static final String LOGIN = "http://app-server.example/api/login.json";

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);

	@Test
	public void registerFromLoginScreenLogsTheNewUserIn() throws Exception {
		MainActivity home = host.get();
		home.findViewById(R.id.imageBtn_head_icon).performClick();
		UserLoginActivity login = TestHost.next(home);
		// Registration is opened from the login screen, which itself is opened from the head icon
		// while logged out.
		login.findViewById(R.id.Register).performClick();
		UserRegisterActivity register = TestHost.next(login);

		// e-mail suggestions while typing
		AutoCompleteTextView email = (AutoCompleteTextView) register.findViewById(R.id.Email);
		email.requestFocus();
		email.setText("zhangsan");
		// For a bare name the six domain suggestions come in this fixed order.
		assertEquals(List.of("zhangsan@163.com", "zhangsan@sina.com", "zhangsan@qq.com", "zhangsan@126.com",
				"zhangsan@gmail.com", "zhangsan@apple.com"), items(email.getAdapter()));
		email.setText("zhangsan@q");
		// Once "@q" is typed, only the domain starting with q is left.
		assertEquals(List.of("zhangsan@qq.com"), items(email.getAdapter()));
		email.setText("zhangsan@qq.com");

		fill(register, "zhangsan", "secret12", "secret12");
		// The button is enabled only after every field has passed its check.
		assertTrue(register.findViewById(R.id.RegisterButton).isEnabled());
		TestHost.click(register.findViewById(R.id.RegisterButton));
		assertTrue(TestHost.settle(register::isFinishing, 8000));
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(ARUtils.isLogin);
		assertEquals("zhangsan", ARUtils.username);
		// The new account must also accept a direct login on the server, not only in the app's
		// state.
		assertTrue(TestHost.post(LOGIN, "username", "zhangsan", "password", "secret12").contains("login success!"));

		// the login screen offers the new user
		AutoCompleteTextView name = (AutoCompleteTextView) Robolectric.buildActivity(UserLoginActivity.class)
				.setup().get().findViewById(R.id.UserName);
		assertEquals("zhangsan", name.getText().toString());
		// The login screen's list holds only the new name, not a list that also happens to contain
		// it.
		assertEquals(List.of("zhangsan"), items(name.getAdapter()));
		// logged in: the head icon now opens the new user's profile
		home.findViewById(R.id.imageBtn_head_icon).performClick();
		InfoNewActivity profile = TestHost.next(home);
		assertEquals("zhangsan", ((TextView) profile.findViewById(R.id.new_username)).getText().toString());
	}

	@Test
	public void registerChecksEachField() throws Exception {
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		TextView result = (TextView) register.findViewById(R.id.tx_log_result);
		View name = register.findViewById(R.id.UserNameRegister);
		TextView email = (TextView) register.findViewById(R.id.Email);
		email.requestFocus();
		name.requestFocus();
		// Leaving the still-empty e-mail field for the name field reports the empty e-mail.
		assertEquals("邮箱不能为空！", result.getText().toString());
		email.requestFocus();
		email.setText("zhangsan@qq");
		name.requestFocus();
		// An address without a domain suffix fails the format check when focus leaves the field.
		assertEquals("邮箱格式不正确！", result.getText().toString());

		// Each row holds a rejected name and its message: empty, containing a space, and 3
		// characters, below the 4-10 range.
		String[][] badNames = { { "", "用户名不能为空！" }, { "zhang san", "用户名只能由字母、数字-或_组成" },
				{ "abc", "用户名长度应在4-10字符" } };
		for (String[] bad : badNames) {
			((TextView) name).setText(bad[0]);
			// Moving focus to the password field checks the name; focus goes back to the name
			// before the next row so the next move checks again.
			register.findViewById(R.id.PassWordRegister).requestFocus();
			// The bad name is the assertion message, so a failure shows which row broke.
			assertEquals(bad[0], bad[1], result.getText().toString());
			name.requestFocus();
		}
		TextView password = (TextView) register.findViewById(R.id.PassWordRegister);
		password.requestFocus();
		password.setText("12345");
		register.findViewById(R.id.PassWordVerify).requestFocus();
		// Five characters is below the 6-15 range.
		assertEquals("密码长度应在6-15字符", result.getText().toString());
		// Any failed field keeps the button disabled.
		assertFalse(register.findViewById(R.id.RegisterButton).isEnabled());

		// all fields right but the passwords differ: both are cleared, nothing is sent
		email.requestFocus();
		email.setText("zhangsan@qq.com");
		fill(register, "zhangsan", "secret12", "secret13");
		TestHost.click(register.findViewById(R.id.RegisterButton));
		// Every field passes its own check, so the mismatch is only found on the button press, and
		// both password fields are emptied for retyping.
		assertEquals("两次输入的密码不一致！", result.getText().toString());
		assertEquals("", ((TextView) register.findViewById(R.id.PassWordRegister)).getText().toString());
		assertEquals("", ((TextView) register.findViewById(R.id.PassWordVerify)).getText().toString());
		TestHost.settle(500);
		assertFalse(ARUtils.isLogin);
		// After half a second the server still does not know the name, proving no registration was
		// sent.
		assertTrue(TestHost.post(LOGIN, "username", "zhangsan", "password", "secret12").contains("un_not_exist"));
	}

	@Test
	public void registerTellsTakenNameOrEmail() {
		String[][] cases = { { "lihua", "new@example.com", "您输入的用户名已被注册，请重新输入！" },
				{ "zhangsan", "lihua@example.com", "您输入的邮箱已被注册，请重新输入！" },
				{ "lihua", "lihua@example.com", "您输入的用户名和邮箱已被注册，请重新输入！" } };
		for (String[] c : cases) {
			// A new screen per row keeps one row's field state out of the next.
			UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
			TextView email = (TextView) register.findViewById(R.id.Email);
			email.requestFocus();
			email.setText(c[1]);
			fill(register, c[0], "secret12", "secret12");
			TestHost.click(register.findViewById(R.id.RegisterButton));
			assertTrue(c[2], TestHost.settle(() -> c[2].equals(ShadowToast.getTextOfLatestToast()), 8000));
			assertFalse(register.isFinishing());
		}
		assertFalse(ARUtils.isLogin);
	}

	@Test
	public void pastedLongNameIsCutAndAnUnreachableServerIsTold() {
		UserRegisterActivity register = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
		EditText name = (EditText) register.findViewById(R.id.UserNameRegister);
		name.setText("zhang");
		// all of it selected and pasted over: the start of the paste is kept
		name.setSelection(0, name.length());
		name.getText().replace(0, name.length(), "zhangsan_photo");
		// "zhangsan_photo" has 14 characters; only the first 10, "zhangsan_p", are kept.
		assertEquals("zhangsan_p", name.getText().toString());

		TextView email = (TextView) register.findViewById(R.id.Email);
		email.requestFocus();
		email.setText("zhangsan@qq.com");
		fill(register, "zhangsan", "secret12", "secret12");
		// The server is stopped before the click, so registering must fail with the no-data toast
		// and leave the user logged out.
		host.server.stop();
		TestHost.click(register.findViewById(R.id.RegisterButton));
		assertTrue(TestHost.settle(() -> "未获得数据，请稍候重试…".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertFalse(register.isFinishing());
		assertFalse(ARUtils.isLogin);
	}

	/** Types name and passwords, moving the focus from field to field as a user does. */
	private static void fill(UserRegisterActivity register, String name, String password, String verify) {
		TextView nameView = (TextView) register.findViewById(R.id.UserNameRegister);
		nameView.requestFocus();
		nameView.setText(name);
		TextView passwordView = (TextView) register.findViewById(R.id.PassWordRegister);
		passwordView.requestFocus();
		passwordView.setText(password);
		TextView verifyView = (TextView) register.findViewById(R.id.PassWordVerify);
		verifyView.requestFocus();
		verifyView.setText(verify);
	}

	/**
	 * Copies the adapter's items in order; an empty adapter gives an empty list.
	 */
	private static List<Object> items(ListAdapter adapter) {
		List<Object> out = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			out.add(adapter.getItem(i));
		}
		return out;
	}
}
