/*
 * Shows the logged-in user's followed users in a list, each row with a name and a thumbnail
 * portrait. GetFriendsListTask posts the stored username and password, reads the "status" field,
 * and on "success" fills friendsList and refreshes the adapter. For each row the adapter takes the
 * thumbnail from the ImageLoader memory cache, then from a local file, and otherwise downloads it
 * with DownloadImgTask, which caches it. Clicking a row opens InfoNewActivity for that user. The
 * list is fetched in onCreate and again in onRestart.
 */
package org.calmeza.lab.ar.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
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

public class FriendsListActivity extends Activity {

	private ListView msgList;// listView控件，用于加载显示数据

	

	private BooksListAdapter msgAdapter;// listViews适配器

		private List<Content> friendsList = new ArrayList<Content>();// 好友信息

	/**
	 * Shared memory cache keyed by portrait URL. It is set in onCreate before the adapter is
	 * attached, and both the adapter and DownloadImgTask use it.
	 */
	private ImageLoader imageLoader;

	private final String FANS_LIST_URL = "http://photolife.example/api/follow_list.json";

	// 判断文件名拼接后是否仍位于指定目录之内
	private boolean isInsideFolder(String folder, String fileName) {
		try {
			File base = new File(folder).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			// Adding the separator stops a sibling such as /a/user_portrait_tnX from matching the
			// prefix, and it makes a name that resolves to the folder itself fail.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			// If the path cannot be resolved, it counts as outside, so callers skip that file.
			return false;
		}
	}

	// 好友列表适配器，每一行显示一个用户的头像和名字
	public class BooksListAdapter extends BaseAdapter {
		private Context mContext;// 当前文本对象、上下文
		
		private List<Content> mContent;

		/**
		 * Layout resource inflated for each new row.
		 */
		private int resouce;

		public BooksListAdapter(Context context, List<Content> content,
				int resouce) {
			// 初始化
			mContext = context;
			mContent = content;
			this.resouce = resouce;

		}

		@Override
		public int getCount() {
			// 得到listView的行数
			return mContent.size();
		}

		@Override
		public Object getItem(int position) {
			// 返回当前条目
			return friendsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup content) {
			// 在这里把用户显示到listview上
			if (contentView == null) {
				// Inflates only when ListView offers no recycled row, so a reused row still holds
				// another user's views and image.
				contentView = View.inflate(mContext, resouce, null);
			}
			Content c = mContent.get(position);
			// 显示图片的配置
			ImageView userImage = (ImageView) contentView
					.findViewById(R.id.mImageView);
			TextView userName = (TextView) contentView
					.findViewById(R.id.mTextViewFirst);
			userName.setText(c.getName());

			// Index 0 is the portrait URL, used for the download and the cache key. Index 1 is the
			// user name, used for the local file name.
			String[] userStr = { c.getPathf(), c.getName() };
			loadBitmap(userStr, userImage);

			return contentView;
		}

