/*
 * Shows one shared picture post. onCreate reads a picture id and a user to reply to from the
 * launching intent, then starts webTaskForDetail, which posts the id to the detail endpoint and,
 * on a "success" status, fills in the author, description, relative time, likers and comment rows.
 * Rendering the detail starts DownloadImgTask, which saves the picture and the author portrait,
 * shows them, and sets up a reply to commentedUser. The like and comment buttons build string
 * arrays from ARUtils credentials plus users_name and pic_id, so the detail load must finish
 * first; their tasks then update the likes text or append a styled comment row. flag_comment and
 * flag_like are shared state that pick the reply target and how the likes text is edited.
 */
package org.calmeza.lab.ar.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.ImageLoader;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.download.DownloadManager;
import org.calmeza.lab.ar.view.SingleMessageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* @ClassName: MsgDetailActivity
* @Description: msg detail page
*
*/
public class MsgDetailActivity extends Activity {
	
	public static boolean isDetail = false;
	/**
	 * Overwritten on every onCreate from the "commentedUser" intent extra; it is the reply target
	 * whenever flag_comment is 2.
	 */
	public static String commentedUser = "";
	
	public ImageLoader imageLoader;
	
	public LinearLayout msgDetail;
	public ImageView user_pic;
	/**
	 * These three are written on the background thread in webTaskForDetail.doInBackground and read
	 * in its onPostExecute; jObjectDetail holds the first element of the response's "data" array.
	 */
	public JSONObject jObject;
	public JSONArray dataList;
	public JSONObject jObjectDetail;
	/**
	 * Author of the shown picture, set from the detail response. It is the commented user for
	 * plain comments and likes, and it also names the portrait file on disk.
	 */
	private String users_name;
	/**
	 * Taken from the server's "picture_id" field in the detail response, not from the intent
	 * extra. Until the detail load succeeds it is null.
	 */
	private String pic_id;
	
	private webTaskForComment asyncWebForComment;
	private webTaskForDetail asyncWebForDetail;
	
	private GridLayout gridPics;
	private ImageView userHeadImg;
	private LinearLayout totalLayout;
	private TextView userName;
	private TextView msgType;
	private TextView timeStamp;
	private TextView userSaid;
	private Button btnLike;
	private Button btnComment;
	private Button btnCommentCancle;
	private Button btnCommentSent;
	private EditText comment_ediText;
	private LinearLayout linearComment;
	private LinearLayout comment_layout;
	private TextView linear_likes;
	private ProgressDialog progressDialog;
	
	/**
	 * Styled likers text currently on screen; webTaskForLike appends to it or replaces it when a
	 * like is added or removed.
	 */
	private SpannableStringBuilder strNameSpan;
	
	/**
	 * Both URLs get the host prefix in the detail task. DownloadImgTask copies them when it is
	 * constructed and later uses them as memory-cache keys.
	 */
	private String headerImg_url;
	private String imgUrls;
	
	/**
	 * Filled in DownloadImgTask.onPostExecute from the measured view sizes; the widths are passed
	 * as the decode target so large images are sampled down.
	 */
	private int columnWidth_user_pic;
	private int columnWidth_user_head;
	private int columnHeight_user_head;
	
	/**
	 * First space-separated token of a tapped comment row. Every row starts with the commenter's
	 * name, so this token is the person being replied to.
	 */
	private String replyed_user;
	private String comment_content_item;
	
	private ScrollView myScrollView;
	
	String likeResult;
	String likeResultnew;
	
	private int i = 1;
	
    private String detailApiUrl = "http://api-host.example/api/singlepicture.json";
    /**
     * Single slot, set to the intent's picId in onCreate and passed as the detail task's
     * params[0].
     */
    private String[] userData = { "" };
    
    private String like_users = "";
    private String comment_users = "";
    private String commented_users = "";
    private String comment_contents = "";
    
    //评论数组，评论内容是第三项
    String[] commentData= {"","","","",""};
    /**
     * Endpoint for webTaskForComment. likeApiUrl below is used the same way by webTaskForLike.
     */
    private String commentApiUrl = "https://api-host.example/api/submit_comment.json";
    private String likeApiUrl = "https://api-host.example/api/like.json"; 
    
