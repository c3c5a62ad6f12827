/*
 * A LinearLayout list item that shows one shared-picture post: poster name, text, relative time,
 * picture, portrait, the likes line and the comment thread, all built from a positional String
 * array given to the constructor. Images come from files under the app directory when present;
 * otherwise a DownloadImgTask fetches them and its onPostExecute fills the views and the memory
 * cache. Like and comment clicks send form POSTs on AsyncTasks. On a "success" status the view
 * appends the new text and writes updated counts and pipe-joined lists to the local SQLite row
 * keyed by picture_id. The *Last fields carry those lists and counts from one action to the next,
 * so each later update builds on the previous one.
 */
package org.calmeza.lab.ar.view;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.calmeza.lab.ar.activity.ImageActivity;
import org.calmeza.lab.ar.activity.InfoNewActivity;
import org.calmeza.lab.ar.activity.MsgDetailActivity;
import org.calmeza.lab.ar.download.DownloadManager;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own header, name, like, comment, send, cancel and picture clicks; rows added to the
 * comment thread use btnCommentListener instead.
 */
public class SingleMessageView extends LinearLayout implements View.OnClickListener {
	private TextView userName;

	private TextView msgType;

	private TextView timeStamp;

	private TextView userSaid;

	private Button btnLike;

	/**
	 * Text of the comment just accepted by the server, copied from the edit box before it is
	 * cleared so it can be written into the database row.
	 */
	private String comment_content_item;

	private GridLayout gridPics;

	public ImageView user_pic;

	public LinearLayout user_pic_ly;

	/**
	 * Styled likes line; a successful like appends ", name" to it, and a cancel replaces it with a
	 * rebuilt span.
	 */
	private SpannableStringBuilder strNameSpan;

	private Context mContext;

	private ImageView userHeadImg;

	private Button btnComment, btnCommentSent, btnCommentCancle;

	private LinearLayout comment_layout; // 加入评论界面
	private LinearLayout linearComment;

	private TextView linear_likes;

	private EditText comment_ediText;

	/**
	 * Static, so it is shared by every item; DownloadImgTask.onPostExecute reads it, opens the
	 * reply box addressed to MsgDetailActivity.commentedUser with flag_comment 2, then resets it
	 * so only one item reacts.
	 */
	public static boolean isDetail = false;

	private String users_name;

	/**
	 * Like count as a decimal string, parsed and rewritten after each like or cancel so it stays
	 * in step with the database row.
	 */
	private String like_countLast;

	/**
	 * Pipe-joined likers mirroring the stored row, e.g. "a|b" together with like_countLast "2".
	 */
	private String like_usersLast = "";

	private String comment_countLast;

	/**
	 * The next three fields are parallel pipe-joined lists: commenter, reply target and text at
	 * the same index describe one comment.
	 */
	private String comment_usersLast = "";

	private String commented_usersLast = "";

	private String comment_contentsLast = "";

	private webTaskForComment asyncWebForComment;
	/**
	 * Slots in order: commenter, target, text, password, picture id, matching the params indexes
	 * read by webTaskForComment.
	 */
	String[] commentData = { "", "", "", "", "" };

	/**
	 * Reply target, taken from the first word of a clicked comment row or from
	 * MsgDetailActivity.commentedUser.
	 */
	private String replyed_user;

	private String commentApiUrl = "http://server.example/api/submit_comment.json";

	private String likeApiUrl = "http://server.example/api/like.json";

	private String pic_id, commentUrl;

	/**
	 * 1 means the likes line already holds names, so a new like is appended after ", " instead of
	 * replacing the line.
	 */
	private int flag_like = 0; // 是否已有人点赞

	private int flag_comment = 0;// 评论类型：0 评论图片，1 回复评论，2 详情页回复

	public int flag_change = 0;

	/**
	 * Plain text of the likes line, read when a cancel arrives so the current user's name can be
	 * located and cut out.
	 */
	String likeResult, likeResultnew;

	String[] splitted_like_users;

	private AR_SQLiteOpenHelper arOpenHelper;

	private String timesign = "";

	public ImageLoader imageLoader;

	private int columnWidth_user_pic, columnWidth_user_head;

	private int columnHeight_user_pic, columnHeight_user_head;

	/**
	 * Remote URLs of the picture and the portrait; they also serve as the memory-cache keys for
	 * the decoded bitmaps.
	 */
	private String imgUrls, headerImg_url;

