/*
 * Tests the single-field editor used for both the personal label and the signature. The flag extra
 * picks the field, 1 for a label and 2 for a signature, and the current text is passed under label
 * or sign. The first test reaches the editor from the edit-profile screen and checks the saved
 * values on the server and back on that screen; the other tests start it directly through start.
 * Together they cover the remaining-character counter, the input pattern, the length caps applied
 * while typing, and how a failed save is reported.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LabelActivityTest {

	/**
	 * Profile endpoint queried after saving, to confirm what the server stored.
	 */
	private static final String PROFILE = "http://app-server.example/api/personal_profile.json";

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);

	@Test
	public void labelAndSignatureAreSavedFromEditProfile() throws Exception {
		// Returns xiaoming's edit-profile screen, from which both arrows open LabelActivity.
		UserInfoActivity info = UserInfoActivityTest.openEditProfile(host.get(), "xiaoming", "123456");

		TestHost.click(info.findViewById(R.id.label_arrow));
		LabelActivity label = TestHost.next(info);
		assertEquals("摄影爱好者", TestHost.text(label, R.id.edit_data));
		// The counter shows what is left of the 28-character label limit: 摄影爱好者 is 5 characters,
		// leaving 23, and 风光 人像 2024 is 10 characters including its spaces, leaving 18.
		assertEquals("还可以输入23字", TestHost.text(label, R.id.count));
		((EditText) label.findViewById(R.id.edit_data)).setText("风光 人像 2024");
		assertEquals("还可以输入18字", TestHost.text(label, R.id.count));
		TestHost.click(label.findViewById(R.id.btn_save));
		assertTrue(TestHost.settle(label::isFinishing, 8000));
		assertEquals("个人标签保存成功！", ShadowToast.getTextOfLatestToast());

		TestHost.click(info.findViewById(R.id.sign_arrow));
		LabelActivity sign = TestHost.next(info);
		assertEquals("用镜头记录生活", TestHost.text(sign, R.id.edit_data));
		// Signatures allow 35 characters; 用镜头记录生活 is 7 of them, leaving 28.
		assertEquals("还可以输入28字", TestHost.text(sign, R.id.count));
		((EditText) sign.findViewById(R.id.edit_data)).setText("光影之间，记录每一天");
		TestHost.click(sign.findViewById(R.id.btn_save));
		assertTrue(TestHost.settle(sign::isFinishing, 8000));
		assertEquals("个人签名保存成功！", ShadowToast.getTextOfLatestToast());

		String profile = TestHost.post(PROFILE, "userName", "xiaoming");
		assertTrue(profile, profile.contains("\"label\":\"风光 人像 2024\""));
		assertTrue(profile, profile.contains("\"signature\":\"光影之间，记录每一天\""));
		// back on the edit screen, then on the profile
		info.onResume();
		// onResume must reread the saved values, because the screen shows the new label and
		// signature without being rebuilt.
		assertEquals("风光 人像 2024", TestHost.text(info, R.id.labelConent));
		assertEquals("光影之间，记录每一天", TestHost.text(info, R.id.signatureConent));
	}

	@Test
	public void labelKeepsToPatternAndLengthLimits() throws Exception {
		TestHost.loggedIn("xiaoming", "123456");
		LabelActivity label = start("1", "label", "");
		EditText edit = (EditText) label.findViewById(R.id.edit_data);
		// The exclamation mark falls outside the allowed Chinese, English, digit and space
		// pattern, so the save is refused, the screen stays open, and the server keeps the old
		// label.
		edit.setText("摄影!");
		TestHost.click(label.findViewById(R.id.btn_save));
		assertEquals("请输入符合中英文、数字和空格格式的字符！", TestHost.text(label, R.id.warning));
		TestHost.settle(500);
		assertFalse(label.isFinishing());
		assertTrue(TestHost.post(PROFILE, "userName", "xiaoming").contains("\"label\":\"摄影爱好者\""));
		edit.clearFocus();
		// Once the rejected text loses focus the save button is disabled; valid text clears the
		// warning and enables the button again.
		assertFalse(label.findViewById(R.id.btn_save).isEnabled());
		edit.setText("摄影 2024");
		edit.clearFocus();
		assertEquals("", TestHost.text(label, R.id.warning));
		assertTrue(label.findViewById(R.id.btn_save).isEnabled());

		// typing past the limit takes the extra characters back: 28 for a label, 35 for a signature
		edit.setText("");
		edit.getText().append("a".repeat(30));
		assertEquals(28, edit.length());
		assertEquals("还可以输入0字", TestHost.text(label, R.id.count));
		EditText sign = (EditText) start("2", "sign", "").findViewById(R.id.edit_data);
		sign.getText().append("签".repeat(40));
		assertEquals(35, sign.length());
		// all of it selected and pasted over: the start of the paste is kept
		sign.setSelection(0, sign.length());
		sign.getText().replace(0, sign.length(), "名".repeat(40));
		assertEquals("名".repeat(35), sign.getText().toString());
	}

	@Test
	public void failedSaveEndsTheWaitAndSaysWhy() throws Exception {
		TestHost.loggedIn("xiaoming", "changed1"); // the password was changed on another phone
		LabelActivity label = start("1", "label", "");
		TestHost.type(label, R.id.edit_data, "旅行");
		TestHost.click(label.findViewById(R.id.btn_save));
		// A rejected save must end in the failure toast with the waiting dialog closed, not left
		// showing.
		assertTrue(TestHost.settle(() -> "保存个人标签失败！".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// the server cannot be reached
		LabelActivity sign = start("2", "sign", "");
		TestHost.type(sign, R.id.edit_data, "你好");
		// Stopping the server before the click makes the request fail to connect; this gives the
		// retry toast and leaves the editor open.
		host.server.stop();
		TestHost.click(sign.findViewById(R.id.btn_save));
		assertTrue(TestHost.settle(() -> "未获得数据，请稍候重试…".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(sign.isFinishing());
	}

	/**
	 * Starts LabelActivity directly, with flag 1 and key label for a label or flag 2 and key sign
	 * for a signature; the tests always pass empty text.
	 */
	private static LabelActivity start(String flag, String key, String value) {
		Intent intent = new Intent().putExtra("flag", flag).putExtra(key, value);
		return Robolectric.buildActivity(LabelActivity.class, intent).setup().get();
	}
}
