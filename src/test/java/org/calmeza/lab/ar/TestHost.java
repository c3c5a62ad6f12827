package org.calmeza.lab.ar;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.calmeza.lab.ar.tab.MainActivity;
import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;

import stubserver.StubServer;

/** The device host's part for tests and the start example: server, SD card, main loop, screen. */
public final class TestHost {

	private TestHost() {
	}

	/** Lets TabHost put its tab indicators into its TabWidget as a device does (robolectric.properties). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/**
	 * Brings the stub server up with its seed state, mounts the SD card and gives the app a new process's state:
	 * its statics outlive a test in the sandbox (logged out, no feed database, no home pages, no messages).
	 */
	public static StubServer prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StubServer server = StubServer.start();
		server.reset();
		loggedOut();
		org.calmeza.lab.ar.ARUtils.isMsgDone = false;
		org.calmeza.lab.ar.ARUtils.isMsgUpSuc = false;
		org.calmeza.lab.ar.MsgReminderService.preMsgCount = 0;
		MainActivity.isMsgCome = false;
		org.calmeza.lab.ar.activity.MesReminderActivity.isNotificationDisplayed = true;
		org.calmeza.lab.ar.AR_SQLiteOpenHelper.dbFile.delete();
		for (String name : new String[] { "photoLifeFragment", "hotImgsFragment", "photoSpaceFragment", "msgCount" }) {
			org.robolectric.util.ReflectionHelpers.setStaticField(MainActivity.class, name, name.equals("msgCount") ? 0 : null);
		}
		return server;
	}

	/**
	 * Each test's host, as a @Rule: prepare() before it; with startHome the launcher screen too (home()),
	 * which is left after the test once its feed tasks finish; or the given clean-up after it.
	 */
	public static class Host extends ExternalResource {
		public StubServer server;
		public ActivityController<MainActivity> home;
		private final boolean startHome;
		private final Runnable after;

		public Host(boolean startHome) {
			this.startHome = startHome;
			this.after = null;
		}

		public Host(Runnable after) {
			this.startHome = false;
			this.after = after;
		}

		@Override
		protected void before() {
			server = prepare();
			if (startHome) {
				home = home();
			}
		}

		@Override
		protected void after() {
			if (after != null) {
				after.run();
			} else if (home != null) {
				settle(1500);
				home.pause().stop().destroy();
			}
			// a screen's pending timer (the magazine page's first load comes 3 s after it opens) fires here,
			// not into the next test's main looper
			settle(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
					t -> t.getName().startsWith("Timer-") && t.getState() == Thread.State.TIMED_WAITING), 3500);
		}

		public MainActivity get() {
			return home.get();
		}
	}

	/** Runs the main looper while background tasks finish, until the condition holds. */
	public static boolean settle(BooleanSupplier done, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	public static void settle(long millis) {
		settle(() -> false, millis);
	}

	/** The texts of the shown text views under root, in layout order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				out.add(t.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the view into a PNG file (real pixels in NATIVE graphics mode). */
	public static File screenshot(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** As on a device, BitmapFactory.decodeResource without Resources answers null (Android catches the failed open). */
	@Implements(value = android.graphics.BitmapFactory.class, shadowPicker = DeviceBitmapFactory.Picker.class)
	public static class DeviceBitmapFactory extends org.robolectric.shadows.ShadowBitmapFactory {
		/** Legacy graphics only; NATIVE mode runs Android's own code already. */
		public static final class Picker extends org.robolectric.shadows.GraphicsShadowPicker<Object> {
			public Picker() {
				super(DeviceBitmapFactory.class, org.robolectric.shadows.ShadowNativeBitmapFactory.class);
			}
		}

		@org.robolectric.annotation.Implementation
		protected static Bitmap decodeResource(android.content.res.Resources res, int id,
				android.graphics.BitmapFactory.Options options) {
			return res == null ? null : org.robolectric.shadows.ShadowBitmapFactory.decodeResource(res, id, options);
		}
	}

	/** The logged-out app: ARUtils keeps the account in statics, which outlive a test in the sandbox. */
	public static void loggedOut() {
		org.calmeza.lab.ar.ARUtils.isLogin = false;
		org.calmeza.lab.ar.ARUtils.username = "未登录";
		org.calmeza.lab.ar.ARUtils.password = "";
		org.calmeza.lab.ar.ARUtils.isPortraitReady = false;
		org.calmeza.lab.ar.ARUtils.own_information = true;
		org.calmeza.lab.ar.ARUtils.last_freshtime = "";
	}

	/** Logged in as the login screen leaves the app's statics (for screens started on their own). */
	public static void loggedIn(String name, String password) {
		org.calmeza.lab.ar.ARUtils.isLogin = true;
		org.calmeza.lab.ar.ARUtils.username = name;
		org.calmeza.lab.ar.ARUtils.password = password;
	}

	/** The screen the activity started last, built and shown (null when it started none). */
	@SuppressWarnings("unchecked")
	public static <T extends android.app.Activity> T next(android.app.Activity from) {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Logs in from the home screen's head icon through the login screen; returns when the portrait is in. */
	public static void logIn(android.app.Activity home, String name, String password) {
		home.findViewById(org.calmeza.lab.ar.R.id.imageBtn_head_icon).performClick();
		android.app.Activity login = next(home);
		((TextView) login.findViewById(org.calmeza.lab.ar.R.id.UserName)).setText(name);
		((TextView) login.findViewById(org.calmeza.lab.ar.R.id.PassWord)).setText(password);
		login.findViewById(org.calmeza.lab.ar.R.id.Login).performClick();
		if (!settle(() -> org.calmeza.lab.ar.ARUtils.isPortraitReady, 10000)) {
			throw new AssertionError("not logged in as " + name);
		}
	}

	/** The stub server's answer to a form POST (to read its state the way the app's callers do). */
	public static String post(String url, String... fields) throws java.io.IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(java.net.URLEncoder.encode(fields[i], "UTF-8"))
					.append('=').append(java.net.URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** A file the stub server serves. */
	public static byte[] get(String url) throws java.io.IOException {
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A user's tap: only on a shown, enabled view. */
	public static void click(View v) {
		if (!v.isShown() || !v.isEnabled()) {
			throw new AssertionError("cannot tap " + v + (v.isEnabled() ? ": not shown" : ": disabled"));
		}
		v.performClick();
	}

	/**
	 * The device's package monitor, as ShareActionProvider's chooser model uses it: Robolectric's package
	 * manager has no registerPackageMonitorCallback, so registering is taken and nothing is reported.
	 */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class DevicePackageMonitor {
		@org.robolectric.annotation.Implementation
		protected void register(android.content.Context context, android.os.UserHandle user, android.os.Handler handler) {
		}

		@org.robolectric.annotation.Implementation
		protected void unregister() {
		}
	}

	/** The launcher screen, once its feed has come in (so the feed's own tasks have rows to read). */
	public static org.robolectric.android.controller.ActivityController<org.calmeza.lab.ar.tab.MainActivity> home() {
		org.robolectric.android.controller.ActivityController<org.calmeza.lab.ar.tab.MainActivity> home =
				org.robolectric.Robolectric.buildActivity(org.calmeza.lab.ar.tab.MainActivity.class).setup();
		ViewGroup feed = (ViewGroup) home.get().findViewById(org.calmeza.lab.ar.R.id.list_friends_circle);
		settle(() -> feed.getChildCount() > 2, 8000);
		return home;
	}

	/**
	 * As on a device, a Bitmap made from another through a turning Matrix holds the turned pixels
	 * (LEGACY graphics copies pixels for an identity Matrix only); NATIVE mode runs Android's code.
	 */
	@Implements(value = Bitmap.class, shadowPicker = DeviceBitmap.Picker.class)
	public static class DeviceBitmap extends org.robolectric.shadows.ShadowLegacyBitmap {
		public static final class Picker extends org.robolectric.shadows.GraphicsShadowPicker<Object> {
			public Picker() {
				super(DeviceBitmap.class, org.robolectric.shadows.ShadowNativeBitmap.class);
			}
		}

		@org.robolectric.annotation.Implementation
		protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h,
				android.graphics.Matrix m, boolean filter) {
			if (m == null || m.isIdentity()) {
				return org.robolectric.shadows.ShadowLegacyBitmap.createBitmap(src, x, y, w, h, m, filter);
			}
			android.graphics.RectF r = new android.graphics.RectF(0, 0, w, h);
			m.mapRect(r);
			int ow = Math.round(r.width()), oh = Math.round(r.height());
			int[] in = new int[w * h], out = new int[ow * oh];
			src.getPixels(in, 0, w, x, y, w, h);
			android.graphics.Matrix back = new android.graphics.Matrix();
			m.invert(back);
			float[] p = new float[2];
			for (int j = 0; j < oh; j++) {
				for (int i = 0; i < ow; i++) {
					p[0] = r.left + i + 0.5f;
					p[1] = r.top + j + 0.5f;
					back.mapPoints(p);
					int sx = (int) Math.floor(p[0]), sy = (int) Math.floor(p[1]);
					if (sx >= 0 && sy >= 0 && sx < w && sy < h) {
						out[j * ow + i] = in[sy * w + sx];
					}
				}
			}
			Bitmap turned = Bitmap.createBitmap(ow, oh, src.getConfig());
			turned.setPixels(out, 0, ow, 0, 0, ow, oh);
			return turned;
		}
	}

	/** Runs the main looper, its clock moving on (splash screens, countdowns), until cond holds. */
	public static boolean run(BooleanSupplier cond, long ms) {
		return settle(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return cond.getAsBoolean();
		}, ms);
	}

	/** The host's GL thread: one frame of the AR screen's renderer. */
	public static void drawFrame(org.calmeza.lab.ar.activity.MainActivity a) {
		org.robolectric.util.ReflectionHelpers.<org.calmeza.lab.ar.activity.MainRenderer>getField(a, "mRenderer").onDrawFrame(null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An issue cover's click: the AR screen for an issue of 影映生活 ("第8期"). */
	public static org.calmeza.lab.ar.activity.MainActivity arScreen(String issue) {
		android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				org.calmeza.lab.ar.activity.MainActivity.class).putExtra("img_name", "影映生活|" + issue);
		return org.robolectric.Robolectric.buildActivity(org.calmeza.lab.ar.activity.MainActivity.class, intent).setup().get();
	}

	/** The first view under root, in layout order, that the test accepts. */
	public static View find(View root, java.util.function.Predicate<View> test) {
		if (test.test(root)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The text a text view of the screen shows. */
	public static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types into a text field of the screen. */
	public static void type(android.app.Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The gallery's pictures (1, 2, ...) in the device's media store, which the app asks for their paths. */
	public static void gallery(String... paths) {
		Gallery.files.clear();
		Gallery.files.addAll(java.util.Arrays.asList(paths));
		org.robolectric.Robolectric.setupContentProvider(Gallery.class, android.provider.MediaStore.AUTHORITY);
	}

	/** The device's media store: picture n's row names the n-th file (_data); a file handed to it is added. */
	public static class Gallery extends android.content.ContentProvider {
		public static final List<String> files = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			files.add(arg);
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(android.content.Intent.EXTRA_STREAM, android.content.ContentUris
					.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size()));
			return out;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args,
				String order) {
			int n = Integer.parseInt(uri.getLastPathSegment());
			if (n < 1 || n > files.size()) {
				return null;
			}
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { files.get(n - 1) });
			return c;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return "image/jpeg";
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			return null;
		}

		@Override
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
