/*
 * Exercises the AR screen's tag buttons for issue 8 under Robolectric. openIssue8 opens the
 * screen, waits for its six tag views and draws a frame. After that, tag finds a view by the ARTag
 * in its private tag field, and tap clicks it and returns the activity it started. The first test
 * follows the url, text, image and video tags into WebActivity, a dialog, ImageActivity and
 * VideoActivity, including sharing and full screen. The second drives AudioControlService by hand,
 * passing each intent the screen starts to startCommand, through download, page change, play,
 * pause, an unreadable file, a file the server lacks and no network.
 */
package org.calmeza.lab.ar.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.calmeza.lab.ar.AudioControlService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.activity.ImageActivity;
import org.calmeza.lab.ar.activity.MainActivity;
import org.calmeza.lab.ar.activity.VideoActivity;
import org.calmeza.lab.ar.activity.VideoFullScreenActivity;
import org.calmeza.lab.ar.activity.WebActivity;
import org.calmeza.lab.ar.model.ARTag;
import org.calmeza.lab.ar.model.PointF;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ARTagActionsTest {

	/**
	 * Both fields are set by openIssue8, which each test calls before using the helpers.
	 */
	private MainActivity ar;
	private ARTagLayout tags;

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	/** Issue 8's AR screen with the camera on page1: the host's GL thread draws one frame. */
	private void openIssue8() throws Exception {
		ar = TestHost.arScreen("第8期");
		tags = (ARTagLayout) ar.findViewById(R.id.main_artaglayout_taglayout);
		// Six children match the six tags in issue 8's data.
		assertTrue(TestHost.run(() -> tags.getChildCount() == 6, 20000));
		TestHost.drawFrame(ar);
	}

	private View tag(String type, String name) {
		for (int i = 0; i < tags.getChildCount(); i++) {
			View v = tags.getChildAt(i);
			// The tag is read by reflection from each child's private tag field.
			ARTag t = ReflectionHelpers.getField(v, "tag");
			// A null name matches any tag of the type, and the first match in child order is
			// returned.
			if (t.getType().equals(type) && (name == null || t.getName().equals(name)))
				return v;
		}
		throw new AssertionError("no " + type + " tag");
	}

	private Intent tap(View v) {
		TestHost.click(v);
		// Idling the main looper runs work the click posted, so a started activity is recorded
		// before it is read. The result is null when the tap starts none.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ar).getNextStartedActivity();
	}

	private static void touch(View v) {
		long t = android.os.SystemClock.uptimeMillis();
		// Down and up come 10 ms apart at the same point, sent through dispatchTouchEvent so the
		// view's listeners receive a short touch.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void tagsOnThePageOpenWebTextImageAndVideo() throws Exception {
		openIssue8();
		Intent web = tap(tag("url", null));
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://ar-server.example/data/yysh_8/media/about.html", web.getStringExtra("webviewURL"));
		assertEquals("影映官网", web.getStringExtra("title"));

		// A text tag starts no activity and shows its text in a dialog instead.
		assertEquals(null, tap(tag("text", "编者按")));
		AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(text.isShowing());
		assertEquals("本期影映生活带你走进城市里的光影故事。", shadowOf(text).getMessage().toString());
		text.dismiss();

		Intent image = tap(tag("image", null));
		assertEquals("封面大图", image.getStringExtra("title"));
		ImageActivity shown = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
		// The picture is the first child of ImageActivity's content frame.
		ImageView picture = (ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(picture.getDrawable());
		assertTrue(new File(image.getStringExtra("imageLocalPath")).isFile());

		// video: downloaded, played on its page picture; a tap offers pause and full screen; share menu
		Intent video = tap(tag("video", null));
		ActivityController<VideoActivity> vc = Robolectric.buildActivity(VideoActivity.class, video).setup();
		vc.windowFocusChanged(true);
		VideoActivity player = vc.get();
		assertEquals("摄影师访谈", player.getTitle().toString());
		assertEquals("视频正在下载，请稍候…", ShadowToast.getTextOfLatestToast());
		ViewGroup page = (ViewGroup) player.findViewById(R.id.video_absolutelayout);
		// The video view is the last child of the page layout.
		ARVideoView clip = (ARVideoView) page.getChildAt(page.getChildCount() - 1);
		assertTrue(TestHost.run(clip::isPlaying, 8000));
		// The clip path is the part of the tag's local path before the pipe, and the preview path
		// follows it.
		String clipPath = ((ARTag) video.getSerializableExtra("tag")).getLocalPath().split("\\|")[0];
		assertTrue(new File(clipPath).length() > 0);
		// ActivityChooserModel is reached by reflection, and the file name selects the share
		// history whose intent the player set.
		Object chooser = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, player), ClassParameter.from(String.class, "video_share_history.xml"));
		Intent share = ReflectionHelpers.callInstanceMethod(chooser, "getIntent");
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("file://" + clipPath, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// A touch on the playing clip opens the control dialog. Item 0 is pause and item 1
		// switches to full screen, which also stops the clip.
		touch(clip);
		AlertDialog control = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("暂停", control.getListView().getAdapter().getItem(0));
		shadowOf(control).clickOnItem(1);
		Intent full = shadowOf(player).getNextStartedActivity();
		assertEquals(VideoFullScreenActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(clipPath, full.getStringExtra("videoLocalPath"));
		assertFalse(clip.isPlaying());
		assertNotNull(Robolectric.buildActivity(VideoFullScreenActivity.class, full).setup().get());
	}

	private static ARTag audioTag(String name, File local) {
		ARTag tag = new ARTag();
		tag.setName(name);
		tag.setType("audio");
		tag.setValue("/data/yysh_8/media/" + local.getName());
		tag.setLocalPath(local.getPath());
		tag.setPage("page1");
		tag.setPosition(new PointF(0, 0));
		return tag;
	}

	private Intent nextService() {
		return shadowOf(ar.getApplication()).getNextStartedService();
	}

	private static int background(View v) {
		// The resource id the background was created from shows which button image is displayed.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** Audio control: download when not on the card, then play / pause with the countdown; failed download, no network. */
	@Test
	public void audioTagDownloadsPlaysPausesAndCountsDown() throws Exception {
		openIssue8();
		TestHost.click(tag("audio", null));
		Intent handle = nextService();
		// The first audioInfo entry is the local path, checked to be absent so the service must
		// download it.
		String path = handle.getStringArrayListExtra("audioInfo").get(0);
		assertFalse(new File(path).exists());
		// The service is built with the tag's intent and started by hand with start id 1, and
		// later commands reuse the controller with new intents.
		ServiceController<AudioControlService> audio = Robolectric.buildService(AudioControlService.class, handle)
				.create().startCommand(0, 1);
		assertTrue(TestHost.run(() -> "音频下载成功，请点击播放".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// the wait dialog was shown while downloading, and is gone
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The last dialog is the wait dialog, which was shown during the download and has since
		// closed.
		assertEquals("音频正在下载，请稍候…", shadowOf(wait).getMessage().toString());
		assertFalse(wait.isShowing());
		assertTrue(new File(path).length() > 0);
		assertTrue(ar.findViewById(R.id.main_linearlayout_audio_ctrl).isShown());
		assertEquals("本期配乐", ((TextView) ar.findViewById(R.id.main_textview_audioname)).getText().toString());
		// the camera turns to another page before play: the bar goes and the service drops the audio
		System.setProperty("ar.camera.page", "page2");
		try {
			TestHost.drawFrame(ar);
		} finally {
			System.clearProperty("ar.camera.page");
		}
		assertFalse(ar.findViewById(R.id.main_linearlayout_audio_ctrl).isShown());
		assertEquals("DESTROY", nextService().getStringExtra("schedule"));
		// A frame drawn without the property puts the camera back on page1 for the taps below.
		TestHost.drawFrame(ar);

		// the device's player: the downloaded file lasts 5 s; the tag again plays it
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
		View play = ar.findViewById(R.id.main_audio_play);
		TextView countdown = (TextView) ar.findViewById(R.id.main_textview_audioplaying);
		TestHost.click(tag("audio", null));
		// A tag click only starts a service intent, and delivering that intent through
		// startCommand is what reaches the service.
		audio.withIntent(nextService()).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The player now reports 5000 ms for the downloaded file, which shows as 00:05 and, one
		// second later, as 00:04.
		assertEquals("00:05", countdown.getText().toString());
		assertEquals(R.drawable.stop, background(play));
		assertTrue(TestHost.settle(() -> "00:04".equals(countdown.getText().toString()), 3000));
		TestHost.click(play);
		audio.withIntent(nextService()).startCommand(0, 3);
		shadowOf(Looper.getMainLooper()).idle();
		// Once paused, the button shows the play image again, and after 1.5 s the countdown has
		// not moved from 00:04.
		assertEquals(R.drawable.video, background(play));
		TestHost.settle(1500);
		assertEquals("00:04", countdown.getText().toString());

		// a file on the card that the player cannot read
		File corrupt = new File(ar.getCacheDir(), "corrupt.wav");
		Files.write(corrupt.toPath(), new byte[] { 1, 2, 3 });
		// The player throws IOException for this path although the file exists, so the failure
		// comes from reading, not from downloading.
		ShadowMediaPlayer.addException(DataSource.toDataSource(corrupt.getPath()), new IOException("corrupt"));
		// A DESTROY command first drops the audio still held from the tag above.
		audio.withIntent(new Intent().putExtra("schedule", "DESTROY")).startCommand(0, 4);
		new ARTagButton(ar, audioTag("坏音频", corrupt)).performClick();
		audio.withIntent(nextService()).startCommand(0, 5);
		assertTrue(TestHost.run(() -> "音频下载失败".equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertEquals(R.drawable.video, background(play));
		ShadowToast.reset();

		// a tag whose audio the server lacks; then no network
		ARTagButton button = new ARTagButton(ar, audioTag("缺失的音频", new File(ar.getCacheDir(), "missing.wav")));
		button.performClick();
		audio.withIntent(nextService()).startCommand(0, 4);
		assertTrue(TestHost.run(() -> "音频下载失败".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// The wait dialog is closed after a failed download too.
		assertFalse(wait.isShowing());
		ConnectivityManager cm = (ConnectivityManager) ar.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the next tap reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		button.performClick();
		audio.withIntent(nextService()).startCommand(0, 5);
		assertTrue(TestHost.run(() -> "没有网络连接，请联网后重试...".equals(ShadowToast.getTextOfLatestToast()), 8000));
		audio.destroy();
	}
}
