/*
 * Shows a user profile page, either the signed-in user's own or another user's, chosen by the
 * static flag ARUtils.own_information when the activity is created. For another user, onCreate
 * starts GetPersonalProfileTask to read the follow status; onResume then loads that user's
 * signature and label through webTaskForOtherinfo. Half a second after creation a timer posts to
 * loadHandler, which runs refreshImgs; that fetches the picture list and hands the image URLs to
 * the scroll view. The field can_click is the shared mode switch: true means own-profile behaviour
 * for the buttons and onResume, false means another user's profile. Each network task posts a
 * UTF-8 form through ARUtils.GetHttpClient and reduces the reply to the JSON "status" string for
 * onPostExecute.
 */
package org.calmeza.lab.ar.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.view.PrisScrollView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoNewActivity  extends Activity {

	private SharedPreferences prefs;
	private String lastUser;
	/**
	 * Static so that the static portraitHandler can reach the current button without holding an
	 * activity reference.
	 */
	private static ImageButton userImgButton=null;
	private TextView userNameText;
	private String UserImgPath;
	private PrisScrollView scrollView;
	private LinearLayout attentionButton;
	private LinearLayout fansButton;
	private TextView addAttentionButton;
	private TextView attentionedNum;
	private TextView attentionNum;
	private TextView myTabnew;
	private TextView signatureConentnew;
	private String addattentionApiUrl = "http://app-server.example/api/follow_user.json";
	/**
	 * True in own-profile mode: the top button opens UserInfoActivity and the follow list opens.
	 * False while viewing someone else, where the top button sends a follow request instead.
	 */
	public Boolean can_click=true; 
	private Boolean add_attention=true;
	private String otherinfoApiUrl = "http://app-server.example/api/personal_profile.json";
	private webTaskForOtherinfo asyncWebkForOtherinfo=null;
	private  webTaskForAddAttention asyncWebkForAddAttention=null;
	public String otherlabel;
	public String othersignature;
	/**
	 * Written only by webTaskForAddAttention; the other tasks declare their own jObject, which
	 * hides this one inside them.
	 */
	private JSONObject jObject;
	private String userName;
	private String name;
	private WebTaskForUrl imgUrlTask;
	private String imgloadApiUrl = "http://app-server.example/api/upload_portrait.json";
	private JSONArray dataList;
	private String myPicUrl = "http://app-server.example/api/my_picture.json/";
	private String personalProfile = "http://app-server.example/api/personal_profile.json";
	

	
	/**
	 * Built with the no-argument constructor on the thread creating the activity, the main thread,
	 * so refreshImgs runs where it may create AsyncTasks and show a Toast.
	 */
	private Handler loadHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {			
			refreshImgs();
		}
	};
	
	/**
	 * Runs on the Timer's own thread, so it only posts a message rather than touching views or
	 * starting tasks itself.
	 */
	TimerTask firstLoadTimeTask=new TimerTask(){

		@Override
		public void run() {
			loadHandler.sendEmptyMessage(0);
		}};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_new);

			
		attentionButton = (LinearLayout) findViewById(R.id.attention);
		fansButton = (LinearLayout) findViewById(R.id.attentioned);
		addAttentionButton = (TextView) findViewById(R.id.add_attention);
		
		fansButton.setOnClickListener(fansButtonListener);
		attentionButton.setOnClickListener(attentionButtonListener);
		addAttentionButton.setOnClickListener(addAttentionButtonListener);
		
		scrollView = (PrisScrollView) findViewById(R.id.my_info_scroll_view);
		scrollView.widgetType=0;

		// One-shot schedule: the picture list is requested once, 500 ms after creation.
		Timer timer = new Timer();
		timer.schedule(firstLoadTimeTask, 500);
		
		userNameText = (TextView) findViewById(R.id.new_username);
		// For example the user "alice" gives <external
		// root>/Android/data/org.calmeza.lab.ar/uploadImg/alice.jpg; onResume later reassigns this
		// path to a portrait directory.
		UserImgPath = getAppPath()+ "/uploadImg/" + ARUtils.username + ".jpg";
		userImgButton = (ImageButton) findViewById(R.id.big_img);
		this.attentionNum = (TextView)findViewById(R.id.attention_num);
		this.attentionedNum =(TextView)findViewById(R.id.attentioned_num);
		myTabnew=(TextView) findViewById(R.id.new_tab);
		signatureConentnew=(TextView) findViewById(R.id.new_sign);			
		// Read before the mode check; WebTaskForUrl later posts this field, and the own-profile
		// branch replaces it with the signed-in name.
		userName = getIntent().getStringExtra("name");
		
		// False means another user's profile. The flag is set back to true at once, so the next
		// opening defaults to own mode unless the caller clears it again.
		if(!ARUtils.own_information){
			can_click=false;
			ARUtils.own_information=true;
			Intent intent = getIntent();
 			new GetPersonalProfileTask().execute(intent.getStringExtra("name"));
			
		}
		else{		
			this.addAttentionButton.setText("编辑资料");
			userName = ARUtils.username;
			// The placeholder for a signed-out user is not shown as a name; a generic member label
			// is shown instead.
			if(ARUtils.username.equalsIgnoreCase("未登录")){
				userNameText.setText("会员名");
			}else{
				userNameText.setText(ARUtils.username);
			}
			File file = new File(UserImgPath);
			// The portrait is decoded at 72×72 only when the cached file exists; otherwise the
			// layout's default image stays.
			if (file.exists()) {
				Bitmap smallBitmap = ARUtils.loadBitmapFile(UserImgPath,
						72, 72);
				userImgButton.setImageBitmap(smallBitmap);
			}
			userImgButton.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View sourse) {

					}
				}); 
		}
	

	}
		private View.OnClickListener addAttentionButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// In own mode the button edits the profile; otherwise it sends a follow request
				// for ARUtils.otherusername.
				if(can_click)
					startActivity(new Intent(InfoNewActivity.this, UserInfoActivity.class));
				else{
					if(add_attention)
					addAttention();
				}
			}
			
		};

		private View.OnClickListener fansButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Opens the fan list in either mode, unlike the follow list below, which needs
				// can_click.
				startActivity(new Intent(InfoNewActivity.this, FansListActivity.class));

			}

		};

		private View.OnClickListener attentionButtonListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(can_click)
					startActivity(new Intent(InfoNewActivity.this, FriendsListActivity.class));

			}

		};

	/**
	 * Runs after onCreate and on every return to the page. Because GetPersonalProfileTask is
	 * asynchronous, the first onResume normally still sees can_click false; if that task reports
	 * followed "2", later resumes take the own-profile branch.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		lastUser = prefs.getString("LAST_USER", "");
		if(can_click){
		if (ARUtils.isLogin) {
			// 设置名字
			this.userNameText.setText(ARUtils.username);
			
			// 加载图像

			UserImgPath = Environment.getExternalStorageDirectory()
					.toString() + "/Android/data/org.calmeza.lab.ar"+ "/portrait/" + ARUtils.username + ".jpg";
			// Unlike onCreate, the image is loaded here without checking that the file exists,
			// from the portrait directory rather than uploadImg.
			Bitmap smallBitmap = ARUtils.loadBitmapFile(UserImgPath,72, 72);
			userImgButton.setImageBitmap(smallBitmap);
	
			// Label and signature come from the "userInfo" preferences; missing keys give empty
			// text.
			String label=prefs.getString("label", "");
			this.myTabnew.setText(label);
			String signatureNew=prefs.getString("signatureNew", "");
			this.signatureConentnew.setText(signatureNew);
	
			// 获取数字
			this.attentionNum.setText("100");
			this.attentionedNum.setText("120");
			
		} else {
			// 加载第一张图
			Bitmap inDrawable = BitmapFactory.decodeResource(getResources(),
					R.drawable.user_img_grey);
			userImgButton.setImageBitmap(inDrawable);

			// 设置名字
			userNameText.setText("未登录");

			// 不要掺和获取数字这种没用的事
		}
	}
		else{
		Intent intent = getIntent();
		String other_head_img_url = intent.getStringExtra("head_img_url");
 		String name = intent.getStringExtra("name");
 		// Stored globally because addAttention reads ARUtils.otherusername as the user to follow.
 		ARUtils.otherusername=name;
 		otherInfo(name);       
		this.userNameText.setText(name);
		Bitmap smallBitmap = ARUtils.loadBitmapFile(other_head_img_url,72, 72);
		userImgButton.setImageBitmap(smallBitmap);
		this.attentionNum.setText("100");
		this.attentionedNum.setText("120");
		}		
	}

	
	/**
	 * Wraps the name in a one-element array for the task's varargs. A fresh task is built on each
	 * call, and with no connected network nothing is sent and only a log line is written.
	 */
	public void otherInfo(String othername){
		String userNameTemp = othername;		
		String[] otheruserData = { "" };
		otheruserData[0] = userNameTemp;		
	
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();		
		if (networkInfo != null && networkInfo.isConnected()) {
			asyncWebkForOtherinfo = new webTaskForOtherinfo();

			// This AsynTask need Api level >= 11
			if (Build.VERSION.SDK_INT > 10) {
				asyncWebkForOtherinfo.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, otheruserData);
			} else {
				asyncWebkForOtherinfo.execute(otheruserData);
			}
			
			Log.e("otherinfodown", "有网！");
		} else {
			Log.e("otherinfodown", "没有网络连接，请联网后重试...");				
		}	
		
	}
	/**
	 * When external storage is not mounted, sdDir stays null and the result is just
	 * "/Android/data/org.calmeza.lab.ar", with no storage root in front.
	 */
	public static String getAppPath() {

		// 定义路径
		File sdDir = null;
		// 判断sd卡是否存在
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

		if (sdCardExist) {
			// 获取根目录
			sdDir = Environment.getExternalStorageDirectory();
		}
		return (sdDir == null ? "" : sdDir.toString()) + "/Android/data/org.calmeza.lab.ar";

	}

	@Override
	public void onBackPressed(){
		// Stops the scroll view's background work before the activity is finished by the default
		// back handling.
		scrollView.terminateAsyncTask();
		super.onBackPressed();
	}
	/**
	 * Sends the signed-in credentials and the viewed user's name as one three-element array, read
	 * by index 0, 1 and 2 in doInBackground.
	 */
	public void addAttention(){						
							
		String username = ARUtils.username;
		String password = ARUtils.password;
		//这里是其他用户名
		String followed_username = ARUtils.otherusername;
		
		String[] addAttentionData = { "", "" , ""};
		addAttentionData[0] = username;
		addAttentionData[1] = password;
		addAttentionData[2] = followed_username;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// 判断网络环境是否OK
		if (networkInfo != null && networkInfo.isConnected()) {
			// an AsyncTask can only be executed once
			if (asyncWebkForAddAttention == null
					|| asyncWebkForAddAttention.getStatus() != AsyncTask.Status.PENDING) {
				asyncWebkForAddAttention = new webTaskForAddAttention();
			}

			// This AsynTask need Api level >= 11
			if (Build.VERSION.SDK_INT > 10) {
				asyncWebkForAddAttention.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addAttentionData);
			} else {
				asyncWebkForAddAttention.execute(addAttentionData);
			}
			Log.v("add attention", "网络已连接");
		} else {
			Log.v("add attention", "没有网络连接，请联网后重试...");
		}

	
	}

	/**
	 * The "hot" argument is passed to the task, but WebTaskForUrl.doInBackground posts the
	 * userName field and never reads its params.
	 */
	private void refreshImgs(){
		String param = "hot";

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// 判断网络环境是否OK
		if (networkInfo != null && networkInfo.isConnected()) {
			imgUrlTask = new WebTaskForUrl();

			// This AsynTask need Api level >= 11
			if (Build.VERSION.SDK_INT > 10) {
				imgUrlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				imgUrlTask.execute(param);
			}
		} else {
			// Only this offline path tells the user; the other network methods just log.
			Toast.makeText(this, "没有网络连接，请联网后重试...", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns the reply's "status" on 200 or 403 when the body parses; the raw body if it does
	 * not; "网络连接错误" for any other code; the initial placeholder text after an I/O or protocol
	 * exception.
	 */
	private class webTaskForAddAttention extends
			AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("username",params[0]));
			paramsToPass.add(new BasicNameValuePair("password",params[1]));
			paramsToPass.add(new BasicNameValuePair("followed_username",params[2]));

			String serverResp = "未获得数据，请稍候重试…";
			try {

				HttpPost postReq = new HttpPost(addattentionApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						"UTF-8"));
				HttpResponse response = ARUtils.GetHttpClient().execute(
						postReq);

				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());

					try {
						// Kept in the activity field rather than a local, although onPostExecute
						// here uses only the returned status.
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");

					} catch (JSONException e) {
						e.printStackTrace();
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
					serverResp = "网络连接错误";
				}

			} catch (ClientProtocolException e) {
				// 连接协议
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}

			return serverResp;
		}

		// result可能为“fail”或”success”或”password_error“

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// A second success while the button already reads "已关注" closes the page; the first
			// success marks the user as followed and drops the button background.
			if (result.equalsIgnoreCase("success")) {
				if(addAttentionButton.getText().equals("已关注"))
					finish();
				else{
					addAttentionButton.setText("已关注");
					addAttentionButton.setBackground(null);
				}
				Log.v("addattention", "连接成功！");
			} else if (result.equalsIgnoreCase("fail")) {
				Log.v("addattention", "连接失败！");
			} else {
				if(result.equalsIgnoreCase("password_error"))
					Log.v("addattention", "验证失败！");
			}
		}
	}
	
	
	/**
	 * Fetches the viewed user's profile; the parsed reply is kept in this task's own jObject so
	 * onPostExecute can read more fields from it.
	 */
	private class webTaskForOtherinfo extends
	AsyncTask<String, String, String> {

private JSONObject jObject;

@Override
protected void onPreExecute() {
	super.onPreExecute();
}

@Override
protected String doInBackground(String... params) {
		
	ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
	paramsToPass.add(new BasicNameValuePair("userName",params[0]));

	String serverResp = "未获得数据，请稍候重试…";
	try {

		HttpPost postReq = new HttpPost(otherinfoApiUrl);
		postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
				"UTF-8"));
		HttpResponse response = ARUtils.GetHttpClient().execute(
				postReq);

		if (response.getStatusLine().getStatusCode() == 200) {
			serverResp = EntityUtils.toString(response.getEntity());

			try {
				jObject = new JSONObject(serverResp);
				serverResp = jObject.getString("status");

			} catch (JSONException e) {
				e.printStackTrace();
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
			serverResp = "网络连接错误";
		}

	} catch (ClientProtocolException e) {
		// 连接协议
		Log.d("protocolException", e.toString());
	} catch (IOException e) {
		Log.d("IOException", e.toString());
	}

	return serverResp;
}

