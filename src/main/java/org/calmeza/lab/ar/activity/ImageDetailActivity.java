/*
 * Shows one shared picture with its poster, description, likers and comments, and lets the current
 * user like, unlike, comment or reply. onCreate reads the picture's row from the local pop table,
 * keyed by the picture URL from the intent, fills the views, and starts DownloadImgTask to fetch
 * and decode the picture and the poster's portrait. The like and comment buttons post form data on
 * background tasks. Each task's onPostExecute re-reads the row, updates the views and writes back
 * counts and "|"-joined lists. flag_like and flag_comment are shared by listeners and tasks and
 * choose which update path runs.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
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
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.AR_SQLiteOpenHelper;
import org.calmeza.lab.ar.ImageLoader;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.download.DownloadManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDetailActivity extends Activity {

	public static String commentedUser = "";

	public LinearLayout imgDetail_list;
	private LinearLayout linearComment;

	private AR_SQLiteOpenHelper arOpenHelper;
	private webTaskForComment asyncWebForComment;

	private String pic_id;

	public ImageView user_pic;
	private ImageView userHeadImg;
	private TextView userName;
	private TextView msgType;
	private TextView timeStamp;
	private TextView userSaid;
	private Button btnLike;
	private Button btnComment;
	private Button btnCommentSent;
	private Button btnCommentCancle;
	/**
	 * Shows liker names joined by ", ", built as a styled span held in strNameSpan.
	 */
	private TextView linear_likes;// 点赞

	private LinearLayout comment_layout;
	private EditText comment_ediText;

	private ProgressDialog progressDialog;

	public ImageLoader imageLoader;

	private String headerImgUrl;
	/**
	 * Comes from the "imageUrl" intent extra and is the key for every select_pop and update_pop
	 * call (picture_url = ?).
	 */
	private String imgUrl;
	private String imageLocalPath;
	private String[] imgInfoPack;
	public JSONArray dataList;
	public JSONObject jObject;
	public JSONObject jObjectDetail;

	public static boolean isDetail = false;
	public LinearLayout msgDetail;

	private GridLayout gridPics;
	private int i = 1;
	private String commentUrl;
	private String detailApiUrl = "http://photolife.example/api/singlepicture.json";
	/**
	 * The comment task posts to commentApiUrl and the like task to likeApiUrl, each as a UTF-8
	 * form-encoded POST.
	 */
	private String commentApiUrl = "http://photolife.example/api/submit_comment.json";
	private String likeApiUrl = "http://photolife.example/api/like.json";

	private String[] userData = { "" };

	/**
	 * Snapshot of the row's like and comment columns. Each task's onPostExecute refreshes it from
	 * the database, so new entries are appended to the latest stored values rather than to the
	 * values read in onCreate.
	 */
	private String like_usersLast_pop; // 通过读取后台数据库保存获得
	private String like_countLast_pop;
	private String comment_usersLast_pop;
	private String commented_usersLast_pop;
	private String comment_contentsLast_pop;
	private String comment_countLast_pop;

	private String users_name; // 发布信息的用户名
	private String like_users = "";
	private String comment_users = "";
	private String commented_users = "";
	private String comment_contents = "";
	private String comment_content_item;
	String likeResult;
	String likeResultnew;
	/**
	 * Set when a comment row is tapped, to the first space-separated word of that row's text.
	 */
	private String replyed_user; // 回复人

	/**
	 * Five slots passed in order as the comment task's params: commenter, target user, comment
	 * text, password, picture id. The same array is refilled on each send.
	 */
	String[] commentData = { "", "", "", "", "" };

	/**
	 * Measured in DownloadImgTask.onPostExecute, after layout has given the views a size, and used
	 * as the target width when decoding.
	 */
	private int columnWidth_user_pic;
	private int columnHeight_user_pic;
	private int columnWidth_user_head;
	private int columnHeight_user_head;

	private ScrollView myScrollView;
	private LinearLayout totalLayout;
	/**
	 * The liker span currently displayed. A successful like appends to it when flag_like is 1, and
	 * the cancel branches replace it.
	 */
	private SpannableStringBuilder strNameSpan;// 点赞

	private int flag_like = 0;// 点赞标识符，为1时表示之前已经被点赞，其为0时表示之前没有被点赞
	/**
	 * 0 means a plain comment on the post, 1 a reply to replyed_user, and 2 is set after the
	 * images load. The value picks the rendering and the row-update path in
	 * webTaskForComment.onPostExecute, and it returns to 0 after a successful send.
	 */
	private int flag_comment = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_msg_detail);

		// The launching intent must carry extras, because imageUrl is the lookup key for the row
		// read below.
		Bundle extras = getIntent().getExtras();
		setTitle("图片详情");

		imageLocalPath = extras.getString("imageLocalPath");
		imgUrl = extras.getString("imageUrl");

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
		linear_likes=(TextView)findViewById(R.id.linear_likes);
		comment_ediText = (EditText) findViewById(R.id.comment_edit);
		comment_layout = (LinearLayout) findViewById(R.id.LinearLayout_comment_in_img_act);
		myScrollView=(ScrollView) findViewById(R.id.my_scroll_view);
		totalLayout=(LinearLayout) findViewById(R.id.LinearLayout_msg);

		imageLoader = ImageLoader.getInstance();
		userHeadImg = (ImageView) findViewById(R.id.imageView_user);
		
		// onCreate_pop is given a null database here and again before each row update in this
		// class.
		arOpenHelper = AR_SQLiteOpenHelper.getInstance();
		SQLiteDatabase db_pop = null;
		arOpenHelper.onCreate_pop(db_pop);// 创建数据库文件
		// The cursor is read in place without moving it, so select_pop must return it already
		// positioned on the row for this URL.
		Cursor myPopCursor = arOpenHelper.select_pop(imgUrl);
		String pi = myPopCursor.getString(0);// picture_id
		String un = myPopCursor.getString(1);// user_name
		String hiu = myPopCursor.getString(3);// header img url
		String pu = myPopCursor.getString(4);// picture url
		String dn = myPopCursor.getString(5);
		String lc = myPopCursor.getString(7);// like count

		// Columns 10 to 13 hold "|"-joined lists: likers, commenters, comment targets and comment
		// texts. Entry i of the last three lists describes the same comment.
		String cc = myPopCursor.getString(9);// comment count
		String ts = myPopCursor.getString(8);
		String lu = myPopCursor.getString(10);
		String cu = myPopCursor.getString(11);
		String cdu = myPopCursor.getString(12);
		String cct = myPopCursor.getString(13);

		users_name = un;
		like_usersLast_pop = lu;
		like_countLast_pop= lc;
		headerImgUrl = hiu;
		comment_countLast_pop = cc;
		comment_usersLast_pop = cu;
		commented_usersLast_pop = cdu;
		comment_contentsLast_pop = cct;
		pic_id=pi;

		Log.v("数据库", un + dn + ts + pu + lu + cu + cdu + cct + hiu + pi + lc
				+ cc);

		// Copies the row into fixed slots. The array always has twelve entries, so the length
		// check below always passes.
		String[] infoPack = { "", "", "", "", "", "", "", "", "", "", "", "" };
		infoPack[0] = un;// userName
		infoPack[1] = dn;// description
		infoPack[2] = ts;// time stamp
		infoPack[3] = pu;// picture url
		infoPack[4] = lu;// like users
		infoPack[5] = cu;// comment users
		infoPack[6] = cdu;// commented users
		infoPack[7] = cct;// comment contents
		infoPack[8] = hiu;// header img url
		infoPack[9] = pi;// picture id
		infoPack[10] = lc;// like count
		infoPack[11] = cc;// comment count

		if (infoPack.length >= 4) {
			userName.setText(infoPack[0]);
			userSaid.setText(infoPack[1]);
			msgType.setText(" 分享了图片 ");

			// Both images are fetched by one task. The task reads the imgUrl and headerImgUrl
			// fields rather than this array.
			String[] downloadImgurl = { "", "" };
			downloadImgurl[0] = imgUrl;
			downloadImgurl[1] = headerImgUrl;
			downloadImg(downloadImgurl);

			// 显示点赞，若以前有赞则显示，没有，则不显示
			if (!infoPack[4].equals("")) {
				// A count of 1 shows the stored name as it is. A larger count turns separators
				// into commas, e.g. "ann|bob" becomes "ann, bob". A count below 1 with a non-empty
				// list sets neither the text nor the flag. A non-numeric count makes parseInt
				// throw.
				if(Integer.parseInt(like_countLast_pop)==1){
					String like_users = infoPack[4];
					strNameSpan = setUserStyle(like_users);
					linear_likes.setText(strNameSpan);
					flag_like = 1;
				}else if(Integer.parseInt(like_countLast_pop)>=1){
					String like_users = infoPack[4].replace("|",
							", ");
					strNameSpan = setUserStyle(like_users);
					linear_likes.setText(strNameSpan);
					flag_like = 1;
				}
				
			} else {
				flag_like = 0;
			}

			// Comments render only when the commenter list is non-empty, which also keeps
			// splitComment from returning null here.
			if (!infoPack[5].equals("")) {

				String comment_users = infoPack[5];
				String commented_users = infoPack[6];
				String comment_contents = infoPack[7];

				String[] splitted_comment_users = splitComment(comment_users);
				String[] splitted_commented_users = splitComment(commented_users);
				String[] splittedComments = splitComment(comment_contents);

				// The loop runs to the commenter count, so the target and text lists need at least
				// as many entries. Example: commenters "a|b", targets "own|a", texts "hi|ok", with
				// poster "own", render "a : hi" and "b 回复 a : ok".
				int commentCount = splitted_comment_users.length;

				for (int i = 0; i < commentCount; i++) {
					// A comment whose target is the poster renders as "user : text". Any other
					// target renders in reply form: commenter, the reply word, target, then the
					// text.
					if (splitted_commented_users[i].equals(infoPack[0])) {
						SpannableStringBuilder comment_item = setUserStyle(splitted_comment_users[i]);
						comment_item.append(" : ");
						SpannableStringBuilder comment_item1=setContentStyle(splittedComments[i]);
						comment_item.append(comment_item1);

						TextView txtComment = new TextView(this);
						txtComment.setText(comment_item);
						int colorcomment = getResources().getColor(
								R.color.ar_pris_color_comment_bg);
						txtComment.setBackgroundColor(colorcomment);
						linearComment.addView(txtComment);
						// Each comment row is clickable, so tapping it starts a reply through
						// btnCommentListener, which reads the commenter back from the row's text.
						txtComment.setOnClickListener(btnCommentListener);

					} else {
						SpannableStringBuilder comment_item = setUserStyle(splitted_comment_users[i]);
						SpannableStringBuilder comment_item1=setContentStyle(" 回复 ");
						SpannableStringBuilder comment_item2=setUserStyle(splitted_commented_users[i]);
						SpannableStringBuilder comment_item3=setContentStyle(splittedComments[i]);
						
						comment_item.append(comment_item1);
						comment_item.append(comment_item2);
						comment_item.append(" : ");
						comment_item.append(comment_item3);

						TextView txtComment = new TextView(this);
						txtComment.setText(comment_item);
						int colorcomment = getResources().getColor(
								R.color.ar_pris_color_comment_bg);
						txtComment.setBackgroundColor(colorcomment);
						linearComment.addView(txtComment);
						txtComment.setOnClickListener(btnCommentListener);

					}
				}
			}

		}

	}

	/**
	 * Splits on a literal "|", escaped because split takes a regex. Empty input returns null
	 * rather than an empty array. Example: "a|b" gives ["a","b"]. Trailing empty entries are
	 * dropped by split, so "a|" gives ["a"].
	 */
	private String[] splitComment(String allComments) {
		String[] ss;
		if (allComments.equalsIgnoreCase("")) {
			Log.i("split_comment", "null server response");
			ss = null;
		} else {
			ss = allComments.split("\\|");

		}
		return ss;
	}

	/**
	 * Styles the whole string dark blue and bold. The inclusive flags let the spans grow over text
	 * inserted at their edges, including text appended to the builder later.
	 */
	public SpannableStringBuilder setUserStyle(String string) {
		SpannableStringBuilder strSpan = new SpannableStringBuilder(string);
		strSpan.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.darkblue)), 0, string.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		strSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return strSpan;

	}
	
	/**
	 * Same as setUserStyle, but black, for comment text and separators.
	 */
	public SpannableStringBuilder setContentStyle(String string) {
		SpannableStringBuilder strSpan = new SpannableStringBuilder(string);
		strSpan.setSpan(new ForegroundColorSpan(getResources().getColor(
				R.color.black)), 0, string.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		strSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, string.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return strSpan;

	}

	/**
	 * Starts the download only when an active network is connected. With no connection nothing
	 * happens and both image views keep their layout defaults.
	 */
	public void downloadImg(String[] url) {
		String[] downloadImgurl = url;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			DownloadImgTask imgDownTask = new DownloadImgTask();
			// From API 11, plain execute runs AsyncTasks one at a time. The thread-pool executor
			// lets this task run alongside the like and comment tasks.
			if (Build.VERSION.SDK_INT > 10) {
				imgDownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						downloadImgurl);
			} else {
				imgDownTask.execute(downloadImgurl);
			}
		}

	}

	/**
	 * The params are ignored. The picture file is named by pic_id and the portrait by users_name,
	 * so all of one poster's pictures use the same portrait path.
	 */
	private class DownloadImgTask extends AsyncTask<String[], String, Boolean> {

		@Override
		protected Boolean doInBackground(String[]... params) {
			Boolean success;
			DownloadManager dm = ARUtils.GetDownloadManager();
			try {
				// If either download throws, the result is false and neither image is shown, even
				// when the first file was written.
				dm.downloadImg(
						imgUrl,
						ARUtils.getAppPath() + "/msgdetail_user_pic/"
								+ pic_id + ".jpg");
				dm.downloadImg(
						headerImgUrl,
						ARUtils.getAppPath() + "/msgdetail_user_portrait/"
								+ users_name + ".jpg");
				success = true;
			} catch (Exception e) {
				Log.e(ARUtils.TAG, e.toString());
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// ImageView图片的大小，要先加载即setcontentView后才能获取
			columnWidth_user_pic = user_pic.getWidth();
			// Read on the UI thread after layout. Before layout these widths would be zero.
			columnWidth_user_head = userHeadImg.getWidth();
			columnHeight_user_head = userHeadImg.getHeight();

			if (result) {
				
				
				String user_picPath = ARUtils.getAppPath() + "/msgdetail_user_pic/"
						+ pic_id + ".jpg";
				File file = new File(user_picPath);
				// Each image is decoded only if its file exists, sampled down to the view's width.
				// Non-null bitmaps are added to the memory cache under their URL so ImageLoader
				// can reuse them.
				if (file.exists()) {
					Bitmap bitmap = ImageLoader
							.decodeSampledBitmapFromResource(
									ARUtils.getAppPath() + "/msgdetail_user_pic/"
											+ pic_id + ".jpg",
									columnWidth_user_pic);
					user_pic.setImageBitmap(bitmap);
					if (bitmap != null) {
						imageLoader.addBitmapToMemoryCache(imgUrl, bitmap);
						Log.e("addddddddddddddd", "success!");
					}
				}
				
				String user_headPath = ARUtils.getAppPath() + "/msgdetail_user_portrait/"
						+ users_name + ".jpg";
				File file1 = new File(user_headPath);
				
				if (file1.exists()) {
					Bitmap bitmap1 = ImageLoader
							.decodeSampledBitmapFromResource(
									ARUtils.getAppPath() + "/msgdetail_user_portrait/"
											+ users_name + ".jpg",
									columnWidth_user_head);
					userHeadImg.setImageBitmap(bitmap1);

					if (bitmap1 != null) {
						imageLoader.addBitmapToMemoryCache(headerImgUrl,
								bitmap1);
					}
				}
				// After a successful download the flag becomes 2, so a comment sent without
				// opening the box through the comment button takes the flag-2 path. Opening the
				// box that way resets the flag to 0.
				comment_ediText.setHint("评论：");
				flag_comment = 2;
			}

		}

	}

	/**
	 * The comment button toggles the input box and, on opening, selects a plain comment (flag 0).
	 * Any other view is taken to be a comment row. Closing the box leaves the flag unchanged.
	 */
	private View.OnClickListener btnCommentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.imgbtn_comment) {
				if (comment_layout.getVisibility() == View.GONE) {
					comment_layout.setVisibility(View.VISIBLE);
					comment_ediText.setHint("评论:");
					flag_comment = 0;

				} else {
					comment_layout.setVisibility(View.GONE);
				}
			} else {
				// The cast relies on this listener being attached only to the comment button and
				// the comment TextViews built in this class.
				TextView txtCommentNew = (TextView) v;
				String[] txtCommentsplit = txtCommentNew.getText().toString()
						.split(" ");
				// Takes the first space-separated word as the author, e.g. "bob : nice" gives
				// "bob". A name containing a space is cut at that space.
				replyed_user = txtCommentsplit[0];
				// Tapping your own comment shows a toast and leaves the box and the flag
				// untouched. Any other author opens the box in reply mode (flag 1).
				if (!replyed_user.equals(ARUtils.username)) {
					if (comment_layout.getVisibility() == View.GONE) {
						comment_layout.setVisibility(View.VISIBLE);
						comment_ediText.setHint(" 回复  " + replyed_user + " : ");
						flag_comment = 1;
					} else {
						comment_layout.setVisibility(View.GONE);
					}
				} else {
					Toast.makeText(ImageDetailActivity.this, "您不能对自己回复。",
							Toast.LENGTH_SHORT).show();
				}

			}
		}

	};

	/**
	 * Does nothing when the text is empty or there is no connected network. Flags 0 and 2 target
	 * the poster and flag 1 targets replyed_user. Any other flag value sends whatever commentData
	 * already holds.
	 */
	private View.OnClickListener btnCommentSentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (!comment_ediText.getText().toString().equals("")) {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					if (flag_comment == 0) {
						commentData[0] = ARUtils.username;
						commentData[1] = users_name;
						commentData[2] = comment_ediText.getText().toString();
						commentData[3] = ARUtils.password;
						commentData[4] = pic_id;
					}
					if (flag_comment == 1) {
						commentData[0] = ARUtils.username;
						commentData[1] = replyed_user;
						commentData[2] = comment_ediText.getText().toString();
						commentData[3] = ARUtils.password;
						commentData[4] = pic_id;
					}
					if (flag_comment == 2) {
						commentData[0] = ARUtils.username;
						commentData[1] = users_name;
						commentData[2] = comment_ediText.getText().toString();
						commentData[3] = ARUtils.password;
						commentData[4] = pic_id;
					}

					// A new task is built for every send, since an AsyncTask instance can be
					// executed only once. This local variable hides the field of the same name.
					webTaskForComment asyncWebForComment = new webTaskForComment();

					if (Build.VERSION.SDK_INT > 10) {
						asyncWebForComment.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, commentData);
					} else {
						asyncWebForComment.execute(commentData);
					}
				}

			}
		}

	};

	/**
	 * doInBackground posts the five fields and returns the JSON "status" value for a 200 or 403
	 * reply. It returns a fixed error text for other codes or unparsable JSON. onPostExecute
	 * treats only "success", in any case, as accepted.
	 */
	class webTaskForComment extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("comment_users", params[0]));
			paramsToPass.add(new BasicNameValuePair("commented_users",
					params[1]));
			paramsToPass.add(new BasicNameValuePair("comment_contents",
					params[2]));
			paramsToPass.add(new BasicNameValuePair("passWord", params[3]));
			paramsToPass.add(new BasicNameValuePair("picture_id", params[4]));
			// Returned unchanged when the HTTP call throws, since both catch blocks only log.
			String serverResp = "未获得数据，请稍候重试…";

			try {
				HttpPost postReq = new HttpPost(commentApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						HTTP.UTF_8));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				// 如果状态码为200,就是正常返回
				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject result = new JSONObject(serverResp);
						serverResp = result.getString("status");
					} catch (JSONException e) {
						serverResp = "服务器端错误";
					}
				} else if (response.getStatusLine().getStatusCode() == 403) {

					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject result = new JSONObject(serverResp);
						serverResp = result.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Re-reads the row on the UI thread so that appends build on the stored lists as they
			// stand now. The cursor is again read in place.
			Cursor row = arOpenHelper.select_pop(imgUrl);
			comment_countLast_pop = row.getString(9);
			comment_usersLast_pop = row.getString(11);
			commented_usersLast_pop = row.getString(12);
			comment_contentsLast_pop = row.getString(13);
			// Example: with a count of 0, the commenter list "" becomes "me". With a count of 2
			// and "amy|bob", it becomes "amy|bob|me".
			String sep = Integer.parseInt(comment_countLast_pop) == 0 ? "" : "|"; // the first comment stands alone
			if (result.equalsIgnoreCase("success")) {
				// Plain-comment path: renders "me : text" and stores the poster as the target,
				// which onCreate later renders in the same plain form.
				if (flag_comment == 0) {
					comment_content_item = comment_ediText.getText()
							.toString();

					SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
					comment_item.append(" : ");
					SpannableStringBuilder comment_item1=setContentStyle(comment_ediText.getText().toString());
					comment_item.append(comment_item1);

					TextView txtComment = new TextView(
							ImageDetailActivity.this);
					txtComment.setText(comment_item);
					int colorcomment = getResources().getColor(
							R.color.ar_pris_color_comment_bg);
					txtComment.setBackgroundColor(colorcomment);
					linearComment.addView(txtComment);
                   
					// Adds one to the count and appends one entry to each of the three lists, so
					// entry i stays aligned across commenters, targets and texts.
					SQLiteDatabase db_pop = null;
					arOpenHelper.onCreate_pop(db_pop);
					// parseInt throws if the stored count is not numeric.
					String comment_countNewest_pop=Integer.toString(Integer.parseInt(comment_countLast_pop)+1);
					ContentValues cv_updata_pop = new ContentValues();
					cv_updata_pop.put(AR_SQLiteOpenHelper.CC, comment_countNewest_pop);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CU, comment_usersLast_pop + sep + ARUtils.username);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CDU, commented_usersLast_pop + sep + users_name);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CCT, comment_contentsLast_pop + sep + comment_content_item);

					String where_pop = "picture_url = ?";
					String[] whereValue_pop = { String.valueOf(imgUrl) };
					arOpenHelper.update_pop(
							AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
							where_pop, whereValue_pop);
				
					
				}
				// Reply path: renders the reply form and stores replyed_user as the target.
				// onCreate later shows it in reply form unless that user is the poster. The lists
				// here are joined with a literal "|".
				if (flag_comment == 1) {
					comment_content_item = comment_ediText.getText()
							.toString();
					SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
					SpannableStringBuilder comment_item1=setContentStyle(" 回复 ");
					SpannableStringBuilder comment_item2=setUserStyle(replyed_user);
					SpannableStringBuilder comment_item3=setContentStyle(comment_ediText.getText().toString());
					comment_item.append(comment_item1);
					comment_item.append(comment_item2);
					comment_item.append(" : ");
					comment_item.append(comment_item3);

					TextView txtComment = new TextView(
							ImageDetailActivity.this);
					txtComment.setText(comment_item);
					int colorcomment = getResources().getColor(
							R.color.ar_pris_color_comment_bg);
					txtComment.setBackgroundColor(colorcomment);
					linearComment.addView(txtComment);
					

					SQLiteDatabase db_pop = null;
					arOpenHelper.onCreate_pop(db_pop);
					String comment_countNewest_pop = Integer
							.toString(Integer.parseInt(comment_countLast_pop) + 1);
					ContentValues cv_updata_pop = new ContentValues();

					cv_updata_pop.put(AR_SQLiteOpenHelper.CC,
							comment_countNewest_pop);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CU,
							comment_usersLast_pop + "|" + ARUtils.username);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CDU,
							commented_usersLast_pop + "|" + replyed_user);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CCT,
							comment_contentsLast_pop + "|"
									+ comment_content_item);

					String where_pop = "picture_url = ?";
					String[] whereValue_pop = { String.valueOf(imgUrl) };

					arOpenHelper.update_pop(
							AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
							where_pop, whereValue_pop);
				}

				// Stores the same values as the flag-0 path but renders with a full-width colon.
				// The flag is reset before the row update.
				if (flag_comment == 2) {
					comment_content_item = comment_ediText.getText()
							.toString();
					SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
					SpannableStringBuilder comment_item1=setContentStyle("：");
					SpannableStringBuilder comment_item3=setContentStyle(comment_ediText.getText().toString());
					comment_item.append(comment_item1);
					comment_item.append(comment_item3);

					TextView txtComment = new TextView(
							ImageDetailActivity.this);
					txtComment.setText(comment_item);
					int colorcomment = getResources().getColor(
							R.color.ar_pris_color_comment_bg);
					txtComment.setBackgroundColor(colorcomment);
					linearComment.addView(txtComment);
					flag_comment = 0;
					SQLiteDatabase db_pop = null;
					arOpenHelper.onCreate_pop(db_pop);
					String comment_countNewest_pop = Integer
							.toString(Integer.parseInt(comment_countLast_pop) + 1);
					ContentValues cv_updata_pop = new ContentValues();

					cv_updata_pop.put(AR_SQLiteOpenHelper.CC,
							comment_countNewest_pop);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CU,
							comment_usersLast_pop + sep + ARUtils.username);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CDU,
							commented_usersLast_pop + sep + users_name);
					cv_updata_pop.put(AR_SQLiteOpenHelper.CCT,
							comment_contentsLast_pop + sep
									+ comment_content_item);

					String where_pop = "picture_url = ?";
					String[] whereValue_pop = { String.valueOf(imgUrl) };

					arOpenHelper.update_pop(
							AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
							where_pop, whereValue_pop);
				}
				
				Toast.makeText(ImageDetailActivity.this, "评论成功！",
						Toast.LENGTH_SHORT).show();
				// Clears the text and the flag after every successful send, so the next send
				// defaults to a plain comment.
				comment_ediText.setText("");
				comment_ediText.setHint("评论：");
				flag_comment = 0;
				

			} else {
				// Any result other than "success", including the fixed error texts, shows only a
				// failure toast. The view and the row stay unchanged.
				Toast.makeText(ImageDetailActivity.this, "评论失败，请稍后重试。。。",
						Toast.LENGTH_SHORT).show();

			}

		}
	}

	/**
	 * Runs only with a connected network. The task posts slots 0, 3 and 2; slot 1, the poster's
	 * name, is not part of the request.
	 */
	private View.OnClickListener btnLikeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {

				String[] likeData = { "", "", "", "" };
				likeData[0] = ARUtils.username;
				likeData[1] = users_name;
				likeData[2] = ARUtils.password;
				likeData[3] = pic_id;
				webTaskForLike asyncWebForLike = new webTaskForLike();
				if (Build.VERSION.SDK_INT > 10) {
					asyncWebForLike.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, likeData);
				} else {
					asyncWebForLike.execute(likeData);
				}

			}
		}

	};

	/**
	 * Handles responses the same way as the comment task. onPostExecute acts on "success" (append
	 * the current user), "cancel" (remove them) and "like_fail" (toast). Any other result changes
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
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						HTTP.UTF_8));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				// 如果状态码为200,就是正常返回
				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject result = new JSONObject(serverResp);
						serverResp = result.getString("status");
					} catch (JSONException e) {
						serverResp = "服务器端错误";
					}
				} else if (response.getStatusLine().getStatusCode() == 403) {

					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject result = new JSONObject(serverResp);
						serverResp = result.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Reloads the liker list (column 10) and like count (column 7) so the update starts
			// from the stored values.
			Cursor row = arOpenHelper.select_pop(imgUrl);
			like_usersLast_pop = row.getString(10);
			like_countLast_pop = row.getString(7);
			if (result.equalsIgnoreCase("success")) {

				// With flag 1 the name is appended after ", " to the displayed span. With flag 0
				// the view is replaced by the current user's name alone. flag_like is not changed
				// on this path.
				if (flag_like == 1) {
					SpannableStringBuilder like_item = setUserStyle(ARUtils.username);
					strNameSpan.append(", ");
					strNameSpan.append(like_item);
					linear_likes.setText(strNameSpan);
				} else {
					SpannableStringBuilder like_item = setUserStyle(ARUtils.username);
					linear_likes.setText(like_item);
				}
				Toast.makeText(ImageDetailActivity.this, "点赞成功！",
						Toast.LENGTH_SHORT).show();
				
				SQLiteDatabase db_pop = null;
				arOpenHelper.onCreate_pop(db_pop);
				int like_countNew_pop = Integer.parseInt(like_countLast_pop);
				
				String like_countNewest_pop =Integer.toString(like_countNew_pop+1);
				String like_usersNew_pop;
				// With flag 0 the row is written with count "1" and only the current user.
				// Otherwise the count goes up by one and "|me" is appended, e.g. "ann" with count
				// 1 becomes "ann|me" with count 2.
				if(flag_like==0){
					like_usersNew_pop=ARUtils.username;
					ContentValues cv_updata_pop = new ContentValues();
					cv_updata_pop.put(AR_SQLiteOpenHelper.LC,"1");
					cv_updata_pop.put(AR_SQLiteOpenHelper.LU,like_usersNew_pop);

					String where_pop = "picture_url = ?";
					String[] whereValue_pop = { String.valueOf(imgUrl) };

					arOpenHelper.update_pop(
							AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
							where_pop, whereValue_pop);
				    
				}else{
					// Replacing the whole string with itself plus a suffix amounts to appending
					// "|" and the username.
					like_usersNew_pop=like_usersLast_pop.replace(like_usersLast_pop,like_usersLast_pop+"|"+ARUtils.username);
					ContentValues cv_updata_pop = new ContentValues();
					cv_updata_pop.put(AR_SQLiteOpenHelper.LC,like_countNewest_pop);
					cv_updata_pop.put(AR_SQLiteOpenHelper.LU,like_usersNew_pop);

					String where_pop = "picture_url = ?";
					String[] whereValue_pop = { String.valueOf(imgUrl) };
					arOpenHelper.update_pop(
							AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
							where_pop, whereValue_pop);
				}
				
			}
			// Works on the displayed text "a, b, c" and picks a case from where the username
			// starts and whether a comma is present. The toast is shown whichever case ran, even
			// when none matched.
			if (result.equalsIgnoreCase("cancel")) {
				likeResult = linear_likes.getText().toString();
				if(!likeResult.equals("")){
					int startResult=likeResult.indexOf(ARUtils.username);
					// Sole liker: the view is cleared, the count is stored as "0" and the list as
					// empty, and flag_like returns to 0.
					if(startResult==0&&!likeResult.contains(",")){
						likeResultnew=likeResult.replace(ARUtils.username, "");
						SpannableStringBuilder strNameSpanNew1 = setUserStyle(likeResultnew); 
						linear_likes.setText("");
						strNameSpan = strNameSpanNew1;
						Log.v("看一下结果", likeResultnew);
						flag_like = 0;
						
						SQLiteDatabase db_pop = null;
						arOpenHelper.onCreate_pop(db_pop);
					
						ContentValues cv_updata_pop = new ContentValues();
						cv_updata_pop.put(AR_SQLiteOpenHelper.LC, "0");
						cv_updata_pop.put(AR_SQLiteOpenHelper.LU,"");

						String where_pop = "picture_url = ?";
						String[] whereValue_pop = { String.valueOf(imgUrl) };

						arOpenHelper.update_pop(
								AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
								where_pop, whereValue_pop);									
					}else if (startResult==0&&likeResult.contains(",")){
						likeResultnew=likeResult.replace(ARUtils.username+", ", "");
						SpannableStringBuilder strNameSpanNew2 = setUserStyle(likeResultnew); 
						linear_likes.setText(strNameSpanNew2);
						strNameSpan = strNameSpanNew2;
						flag_like = 1;

						SQLiteDatabase db_pop = null;
						arOpenHelper.onCreate_pop(db_pop);
						String like_usersNew_pop=like_usersLast_pop;
						String removeKey=ARUtils.username+"|";
						like_usersNew_pop=like_usersNew_pop.replace(removeKey, "");
						int like_countNew_pop = Integer.parseInt(like_countLast_pop);
						String like_countNewest_pop =Integer.toString(like_countNew_pop-1);
						ContentValues cv_updata_pop = new ContentValues();
						cv_updata_pop.put(AR_SQLiteOpenHelper.LC,like_countNewest_pop);
						cv_updata_pop.put(AR_SQLiteOpenHelper.LU,like_usersNew_pop);

						String where_pop = "picture_url = ?";
						String[] whereValue_pop = { String.valueOf(imgUrl) };

						arOpenHelper.update_pop(
								AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
								where_pop, whereValue_pop);															
					}else if (startResult!=0&&likeResult.contains(",")){
						likeResultnew=likeResult.replace(", "+ARUtils.username, "");
						SpannableStringBuilder strNameSpanNew3 = setUserStyle(likeResultnew); 
						linear_likes.setText(strNameSpanNew3);	
						
						strNameSpan = strNameSpanNew3;
						flag_like = 1;
						
						SQLiteDatabase db_pop = null;
						arOpenHelper.onCreate_pop(db_pop);
						String like_usersNew_pop=like_usersLast_pop;
						String removeKey="|"+ARUtils.username;
						like_usersNew_pop=like_usersNew_pop.replace(removeKey, "");
						int like_countNew_pop = Integer.parseInt(like_countLast_pop);
						String like_countNewest_pop =Integer.toString(like_countNew_pop-1);
						ContentValues cv_updata_pop = new ContentValues();
						cv_updata_pop.put(AR_SQLiteOpenHelper.LC,like_countNewest_pop);
						cv_updata_pop.put(AR_SQLiteOpenHelper.LU,like_usersNew_pop);

						String where_pop = "picture_url = ?";
						String[] whereValue_pop = { String.valueOf(imgUrl) };

						arOpenHelper.update_pop(
								AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_updata_pop,
								where_pop, whereValue_pop);														
					}
					
					}
				
				
				Toast.makeText(ImageDetailActivity.this, "您成功取消赞",
						Toast.LENGTH_SHORT).show();
			}
			// Only a failure toast is shown; the view and the row are left as they are.
			if (result.equalsIgnoreCase("like_fail")) {
				Toast.makeText(ImageDetailActivity.this, "点赞失败，请稍后重试。。。",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Posts the scroll to the calling thread's message queue so it runs after pending layout. The
	 * calling thread needs a Looper for new Handler() to work.
	 */
	public void scrollToBottom(final ScrollView scrollView) {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (scrollView != null) {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}
		});
	}

}
