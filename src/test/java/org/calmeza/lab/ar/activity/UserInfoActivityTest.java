/*
 * Drives a logged-in user's edit-profile screen against the test host's stub server. It checks the
 * portrait that is shown, the large view, and the camera and gallery routes that end in a crop and
 * an upload. openEditProfile walks from the home screen through login and the profile screen to
 * UserInfoActivity. Each test then opens the portrait menu with chooseInPortraitMenu and answers
 * every started activity by hand with receiveResult. cropAndCheckUpload answers a pending crop
 * request with a made-up bitmap, so a camera or gallery result that starts the crop must come
 * before it.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

	/**
	 * Server copy of the portrait; its bytes are read before and after a crop to tell whether an
	 * upload replaced it.
	 */
	private static final String PORTRAIT = "http://app-server.example/static/server_resource/user_portraits/xiaoming_portrait.jpg";
	/**
	 * Test pictures live under the img folder of the directory named by the stub.server.data
	 * system property, or under stubs/server/data when the property is unset.
	 */
	private static final File PICTURES = new File(System.getProperty("stub.server.data", "stubs/server/data"), "img");

	@Rule
	public final TestHost.Host host = new TestHost.Host(true);

	/** Home, log in, head icon (profile), 编辑资料. */
	static UserInfoActivity openEditProfile(MainActivity home, String name, String password) {
		// The profile screen is reached from the head icon only after login, so the login has to
		// come first.
		TestHost.logIn(home, name, password);
		TestHost.click(home.findViewById(R.id.imageBtn_head_icon));
		InfoNewActivity profile = TestHost.next(home);
		// the profile has loaded its pictures' waterfall before the user goes on
		TestHost.settle(() -> ShadowToast.showedToast("正在加载"), 8000);
		TestHost.click(profile.findViewById(R.id.add_attention));
		return TestHost.next(profile);
	}

	@Test
	public void portraitIsShownTakenOrPickedCroppedAndUploaded() throws Exception {
		UserInfoActivity info = openEditProfile(host.get(), "xiaoming", "123456");
		assertEquals("xiaoming", ((TextView) info.findViewById(R.id.userName)).getText().toString());
		assertEquals("摄影爱好者", ((TextView) info.findViewById(R.id.labelConent)).getText().toString());
		assertEquals("用镜头记录生活", ((TextView) info.findViewById(R.id.signatureConent)).getText().toString());
		String portrait = ARUtils.getAppPath() + "/portrait/xiaoming.jpg";
		ImageView userImg = (ImageView) info.findViewById(R.id.userImg);
		assertEquals("Bitmap for file:" + portrait,
				shadowOf(((BitmapDrawable) userImg.getDrawable()).getBitmap()).getDescription());

		// 查看头像: the portrait, large
		chooseInPortraitMenu(info, 0);
		ImageView large = (ImageView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.large_image);
		assertEquals("Bitmap for file:" + portrait, shadowOf(((BitmapDrawable) large.getDrawable()).getBitmap()).getDescription());

		// 拍照: the camera writes the photo where it is told, then the crop screen gets that file
		TestHost.gallery(new File(PICTURES, "pic1.jpg").getAbsolutePath());
		chooseInPortraitMenu(info, 2);
		IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The id at the end of the camera's output URI is one more than the index in
		// Gallery.files, so id 1 names files.get(0).
		File photo = new File(TestHost.Gallery.files.get((int) ContentUris.parseId(output) - 1));
		// The camera is simulated by overwriting the file it was told to write, so the crop
		// request that follows must name this same file.
		Files.copy(new File(PICTURES, "pic3.jpg").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// Each route uses its own fill colour, so the shown bitmap can only match the crop of that
		// route.
		cropAndCheckUpload(info, Uri.fromFile(photo), 0xff336699);

		// 从相册中选择: the picked picture goes to the crop screen the same way
		chooseInPortraitMenu(info, 1);
		IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// Gallery id 1 is the first picture registered, pic1.jpg.
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		cropAndCheckUpload(info, picked, 0xffcc6633);
	}

	@Test
	public void cropWithoutPictureKeepsThePortrait() throws Exception {
		UserInfoActivity info = openEditProfile(host.get(), "xiaoming", "123456");
		TestHost.gallery(new File(PICTURES, "pic1.jpg").getAbsolutePath());
		chooseInPortraitMenu(info, 1);
		IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
		Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
		shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		byte[] before = TestHost.get(PORTRAIT);
		// the crop screen comes back without its picture
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		TestHost.settle(1000);
		// The server copy must still equal the bytes read before the empty crop result.
		assertArrayEquals(before, TestHost.get(PORTRAIT));
	}

	/** The crop screen answers as the system's does (return-data: a small bitmap); the server then serves it. */
	private static void cropAndCheckUpload(UserInfoActivity info, Uri source, int color) throws Exception {
		IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		// The crop request must name the same URI the camera wrote or the gallery returned.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(source, crop.intent.getData());
		assertTrue(crop.intent.getBooleanExtra("return-data", false));
		// The bitmap takes the size the activity asked for in outputX and outputY; if either extra
		// is missing it defaults to 0, and a zero-sized bitmap cannot be created.
		Bitmap cropped = Bitmap.createBitmap(crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", 0),
				Bitmap.Config.ARGB_8888);
		cropped.eraseColor(color);
		byte[] before = TestHost.get(PORTRAIT);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		File saved = new File(ARUtils.getAppPath() + "/portrait/xiaoming.jpg");
		// Polls until the server's bytes differ from the earlier read. A failed fetch counts as
		// not yet changed, so a fetch that throws makes settle keep waiting instead of ending the
		// test.
		assertTrue(TestHost.settle(() -> {
			try {
				return !Arrays.equals(before, TestHost.get(PORTRAIT));
			} catch (Exception e) {
				return false;
			}
		}, 8000));
		// The upload must send exactly the file saved locally, not a re-encoded copy.
		assertArrayEquals(Files.readAllBytes(saved.toPath()), TestHost.get(PORTRAIT));
		ImageView userImg = (ImageView) info.findViewById(R.id.userImg);
		assertEquals(cropped, ((BitmapDrawable) userImg.getDrawable()).getBitmap());
		// Only the failure toast is ruled out, so a run with no toast at all also passes.
		assertFalse("图片上传失败，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Tapping the portrait opens a list dialog; in this file item 0 is the large view, 1 the
	 * gallery and 2 the camera.
	 */
	private static void chooseInPortraitMenu(UserInfoActivity info, int item) {
		TestHost.click(info.findViewById(R.id.userImg));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