@Override
protected void onPostExecute(String result) {

	super.onPostExecute(result);
	// Signature and label are read only after a "success" status, so they come from the same JSON
	// object that carried it; a missing key leaves both text views unchanged.
	if (result.equalsIgnoreCase("success")) {
		try {
			othersignature=jObject.getString("signature");
			otherlabel=jObject.getString("label");
			signatureConentnew.setText(othersignature);
			myTabnew.setText(otherlabel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("otherinfodown", "连接成功！");
	} else if (result.equalsIgnoreCase("failed!")) {
		Log.e("otherinfodown", "连接失败！");

	}
}
}
	/**
	 * Static and bound to the main looper at class load. It swaps in the fetched portrait only
	 * when ARUtils.isPortraitReady is set and a button has been assigned; otherwise the message is
	 * ignored.
	 */
	static Handler portraitHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(ARUtils.isPortraitReady){
				if(userImgButton!=null)
					userImgButton.setImageBitmap(ARUtils.fetchPortrait());
			}
		}
		
	};
	/**
	 * Asks the server how the signed-in user relates to the viewed user while a progress dialog
	 * blocks touches outside it.
	 */
	private class GetPersonalProfileTask extends
	AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;
		private JSONObject jObject;

		@Override
		protected void onPreExecute() {
			// 等待动画

			progressDialog = new ProgressDialog(InfoNewActivity.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("正在获取关注状态…");
			progressDialog.show();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {			
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("username",ARUtils.username));
			paramsToPass.add(new BasicNameValuePair("other_username",params[0]));

			String serverResp = "未获得数据，请稍候重试…";
			try {

				HttpPost postReq = new HttpPost(personalProfile);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						"UTF-8"));
				HttpResponse response = ARUtils.GetHttpClient().execute(
						postReq);

				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());

					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (response.getStatusLine().getStatusCode() == 403) {
					// On 403 the body is parsed but its status is not extracted, so the raw body
					// becomes the result and matches neither branch of onPostExecute.
					serverResp = EntityUtils.toString(response.getEntity());					
					try {
						jObject = new JSONObject(serverResp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else {
					serverResp = "网络连接错误";
				}

			} catch (ClientProtocolException e) {
				// 连接协议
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
			// Dismissed first, so the dialog closes whatever the result.
			progressDialog.dismiss();
			if (result.equalsIgnoreCase("success")) {
				try {
					// "1" marks the user as already followed; "2" switches the page to own-profile
					// mode, with edit text, can_click true and the global flag set. Any other
					// value leaves the button as is.
					if(jObject.getString("followed").equals("1")){
						addAttentionButton.setText("已关注");
						addAttentionButton.setBackground(null);
					}
					else if(jObject.getString("followed").equals("2")){
						addAttentionButton.setText("编辑资料");
						can_click=true; 
						ARUtils.own_information=true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Log.e("otherinfodown", "连接成功！");
				
			} else if (result.equalsIgnoreCase("failed!")) {
				Log.e("otherinfodown", "连接失败！");
				

			}
		}

	}
	
	/**
	 * Loads the picture list for userName; the parsed reply is kept in jObject so onPostExecute
	 * can read its "data" array.
	 */
	private class WebTaskForUrl extends AsyncTask<String, String, String> {

		private String type = "";
		private JSONObject jObject;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String serverResp = "未获得数据，请稍候重试…";

			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();			
			paramsToPass.add(new BasicNameValuePair("userName",userName));

			try {

				HttpPost postReq = new HttpPost(myPicUrl);
				
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,"UTF-8"));
				HttpResponse response = ARUtils.GetHttpClient().execute(
						postReq);

				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e) {
						// A body that is not JSON becomes "服务器端错误", so onPostExecute never sees
						// raw HTML or text.
						serverResp = "服务器端错误";
					}

				} else if (response.getStatusLine().getStatusCode() == 403) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						serverResp = new JSONObject(serverResp).getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
					}

				} else {
					serverResp = "网络连接错误";
				}

			} catch (ClientProtocolException e) {
				// 连接协议
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}

			return serverResp;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equalsIgnoreCase("success")) {

				try {
					dataList = jObject.getJSONArray("data");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				// One slot per item, in server order. Every field is read before the URL is
				// stored, so an item missing any key, say "picture_id", throws and leaves its slot
				// null.
				String[] infoPack = new String[dataList.length()];
				for (int i = 0; i < dataList.length(); i++) {
					JSONObject json_item = (JSONObject) dataList.opt(i);
					try {
						String userName = json_item.getString("userName");
						String imgUrls = json_item.getString("imgUrls");
						String headerImg_url = json_item.getString("headerImg_url");
						String description = json_item.getString("description");

						String like_users = json_item.getString("like_users");
						String comment_users = json_item.getString("comment_users");
						String commented_users = json_item.getString("commented_users");
						String comment_contents = json_item.getString("comment_contents");
						String timeStamp = json_item.getString("timestamp");
						int like_count = Integer.parseInt(json_item.getString("like_count"));
						int comment_count = Integer.parseInt(json_item.getString("comment_count"));
						String picture_ID = json_item.getString("picture_id");

						// Only imgUrls goes into the array; the other parsed values stay local to
						// the loop.
						infoPack[i] = imgUrls;

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// The array length always equals the number of items, null slots included.
				scrollView.refreshView(infoPack);

			}
		}
	}
	
}
