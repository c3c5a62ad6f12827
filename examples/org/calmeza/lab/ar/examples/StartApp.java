package org.calmeza.lab.ar.examples;

import android.app.Activity;
import android.view.View;
import android.widget.TabHost;

import java.io.File;

import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher screen under Robolectric (the device host) with the
 * stub server up, lets its tasks settle, prints the texts on screen and writes a screenshot.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	public static void main(String[] args) {
		if (args.length > 0) {
			System.setProperty("start.target", args[0]);
		}
		Result result = JUnitCore.runClasses(StartApp.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		TestHost.prepare();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.settle(6000);
		View root = activity.getWindow().getDecorView();
		show(root, "home.png");
		// the user taps the 热门推荐 tab: the hot pictures load into the waterfall
		((TabHost) activity.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		TestHost.settle(6000);
		show(root, "hot.png");
	}

	private static void show(View root, String name) throws Exception {
		for (String text : TestHost.texts(root)) {
			System.out.println(text);
		}
		File png = TestHost.screenshot(root, new File(System.getProperty("start.target", "target"), name));
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
