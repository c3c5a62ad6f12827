/*
 * Loads the current user's fan list from a JSON endpoint and shows each fan's name and portrait
 * thumbnail in a ListView. GetFansListTask posts the username, keeps the parsed response in
 * jObject, and on a "success" status appends entries to friendsList, the same list the adapter
 * renders, then notifies the adapter. For each row the adapter's loadBitmap tries the ImageLoader
 * memory cache, then a file under user_portrait_tn named after the fan, and otherwise starts a
 * DownloadImgTask when a network is connected. The download task saves the file, sets it on the
 * ImageView only if the view's tag still matches the URL, and caches the bitmap.
 */
package org.calmeza.lab.ar.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.ImageLoader;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.download.DownloadManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FansListActivity extends Activity {

	// 存放粉丝列表
	private List<Content> friendsList = new ArrayList<Content>();
	private BooksListAdapter msgAdapter;
	private ListView msgList;
	private ImageLoader imageLoader;

	private final String FANS_LIST_URL = "http://app-server.example/api/fan_list.json";

	/**
	 * Both paths are made canonical, so ".." segments and symbolic links are resolved, and only a
	 * file strictly inside user_portrait_tn passes; e.g. a fan name of "../x" leads outside and
	 * returns false. Appending the separator keeps a sibling such as user_portrait_tn2 from
	 * matching, and any IOException counts as outside.
	 */
	private static boolean isPortraitPath(String picPath) {
		try {
			String dir = new File(ARUtils.getAppPath() + "/user_portrait_tn")
					.getCanonicalPath();
			return new File(picPath).getCanonicalPath().startsWith(
					dir + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fans_list);

		msgList = (ListView) findViewById(R.id.fans_list);

		imageLoader = ImageLoader.getInstance();
		
		// The adapter holds the same list instance that GetFansListTask fills later, so
		// notifyDataSetChanged is enough to show new rows.
		msgAdapter = new BooksListAdapter(this, friendsList,
				R.layout.friend_list_item);
		msgList.setAdapter(msgAdapter);
		
		// Runs on the default executor with the username as the only request parameter.
		new GetFansListTask().execute(new String[] { ARUtils.username });

	}

	/**
	 * Binds Content entries to rows of the given layout, reusing row views the ListView passes
	 * back in.
	 */
	public class BooksListAdapter extends BaseAdapter {

		private Context mContext;
		private int resouce;
		private List<Content> mContent;
		public BooksListAdapter(Context context, List<Content> content,
				int resouce) {
			this.mContext = context;
			this.mContent = content;
			this.resouce = resouce;
		}

		@Override
		public int getCount() {
			return mContent.size();
		}

		@Override
		public Object getItem(int position) {
			// Reads the activity's friendsList, which is the same instance given to this adapter
			// in onCreate.
			return friendsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup content) {
			if (contentView == null)
				contentView = View.inflate(mContext, resouce, null);

			Content c = mContent.get(position);

			final ImageView userImage = (ImageView) contentView
					.findViewById(R.id.mImageView);

			TextView userName = (TextView) contentView
					.findViewById(R.id.mTextViewFirst);
			userName.setText(c.getName());

			// Index 0 is the portrait URL, used as cache key, view tag and download source; index
			// 1 is the fan name, used as the file name.
			String[] userStr = new String[] { c.getPathf(), c.getName() };

			loadBitmap(userStr, userImage);

			return contentView;
		}

		public void loadBitmap(String[] urlStr, ImageView image) {
			// The tag records which URL this view currently expects; a reused row gets a new tag,
			// which lets DownloadImgTask skip views reassigned meanwhile.
			image.setTag(urlStr[0]);
			final Bitmap bitmapCache = imageLoader
					.getBitmapFromMemoryCache(urlStr[0]);
			if (bitmapCache != null) {
				image.setImageBitmap(bitmapCache);
			} else {
				// Placeholder first, so a reused row does not keep the previous fan's picture
				// while loading.
				image.setImageResource(R.drawable.blank_image);

				String user_picPath = ARUtils.getAppPath()
						+ "/user_portrait_tn/" + urlStr[1] + ".jpg";
				// A name resolving outside the portrait folder leaves the placeholder and starts
				// no download.
				if (!isPortraitPath(user_picPath)) {
					return;
				}

				File file = new File(user_picPath);
				if (file.exists()) {
					// A file found on disk is decoded on the UI thread and is not added to the
					// memory cache.
					Bitmap bitmap = BitmapFactory.decodeFile(user_picPath);
					image.setImageBitmap(bitmap);
				} else {
					ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					// Without a connection the placeholder stays until the row is bound again.
					if (networkInfo != null && networkInfo.isConnected()) {
						DownloadImgTask imgDownTask = new DownloadImgTask(image);

						if (Build.VERSION.SDK_INT > 10) {
							imgDownTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, urlStr);
						} else {
							imgDownTask.execute(urlStr);
						}
					}
				}
			}
		}
	}

	/**
	 * One task per image request; imgUrl and picName carry the result to onPostExecute and are set
	 * only on success.
	 */
	class DownloadImgTask extends AsyncTask<String, String, String> {

		private String imgUrl = "";
		private String picName = "";
		private ImageView image;

		public DownloadImgTask(ImageView image) {
			this.image = image;
		}

		@Override
		protected String doInBackground(String... params) {
			DownloadManager dm = ARUtils.GetDownloadManager();
			try {
				String picPath = ARUtils.getAppPath() + "/user_portrait_tn/"
						+ params[1] + ".jpg";
				// The same containment check is repeated before writing, so a rejected name yields
				// "no".
				if (!isPortraitPath(picPath)) {
					return "no";
				}
				// A false result or any exception yields "no", which onPostExecute ignores.
				if (dm.downloadImg(
						params[0],
						picPath)) {
					imgUrl = params[0];
					picName = params[1];
					return "ok";
				} else {
					return "no";
				}
			} catch (Exception e) {
				Log.e(ARUtils.TAG, e.toString());
				return "no";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equalsIgnoreCase("ok")) {
				String user_picPath = ARUtils.getAppPath()
						+ "/user_portrait_tn/" + picName + ".jpg";
				// The saved file is read back from disk; if it is missing, nothing is shown or
				// cached.
				File file = new File(user_picPath);
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(ARUtils.getAppPath()
							+ "/user_portrait_tn/" + picName + ".jpg");
					if (imgUrl.equals(image.getTag())) {// 行已被复用给别的粉丝时不再设置
						image.setImageBitmap(bitmap);
					}
					// Only a successful decode is cached, keyed by the portrait URL that
					// loadBitmap looks up.
					if (bitmap != null) {
						// 添加bitmap到内存缓存中
						imageLoader.addBitmapToMemoryCache(imgUrl, bitmap);
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation only toasts; the row keeps its placeholder.
			Toast toast = Toast.makeText(FansListActivity.this, "用户已取消操作",
					Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * jObject is written in doInBackground and read in onPostExecute, which AsyncTask runs after
	 * the background work finishes.
	 */
	private class GetFansListTask extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;
		private JSONObject jObject;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(FansListActivity.this);
			// Touching outside the dialog does not dismiss it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在加载，请稍候…");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("username", params[0]));
			String serverResp = "未获得数据，请稍候重试…";
			try {
				HttpPost postReq = new HttpPost(FANS_LIST_URL);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass, "UTF-8"));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				// For 200 and 403 serverResp becomes the status field; if parsing fails it stays
				// the raw body, which matches none of the known statuses and only closes the
				// dialog.
				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				else if (response.getStatusLine().getStatusCode() == 403) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					serverResp = "网络连接错误";
				}
			} catch (ClientProtocolException e) {
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}

			return serverResp;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equalsIgnoreCase("success")) {
				Log.v("addattention", "连接成功！");

				// Empty fallback so a missing fan_user key gives zero rows instead of a null
				// array.
				JSONArray dataList = new JSONArray();
				try {
					dataList = jObject.getJSONArray("fan_user");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs from the last element to the first, so rows appear in reverse server order;
				// an entry lacking either field is skipped by the catch.
				for(int i = dataList.length() - 1; i >= 0; i--) {
					Content friendContent = new Content();
					try {
						friendContent.setPathf(dataList.getJSONObject(i).getString("portrait_path"));
						friendContent.setName(dataList.getJSONObject(i).getString("fan_username"));
						friendsList.add(friendContent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
				}
				
				msgAdapter.notifyDataSetChanged();

				progressDialog.dismiss();
			} else if (result.equalsIgnoreCase("fail")) {
				// "fail" and "password_error" are only logged; the user just sees the dialog
				// close.
				progressDialog.dismiss();
				Log.v("addattention", "连接失败！");
			} else if (result.equalsIgnoreCase("password_error")) {
				progressDialog.dismiss();
				Log.v("addattention", "验证失败！");
			} else {
				progressDialog.dismiss();
			}
		}

	}

}
