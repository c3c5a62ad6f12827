/*
 * Holds process-wide state as static fields that the screens read and write: login data, flags one
 * screen sets for another to act on, screen size, location, cache paths and offline mode. Init
 * must run before CacheDir, CachePhotoDir, displayWidth and displayHeight are used, because until
 * then they are empty or zero. GetHttpClient, GetDownloadManager and GetMatchManager each create
 * one shared instance on first call, under the class lock. loadBitmapFile is the common image
 * decoder and downsamples by powers of two to a requested size. ConvertRGB2Gray returns an opaque
 * greyscale copy of a bitmap.
 */
package org.calmeza.lab.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.calmeza.lab.ar.download.DownloadManager;
import org.calmeza.lab.ar.download.MatchManager;

/**
 * 全局状态与工具方法：登录用户、屏幕尺寸、缓存目录、共享的HttpClient与下载/匹配管理器
 */
public class ARUtils {
	public static final String TAG = "ar";

	// 当前用户，未登录时用户名为"未登录"
	public static String username = "未登录";
	public static String password = "";
	public static boolean isLogin = false;
	// 头像已下载到 <appPath>/portrait/<username>.jpg
	public static boolean isPortraitReady = false;
	// 新消息已被查看
	public static boolean isMsgDone = false;
	// 图片上传成功，朋友圈需要刷新
	public static boolean isMsgUpSuc = false;
	// 账号信息已修改
	public static boolean isModify = false;
	// 个人主页显示的是自己(true)还是其他用户(false)
	public static boolean own_information = true;
	public static String otherusername = "";
	// 朋友圈上次刷新的服务器时间
	public static String last_freshtime = "";

	/**
	 * Screen size in pixels, copied from the display metrics by Init; zero before that.
	 */
	public static int displayWidth = 0;
	public static int displayHeight = 0;

	// 当前位置（经纬度）
	public static Double curLongtitude = 0.0;
	public static Double curLatitude = 0.0;

	// AR数据的缓存目录与拍照匹配图片的目录，Init后可用，以"/"结尾
	public static String CacheDir = "";
	public static String CachePhotoDir = "";

	// 离线模式（Init 的 isOnline 为 false）
	public static boolean IsOffline = false;
	public static String OfflineConfigJSON = "";

	// 杂志页面的高宽比（A4纸 297mm / 210mm），由跟踪到的页面宽度推算页面高度
	public static float ratioHW = 297f / 210f;

	/**
	 * Each of these is created lazily by its getter below, and those getters are synchronized on
	 * the class, so concurrent first calls still produce a single instance.
	 */
	private static HttpClient httpClient = null;
	private static DownloadManager downloadManager = null;
	private static MatchManager matchManager = null;

	// 取得存放app的数据的路径
	public static String getAppPath() {
		// The result has no trailing slash. Nothing here creates this directory itself; Init
		// creates its cache subfolders, and mkdirs makes any missing parents.
		return Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/org.calmeza.lab.ar";
	}

	/**
	 * 初始化屏幕尺寸、缓存目录与离线标志
	 */
	public static synchronized void Init(Context context, boolean isOnline) {
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		displayWidth = metric.widthPixels;
		displayHeight = metric.heightPixels;

		// Both paths end with "/" so callers can append a file name directly.
		CacheDir = getAppPath() + "/cache/";
		CachePhotoDir = CacheDir + "photo/";
		// The mkdirs results are ignored, so an existing folder and a failed create both pass
		// silently; later file writes are where a failure would show.
		new File(CacheDir).mkdirs();
		new File(CachePhotoDir).mkdirs();

		IsOffline = !isOnline;
		Log.d(TAG, "ARUtils init: " + displayWidth + "x" + displayHeight
				+ ", cache " + CacheDir + ", offline " + IsOffline);
	}