		public void loadBitmap(String[] urlStr, ImageView image) {
			// Tags the view with the URL it should show, so a late download for a recycled row can
			// tell it no longer applies.
			image.setTag(urlStr[0]);
			Bitmap bitmapFromCache = imageLoader.getBitmapFromMemoryCache(urlStr[0]);
			if (bitmapFromCache != null) {
				image.setImageBitmap(bitmapFromCache);// 先从缓存中读取，找到则直接返回
			} else {
				// The placeholder stays if the name resolves outside the thumbnail folder or there
				// is no network.
				image.setImageResource(R.drawable.blank_image);
				if (!isInsideFolder(ARUtils.getAppPath() + "/user_portrait_tn",
						urlStr[1] + ".jpg")) {
					return;
				}
				String user_picPath = ARUtils.getAppPath() + "/user_portrait_tn/"
						+ urlStr[1] + ".jpg";
				File file = new File(user_picPath);
				if (file.exists()) {// 如果文件已经存在，则直接读取图片
					Bitmap bitmap = BitmapFactory.decodeFile(user_picPath);
					image.setImageBitmap(bitmap);
				} else {
					ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					// With no active connection the row keeps the placeholder. It is tried again
					// only the next time getView binds this position.
					if (networkInfo != null && networkInfo.isConnected()) {
						DownloadImgTask imgDownTask = new DownloadImgTask(image);
						// executeOnExecutor exists only from API 11. On newer versions the thread
						// pool lets several thumbnails download in parallel.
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
	 * Downloads one thumbnail to the thumbnail folder. The params are the URL and the user name,
	 * in the order built in getView.
	 */
	class DownloadImgTask extends AsyncTask<String, String, String>// 从网络中获取图片等
	{
		private ImageView image;
		/**
		 * Set only after a successful download and read back in onPostExecute on the UI thread.
		 */
		private String imgUrl = "";// 图片的URL
		private String picName = "";

		public DownloadImgTask(ImageView image) {
			this.image = image;
		}

		@Override
		protected String doInBackground(String... params) {
			// Repeats the folder check, because this task writes a file named from the user name.
			if (!isInsideFolder(ARUtils.getAppPath() + "/user_portrait_tn",
					params[1] + ".jpg")) {
				return "no";
			}
			DownloadManager dm = ARUtils.GetDownloadManager();
			try {
				boolean isSucc = dm.downloadImg(params[0], ARUtils.getAppPath()
						+ "/user_portrait_tn/"+params[1]+".jpg");
				// Only a true result from downloadImg records the URL and name and reports "ok".
				if (isSucc) {
					imgUrl = params[0];
					picName = params[1];
					return "ok";
				}

			} catch (Exception ex) {
				// Any download exception is logged and reported as "no", which leaves the
				// placeholder.
				Log.e(ARUtils.TAG, ex.toString());
			}
			return "no";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equalsIgnoreCase("ok")) {
				String user_picPath = ARUtils.getAppPath() + "/user_portrait_tn/"
						+ picName + ".jpg";
				File file = new File(user_picPath);
				if (file.exists()) {// 如果文件已经存在，则直接读取图片
					Bitmap bitmap = BitmapFactory.decodeFile(ARUtils.getAppPath()
							+ "/user_portrait_tn/"+picName+".jpg");
					// Compares the tag with the URL, not the name. If two users share a URL, the
					// second row still matches.
					if (imgUrl.equals(image.getTag())) {// 行已被复用给别的用户时不再设置
						image.setImageBitmap(bitmap);
					}
					// Caches even when the row was reused, so the next getView for that user hits
					// the cache.
					if (bitmap!=null) {
						imageLoader.addBitmapToMemoryCache(imgUrl, bitmap);
					}

				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(FriendsListActivity.this, "用户已取消操作",
					Toast.LENGTH_LONG).show();
		}
	}

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);
		msgList = (ListView) findViewById(R.id.friends_list);// 获取布局控件

		imageLoader = ImageLoader.getInstance();

		msgAdapter = new BooksListAdapter(FriendsListActivity.this,
				friendsList, R.layout.friend_list_item);
		msgList.setAdapter(msgAdapter);
		msgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position indexes friendsList, whose order matches the adapter's rows.
				String users_name = friendsList.get(position).getName();
				// own_information is set to true only when the clicked name equals the logged-in
				// username.
				if (!ARUtils.username.equals(users_name)) {

					ARUtils.own_information = false;
				} else {
					ARUtils.own_information = true;
				}

				Intent intent = new Intent(FriendsListActivity.this,
						InfoNewActivity.class);
				intent.putExtra("name", users_name);

				// Points to the full-size portrait folder, not the thumbnail folder used by the
				// list.
				String head_img_url = ARUtils.getAppPath()
						+ "/user_portrait/" + users_name + ".jpg";// 获取点击的那个人的头像路径
				
				intent.putExtra("head_img_url", head_img_url);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				Log.v("head_img_click", "success");
				
			}
		});
		
		// Index 0 is the username and index 1 is the password, matching how doInBackground reads
		// params.
		String[] addAttentionData = { "", "" };
		addAttentionData[0] = ARUtils.username;
		addAttentionData[1] = ARUtils.password;

		new GetFriendsListTask().execute( addAttentionData);

	}

	

	/**
	 * Fetches the followed-user list in the background while a progress dialog is shown. The
	 * parsed response is kept in jObject for onPostExecute.
	 */
	private class GetFriendsListTask extends
			AsyncTask<String, String, String> {

		private JSONObject jObject;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FriendsListActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在加载，请稍候…");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("username", params[0]));
			paramsToPass.add(new BasicNameValuePair("password", params[1]));

			// Returned as is if the request throws, so onPostExecute falls to its last branch.
			String serverResp = "未获得数据，请稍候重试…";
			try {
				HttpPost postReq = new HttpPost(
						FANS_LIST_URL);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						"UTF-8"));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				// Both 200 and 403 bodies are parsed for "status". If parsing fails, the raw body
				// is returned instead.
				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				} else if (response.getStatusLine().getStatusCode() == 403) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// Any other HTTP status also ends in the last branch of onPostExecute.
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
				// Starts empty so the loop does nothing if "followed_user" is missing.
				JSONArray dataList = new JSONArray();
				try {
					dataList = jObject.getJSONArray("followed_user");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Cleared before refilling, so a reload from onRestart does not duplicate rows.
				friendsList.clear();
				// Walks backwards, so server entries [A, B, C] are shown as C, B, A.
				for (int i = dataList.length() - 1; i >= 0; i--) {
					Content friendContent = new Content();
					try {

						friendContent.setPathf(dataList.getJSONObject(i)
								.getString("portrait_path"));
						friendContent.setName(dataList.getJSONObject(i)
								.getString("followed_username"));
						// Reached only when both keys parse, so an entry missing either key is
						// skipped.
						friendsList.add(friendContent);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// The adapter shares friendsList, so notifying it is enough to redraw the rows.
				msgAdapter.notifyDataSetChanged();
				progressDialog.dismiss();

			} else if (result.equalsIgnoreCase("fail")) {
				progressDialog.dismiss();
				Log.v("addattention", "连接失败！");
			} else if (result.equalsIgnoreCase("password_error")) {
				progressDialog.dismiss();
				Log.v("addattention", "验证失败！");
			} else {
				// Every branch dismisses the dialog, including the error messages from
				// doInBackground.
				progressDialog.dismiss();
			}
		}

	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Fetches the list again each time the activity restarts, using the current stored
		// credentials.
		String[] addAttentionData = { "", "" };
		addAttentionData[0] = ARUtils.username;
		addAttentionData[1] = ARUtils.password;

		new GetFriendsListTask().execute( addAttentionData);
	}

}
