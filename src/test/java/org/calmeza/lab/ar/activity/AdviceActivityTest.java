package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdviceActivityTest {

	private StubServer server;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() {
		server = TestHost.prepare();
		TestHost.loggedOut();
		controller = TestHost.home();
	}

	@After
	public void tearDown() {
		TestHost.settle(1500); // the home screen's feed tasks finish while it is there
		controller.pause().stop().destroy();
	}

	@Test
	public void adviceFromDrawerIsSent() throws Exception {
		MainActivity home = controller.get();
		TestHost.logIn(home, "lihua", "abcdef");
		TestHost.click(home.findViewById(R.id.menuButton));
		TestHost.settle(500);
		TestHost.click(home.findViewById(R.id.btn_advice_back));
		AdviceActivity advice = TestHost.next(home);
		assertEquals("发送", text(advice, R.id.btn_save));
		assertEquals("还可以输入100字", text(advice, R.id.count));
		EditText edit = (EditText) advice.findViewById(R.id.edit_data);
		edit.setText("很好用");
		assertEquals("还可以输入97字", text(advice, R.id.count));
		TestHost.click(advice.findViewById(R.id.btn_save));
		assertEquals("请输入10个字以上的内容", text(advice, R.id.warning));

		edit.setText("希望增加夜间模式和更多滤镜 谢谢");
		TestHost.click(advice.findViewById(R.id.btn_save));
		assertTrue(TestHost.settle(advice::isFinishing, 8000));
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("lihua 希望增加夜间模式和更多滤镜 谢谢"), suggestions());
	}

	@Test
	public void adviceKeepsToPatternAndLength() throws Exception {
		ARUtils.isLogin = true;
		ARUtils.username = "lihua";
		ARUtils.password = "abcdef";
		AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class).setup().get();
		EditText edit = (EditText) advice.findViewById(R.id.edit_data);
		edit.setText("界面很漂亮!!但是加载有点慢");
		edit.clearFocus();
		assertEquals("请输入符合中英文、数字和空格格式的字符！", text(advice, R.id.warning));
		assertFalse(advice.findViewById(R.id.btn_save).isEnabled());

		edit.setText("");
		edit.getText().append("好".repeat(120));
		assertEquals(100, edit.length());
		assertEquals("还可以输入0字", text(advice, R.id.count));
		edit.clearFocus();
		assertTrue(advice.findViewById(R.id.btn_save).isEnabled());

		// nine characters are too few: nothing reaches the server
		edit.setText("加载有点慢请优化吧");
		TestHost.click(advice.findViewById(R.id.btn_save));
		assertEquals("请输入10个字以上的内容", text(advice, R.id.warning));
		TestHost.settle(300);
		assertEquals(List.of(), suggestions());
	}

	/** The suggestions the stub server holds, as "user text". */
	private List<String> suggestions() throws Exception {
		java.lang.reflect.Field store = StubServer.class.getDeclaredField("store");
		store.setAccessible(true);
		Object s = store.get(server);
		java.lang.reflect.Field list = s.getClass().getDeclaredField("suggestions");
		list.setAccessible(true);
		List<String> out = new ArrayList<String>();
		synchronized (s) {
			for (Object o : (List<?>) list.get(s)) {
				out.add(String.join(" ", (String[]) o));
			}
		}
		return out;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
