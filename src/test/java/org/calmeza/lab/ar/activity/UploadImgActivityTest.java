/*
 * Covers publishing a picture from the home screen's camera button. Choosing the first dialog item
 * picks from the gallery, and choosing the second takes a camera picture. Either answer makes the
 * home screen start UploadImgActivity, which sends the words and the picture. Resuming the home
 * screen afterwards must refresh the feed. Failure cases cover a picture from a non-media provider
 * and an upload the server refuses. The rule is given PhotoSpaceFragmentTest::closeHome, and the
 * home controller comes from PhotoSpaceFragmentTest.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.fragment.PhotoSpaceFragmentTest;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadImgActivityTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(PhotoSpaceFragmentTest::closeHome);

	/** Presses the camera button, picks an item of its dialog and answers the request as the system's app. */
	static UploadImgActivity choose(MainActivity activity, int item, Intent result) {
		activity.findViewById(R.id.camera).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 picks from the gallery; item 1 takes a camera picture.
		shadowOf(dialog).clickOnItem(item);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Once the result is answered OK, the home screen must start the upload screen, and the
		// helper builds it from that intent.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
		Intent upload = shadowOf(activity).getNextStartedActivity();
		assertEquals(UploadImgActivity.class.getName(), upload.getComponent().getClassName());
		return Robolectric.buildActivity(UploadImgActivity.class, upload).setup().get();
	}

	/** Writes the text, sends, and comes back to the feed. */
	static void publish(MainActivity activity, UploadImgActivity upload, String words) {
		// The chosen picture must already be shown before sending.
		assertNotNull(((ImageView) upload.findViewById(R.id.image_upload_show)).getDrawable());
		((EditText) upload.findViewById(R.id.edit_words_upload_img)).setText(words);
		// The home screen is paused during the send and resumed afterwards, so its resume
		// refreshes the feed with the new post.
		PhotoSpaceFragmentTest.home.pause();
		upload.findViewById(R.id.btn_send_upload_img).performClick();
		assertTrue(TestHost.settle(upload::isFinishing, 8000));
		assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
		PhotoSpaceFragmentTest.home.resume();
		assertTrue(TestHost.settle(() -> PhotoSpaceFragmentTest.descriptions(activity).contains(words), 8000));
	}

	@Test
	public void publishesFromGalleryAndCameraAndFeedShowsThem() throws Exception {
		MainActivity activity = PhotoSpaceFragmentTest.startHome();
		activity.findViewById(R.id.camera).performClick();
		// Logged out, the camera button only toasts.
		assertEquals("请您登陆后再上传图片！", ShadowToast.getTextOfLatestToast());
		TestHost.logIn(activity, "lihua", "abcdef");

		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/lake.jpg");
		picture.getParentFile().mkdirs();
		// A stub image is copied into the device's DCIM folder and handed to the gallery under id
		// 1.
		Files.copy(Paths.get("stubs/server/data/img/pic2.jpg"), picture.toPath());
		TestHost.gallery(picture.getPath());
		Intent gallery = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
		publish(activity, choose(activity, 0, gallery), "湖边散步");

		Bitmap photo = BitmapFactory.decodeFile("stubs/server/data/img/pic3.jpg");
		// The camera answer carries the bitmap in the "data" extra.
		Intent camera = new Intent().putExtra("data", photo);
		publish(activity, choose(activity, 1, camera), "雨后彩虹");

		// The newest post comes first in the feed.
		assertEquals("雨后彩虹", PhotoSpaceFragmentTest.descriptions(activity).get(0));
		assertEquals("湖边散步", PhotoSpaceFragmentTest.descriptions(activity).get(1));
		// The first text of the first feed item is the uploader's name.
		assertEquals("lihua", TestHost.texts(PhotoSpaceFragmentTest.feedItems(activity).get(0)).get(0));
		File shown = new File(ARUtils.getAppPath() + "/user_pic/6.jpg");
		// Waits for the feed's picture file 6.jpg to be saved and to decode.
		assertTrue(TestHost.settle(() -> BitmapFactory.decodeFile(shown.getPath()) != null, 5000));
	}

	@Test
	public void refusedPictureAndRefusedUpload() throws Exception {
		MainActivity activity = PhotoSpaceFragmentTest.startHome();
		TestHost.logIn(activity, "lihua", "abcdef");
		// a picture from an app that is not the media store
		activity.findViewById(R.id.camera).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Any activity already queued is discarded, so the later null check sees only what this
		// result started.
		shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://org.example.files/1")));
		assertEquals("您不能上传系统图片！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		// the server refuses the upload: no refresh on return
		ARUtils.password = "changed";
		Intent camera = new Intent().putExtra("data", BitmapFactory.decodeFile("stubs/server/data/img/pic3.jpg"));
		UploadImgActivity upload = choose(activity, 1, camera);
		upload.findViewById(R.id.btn_send_upload_img).performClick();
		assertTrue(TestHost.settle(upload::isFinishing, 8000));
		assertEquals("发布失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
		assertEquals(false, ARUtils.isMsgUpSuc);
		// The feed keeps its 3 items, and the failure flag is false.
		assertEquals(3, PhotoSpaceFragmentTest.feedItems(activity).size());
	}
}
