package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdviceActivityTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);

	@Test
	public void adviceFromDrawerIsSent() throws Exception {
		MainActivity home = host.get();
		TestHost.logIn(home, "lihua", "abcdef");
		TestHost.click(home.findViewById(R.id.menuButton));
		TestHost.settle(500);
		TestHost.click(home.findViewById(R.id.btn_advice_back));
		AdviceActivity advice = TestHost.next(home);
		assertEquals("发送", TestHost.text(advice, R.id.btn_save));
		assertEquals("还可以输入100字", TestHost.text(advice, R.id.count));
		EditText edit = (EditText) advice.findViewById(R.id.edit_data);
		edit.setText("很好用");
		assertEquals("还可以输入97字", TestHost.text(advice, R.id.count));
		TestHost.click(advice.findViewById(R.id.btn_save));
		assertEquals("请输入10个字以上的内容", TestHost.text(advice, R.id.warning));

		edit.setText("希望增加夜间模式和更多滤镜 谢谢");
		TestHost.click(advice.findViewById(R.id.btn_save));
		assertTrue(TestHost.settle(advice::isFinishing, 8000));
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("lihua 希望增加夜间模式和更多滤镜 谢谢"), suggestions());
	}

	@Test
	public void adviceKeepsToPatternAndLength() throws Exception {
		TestHost.loggedIn("lihua", "abcdef");
		AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
		EditText edit = (EditText) advice.findViewById(R.id.edit_data);
		edit.setText("界面很漂亮!!但是加载有点慢");
		edit.clearFocus();
		assertEquals("请输入符合中英文、数字和空格格式的字符！", TestHost.text(advice, R.id.warning));
		assertFalse(advice.findViewById(R.id.btn_save).isEnabled());

		edit.setText("");
		edit.getText().append("好".repeat(120));
		assertEquals(100, edit.length());
		assertEquals("还可以输入0字", TestHost.text(advice, R.id.count));
		// all of it selected and pasted over: the start of the paste is kept
		edit.setSelection(0, edit.length());
		edit.getText().replace(0, edit.length(), "谢".repeat(120));
		assertEquals("谢".repeat(100), edit.getText().toString());
		edit.clearFocus();
		assertTrue(advice.findViewById(R.id.btn_save).isEnabled());
	}

	/** The suggestions the stub server holds, as "user text". */
	private List<String> suggestions() throws Exception {
		Object s = ReflectionHelpers.getField(host.server, "store");
		List<String> out = new ArrayList<String>();
		synchronized (s) {
			for (Object o : ReflectionHelpers.<List<?>>getField(s, "suggestions")) {
				out.add(String.join(" ", (String[]) o));
			}
		}
		return out;
	}
}