	/**
	 * infoPack layout: 0 poster, 1 text, 2 time "y|m|d|h|m|s", 3 picture URL, 4 likers, 5
	 * commenters, 6 reply targets, 7 comment texts, 8 portrait URL, 9 picture id, 10 like count,
	 * 11 comment count. Indexes 9 to 11 are read before the length check, so the array needs at
	 * least twelve entries.
	 */
	public SingleMessageView(Context context, String[] infoPack) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.single_msg, this);
		mContext = context;
		imageLoader = ImageLoader.getInstance();
		// Must run before initViewListener and downloadImg, which both use the view fields it
		// assigns.
		findViewById();
		initViewListener();
		users_name = infoPack[0];
	
		pic_id = infoPack[9];
	
		like_usersLast = infoPack[4];
	
		comment_usersLast = infoPack[5];
		commented_usersLast = infoPack[6];
		comment_contentsLast = infoPack[7];
	
		like_countLast = infoPack[10];
		comment_countLast = infoPack[11];
		arOpenHelper = AR_SQLiteOpenHelper.getInstance();
		if (infoPack.length >= 4) {
			userName.setText(infoPack[0]);
			userSaid.setText(infoPack[1]);
			msgType.setText(" 分享了图片 ");
			setTimeStamp(infoPack[2]);
			imgUrls = infoPack[3];
			headerImg_url = infoPack[8];
			// Order is picture first, then portrait; the pair goes to the download task as a
			// single array element.
			String[] downloadImgurl = new String[] { imgUrls, headerImg_url };
			downloadImg(downloadImgurl);
			
			if (!infoPack[4].equals("")) {
				// A single liker is shown as stored, e.g. "alice"; larger counts go through the
				// replace below.
				if (Integer.parseInt(like_countLast) == 1) {
					String like_users = infoPack[4];
					strNameSpan = setUserStyle(like_users);
					linear_likes.setText(strNameSpan);
					

					flag_like = 1;
					

				} else if (Integer.parseInt(like_countLast) > 1) {
					// Turns "a|b" into "a, b"; the cancel handler later searches for exactly this
					// ", " separator.
					String like_users = infoPack[4].replace("|", ", ");
				
					strNameSpan = setUserStyle(like_users);
					linear_likes.setText(strNameSpan);	
				
					flag_like = 1;
				}
			} else {
				flag_like = 0;
			}

			if (!infoPack[5].equals("")) {

				String comment_users = infoPack[5];
				String commented_users = infoPack[6];
				String comment_contents = infoPack[7];

				// Three parallel arrays aligned by index; the loop bound comes from the
				// commenters, so the other two lists must have at least as many entries.
				String[] splitted_comment_users = splitComment(comment_users);// 依据指定分隔符拆分数据
				String[] splitted_commented_users = splitComment(commented_users);
				String[] splittedComments = splitComment(comment_contents);
				int commentCount = splitted_comment_users.length;

				for (int i = 0; i < commentCount; i++) {
					// A comment aimed at the poster renders as "commenter : text"; any other
					// target renders as "commenter reply-marker target : text".
					if (splitted_commented_users[i].equals(infoPack[0])) {
						SpannableStringBuilder comment_item = setUserStyle(splitted_comment_users[i]);
						comment_item.append(" : ");
						SpannableStringBuilder comment_item1 = setContentStyle(splittedComments[i]);
						comment_item.append(comment_item1);

						TextView txtComment = new TextView(getContext());
						txtComment.setText(comment_item);
						int colorcomment = getResources().getColor(
								R.color.ar_pris_color_comment_bg);
						txtComment.setBackgroundColor(colorcomment);
						linearComment.addView(txtComment);
						// Clicking a row starts a reply to that row's first word, which is always
						// the commenter's name because the name is placed first and is followed by
						// a space.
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

						TextView txtComment = new TextView(getContext());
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
	 * Cached files are named pic_id.jpg under user_pic and users_name.jpg under user_portrait.
	 * They are decoded at 120x120 and 48x48 and stored in the memory cache under their URLs. If
	 * either file is missing and a network is connected, a download task fetches both.
	 */
	public void downloadImg(String[] url) {
		String loadUserPicPath = getAppPath() + "/user_pic/" + pic_id + ".jpg";
		File file = new File(loadUserPicPath);

		if (file.exists()) {

			Bitmap bitmap = ARUtils.loadBitmapFile(loadUserPicPath, 120, 120);
			user_pic.setImageBitmap(bitmap);
			if (bitmap != null) {
				imageLoader.addBitmapToMemoryCache(imgUrls, bitmap);
				Log.v("add memory cache", "success!");
			}

		}

		String loadUserHeadPath = getAppPath() + "/user_portrait/"
				+ users_name + ".jpg";
		File file1 = new File(loadUserHeadPath);

		if (file1.exists()) {
			Bitmap bitmap1 = ARUtils
					.loadBitmapFile(loadUserHeadPath, 48, 48);
			userHeadImg.setImageBitmap(bitmap1);
			if (bitmap1 != null) {
				imageLoader.addBitmapToMemoryCache(headerImg_url, bitmap1);
			}
		}

		// The download starts when either file is missing; the task then downloads both, not only
		// the missing one.
		if (!file.exists() || !file1.exists()) {
			String[] downloadImgurl = url;
			ConnectivityManager connMgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				DownloadImgTask imgDownTask = new DownloadImgTask();

				// From API 11 on, the thread-pool executor lets several list items download in
				// parallel rather than one after another.
				if (Build.VERSION.SDK_INT > 10) {
					// The task ignores this argument and uses the URLs it copied from imgUrls and
					// headerImg_url when it was created.
					imgDownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[][] { downloadImgurl });
				} else {
					imgDownTask.execute(new String[][] { downloadImgurl });
				}
			}
		}
	}

	// 获取文件路径
	public String getAppPath() {
		// Returns the external storage root when it is mounted, otherwise the app's internal files
		// directory, with "/Android/data/org.calmeza.lab.ar" appended in both cases; image files
		// sit in its user_pic and user_portrait subfolders.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		} else {
			sdDir = mContext.getFilesDir();// 无sd卡时用应用自己的目录
		}
		return sdDir.toString() + "/Android/data/org.calmeza.lab.ar";
	}

	// 用户名的字体设置
	public SpannableStringBuilder setUserStyle(String string) {
		// Dark blue bold across the whole string marks user names; setContentStyle uses black
		// bold, so only the colour separates names from text.
		SpannableStringBuilder strSpan = new SpannableStringBuilder(string);
		strSpan.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.darkblue)),
				0, string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		strSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
				string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return strSpan;
	}

	// 评论内容设置
	public SpannableStringBuilder setContentStyle(String string) {
		SpannableStringBuilder strSpan = new SpannableStringBuilder(string);
		strSpan.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.black)),
				0, string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		strSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
				string.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return strSpan;
	}

	/**
	 * Private no-argument overload, distinct from View.findViewById(int); it binds the child views
	 * inflated from R.layout.single_msg, with the post picture under the grid_pictures id.
	 */
	private void findViewById() {
		userHeadImg = (ImageView) findViewById(R.id.imageView_user);
		userName = (TextView) findViewById(R.id.txt_username);
		msgType = (TextView) findViewById(R.id.txt_msgtype);
		timeStamp = (TextView) findViewById(R.id.txt_timestamp);
		userSaid = (TextView) findViewById(R.id.txt_user_said);
		btnLike = (Button) findViewById(R.id.imgbtn_like);

		btnComment = (Button) findViewById(R.id.imgbtn_comment);

		btnCommentSent = (Button) findViewById(R.id.sentComment);
		btnCommentCancle = (Button) findViewById(R.id.cancleComment);

		user_pic = (ImageView) findViewById(R.id.grid_pictures);

		linearComment = (LinearLayout) findViewById(R.id.linear_comments_likes);

		linear_likes = (TextView) findViewById(R.id.linear_likes);

		comment_ediText = (EditText) findViewById(R.id.comment_edit);

		comment_layout = (LinearLayout) findViewById(R.id.LinearLayout_comment_in_img_act);

	}

	private void initViewListener() {
		userHeadImg.setOnClickListener(this);
		userName.setOnClickListener(this);
		btnLike.setOnClickListener(this);
		btnComment.setOnClickListener(this);
		btnCommentSent.setOnClickListener(this);
		btnCommentCancle.setOnClickListener(this);
		user_pic.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The login check comes first, so a logged-out user only sees the toast; even the picture
		// and profile clicks do nothing.
		if (!ARUtils.isLogin) {
			Toast.makeText(mContext, mContext.getString(R.string.please_login),
					Toast.LENGTH_SHORT).show();
		} else if (R.id.imgbtn_like == v.getId()) {
			ConnectivityManager connMgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// When offline, the like click does nothing and shows no message.
			if (networkInfo != null && networkInfo.isConnected()) {
				// 点击点赞执行的函数
				String[] likeData = { "", "", "", "" };
				likeData[0] = ARUtils.username;
				likeData[1] = users_name;
				likeData[2] = ARUtils.password;
				likeData[3] = pic_id;

				webTaskForLike asyncWebForLike = new webTaskForLike();

				if (Build.VERSION.SDK_INT > 10) {
					asyncWebForLike.executeOnExecutor(webTaskForLike.THREAD_POOL_EXECUTOR, likeData);
				} else {
					asyncWebForLike.execute(likeData);
				}

			}
		} else if (R.id.imageView_user == v.getId()) {
			// Sets the shared ARUtils.own_information flag to whether the logged-in user is the
			// poster before opening the profile screen.
			if (!ARUtils.username.equals(users_name)) {
				ARUtils.own_information = false;
			} else {
				ARUtils.own_information = true;
			}
			Intent intent = new Intent(getContext(), InfoNewActivity.class);
			intent.putExtra("name", users_name);
			String head_img_url = getAppPath() + "/user_portrait/"   
					+ users_name + ".jpg";
			intent.putExtra("head_img_url", head_img_url);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is not an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			Log.v("head_img_click", "success");

		} else if (R.id.txt_username == v.getId()) {

			// Unlike the header branch, this one only clears the flag and leaves it unchanged when
			// the names match.
			if (ARUtils.username == null || !ARUtils.username.equals(users_name)) {
				ARUtils.own_information = false;
			}
			Intent intent = new Intent(getContext(), InfoNewActivity.class);
			intent.putExtra("name", users_name);
			String head_img_url = getAppPath() + "/user_portrait/"
					+ users_name + ".jpg";
			intent.putExtra("head_img_url", head_img_url);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
			Log.v("username_click", "success");

		} else if (R.id.imgbtn_comment == v.getId()) {
			// This repeats the outer id test, so a click here always opens the box to comment on
			// the picture, with flag_comment 0.
			if (v.getId() == R.id.imgbtn_comment) {// 评论的是图片
				comment_layout.setVisibility(View.VISIBLE);
				comment_ediText.setHint(" 回复  " + users_name + " : ");
				flag_comment = 0;
			}

			else {
				TextView txtCommentNew = (TextView) v;
				String[] txtCommentsplit = txtCommentNew.getText().toString()
						.split(" ");
				replyed_user = txtCommentsplit[0];
				if (!replyed_user.equals(ARUtils.username)) {
					comment_layout.setVisibility(View.VISIBLE);
					comment_ediText.setHint(" 回复  " + replyed_user + " : ");
					flag_comment = 1;
				} else {
					Toast.makeText(mContext, "您不能对自己评论", Toast.LENGTH_SHORT)
							.show();
				}
			}

		} else if (R.id.sentComment == v.getId()) {
			// Empty text shows a toast; non-empty text while offline sends nothing and shows
			// nothing.
			if (!comment_ediText.getText().toString().equals("")) {
				ConnectivityManager connMgr = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					// 点击评论执行的函数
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
						commentData[1] = MsgDetailActivity.commentedUser;
						commentData[2] = comment_ediText.getText().toString();
						commentData[3] = ARUtils.password;
						commentData[4] = pic_id;

					}

					// A fresh task is needed for each send because an AsyncTask instance can run
					// only once.
					webTaskForComment asyncWebForComment = new webTaskForComment();

					if (Build.VERSION.SDK_INT > 10) {
						asyncWebForComment.executeOnExecutor(webTaskForComment.THREAD_POOL_EXECUTOR, commentData);
					} else {
						asyncWebForComment.execute(commentData);
					}

				}
			} else {
				Toast.makeText(mContext, "评论内容不能为空！", Toast.LENGTH_SHORT).show();
			}

		} else if (R.id.cancleComment == v.getId()) {
			// 取消评论函数
			comment_layout.setVisibility(View.GONE);
			// flag_comment keeps its last value; the next comment click sets it again.
			comment_ediText.setText("");
		} else if (R.id.grid_pictures == v.getId()) {
			// ImageActivity receives the local file path of the picture, not its URL.
			Intent intent = new Intent(getContext(), ImageActivity.class);
			intent.putExtra("imageLocalPath", getAppPath() + "/user_pic/"
					+ pic_id + ".jpg");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}

	}

	/**
	 * Reply handler for comment rows. The first space-separated word of the row is the commenter,
	 * e.g. "alice : nice" gives "alice" and "alice reply-marker bob : hi" also gives "alice".
	 * Replying to your own comment is refused with a toast; any other name opens the box with
	 * flag_comment 1.
	 */
	private View.OnClickListener btnCommentListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// 回复评论用的函数
			if (arg0.getId() == R.id.imgbtn_comment) {// 评论的是图片
				comment_layout.setVisibility(View.VISIBLE);
				comment_ediText.setHint(" 回复  " + users_name + " : ");
				flag_comment = 0;
			}

			else {
				TextView txtCommentNew = (TextView) arg0;
				String[] txtCommentsplit = txtCommentNew.getText().toString()
						.split(" ");
				replyed_user = txtCommentsplit[0];
				if (!replyed_user.equals(ARUtils.username)) {
					comment_layout.setVisibility(View.VISIBLE);
					comment_ediText.setHint(" 回复  " + replyed_user + " : ");
					flag_comment = 1;
				} else {
					Toast.makeText(mContext, "您不能对自己评论", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	};

	/**
	 * Splits on a literal pipe (escaped because split takes a regex), so "a|b" gives ["a","b"].
	 * Empty input returns null rather than an empty array, and String.split drops trailing empty
	 * pieces, so "a|" gives ["a"].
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
	 * issueTime is "y|m|d|h|m|s". Each field is compared with the current time field by field, and
	 * only the largest differing unit is shown; a post at 08:50 seen at 10:20 the same day gives
	 * hourGap 2, and the minutes are never looked at. An empty string leaves the text as it is.
	 */
	private void setTimeStamp(String issueTime) {
		if (!issueTime.equalsIgnoreCase("")) {
			Time time = new Time("GMT+8");
			time.setToNow();
			int year = time.year;
			// Time.month counts from 0, so 1 is added to match the 1-based month in the stored
			// string.
			int month = time.month + 1;
			int day = time.monthDay;
			int minute = time.minute;
			int hour = time.hour;
			int sec = time.second;
			String[] timeFractions = issueTime.split("\\|");
			int yearGap = year - Integer.parseInt(timeFractions[0]);
			int monthGap = month - Integer.parseInt(timeFractions[1]);
			int dayGap = day - Integer.parseInt(timeFractions[2]);
			int hourGap = hour - Integer.parseInt(timeFractions[3]);
			int minGap = minute - Integer.parseInt(timeFractions[4]);
			int secGap = sec - Integer.parseInt(timeFractions[5]);
			// Across a year boundary, a negative month gap is wrapped: yearGap 1 and monthGap -2
			// display as 10 months.
			if (yearGap != 0) {
				if (monthGap > 0) {
					timeStamp.setText(yearGap + "年" + monthGap + "月前");
				} else if (monthGap == 0) {
					timeStamp.setText(yearGap + "年前");
				} else {
					timeStamp.setText(monthGap + 12 + "月前");
				}
			} else {
				if (monthGap > 0) {
					timeStamp.setText(monthGap + "月前");
				} else if (monthGap == 0) {
					if (dayGap > 0) {
						timeStamp.setText(dayGap + "天前");
					} else {
						if (hourGap > 0) {
							timeStamp.setText(hourGap + "小时前");
						} else {
							if (minGap > 0) {
								timeStamp.setText(minGap + "分钟前");
							} else {
								// Zero or negative gaps at every unit down to minutes fall through
								// to the "just now" text.
								timeStamp.setText("刚刚");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The target must lie
	 * strictly below base plus a separator, so the base itself or a sibling such as "user_pic2"
	 * fails. A pic_id like "../x" resolves outside and returns false. Any IOException also returns
	 * false.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Maps "type_pic" and "type_url" (case-insensitive) to their string resources; any other value
	 * leaves the text unchanged.
	 */
	private void setMsgType(String type) {
		if (type.equalsIgnoreCase("type_pic")) {
			msgType.setText(getResources().getString(R.string.txt_type_img));
		} else if (type.equalsIgnoreCase("type_url")) {
			msgType.setText(getResources().getString(R.string.txt_type_url));
		}
	}


	/**
	 * Downloads the picture and the portrait into the app directory, then shows them; the URLs are
	 * copied from the outer fields when the task is created.
	 */
	private class DownloadImgTask extends AsyncTask<String[], String, Boolean> {

		private String imgDownloadUrls = imgUrls;
		private String head_imgDownloadUrls = headerImg_url;

		@Override
		protected Boolean doInBackground(String[]... params) {
			DownloadManager dm = ARUtils.GetDownloadManager();
			boolean success = false;
			try {

				String picDir = getAppPath() + "/user_pic";
				// For pic_id "7" and users_name "bob", the targets are user_pic/7.jpg and
				// user_portrait/bob.jpg under getAppPath().
				String picPath = picDir + "/" + pic_id + ".jpg";
				if (!isInsideDir(picDir, picPath)) {
					throw new IOException("invalid image path: " + picPath);
				}
				dm.downloadImg(imgDownloadUrls, picPath);
				String headDir = getAppPath() + "/user_portrait";
				String headPath = headDir + "/" + users_name + ".jpg";
				if (!isInsideDir(headDir, headPath)) {
					throw new IOException("invalid image path: " + headPath);
				}
				dm.downloadImg(head_imgDownloadUrls, headPath);
				success = true;

			} catch (Exception e) {
				Log.e(ARUtils.TAG, e.toString());

			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Records the current sizes of the two image views in the column fields.
			columnWidth_user_pic = user_pic.getWidth(); // 得到图片的尺寸
			columnHeight_user_pic = user_pic.getHeight();
			columnWidth_user_head = userHeadImg.getWidth();
			columnHeight_user_head = userHeadImg.getHeight();

			Bitmap inDrawable = BitmapFactory.decodeResource(getResources(),
					R.drawable.blank_image);
			// The blank placeholder is set before the result is checked, so after a failed
			// download the picture area shows the blank image.
			user_pic.setImageBitmap(inDrawable);

			if (result) {
				String user_picPath = getAppPath() + "/user_pic/" + pic_id
						+ ".jpg";
				File file = new File(user_picPath);
				if (file.exists()) {

					Bitmap bitmap = ARUtils.loadBitmapFile(user_picPath, 120,
							120);
					if (bitmap != null) {
						user_pic.setImageBitmap(bitmap);
						imageLoader.addBitmapToMemoryCache(imgUrls, bitmap);
						Log.e("add memory cache", "success!");
					}

				}

				String user_headPath = getAppPath() + "/user_portrait/"
						+ users_name + ".jpg";
				File file1 = new File(user_headPath);
				if (file1.exists()) {
					Bitmap bitmap1 = ARUtils.loadBitmapFile(user_headPath, 48,
							48);
					if (bitmap1 != null) {
						userHeadImg.setImageBitmap(bitmap1);
						imageLoader.addBitmapToMemoryCache(headerImg_url,
								bitmap1);
					}
				}

				// The reply box from a detail screen opens only after a successful download, with
				// replyed_user set so the later database write records the correct target.
				if (isDetail) {
					comment_layout.setVisibility(View.VISIBLE);
					comment_ediText.setFocusable(true);
					comment_ediText.requestFocus();
					comment_ediText.setHint(" 回复  "
							+ MsgDetailActivity.commentedUser + " : ");
					isDetail = false;
					replyed_user = MsgDetailActivity.commentedUser;
					flag_comment = 2;
				}

			}

		}
	}

	/**
	 * Posts a comment as form fields and returns the server's "status" value, or a fixed message
	 * when no status could be read.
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

			// Returned unchanged when a protocol or IO exception occurs; onPostExecute treats it
			// like any other unknown status and shows the server-error toast.
			String serverResp = "未获得数据，请稍候重试…";
			try {
				HttpPost postReq = new HttpPost(commentApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						HTTP.UTF_8));
				HttpResponse response = ARUtils.GetHttpClient().execute(
						postReq);
				// Both 200 and 403 bodies are parsed as JSON for "status"; a body that is not JSON
				// becomes the server-error text, and any other HTTP code becomes the network-error
				// text.
				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject jsonResp = new JSONObject(serverResp);
						serverResp = jsonResp.getString("status");
					} catch (JSONException je) {
						serverResp = "服务器端错误";
					}

				} else if (response.getStatusLine().getStatusCode() == 403) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject jsonResp = new JSONObject(serverResp);
						serverResp = jsonResp.getString("status");
					} catch (JSONException je) {
						je.printStackTrace();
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

			// The comment text is read from the edit box now, after the network round trip, and
			// the box is cleared only at the end of this branch.
			if (result.equalsIgnoreCase("success")) {
				if (flag_comment == 0) {
					comment_content_item = comment_ediText.getText().toString();
					SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
					comment_item.append(" : ");
					SpannableStringBuilder comment_item1 = setContentStyle(comment_ediText
							.getText().toString());
					comment_item.append(comment_item1);

					TextView txtComment = new TextView(mContext);
					txtComment.setText(comment_item);
					int colorcomment = getResources().getColor(
							R.color.ar_pris_color_comment_bg);
					txtComment.setBackgroundColor(colorcomment);
					comment_layout.setVisibility(View.GONE);
					linearComment.addView(txtComment);

					// With no earlier comments, the stored lists become single values; otherwise
					// "|" plus the new value is appended. Example: commenters "a|b" with count "2"
					// and user "c" give CU "a|b|c" and CC "3".
					if (Integer.parseInt(comment_countLast) == 0) {
						String comment_countNewest = Integer
								.toString((Integer.parseInt(comment_countLast) + 1));
						SQLiteDatabase db = null;
						arOpenHelper.onCreate(db);
						ContentValues cv_updata = new ContentValues();
						cv_updata
								.put(AR_SQLiteOpenHelper.CC, comment_countNewest);
						cv_updata.put(AR_SQLiteOpenHelper.CU, ARUtils.username);
						cv_updata.put(AR_SQLiteOpenHelper.CDU, users_name);
						cv_updata.put(AR_SQLiteOpenHelper.CCT,
								comment_content_item);
						String where = "picture_id" + " = ?";
						String[] whereValue = { String.valueOf(pic_id) };
						arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
								cv_updata, where, whereValue);// 更新数据库
					} else {
						String comment_countNewest = Integer
								.toString((Integer.parseInt(comment_countLast) + 1));
						SQLiteDatabase db = null;
						arOpenHelper.onCreate(db);
						ContentValues cv_updata = new ContentValues();
						cv_updata
								.put(AR_SQLiteOpenHelper.CC, comment_countNewest);
						cv_updata.put(AR_SQLiteOpenHelper.CU,
								comment_usersLast + "|" + ARUtils.username);
						cv_updata.put(AR_SQLiteOpenHelper.CDU,
								commented_usersLast + "|" + users_name);
						cv_updata.put(AR_SQLiteOpenHelper.CCT,
								comment_contentsLast + "|"
										+ comment_content_item);
						String where = "picture_id" + " = ?";
						String[] whereValue = { String.valueOf(pic_id) };
						arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
								cv_updata, where, whereValue);
					}

				} else if (flag_comment == 1 || flag_comment == 2) { // 2 的 replyed_user 为详情页的 commentedUser
					comment_content_item = comment_ediText.getText().toString();
					SpannableStringBuilder comment_item = setUserStyle(ARUtils.username);
					SpannableStringBuilder comment_item1 = setContentStyle(" 回复 ");
					SpannableStringBuilder comment_item2 = setUserStyle(replyed_user);
					SpannableStringBuilder comment_item3 = setContentStyle(comment_ediText
							.getText().toString());
					comment_item.append(comment_item1);
					comment_item.append(comment_item2);
					comment_item.append(" : ");
					comment_item.append(comment_item3);

					TextView txtComment = new TextView(mContext);
					txtComment.setText(comment_item);
					int colorcomment = getResources().getColor(
							R.color.ar_pris_color_comment_bg);
					txtComment.setBackgroundColor(colorcomment);
					comment_layout.setVisibility(View.GONE);
					linearComment.addView(txtComment);

					if (Integer.parseInt(comment_countLast) == 0) {
						String comment_countNewest = Integer
								.toString((Integer.parseInt(comment_countLast) + 1));
						SQLiteDatabase db = null;
						arOpenHelper.onCreate(db);
						ContentValues cv_updata = new ContentValues();
						cv_updata
								.put(AR_SQLiteOpenHelper.CC, comment_countNewest);
						cv_updata.put(AR_SQLiteOpenHelper.CU, ARUtils.username);
						cv_updata.put(AR_SQLiteOpenHelper.CDU, replyed_user);
						cv_updata.put(AR_SQLiteOpenHelper.CCT,
								comment_content_item);
						String where = "picture_id" + " = ?";
						String[] whereValue = { String.valueOf(pic_id) };
						arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
								cv_updata, where, whereValue);// 更新数据库
					} else {
						String comment_countNewest = Integer
								.toString((Integer.parseInt(comment_countLast) + 1));
						SQLiteDatabase db = null;
						arOpenHelper.onCreate(db);
						ContentValues cv_updata = new ContentValues();
						cv_updata
								.put(AR_SQLiteOpenHelper.CC, comment_countNewest);
						cv_updata.put(AR_SQLiteOpenHelper.CU,
								comment_usersLast + "|" + ARUtils.username);
						cv_updata.put(AR_SQLiteOpenHelper.CDU,
								commented_usersLast + "|" + replyed_user);
						cv_updata.put(AR_SQLiteOpenHelper.CCT,
								comment_contentsLast + "|"
										+ comment_content_item);
						String where = "picture_id" + " = ?";
						String[] whereValue = { String.valueOf(pic_id) };
						arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
								cv_updata, where, whereValue);
					}
				}

				String sep = Integer.parseInt(comment_countLast) == 0 ? "" : "|"; // the next comment builds on this one
				comment_usersLast += sep + ARUtils.username;
				// The target added here matches the one written to the database above: the poster
				// for 0, replyed_user for 1 and 2.
				commented_usersLast += sep + (flag_comment == 0 ? users_name : replyed_user);
				comment_contentsLast += sep + comment_content_item;
				comment_countLast = Integer.toString(Integer.parseInt(comment_countLast) + 1);
				Toast.makeText(mContext, "评论成功！", Toast.LENGTH_SHORT).show();
				comment_ediText.setText("");
				
			} else if (result.equalsIgnoreCase("fail")) {
				Toast.makeText(mContext, "评论失败，请稍后重试。。。", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(mContext, "服务器端错误，请稍后重试。。。", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Posts a like request with only the user name, picture id and password. The returned status
	 * decides what happened: "success" adds a like, "cancel" removes one and "like_fail" reports
	 * failure.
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
				HttpResponse response = ARUtils.GetHttpClient().execute(
						postReq);
				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject jsonResp = new JSONObject(serverResp);
						serverResp = jsonResp.getString("status");
					} catch (JSONException je) {
						serverResp = "服务器端错误";
					}

				} else if (response.getStatusLine().getStatusCode() == 403) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject jsonResp = new JSONObject(serverResp);
						serverResp = jsonResp.getString("status");
					} catch (JSONException je) {
						je.printStackTrace();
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

			if (result.equalsIgnoreCase("success")) {
				// When names are already shown, ", name" is appended to the existing span;
				// otherwise the line becomes just the current user's name.
				if (flag_like == 1) {
					SpannableStringBuilder like_item = setUserStyle(ARUtils.username);
					strNameSpan.append(", ");
					strNameSpan.append(like_item);
					linear_likes.setText(strNameSpan);
				} else {
					SpannableStringBuilder like_item = setUserStyle(ARUtils.username);
					linear_likes.setText(like_item);
				}
				Toast.makeText(mContext, "点赞成功！", Toast.LENGTH_SHORT).show();
				SQLiteDatabase db = null;
				arOpenHelper.onCreate(db);
				int like_countNew = Integer.parseInt(like_countLast);
				String like_countNewest = Integer.toString((like_countNew + 1));
				if (flag_like == 0) {
					String like_usersNew = ARUtils.username;
					ContentValues cv_updata = new ContentValues();
					cv_updata.put(AR_SQLiteOpenHelper.LC, like_countNewest);
					cv_updata.put(AR_SQLiteOpenHelper.LU, like_usersNew);
					String where = "picture_id" + " = ?";
					String[] whereValue = { String.valueOf(pic_id) };
					arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
							cv_updata, where, whereValue);// 更新数据库
				} else {

					// For a non-empty list this replace equals plain concatenation, e.g. "a|b"
					// becomes "a|b|me".
					String like_usersNew = like_usersLast.replace(
							like_usersLast, like_usersLast + "|"
									+ ARUtils.username);
					ContentValues cv_updata = new ContentValues();
					cv_updata.put(AR_SQLiteOpenHelper.LC, like_countNewest);
					cv_updata.put(AR_SQLiteOpenHelper.LU, like_usersNew);
					String where = "picture_id" + " = ?";
					String[] whereValue = { String.valueOf(pic_id) };
					arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
							cv_updata, where, whereValue);
				}
				// Keeps the in-memory list in step with what was stored, so a later cancel can
				// remove the name from it.
				like_usersLast = flag_like == 0 ? ARUtils.username : like_usersLast + "|" + ARUtils.username;
				like_countLast = like_countNewest;

			}

			if (result.equalsIgnoreCase("cancel")) {

				// Works on the displayed text, where names are joined by ", ", and on
				// like_usersLast, where they are joined by "|".
				likeResult = linear_likes.getText().toString();
				if (!likeResult.equals("")) {
					int startResult = likeResult.indexOf(ARUtils.username);
					// 说明只有一个用户在点赞，而且就是当前用户，这时候点赞应该全部删除
					if ((startResult == 0) && !likeResult.contains(",")) {
						likeResultnew = likeResult.replace(ARUtils.username,
								"");
						SpannableStringBuilder strNameSpanNew1 = setUserStyle(likeResultnew);
						linear_likes.setText("");
						strNameSpan = strNameSpanNew1;
						Log.v("看一下结果", likeResultnew);
						flag_like = 0;
						SQLiteDatabase db = null;
						arOpenHelper.onCreate(db);

						ContentValues cv_updata = new ContentValues();
						cv_updata.put(AR_SQLiteOpenHelper.LC, "0");
						cv_updata.put(AR_SQLiteOpenHelper.LU, "");
						like_countLast = "0";
						like_usersLast = "";
						String where = "picture_id" + " = ?";
						String[] whereValue = { String.valueOf(pic_id) };
						arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
								cv_updata, where, whereValue);// 更新数据库

					} else if ((startResult == 0) && likeResult.contains(",")) {
						likeResultnew = likeResult.replace(
								ARUtils.username + ", ", "");
						SpannableStringBuilder strNameSpanNew2 = setUserStyle(likeResultnew);
						linear_likes.setText(strNameSpanNew2);
						strNameSpan = strNameSpanNew2;
						flag_like = 1;
						Log.v("看一下结果", likeResultnew);
						SQLiteDatabase db = null;
						arOpenHelper.onCreate(db);
						String likeUsersAll = like_usersLast;
						String removeText = ARUtils.username + "|";
						String likeUsersRemoved = likeUsersAll.replace(
								removeText, "");
						int like_countNew = Integer.parseInt(like_countLast);
						String like_countNewest = Integer
								.toString((like_countNew - 1));
						ContentValues cv_updata = new ContentValues();
						cv_updata.put(AR_SQLiteOpenHelper.LC, like_countNewest);
						cv_updata.put(AR_SQLiteOpenHelper.LU, likeUsersRemoved);
						like_countLast = like_countNewest;
						like_usersLast = likeUsersRemoved;
						String where = "picture_id" + " = ?";
						String[] whereValue = { String.valueOf(pic_id) };
						arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
								cv_updata, where, whereValue);// 更新数据库
					} else if ((startResult != 0) && likeResult.contains(",")) {
						likeResultnew = likeResult.replace(", "
								+ ARUtils.username, "");
						SpannableStringBuilder strNameSpanNew3 = setUserStyle(likeResultnew);
						linear_likes.setText(strNameSpanNew3);
						strNameSpan = strNameSpanNew3;
						flag_like = 1;
						SQLiteDatabase db = null;
						arOpenHelper.onCreate(db);
						String likeUsersAll = like_usersLast;
						String removeText = "|" + ARUtils.username;
						String likeUsersRemoved = likeUsersAll.replace(
								removeText, "");
						int like_countNew = Integer.parseInt(like_countLast);
						String like_countNewest = Integer
								.toString((like_countNew - 1));
						ContentValues cv_updata = new ContentValues();
						cv_updata.put(AR_SQLiteOpenHelper.LC, like_countNewest);
						cv_updata.put(AR_SQLiteOpenHelper.LU, likeUsersRemoved);
						like_countLast = like_countNewest;
						like_usersLast = likeUsersRemoved;
						String where = "picture_id" + " = ?";
						String[] whereValue = { String.valueOf(pic_id) };
						arOpenHelper.update(AR_SQLiteOpenHelper.TABLE_NAME,
								cv_updata, where, whereValue);
					}
				}

				Toast.makeText(mContext, "您成功取消赞", Toast.LENGTH_SHORT).show();
			}
			// Statuses other than success, cancel and like_fail, such as the network-error text,
			// produce no message.
			if (result.equalsIgnoreCase("like_fail")) {
				Toast.makeText(mContext,
						mContext.getString(R.string.praise_failure),
						Toast.LENGTH_SHORT).show();

			}

		}
	}
}
