/*
 * Covers the AR screen's share action. A picture is chosen through an ACTION_PICK request and
 * shown in a preview dialog. The dialog fills in a place from the device's last known position,
 * and the picture is then uploaded to the stub server. Location providers are set through the
 * LocationManager shadow before the screen opens, and the stub gallery is given a JPEG that the
 * picked media id resolves to. A second case stops the server so the geocoder fails before the
 * upload.
 */
package org.calmeza.lab.ar.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.TestHost;
import org.calmeza.lab.ar.view.ARTagLayout;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareImageTest {

	/**
	 * Base URL where the server keeps shared pictures, named by id.
	 */
	private static final String SHARED = "http://magazine-data.example/static/server_resource/shared/";
	private MainActivity ar;
	private LocationManager location;

	@Rule
	public final TestHost.Host host = new TestHost.Host(false);

	@Before
	public void setUp() {
		location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// TestHost.gallery is called here with no file; picture() later gives it one.
		TestHost.gallery();
	}

	/** The device's last known position on one provider, the others off. */
	private void at(String provider, double lat, double lng) {
		// Only the named provider is enabled, so the other counts as off.
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(location).setProviderEnabled(p, p.equals(provider));
		Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix is stamped with the current time.
		fix.setTime(System.currentTimeMillis());
		shadowOf(location).setLastKnownLocation(provider, fix);
	}

	private void openArScreen() {
		ar = TestHost.arScreen("第8期");
		ARTagLayout tags = (ARTagLayout) ar.findViewById(R.id.main_artaglayout_taglayout);
		// Waits up to 20 seconds for six tags to be laid out.
		assertTrue(TestHost.run(() -> tags.getChildCount() == 6, 20000));
	}

	/** The action bar's 分享图片, then the gallery app's answer (picture n of its provider, or cancelled). */
	private void share(int resultCode, String picture) {
		TestHost.click(TestHost.find(ar.getWindow().getDecorView(),
				v -> v instanceof TextView && "分享图片".equals(((TextView) v).getText().toString())));
		// The share action must start a pick request for images.
		ShadowActivity.IntentForResult pick = shadowOf(ar).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Answers as the gallery app would, returning a media URI that ends in the given id.
		shadowOf(ar).receiveResult(pick.intent, resultCode,
				new Intent().setData(Uri.parse("content://media/external/images/media/" + picture)));
	}

	private File picture(int color) throws Exception {
		// Writes a 40 x 30 single-colour JPEG at quality 90 to the same file on each call, so a
		// later call overwrites an earlier one.
		File f = new File(ar.getCacheDir(), "share.jpg");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Hands the file to the stub gallery so the picked id resolves to it.
		TestHost.gallery(f.getPath());
		return f;
	}

	@Test
	public void sharePictureWithItsPlace() throws Exception {
		// GPS is enabled with a fix, so the dialog opens without asking.
		at(LocationManager.GPS_PROVIDER, 31.2300, 121.4700);
		openArScreen();
		File picked = picture(Color.RED);
		share(Activity.RESULT_OK, "1");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(((ImageView) dialog.findViewById(R.id.imgView_forPreView)).getDrawable());
		TextView place = (TextView) dialog.findViewById(R.id.textView_location);
		// The place text arrives asynchronously from the geocoder.
		assertTrue(TestHost.run(() -> "上海市黄浦区人民广场".equals(place.getText().toString()), 8000));
		((EditText) dialog.findViewById(R.id.imgDes)).setText("外滩夜景");
		TestHost.click(dialog.findViewById(R.id.btn_upload_confirm));
		assertTrue(TestHost.run(() -> "图片上传成功！".equals(ShadowToast.getTextOfLatestToast()), 8000));
		// The stored upload matches the picked file byte for byte.
		assertArrayEquals(Files.readAllBytes(picked.toPath()), TestHost.get(SHARED + "1.jpg"));

		// the geocoder out of reach: once it has failed the upload goes on
		host.server.stop();
		share(Activity.RESULT_OK, "1");
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// The upload goes ahead only after the geocode fails, so confirm is tapped repeatedly
		// until the dialog closes.
		assertTrue(TestHost.run(() -> {
			TestHost.click(again.findViewById(R.id.btn_upload_confirm));
			return !again.isShowing();
		}, 8000));
	}

	/** Nothing picked, a system picture, GPS off (asked, then the network's position), the position toggle. */
	@Test
	public void pickChecksGpsPromptAndPositionToggle() throws Exception {
		// Only the network provider is enabled, so GPS counts as off.
		at(LocationManager.NETWORK_PROVIDER, 39.9600, 116.3600);
		openArScreen();
		AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		share(Activity.RESULT_CANCELED, "1");
		// A cancelled pick opens no new dialog.
		assertEquals(before, ShadowDialog.getLatestDialog());
		// Id 7 was never given to the gallery, and it is refused with a toast.
		share(Activity.RESULT_OK, "7");
		assertEquals("您不能上传系统图片！", ShadowToast.getTextOfLatestToast());
		assertEquals(before, ShadowDialog.getLatestDialog());

		picture(Color.GREEN);
		share(Activity.RESULT_OK, "1");
		AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您的设备未开启GPS，现在打开？", shadowOf(gps).getTitle().toString());
		// Declining leaves the network provider's position in use.
		TestHost.click(gps.getButton(AlertDialog.BUTTON_NEGATIVE));
		// The GPS prompt was shown after the share dialog, so the share dialog is second from the
		// end of the shown list.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
		TextView place = (TextView) dialog.findViewById(R.id.textView_location);
		assertTrue(TestHost.run(() -> "北京市海淀区西土城路10号".equals(place.getText().toString()), 8000));

		ImageButton position = (ImageButton) dialog.findViewById(R.id.imageBtn_position);
		// The position button starts on the "yes" drawable, and one tap switches it to "no".
		assertEquals(R.drawable.position_yes, shadowOf(position.getDrawable()).getCreatedFromResId());
		TestHost.click(position);
		assertEquals(R.drawable.position_no, shadowOf(position.getDrawable()).getCreatedFromResId());
		// The upload succeeds with the position turned off.
		TestHost.click(dialog.findViewById(R.id.btn_upload_confirm));
		assertTrue(TestHost.run(() -> "图片上传成功！".equals(ShadowToast.getTextOfLatestToast()), 8000));
	}
}
