package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppAboutActivityTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);

	@Test
	public void aboutFromDrawerShowsNameVersionAndIntro() {
		MainActivity home = host.get();
		TestHost.click(home.findViewById(R.id.menuButton));
		TestHost.settle(500);
		TestHost.click(home.findViewById(R.id.btn_app_about));
		AppAboutActivity about = TestHost.next(home);
		assertEquals("关于", about.getTitle().toString());
		List<String> texts = TestHost.texts(about.getWindow().getDecorView());
		assertEquals(texts.toString(), List.of("影映", "版本 1.0"), texts.subList(0, 2));
		assertTrue(texts.toString(), texts.get(2).startsWith("用手机扫描《影映生活》杂志的页面"));
	}
}