    /**
     * 1 when the likes text already shows at least one name, so a new like is appended after ", ";
     * 0 when no names are shown, so the name replaces the text.
     */
    private int flag_like = 0;
    // 0 --> 评论图片  1 --> 回复评论中的用户  2 --> 回复传入的 commentedUser
    private int flag_comment = 0;
	/**
	 * Shared by the comment button and every comment row built by the detail task. For a row whose
	 * text is "u1 : hi", split(" ") gives ["u1", ":", "hi"], so replyed_user becomes "u1" and the
	 * mode becomes reply-to-commenter. Tapping a row that starts with your own name only shows a
	 * toast and leaves the mode unchanged.
	 */
	private OnClickListener btnCommentListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.imgbtn_comment) {
				comment_layout.setVisibility(View.VISIBLE);
				comment_ediText.setHint("评论:");
				flag_comment = 0;
			} else {
				// The cast holds because, apart from the comment button handled above, only the
				// TextView comment rows register this listener.
				TextView txtCommentNew = (TextView) v;
				String[] txtCommentsplit = txtCommentNew.getText().toString().split(" ");// txtComment中所有值
				replyed_user = txtCommentsplit[0];
				if(!replyed_user.equals(ARUtils.username)){
				comment_layout.setVisibility(View.VISIBLE);
				comment_ediText.setHint(" 回复  "+replyed_user+" : "); // 获取要回复的人
				flag_comment = 1;
				}else{
					Toast.makeText(MsgDetailActivity.this, "您不能对自己回复。", Toast.LENGTH_SHORT).show();
				}
			}
		}		
	};
    private OnClickListener btnCommentSentListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Empty text sends nothing and shows no message.
			if(!comment_ediText.getText().toString().equals("")){
		// 点击响应函数开始处检查网络连接
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			//给评论数组赋值---------------根据评论状态来
			if(flag_comment == 0){
				commentData[0] = ARUtils.username;
				commentData[1] = users_name;
				commentData[2] = comment_ediText.getText().toString();
				commentData[3] = ARUtils.password;
				commentData[4] = pic_id;
			}
			if(flag_comment == 1){
			commentData[0] = ARUtils.username;
			commentData[1] = replyed_user;
			commentData[2] = comment_ediText.getText().toString();
			commentData[3] = ARUtils.password;
			commentData[4] = pic_id;
			}
			if(flag_comment ==2){
				commentData[0] = ARUtils.username;
				commentData[1] = commentedUser;
				commentData[2] = comment_ediText.getText().toString();
				commentData[3] = ARUtils.password;
				commentData[4] = pic_id;
			}
			// A new task is built on every click because an AsyncTask instance may be executed
			// only once.
			webTaskForComment asyncWebForComment= new webTaskForComment();
			// From API 11 on, the default executor runs tasks one at a time. The thread pool lets
			// this request run alongside the detail and image tasks.
			if(Build.VERSION.SDK_INT > 10){
				asyncWebForComment.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentData);
			} else {
				asyncWebForComment.execute(commentData);
			}
		}
		}
		}
	};
    private OnClickListener btnLikeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// 点击响应函数开始处检查网络连接
			ConnectivityManager connMgr = (ConnectivityManager)
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				//给数组赋值
				String[] likeData= {"","","",""};
				likeData[0] = ARUtils.username;
				likeData[1] = users_name;
				likeData[2] = ARUtils.password;
				likeData[3] = pic_id;
				webTaskForLike asyncWebForLike= new webTaskForLike();
				if(Build.VERSION.SDK_INT > 10){
					asyncWebForLike.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, likeData);
				} else {
					asyncWebForLike.execute(likeData);
				}
			}	
		}
	};
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_detail);
		String picId;
		// The intent must carry extras, or getExtras() returns null. getString returns null for a
		// missing key, which leaves commentedUser null.
		picId = getIntent().getExtras().getString("picId");
		commentedUser = getIntent().getExtras().getString("commentedUser");
		///
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		///
		userName = (TextView) findViewById(R.id.txt_username);
		msgType = (TextView) findViewById(R.id.txt_msgtype);
		timeStamp = (TextView) findViewById(R.id.txt_timestamp);
		userSaid = (TextView) findViewById(R.id.txt_user_said);
		btnLike = (Button) findViewById(R.id.imgbtn_like);
		btnLike.setOnClickListener(btnLikeListener);
		btnComment = (Button) findViewById(R.id.imgbtn_comment);
		btnComment.setOnClickListener(btnCommentListener);
		btnCommentSent = (Button) findViewById(R.id.sentComment);
		btnCommentSent.setOnClickListener(btnCommentSentListener);
		
		user_pic = (ImageView) findViewById(R.id.grid_pictures);
		linearComment = (LinearLayout) findViewById(R.id.linear_comments_likes);
		linear_likes = (TextView) findViewById(R.id.linear_likes);;
		comment_ediText = (EditText)findViewById(R.id.comment_edit);

		comment_layout = (LinearLayout)findViewById(R.id.LinearLayout_comment_in_img_act);
		
		myScrollView = (ScrollView) findViewById(R.id.my_scroll_view);
		
		totalLayout = (LinearLayout) findViewById(R.id.LinearLayout_msg);
		
		imageLoader = ImageLoader.getInstance();
		
		userHeadImg = (ImageView) findViewById(R.id.imageView_user);
		
		userData[0] = picId;
		// Sets the flag on SingleMessageView, not this class's own static isDetail field.
		SingleMessageView.isDetail = true;
		
		// 检查网络连接
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// With no connection, only a toast appears and the views stay empty; nothing is retried
		// later.
		if (networkInfo != null && networkInfo.isConnected()) {
			asyncWebForDetail = new webTaskForDetail();
			if(Build.VERSION.SDK_INT > 10){
				asyncWebForDetail.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userData);
			} else {
				asyncWebForDetail.execute(userData);
			}
		} else {
			Toast.makeText(this, "没有网络连接，请稍后再试", Toast.LENGTH_LONG).show();
		}
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	
	/**
	 * Splits on a literal pipe; the backslashes escape the regex alternation character. "u1|u2"
	 * gives ["u1", "u2"], but an empty input returns null instead of an array. String.split also
	 * drops trailing empty entries, so "u1||" gives ["u1"].
	 */
	private String[] splitComment(String allComments)
	{
		String[] ss = null;
		if(allComments.equalsIgnoreCase(""))
		{
			Log.i("split_comment", "null server response");
		}
		else
			ss= allComments.split("\\|");
		return ss;
	}
	
	/**
	 * Dark blue bold over the whole text. The inclusive flags let the style grow over text later
	 * inserted at its edges.
	 */
	public SpannableStringBuilder setUserStyle(String text){
		SpannableStringBuilder strSpan = new SpannableStringBuilder(text);
		// 设置用户名的style
		strSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darkblue)),
				0,
				text.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		strSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return strSpan;
	}
	
	/**
	 * Same as setUserStyle but black, used for the comment body and the connecting word between
	 * two names.
	 */
	public SpannableStringBuilder setContentStyle(String text){
		SpannableStringBuilder strSpan = new SpannableStringBuilder(text);
		// 设置内容style
		strSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
				0,
				text.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		strSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return strSpan;
	}
	
	/**
	 * download images through http protocol
	 */
	@SuppressLint("NewApi")
	public void downloadImg(String[] url){
		String[] downloadImgurl = url;
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			DownloadImgTask imgDownTask = new DownloadImgTask();
			if(Build.VERSION.SDK_INT >10)
				imgDownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][]{downloadImgurl});
			else
				imgDownTask.execute(new String[][]{downloadImgurl});
		}
	}
	/**
	 * set time stamp that will show in page
	 */
	private void setTimeStamp(String issueTime) {
		// issueTime must use the same pipe-separated six-field layout as the formatter below, or
		// parseInt or the array indexing throws. Each unit's gap is computed on its own, and the
		// largest unit with a positive gap picks the text. For example, a current month of 3
		// against an issue month of 5 in the previous year gives yearGap 1 and monthGap -2, so
		// (−2+12)=10 months is shown.
		if (!issueTime.equalsIgnoreCase("")) {
			// 创建SimpleDateFormat对象, 定义系统时间格式
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy|MM|dd|"
					+ "HH|mm|ss");// 设置日期格式
			// The java.sql.Date is only passed to the formatter, which uses the device's default
			// time zone.
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String str = formatter.format(curDate);// 当前时间
			
			String[] timeCurrent = str.split("\\|");
			int year = Integer.parseInt(timeCurrent[0]);
			int month = Integer.parseInt(timeCurrent[1]);
			int day = Integer.parseInt(timeCurrent[2]);
			int hour = Integer.parseInt(timeCurrent[3]);
			int minute = Integer.parseInt(timeCurrent[4]);
			int sec = Integer.parseInt(timeCurrent[5]);
			
			String[] timeFractions = issueTime.split("\\|");
			int yearGap = year - Integer.parseInt(timeFractions[0]);
			int monthGap = month - Integer.parseInt(timeFractions[1]);
			int dayGap = day - Integer.parseInt(timeFractions[2]);
			int hourGap = hour - Integer.parseInt(timeFractions[3]);
			int minGap = minute - Integer.parseInt(timeFractions[4]);
			int secGap = sec - Integer.parseInt(timeFractions[5]);
			
			if(yearGap != 0){ // 如果间隔大于等于1年，只显示几月前几年前
				if(monthGap > 0)
					timeStamp.setText(yearGap + "年" + monthGap + "月" + "前");
				else if(monthGap == 0){
					timeStamp.setText(yearGap + "年前");
				} else {
					timeStamp.setText((monthGap+12) + "月" + "前");
				}
				
			}else { // 间隔只有几个月，只显示间隔几天、小时、分钟、或者刚刚
				if(monthGap > 0)// 几个月前
					timeStamp.setText(monthGap + "月前");
				else if(monthGap == 0){
					if(dayGap > 0)//几天前
						timeStamp.setText(dayGap + "天前");
					else {
						if(hourGap > 0) // 几小时前
							timeStamp.setText(hourGap + "小时前");
						else {
							if(minGap > 0)
								timeStamp.setText(minGap + "分钟前");
							else
								timeStamp.setText("刚刚");
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Builds "folder/name.jpg" and compares canonical paths. A name that resolves outside the
	 * folder, such as one containing "..", throws IOException, which makes DownloadImgTask report
	 * failure.
	 */
	private static String imagePath(String folder, String name) throws IOException {
		String path = folder + "/" + name + ".jpg";
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!target.startsWith(base + File.separator)) {
			throw new IOException("invalid image name: " + name);
		}
		return path;
	}
	
	/**
	 * Posting to a Handler defers the scroll until pending layout has run, so fullScroll sees the
	 * final content height. A Handler built this way must be created on a thread with a Looper.
	 */
	public void scrollToBottom(final ScrollView scrollView) {  
	    Handler mHandler = new Handler();
	    mHandler.post(new Runnable() {  
	        @SuppressWarnings("deprecation")
			public void run() {  
	            if (scrollView != null) {  
	            	// 滚动到最底端
	            	scrollView.fullScroll(ScrollView.FOCUS_DOWN);   
	            }  
	        }  
	    });  
	}  
	
	// AsyncTask用于下载图片
	private class DownloadImgTask extends AsyncTask<String[], String, Boolean> {
		// 如果用户头像、发布的图片存在，则显示头像以及图片
		private String imgDownloadUrls = imgUrls;
		/**
		 * Initialised when downloadImg constructs the task, so they hold the URLs the detail task
		 * set just before.
		 */
		private String head_imgDownloadUrls = headerImg_url;
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes values set in the
		 * background visible to the UI-thread callback.
		 */
		private String picPath;
		private String headPath;
		
		@Override
		protected Boolean doInBackground(String[]... params) {
			Boolean success;
			DownloadManager dm = ARUtils.GetDownloadManager();
			try{
				// Both paths and both downloads sit in one try. Any failure, including a rejected
				// name, makes the result false and skips showing either image.
				picPath = imagePath(ARUtils.getAppPath()+"/msgdetail_user_pic", pic_id);
				headPath = imagePath(ARUtils.getAppPath()+"/msgdetail_user_portrait", users_name);
				dm.downloadImg(imgDownloadUrls, picPath);
				dm.downloadImg(head_imgDownloadUrls, headPath);
				success = true;
			}
			catch(Exception e){
				Log.e(ARUtils.TAG, e.toString());
				success = false;
			}
			return success;
		}
		@Override
		protected void onPostExecute(Boolean result) {

			// Read on the UI thread after layout; the sizes come from the views as currently laid
			// out.
			columnWidth_user_pic = user_pic.getWidth();
			columnWidth_user_head = userHeadImg.getWidth();
			columnHeight_user_head = userHeadImg.getHeight();
			// Dismissed whatever the result, which ends the loading state the detail task started.
			progressDialog.dismiss();
			if (result) {
				String user_picPath = picPath;
				File file = new File(user_picPath);
				if (file.exists()){
					Bitmap bitmap = ImageLoader.
							decodeSampledBitmapFromResource(user_picPath, columnWidth_user_pic);
					user_pic.setImageBitmap(bitmap);
					if(bitmap != null){
						// Cached under its full URL, so any other ImageLoader user asking for the
						// same URL can reuse this bitmap.
						imageLoader.addBitmapToMemoryCache(imgUrls, bitmap);
						Log.e("addddddddddddddd", "success!");
					}
				}
				
				String user_headPath = headPath;
				File file1 = new File(user_headPath);
				if (file1.exists()) {
					Bitmap bitmap1 = ImageLoader.
							decodeSampledBitmapFromResource(user_headPath, columnWidth_user_head);
					userHeadImg.setImageBitmap(bitmap1);
					if(bitmap1 != null){
						imageLoader.addBitmapToMemoryCache(headerImg_url, bitmap1);
					}
				}
				// After a successful load, the default mode becomes reply-to-commentedUser. A send
				// with no row tapped therefore goes to the intent's user.
				comment_ediText.setHint(" 回复  "+commentedUser+" : "); // 获取要回复的人
				flag_comment = 2;
			}
		}
	}
	/**
	 * params must be ordered commenter, commented user, content, password, picture id, matching
	 * commentData. Returns the server's status string or a fallback message. A
	 * ClientProtocolException or IOException leaves the initial "no data" text, and onPostExecute
	 * treats that as failure.
	 */
	class webTaskForComment extends AsyncTask<String, String, String> {
      
		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("comment_users", params[0]));
			paramsToPass.add(new BasicNameValuePair("commented_users", params[1]));
			paramsToPass.add(new BasicNameValuePair("comment_contents", params[2]));
			paramsToPass.add(new BasicNameValuePair("passWord", params[3]));
			paramsToPass.add(new BasicNameValuePair("picture_id", params[4]));
			String serverResp = "未获得数据，请稍候重试…";
			try {
				HttpPost postReq = new HttpPost(commentApiUrl);
				// add encoded parameters
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass, HTTP.UTF_8));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				// Both 200 and 403 bodies are parsed as JSON for their "status". An unparseable
				// body becomes the server-error text, and any other status code becomes the
				// network-error text.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Successfully connected to the server and got reply
					serverResp = EntityUtils.toString(response.getEntity());
					// with the server response and generate JSON object
					JSONObject jResp;
					try {
						jResp = new JSONObject(serverResp);
						// get status value which indicates if the request is
						// successfully processed by the server
						serverResp = jResp.getString("status");
					} catch (JSONException e) {
						serverResp = "服务器端错误";
					}
				} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					// failed authentication
					serverResp = EntityUtils.toString(response.getEntity());
					JSONObject jResp;
					try {
						jResp = new JSONObject(serverResp);
						// get status value which indicates if the request is
						// successfully processed by the server
						serverResp = jResp.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
					}

				} else {
					// connect error
					serverResp = "网络连接错误";
				}
			} catch (ClientProtocolException e) {
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}
			return serverResp;
		}
		/**
		 * do the corresponding UI operation
		 */
		@SuppressLint("InflateParams")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Uses flag_comment and the edit text as they are when the reply arrives, not as they
			// were when send was tapped. Each branch appends a row styled like the ones the detail
			// task builds.
			if(result.equalsIgnoreCase("success")){
				if(flag_comment == 0){
				comment_content_item = comment_ediText.getText().toString();
				SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
				comment_item.append(" : ");
				SpannableStringBuilder comment_item1 = setContentStyle(comment_ediText.getText().toString());
				comment_item.append(comment_item1);
				TextView txtComment = new TextView(MsgDetailActivity.this);
				txtComment.setText(comment_item);
				// 设置背景颜色
				int colorcomment = MsgDetailActivity.this.getResources().getColor(R.color.ar_pris_color_comment_bg);
				txtComment.setBackgroundColor(colorcomment);
				linearComment.addView(txtComment);
				}
				if(flag_comment == 1){
				comment_content_item = comment_ediText.getText().toString();
				SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
				SpannableStringBuilder comment_item1 = setContentStyle(" 回复 ");
				SpannableStringBuilder comment_item2 = setUserStyle(replyed_user);
				SpannableStringBuilder comment_item3 = setContentStyle(comment_ediText.getText().toString());
				comment_item.append(comment_item1);
				comment_item.append(comment_item2);
				comment_item.append(" : ");
				comment_item.append(comment_item3);
				TextView txtComment = new TextView(MsgDetailActivity.this);
				txtComment.setText(comment_item);
				// 设置背景颜色
				int colorcomment = MsgDetailActivity.this.getResources().getColor(R.color.ar_pris_color_comment_bg);
				txtComment.setBackgroundColor(colorcomment);
				linearComment.addView(txtComment);
				}
				if(flag_comment == 2){
				comment_content_item = comment_ediText.getText().toString();
				SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
				SpannableStringBuilder comment_item1 = setContentStyle(" 回复 ");
				SpannableStringBuilder comment_item2 = setUserStyle(commentedUser);
				SpannableStringBuilder comment_item3 = setContentStyle(comment_ediText.getText().toString());
				comment_item.append(comment_item1);
				comment_item.append(comment_item2);
				comment_item.append(" : ");
				comment_item.append(comment_item3);
				TextView txtComment = new TextView(MsgDetailActivity.this);
				txtComment.setText(comment_item);
				// 设置背景颜色
				int colorcomment = MsgDetailActivity.this.getResources().getColor(R.color.ar_pris_color_comment_bg);
				txtComment.setBackgroundColor(colorcomment);
				linearComment.addView(txtComment);
				}
				Toast.makeText(MsgDetailActivity.this, "评论成功！", Toast.LENGTH_SHORT).show();
				comment_ediText.setText(""); // 清空编辑框内容
				comment_ediText.setHint("评论：");
				
				// Back to mode 0, so the next send comments on the picture itself.
				flag_comment = 0;
			}
			else{
				Toast.makeText(MsgDetailActivity.this, "评论失败，请稍后重试。。。", Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}// end of webTaskForComment
	
	/**
	 * Loads the picture detail. It shows the progress dialog first and leaves dismissing it to the
	 * failure branch or to DownloadImgTask.
	 */
	private class webTaskForDetail extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("正在加载，请稍候…");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Stays "" on a ClientProtocolException or IOException, which onPostExecute treats as
			// failure.
			String serverResp = "";
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			// 传递picid
			paramsToPass.add(new BasicNameValuePair("pic_id", params[0]));
			try {
				HttpPost postReq = new HttpPost(detailApiUrl);
				// add encoded parameters
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						HTTP.UTF_8));

				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Successfully connected to the server and got reply
					serverResp = EntityUtils.toString(response.getEntity());
					// with the server response and generate JSON object
					try {
						// Only the first element of "data" is kept, so only one post is ever
						// shown. On a parse error, the status may already have been replaced or
						// may still hold the raw body.
						jObject = new JSONObject(serverResp);
						// get status value which indicates if the request is
						// successfully processed by the server
						serverResp = jObject.getString("status");
						dataList = jObject.getJSONArray("data");
						jObjectDetail = dataList.getJSONObject(0);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					// failed authentication
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						jObject = new JSONObject(serverResp);
						// get status value which indicates if the request is
						// successfully processed by the server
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
		
		// update UI
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);

					// imgInfo: userName , description; timeStamp; imgUrls;likes;
					// comments
					String userNameWebStr = "";
					String descriptionWebStr = "";
					String timeStampWebStr = "";
					String imgUrlsWebStr = "";
					String like_usersWebStr = "";
					String comment_usersWebStr = "";
					String commented_usersWebStr = "";
					String comment_contentsWebStr = "";
					String headerImg_urlWebStr = "";
					String picIdWebStr = "";

					// status value indicates if the request succeeded
					if (result.equalsIgnoreCase("success")) {
						try {
							userNameWebStr = jObjectDetail.getString("userName");
							descriptionWebStr = jObjectDetail.getString("description");
							timeStampWebStr = jObjectDetail.getString("timestamp");
							imgUrlsWebStr = jObjectDetail.getString("imgUrls");
							like_usersWebStr = jObjectDetail.getString("like_users");
							comment_usersWebStr = jObjectDetail.getString("comment_users");
							commented_usersWebStr = jObjectDetail.getString("commented_users");
							comment_contentsWebStr = jObjectDetail.getString("comment_contents");
							headerImg_urlWebStr = jObjectDetail.getString("headerImg_url");
							picIdWebStr = jObjectDetail.getString("picture_id");
						
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						// Image fields hold paths on the host, and the prefix turns them into
						// absolute URLs.
						imgUrlsWebStr = "http://api-host.example" + imgUrlsWebStr;
						headerImg_urlWebStr = "http://api-host.example" + headerImg_urlWebStr;
						// like_users,comment_users,commented_users,comment_contents
						String[] infoPack = { userNameWebStr, descriptionWebStr,
								timeStampWebStr, imgUrlsWebStr, like_usersWebStr,
								comment_usersWebStr, commented_usersWebStr,
								comment_contentsWebStr, headerImg_urlWebStr, picIdWebStr };
						
						users_name = infoPack[0]; 
						pic_id = infoPack[9];
						
						// set style
						if (infoPack.length >= 4) {
							userName.setText(infoPack[0]);
							userSaid.setText(infoPack[1]);
							msgType.setText(" 分享了图片 ");
							setTimeStamp(infoPack[2]);
							imgUrls = infoPack[3];
							headerImg_url = infoPack[8];
							String[] downloadImgurl = {imgUrls,headerImg_url};
							downloadImg(downloadImgurl);
						}
					
						// 如果有人点赞或者有人评论，对其进行解析并显示其中内容，
						// get like users and show	
						if(!infoPack[4].equals("")){
							// "u1|u2" becomes "u1, u2". ", " is the same separator webTaskForLike
							// uses when adding and removing names. String.replace is literal,
							// unlike split.
							String like_users = infoPack[4].replace("|", ", "); // 将中间的'|'替换为', '
							strNameSpan = setUserStyle(like_users);
							linear_likes.setText(strNameSpan);
							flag_like = 1;
						}
						else {
							flag_like = 0;
						}
						
						// Three parallel pipe lists; entry i of each forms one comment. For
						// commenters "u1|u2", commented "A|u1" and texts "x|y" with author A, the
						// rows are "u1 : x" and "u2 回复 u1 : y".
						if(!infoPack[5].equals("")){
						//get comment users and comment content 
						String comment_users = infoPack[5];
						String commented_users = infoPack[6];
						String comment_contents = infoPack[7];
						String[] splitted_comment_users = splitComment(comment_users);
						String[] splitted_commented_users = splitComment(commented_users);
						String[] splittedComments = splitComment(comment_contents);
						
						// number of comments array
						int commentCount = splitted_comment_users.length;
						
						for (int i = 0; i < commentCount; i++) {
							// 被评论人是原文作者时只显示评论人，否则显示“回复…”
							if (splitted_commented_users[i].equals(infoPack[0])) {
								SpannableStringBuilder comment_item = setUserStyle(splitted_comment_users[i]);
								comment_item.append(" : ");
								SpannableStringBuilder comment_item1 = setContentStyle(splittedComments[i]);
								comment_item.append(comment_item1);
								TextView txtComment = new TextView(
										MsgDetailActivity.this);
								txtComment.setText(comment_item);
								// 设置背景颜色
								int colorcomment = MsgDetailActivity.this
										.getResources()
										.getColor(
												R.color.ar_pris_color_comment_bg);
								txtComment.setBackgroundColor(colorcomment);
								linearComment.addView(txtComment);
								// Tapping a row starts a reply to that row's commenter.
								txtComment.setOnClickListener(btnCommentListener);

							} else {
								SpannableStringBuilder comment_item = setUserStyle(splitted_comment_users[i]);
								SpannableStringBuilder comment_item1 = setContentStyle(" 回复 ");
								SpannableStringBuilder comment_item2 = setUserStyle(splitted_commented_users[i]);
								SpannableStringBuilder comment_item3 = setContentStyle(splittedComments[i]);
								comment_item.append(comment_item1);
								comment_item.append(comment_item2);
								comment_item.append(" : ");
								comment_item.append(comment_item3);
								TextView txtComment1 = new TextView(
										MsgDetailActivity.this);
								txtComment1.setText(comment_item);
								// 设置背景颜色
								int colorcomment = MsgDetailActivity.this
										.getResources()
										.getColor(
												R.color.ar_pris_color_comment_bg);
								txtComment1.setBackgroundColor(colorcomment);
								linearComment.addView(txtComment1);
								txtComment1.setOnClickListener(btnCommentListener);
							}
						}
					  }
					} //  if status equals success
					else {
						progressDialog.dismiss();
					}
					  
				} // end of OnPostExecute()
				
				@Override
				protected void onCancelled() {
					super.onCancelled();
				}
	
    } // end of WebTaskForDetail class
	
	/**
	 * Sends userName, picture_id and passWord. onPostExecute reacts to the statuses "success",
	 * "cancel" and "like_fail"; any other string, including the fallback error texts, shows
	 * nothing.
	 */
	class webTaskForLike extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("userName", params[0]));
			
			paramsToPass.add(new BasicNameValuePair("picture_id", params[3]));
			paramsToPass.add(new BasicNameValuePair("passWord", params[2]));
			String serverResp = "未获得数据，请稍候重试…";
			try {
				HttpPost postReq = new HttpPost(likeApiUrl);
				// add encoded parameters
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass, HTTP.UTF_8));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Successfully connected to the server and got reply
					serverResp = EntityUtils.toString(response.getEntity());
					// with the server response and generate JSON object
					JSONObject jResp;
					try {
						jResp = new JSONObject(serverResp);
						// get status value which indicates if the request is
						// successfully processed by the server
						serverResp = jResp.getString("status");
					} catch (JSONException e) {
						serverResp = "服务器端错误";
					}
				} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					// failed authentication
					serverResp = EntityUtils.toString(response.getEntity());
					JSONObject jResp;
					try {
						jResp = new JSONObject(serverResp);
						// get status value which indicates if the request is
						// successfully processed by the server
						serverResp = jResp.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
					}

				} else {
					// connect error
					serverResp = "网络连接错误";
				}
			} catch (ClientProtocolException e) {
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}
			return serverResp;
		}
		/**
		 * do the corresponding UI operation
		 */
		@SuppressLint("InflateParams")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result.equalsIgnoreCase("success")){
				// With names already shown, ", me" is appended to strNameSpan. Otherwise the
				// styled name alone replaces the text.
				if(flag_like == 1){
					SpannableStringBuilder like_item = setUserStyle(ARUtils.username);
				strNameSpan.append(", ");
				strNameSpan.append(like_item);
				linear_likes.setText(strNameSpan);
				}
				else {
				SpannableStringBuilder like_item = setUserStyle(ARUtils.username);
				linear_likes.setText(like_item);
				}
				Toast.makeText(MsgDetailActivity.this, "点赞成功！", Toast.LENGTH_SHORT).show();
			}
			// Removes the current user's name from the shown text by its position. "me" alone
			// clears the view and sets flag_like to 0. "me, u1" and "u1, me" both become "u1". If
			// the name is not first and no comma is present, nothing changes.
			if(result.equalsIgnoreCase("cancel")){
				//需要小小的修改一下显示内容
				likeResult = linear_likes.getText().toString();
				if(!likeResult.equals("")){
					// A plain substring search, so 0 means the shown text begins with the user
					// name.
					int startResult = likeResult.indexOf(ARUtils.username);
					if(startResult==0 &&!likeResult.contains(",")){
						likeResultnew = likeResult.replace(ARUtils.username, "");
						SpannableStringBuilder strSpanNew = setUserStyle(likeResultnew);
						linear_likes.setText("");
						strNameSpan = strSpanNew;
						Log.v("看一下结果", likeResultnew);
						flag_like = 0;
						}
					else if(startResult==0 &&likeResult.contains(",")){
						likeResultnew = likeResult.replace(ARUtils.username+", ", "");
						SpannableStringBuilder strSpanNew = setUserStyle(likeResultnew);
						linear_likes.setText(strSpanNew);
						strNameSpan = strSpanNew;
						flag_like = 1;
					}
					else if(startResult!=0 && likeResult.contains(",")){
						likeResultnew = likeResult.replace(", "+ARUtils.username, "");
						SpannableStringBuilder strSpanNew = setUserStyle(likeResultnew);
						linear_likes.setText(strSpanNew);
						strNameSpan = strSpanNew;
						flag_like = 1;
					}
				}
				
				Toast.makeText(MsgDetailActivity.this, "您成功取消赞", Toast.LENGTH_SHORT).show();
			}
			if(result.equalsIgnoreCase("like_fail")){
					Toast.makeText(MsgDetailActivity.this, "点赞失败，请稍后重试。。。", Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}// end of webTaskForLike
	
}