	/**
	 * 全局共享、线程安全的HttpClient
	 */
	public static synchronized HttpClient GetHttpClient() {
		// Only the first call builds the client; every later call returns the same instance and
		// ignores any change to these settings.
		if (httpClient == null) {
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams httpParams = client.getParams();
			// The timeouts are in milliseconds: 10 s to connect, 60 s of silence between reads,
			// and 10 s to wait for a free pooled connection.
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			HttpClientParams.setConnectionManagerTimeout(httpParams, 10000);
			// https使用平台自带的SSLSocketFactory（框架中的同名类，默认的https方案用不了它），按LayeredSocketFactory注册
			client.getConnectionManager().getSchemeRegistry().register(
					new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			// The pooled manager takes the registry that now holds the https scheme, so the
			// returned client shares that registration; the first client is kept only long enough
			// to supply its parameters and registry.
			ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(
					httpParams, client.getConnectionManager().getSchemeRegistry());
			// This allows at most 50 open connections in total and 20 to any one host.
			connManager.setMaxTotal(50);
			connManager.setDefaultMaxPerRoute(20);
			httpClient = new DefaultHttpClient(connManager, httpParams);
		}
		return httpClient;
	}

	public static synchronized DownloadManager GetDownloadManager() {
		if (downloadManager == null) {
			downloadManager = new DownloadManager();
		}
		return downloadManager;
	}

	public static synchronized MatchManager GetMatchManager() {
		if (matchManager == null) {
			matchManager = new MatchManager();
		}
		return matchManager;
	}

	/**
	 * 按宽度缩小采样读取图片，宽度不小于reqWidth；文件不存在时返回null
	 */
	public static Bitmap loadBitmapFile(String path, int reqWidth) {
		// A reqHeight of 0 means only the width limits the sample size.
		return loadBitmapFile(path, reqWidth, 0);
	}

	/**
	 * 按宽高缩小采样读取图片，宽高不小于reqWidth/reqHeight（不大于0的一边不限）；文件不存在时返回null
	 */
	public static Bitmap loadBitmapFile(String path, int reqWidth, int reqHeight) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode reads only the size and allocates no pixels; a
		// missing or undecodable file leaves the size at zero or below, which is caught next.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			Log.d(TAG, "cannot decode " + path);
			return null;
		}
		// The sample size doubles while halving the image once more still meets every positive
		// limit. For example, a 1600-px-wide image with reqWidth 360 gives 1600/2=800 and then
		// 1600/4=400, both at least 360, but 1600/8=200 is not, so the sample size is 4 and the
		// result is 400 px wide.
		int sampleSize = 1;
		while ((reqWidth > 0 || reqHeight > 0)
				&& (reqWidth <= 0 || options.outWidth / (sampleSize * 2) >= reqWidth)
				&& (reqHeight <= 0 || options.outHeight / (sampleSize * 2) >= reqHeight)) {
			sampleSize *= 2;
		}
		// This second decode loads the real pixels, scaled down by inSampleSize.
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 已登录用户下载好的头像
	 */
	public static Bitmap fetchPortrait() {
		// The file name comes from the current username. Because 96x96 is a lower bound on the
		// decoded size, the bitmap can come back larger than 96 on each side.
		return loadBitmapFile(getAppPath() + "/portrait/" + username + ".jpg", 96, 96);
	}

	/**
	 * 转为灰度图（亮度 0.299R + 0.587G + 0.114B）
	 */
	public static Bitmap ConvertRGB2Gray(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		// Weights are in thousandths. For example, pure red (r=255, g=b=0) gives 255*299/1000 =
		// 76.
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			int r = (p >> 16) & 0xff;
			int g = (p >> 8) & 0xff;
			int b = p & 0xff;
			int gray = (r * 299 + g * 587 + b * 114) / 1000;
			// Alpha is forced to 0xff, so transparent source pixels come out opaque.
			pixels[i] = 0xff000000 | (gray << 16) | (gray << 8) | gray;
		}
		// The source bitmap is left unchanged; a new ARGB_8888 bitmap of the same size receives
		// the grey pixels.
		Bitmap gray = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		gray.setPixels(pixels, 0, width, 0, 0, width, height);
		return gray;
	}
}
