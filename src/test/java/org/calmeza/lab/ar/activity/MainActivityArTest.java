package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.qualcomm.QCAR.QCAR;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.model.ARMatchData;
import org.calmeza.lab.ar.view.ARTagButton;
import org.calmeza.lab.ar.view.ARTagImageView;
import org.calmeza.lab.ar.view.ARTagLayout;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityArTest {

	private static final File DATA = new File(System.getProperty("stub.server.data", "stubs/server/data"));
	private static final File PAGES = new File(DATA, "tracks/yysh_8/pages");

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	@After
	public void tearDown() {
		System.clearProperty("ar.camera.image");
		System.clearProperty("ar.camera.page");
	}

	/** The indexes (the issue's tag order) of the tags shown. */
	static List<Integer> shown(ARTagLayout tags) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < tags.getChildCount(); i++) {
			if (tags.getChildAt(i).getVisibility() == View.VISIBLE) {
				out.add(i);
			}
		}
		return out;
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Issue 8 loads, its tags follow the tracked page, back asks before leaving. */
	@Test
	public void issue8LoadsAndTagsFollowTrackedPage() throws Exception {
		MainActivity a = TestHost.arScreen("第8期");
		ARTagLayout tags = (ARTagLayout) a.findViewById(R.id.main_artaglayout_taglayout);
		assertTrue(TestHost.run(() -> tags.getChildCount() == 6, 20000));
		assertTrue(QCAR.isInitialized());
		List<String> texts = TestHost.texts(a.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.containsAll(List.of("第8期", "2013年9月1日")));
		assertTrue(a.getSharedPreferences("match_data_list", Context.MODE_PRIVATE).getString("yysh_8", "")
				.contains("\"IssueDate\""));
		assertTrue(new File(ARUtils.CacheDir + "yysh_8/yysh_8.xml").isFile());
		assertTrue(new File(ARUtils.CacheDir + "yysh_8/media/photo.jpg").isFile());
		assertEquals(View.INVISIBLE, tags.getVisibility());

		// the camera shows page1: the five tags of page1 take their places (320x470 screen)
		TestHost.drawFrame(a);
		assertEquals(View.VISIBLE, tags.getVisibility());
		assertEquals(List.of(0, 1, 2, 3, 4), shown(tags));
		assertTrue(tags.getChildAt(0) instanceof ARTagButton);
		AbsoluteLayout.LayoutParams photo = (AbsoluteLayout.LayoutParams) tags.getChildAt(2).getLayoutParams();
		assertTrue(tags.getChildAt(2) instanceof ARTagImageView);
		assertEquals(List.of(64, 177, 89, 90), List.of(photo.x, photo.y, photo.width, photo.height));

		// page2 in view: only its tag
		System.setProperty("ar.camera.page", "page2");
		TestHost.drawFrame(a);
		assertEquals(List.of(5), shown(tags));

		// the page leaves the camera for more than half a second: the tags go
		System.setProperty("ar.camera.page", "none");
		TestHost.drawFrame(a);
		Thread.sleep(700);
		TestHost.drawFrame(a);
		assertEquals(View.INVISIBLE, tags.getVisibility());

		a.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出当前跟踪？", shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** Issue data: the cached copy first, else the server; an issue it lacks, or no network, ends in a toast. */
	@Test
	public void issueDataFromCacheElseServerMissingIssueAndNoNetwork() throws Exception {
		// back on the splash screen, before the engine is up, leaves at once
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		MainActivity splash = TestHost.arScreen("第8期");
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		ShadowPausedAsyncTask.reset();

		MainActivity a = TestHost.arScreen("第9期");
		assertTrue(TestHost.run(() -> "网络不给力，请稍后再试...".equals(toast()), 20000));
		ARTagLayout tags = (ARTagLayout) a.findViewById(R.id.main_artaglayout_taglayout);
		assertEquals(0, tags.getChildCount());
		assertEquals("", a.getSharedPreferences("match_data_list", Context.MODE_PRIVATE).getString("yysh_9", ""));
		// back without tracking leaves at once
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// issue 9 held in the preferences is used without asking the server
		String issue8 = new String(java.nio.file.Files.readAllBytes(
				new File(DATA, "www/static/config/yysh_8.json").toPath()), "UTF-8").replace("\"No\": \"8\"", "\"No\": \"9\"");
		RuntimeEnvironment.getApplication().getSharedPreferences("match_data_list", Context.MODE_PRIVATE).edit()
				.putString("yysh_9", issue8).commit();
		MainActivity cached = TestHost.arScreen("第9期");
		ARTagLayout cachedTags = (ARTagLayout) cached.findViewById(R.id.main_artaglayout_taglayout);
		assertTrue(TestHost.run(() -> cachedTags.getChildCount() == 6, 20000));
		assertTrue(TestHost.texts(cached.getWindow().getDecorView()).contains("第9期"));

		ShadowToast.reset();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity offline = TestHost.arScreen("第8期");
		assertTrue(TestHost.run(() -> "没有网络连接，请联网后重试...".equals(toast()), 20000));
		assertEquals(0, ((ARTagLayout) offline.findViewById(R.id.main_artaglayout_taglayout)).getChildCount());
	}

	/**
	 * The camera button saves the stand-in camera's frame, turned for the portrait screen, as
	 * a grey JPEG and matches it: page2 brings issue 8's tags, a page that matches nothing gives 无该期数据.
	 */
	@Test
	public void cameraButtonMatchesPageOrSaysNoIssue() throws Exception {
		MainActivity a = TestHost.arScreen("第8期");
		ARTagLayout tags = (ARTagLayout) a.findViewById(R.id.main_artaglayout_taglayout);
		assertTrue(TestHost.run(() -> tags.getChildCount() == 6, 20000));
		View camera = a.findViewById(R.id.main_imagebutton_camera);

		System.setProperty("ar.camera.image", new File(PAGES, "page2.ppm").getPath());
		System.setProperty("ar.camera.page", "page2");
		List<Runnable> match = new ArrayList<Runnable>(); // held until the old tags are seen gone
		ShadowPausedAsyncTask.overrideExecutor(match::add);
		TestHost.click(camera);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tags.getChildCount());
		ShadowPausedAsyncTask.reset();
		match.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		assertTrue(TestHost.run(() -> tags.getChildCount() == 6, 20000));
		TestHost.drawFrame(a);
		assertEquals(List.of(5), shown(tags));
		File[] photos = new File(ARUtils.CachePhotoDir).listFiles();
		assertEquals(1, photos.length);
		BufferedImage jpeg = ImageIO.read(photos[0]);
		assertEquals(List.of(84, 60), List.of(jpeg.getWidth(), jpeg.getHeight()));
		int rgb = jpeg.getRGB(30, 30);
		assertTrue(Math.abs(((rgb >> 16) & 255) - (rgb & 255)) <= 2);

		// a frame of stripes, no page of any issue
		File stripes = File.createTempFile("stripes", ".ppm");
		try (FileOutputStream out = new FileOutputStream(stripes)) {
			out.write("P6\n64 48\n255\n".getBytes("US-ASCII"));
			for (int i = 0; i < 64 * 48; i++) {
				int v = (i / 64) % 8 < 4 ? 20 : 230;
				out.write(new byte[] { (byte) v, (byte) v, (byte) v });
			}
		}
		System.setProperty("ar.camera.image", stripes.getPath());
		TestHost.click(camera);
		assertTrue(TestHost.run(() -> "无该期数据".equals(toast()), 20000));
		assertEquals(0, tags.getChildCount());
	}

	/** ARTagLayout: tags centred on their tracked points, turned with the page, shown on their page only. */
	@Test
	public void tagLayoutPlacesAndTurnsTags() {
		ARMatchData data = ARMatchData.fromJSONString("{\"No\":\"8\",\"name\":\"yysh_8\",\"IssueDate\":\"d\","
				+ "\"trackDataUrl\":\"/data/yysh_8/yysh_8.zip\",\"tags\":["
				+ "{\"name\":\"web\",\"value\":\"http://x/\",\"type\":\"url\",\"page\":\"page1\",\"position\":[0,0],\"size\":[0.3,0.1]},"
				+ "{\"name\":\"clip\",\"value\":\"/data/a.mp4|/data/a.jpg\",\"type\":\"video\",\"page\":\"Page1\",\"position\":[0,0],\"size\":[0.35,0.25]},"
				+ "{\"name\":\"note\",\"value\":\"t\",\"type\":\"text\",\"page\":\"page2\",\"position\":[0,0],\"size\":[0.3,0.1]}]}", true);
		ARTagLayout layout = new ARTagLayout(RuntimeEnvironment.getApplication());
		layout.addTagObjects(data);
		assertEquals(6, layout.getTagPositons().length);
		assertEquals(View.INVISIBLE, layout.getVisibility());
		View web = layout.getChildAt(0), clip = layout.getChildAt(1), note = layout.getChildAt(2);

		// top edge from (100,100) to (0,0): turned 45 degrees, 141 px wide
		layout.updateTagPostion(new float[] { 100, 100, 0, 0, 0, 0, 0, 0, 50, 60, 200, 300, 10, 10 }, "page1");
		assertEquals(View.VISIBLE, layout.getVisibility());
		assertEquals(45f, web.getRotation(), 0);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) clip.getLayoutParams();
		// 141 * 0.35 wide, 141 * 297/210 * 0.25 high, centred on (200, 300)
		assertEquals(List.of(49, 49, 176, 276), List.of(lp.width, lp.height, lp.x, lp.y));
		assertEquals(List.of(View.VISIBLE, View.VISIBLE, View.GONE),
				List.of(web.getVisibility(), clip.getVisibility(), note.getVisibility()));

		// the page upside down-left: the edge runs right to left, 135 degrees
		layout.updateTagPostion(new float[] { 0, 100, 100, 0, 0, 0, 0, 0, 50, 60, 200, 300, 10, 10 }, "page2");
		assertEquals(135f, note.getRotation(), 0);
		assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE),
				List.of(web.getVisibility(), clip.getVisibility(), note.getVisibility()));

		layout.removeAllTagObjects();
		assertEquals(0, layout.getChildCount());
	}
}
