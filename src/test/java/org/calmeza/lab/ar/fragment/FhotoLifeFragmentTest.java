/*
 * Follows the 影映生活 cover from the home screen's third tab to its issue list and then to the AR
 * screen, and tests the background picture in the drawer. The picture goes through the camera and
 * crop results and is uploaded once logged out and once logged in. The fragment is taken from a
 * static field of MainActivity by reflection, so its result handler can be called directly. Last,
 * an upload is started and the home screen is destroyed before it ends, to show the finished task
 * then shows no toast.
 */
package org.calmeza.lab.ar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.activity.MagznIssuedListActivity;
import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FhotoLifeFragmentTest {

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	/**
	 * Column 0 is the first column and 1 the second; the clicked view is the column's first child,
	 * so the first entry of that column.
	 */
	private static View cover(View list, int column) {
		int[] ids = { R.id.first_column, R.id.second_column };
		return ((ViewGroup) list.findViewById(ids[column])).getChildAt(0);
	}

	/** The 影映生活 cover, its issues, an issue opens the AR screen; the background picture uploads. */
	@Test
	public void coverListsIssuesThatOpenTheArScreenAndCropUploadsBackground() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = controller.get();
		// a crop that comes back without its picture changes nothing
		FhotoLifeFragment life = ReflectionHelpers.getStaticField(MainActivity.class, "photoLifeFragment");
		// A PHOTORESULT with no data intent comes first, and the rest of the test runs on the same
		// fragment afterwards.
		life.propcessOnActivityResult(FhotoLifeFragment.PHOTORESULT, Activity.RESULT_OK, null);
		((TabHost) home.findViewById(R.id.tabhost)).getTabWidget().getChildAt(2).performClick();
		View covers = home.findViewById(R.id.main_new_scroll_view);
		// Covers load in the background, so the test waits until their texts include the cover's
		// title.
		assertTrue(TestHost.settle(() -> TestHost.texts(covers).contains("影映生活"), 8000));
		cover(covers, 0).performClick();
		Intent toList = shadowOf(home).getNextStartedActivity();
		assertEquals(MagznIssuedListActivity.class.getName(), toList.getComponent().getClassName());

		// The issue list is built from the exact intent the cover click started, so its extras
		// reach the screen.
		MagznIssuedListActivity list = Robolectric.buildActivity(MagznIssuedListActivity.class, toList).setup().get();
		assertEquals("影映生活", list.getActionBar().getTitle());
		View issues = list.findViewById(R.id.magzn_list_scroll_view);
		// Issue 第8期 is in the first column and 第9期 in the second, so cover(issues, 1) opens 第9期.
		assertTrue(TestHost.settle(() -> TestHost.texts(issues).equals(List.of("第8期", "第9期")), 8000));
		cover(issues, 1).performClick();
		Intent toAr = shadowOf(list).getNextStartedActivity();
		assertEquals(org.calmeza.lab.ar.activity.MainActivity.class.getName(), toAr.getComponent().getClassName());
		// The AR screen gets cover title and issue joined by a vertical bar.
		assertEquals("影映生活|第9期", toAr.getStringExtra("img_name"));

		// the background picture in the drawer: 拍照, the photo, its crop; logged out the server refuses it
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// Each row is username, password and expected toast: logged out the upload fails, logged
		// in it succeeds.
		String[][] users = { { "未登录", "", "图片上传失败，请稍后重试！" }, { "xiaoming", "123456", "头像设置成功！" } };
		for (String[] user : users) {
			ARUtils.username = user[0];
			ARUtils.password = user[1];
			// Clearing toasts lets the null check below wait for this round's own toast.
			ShadowToast.reset();
			TestHost.gallery();
			home.findViewById(R.id.backgroundImg).performClick();
			// In the background menu item 1 starts the camera.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// The output URI's id minus one indexes Gallery.files, the same mapping the portrait
			// tests use.
			File photo = new File(TestHost.Gallery.files.get((int) ContentUris.parseId(output) - 1));
			picture.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
			shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
			Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
			assertEquals("com.android.camera.action.CROP", crop.getAction());
			assertEquals(Uri.fromFile(photo), crop.getData());
			// The crop answers with the bitmap in its data extra.
			shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent("inline-data").putExtra("data", picture));
			assertTrue(TestHost.settle(() -> ShadowToast.getTextOfLatestToast() != null, 8000));
			assertEquals(user[2], ShadowToast.getTextOfLatestToast());
		}
		byte[] jpeg = TestHost.get("http://photolife.example/static/server_resource/user_backgrounds/xiaoming.jpg");
		// The stored file must begin with FF D8, the two bytes every JPEG file starts with.
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));

		// the home screen left while a picture uploads
		ShadowToast.reset();
		life.propcessOnActivityResult(FhotoLifeFragment.PHOTORESULT, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// The task field is read before the activity is destroyed so its status can still be
		// polled.
		AsyncTask<?, ?, ?> upload = ReflectionHelpers.getField(life, "imgUploadTask");
		controller.pause().stop().destroy();
		assertTrue(TestHost.settle(() -> upload.getStatus() == AsyncTask.Status.FINISHED, 8000));
		// After the home screen is gone the finished upload must show no toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		TestHost.loggedOut();
	}
}
