/*
 * Main screen activity that hosts a sliding side menu, a scroll view of cover images and buttons
 * that open other screens, several of them only after login. Message counts arrive through a
 * registered broadcast receiver and are shown as badges on the menu and message buttons; static
 * handlers let outside code refresh the portrait and clear those badges. The side-menu background
 * can be picked from the gallery or taken with the camera, cropped to a 400 by 400 square, saved
 * as the user's JPEG and posted in a background task. Login state, user name, password and screen
 * size all come from static fields of ARUtils.
 */
package org.calmeza.lab.ar.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.MsgReminderService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.view.BadgeView;
import org.calmeza.lab.ar.view.PrisScrollView;
import org.calmeza.lab.ar.view.SlideMenuView;
import org.json.JSONObject;

public class MainActivityNew extends Activity{
	
	private LinearLayout linearMain;
	private LinearLayout linearContent;
	private RelativeLayout leftMenuLayout;

	
	private SlideMenuView slideMenuView;
	/**
	 * Static so the static portraitHandler can reach them; each onCreate overwrites them with the
	 * views of the newest instance.
	 */
	private static ImageView head_icon;
	private static ImageButton userHeadImgButton;
	private TextView txtV_user_Name;
	private static ImageView backGroundImg;
	
	private ImageButton menuButton;
	private Button popImgButton;
	private Button msgButton;
	private Button userInfoButton;
	private Button appAboutButton;
	private Button adviceBackButton;
	private Button friendsButton;
	private PrisScrollView scrollView;

	/**
	 * Filled in onCreate with a single URL and passed to scrollView.refreshView by loadHandler.
	 */
	private String magznImgUrls[];
	
	/**
	 * Last count delivered by MsgReminderReceiver; btnMsgListener forwards it to the message
	 * screen and msgCountHandler resets it to 0.
	 */
	private static Integer msgCount = 0;
	private static BadgeView msgBadge = null;
	private static BadgeView menuBadge = null;
	/**
	 * Set to true by MsgReminderReceiver; msgCountHandler clears the badges only while it is
	 * false, and nothing in this class sets it back.
	 */
	public static boolean isMsgCome = false;
	/**
	 * Public and static so other code can post to it; it repaints both portrait views only once
	 * ARUtils.isPortraitReady is set and onCreate has assigned the views, since before that they
	 * are null.
	 */
	public static Handler portraitHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(ARUtils.isPortraitReady && head_icon != null && userHeadImgButton != null) {
				head_icon.setImageBitmap(ARUtils.fetchPortrait());
				userHeadImgButton.setImageBitmap(ARUtils.fetchPortrait());
			}
		}
	};
	
	/**
	 * Clears the count and hides both badges when ARUtils.isMsgDone is set and no broadcast has
	 * arrived; the null checks cover a message that arrives before any onCreate.
	 */
	static Handler msgCountHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			if(ARUtils.isMsgDone && !isMsgCome) {
				msgCount = 0;
				if(msgBadge != null)
					msgBadge.hide();
				if(menuBadge != null)
					menuBadge.hide();
			}
		}
	};
	

	private AlertDialog loginReminder;

	private AlertDialog.Builder setbackGroundImg = null;

	/**
	 * Request codes for onActivityResult: camera capture and gallery pick both lead to
	 * startPhotoZoom, whose cropped result comes back under PHOTORESULT.
	 */
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Filled in onActivityResult with the cropped bitmap re-encoded as JPEG at quality 100.
	 */
	private byte[] mContent;
	private Bitmap myBitmap;
	/**
	 * Built as "/" + getStringToday() + ".jpg" before the camera starts, because onActivityResult
	 * rebuilds the captured file path from it.
	 */
	private String ImageName;
	private String backGroundLoadApiUrl = "http://photolife.example/api/upload_background.json";
	private String imgSharePath = "";
	private String UserImgPath;
	private UploadBackgroundTask imgUploadTask = null;
	private String backgroundImgPath;
	/**
	 * Decides in onResume whether the saved background file or the default drawable is shown.
	 */
	private Boolean imgexist= false;
	
	private MsgReminderReceiver msgReminderReceiver = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        
        ActionBar actionBar = getActionBar();
        actionBar.hide();
        
        // The first button dismisses the dialog and opens the login screen; the second only
        // dismisses it, as handled by loginReminderListener.
        loginReminder = new AlertDialog.Builder(this).create();
		loginReminder.setTitle("系统提示");
		loginReminder.setMessage("请您先登录");
		loginReminder.setButton("确定", loginReminderListener);
		loginReminder.setButton2("取消", loginReminderListener);
        
        
        // Screen size is stored in ARUtils statics so other code can read it; the width also fixes
        // the content layout width below.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        ARUtils.displayWidth = metric.widthPixels;
        ARUtils.displayHeight = metric.heightPixels;
        
     
        txtV_user_Name = (TextView) findViewById(R.id.txtView_user_name_in_slide);
        userHeadImgButton = (ImageButton) findViewById(R.id.imageBtn_head_icon); 
        slideMenuView = (SlideMenuView) findViewById(R.id.slidingLayout);
		menuButton = (ImageButton) findViewById(R.id.menuButton);
		// Both badges are red; msgBadge carries the number, while menuBadge is shown or hidden
		// together with it and never gets text.
		menuBadge = new BadgeView(this, menuButton);
		menuBadge.setTextSize(7);
		menuBadge.setBadgeBackgroundColor(getResources().getColor(R.color.tomato));
		popImgButton = (Button) findViewById(R.id.btn_pop_images);
		msgButton = (Button) findViewById(R.id.btn_new_msg);
		msgBadge = new BadgeView(this,msgButton);
		msgBadge.setBadgeBackgroundColor(getResources().getColor(R.color.tomato));
		userInfoButton = (Button) findViewById(R.id.btn_friend_list);
		appAboutButton = (Button) findViewById(R.id.btn_app_about);
	    adviceBackButton = (Button) findViewById(R.id.btn_advice_back);
		scrollView = (PrisScrollView) findViewById(R.id.main_new_scroll_view);
		scrollView.widgetType = 1;		
		friendsButton = (Button) findViewById(R.id.btn_user_page);
		
		linearMain = ((LinearLayout) findViewById(R.id.linear_main));
		linearContent = ((LinearLayout) findViewById(R.id.content));
		leftMenuLayout = ((RelativeLayout) findViewById(R.id.menu));
		
        head_icon = ((ImageView) findViewById(R.id.imgView_user_face));
        userHeadImgButton = ((ImageButton) findViewById(R.id.imageBtn_head_icon));
        backGroundImg = ((ImageView)findViewById(R.id.backgroundImg));
 
        setbackGroundImg = new AlertDialog.Builder(this);
        
        // Same folder and username + ".jpg" name that saveFile writes, so a crop saved earlier is
        // found again on the next launch.
        backgroundImgPath =ARUtils.getAppPath()+"/background/"+ARUtils.username+".jpg";
        File file = new File(backgroundImgPath);
        
        if(file.exists()){
            Bitmap smallBitmap = ARUtils.loadBitmapFile(backgroundImgPath,48,48);
            backGroundImg.setImageBitmap(smallBitmap);
            imgexist = true;
        }
        // Forces the content area to exactly the screen width, whatever its layout file says.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ARUtils.displayWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
 
        linearContent.setLayoutParams(layoutParams);

		menuButton.setOnClickListener(btnMenuListener);
		popImgButton.setOnClickListener(btnPopImgListener);
		friendsButton.setOnClickListener(btnFriendsListener);
		msgButton.setOnClickListener(btnMsgListener);
		userInfoButton.setOnClickListener(btnFriendsListListener);
		appAboutButton.setOnClickListener(btnAppAboutListener);
		adviceBackButton.setOnClickListener(btnAdviceBackListener);
		userHeadImgButton.setOnClickListener(btnUserImgListener);
		head_icon.setOnClickListener(btnUserImgListener);
		backGroundImg.setOnClickListener(btnBackGroundImgListener);
		
		slideMenuView.setScrollEvent(scrollView);
		
		// Start get magzine cover image URLs
		magznImgUrls = new String[] { "http://img.my.csdn.net/uploads/201309/01/1378037091_4950.jpg", };
		
        // The Timer runs on its own thread, so after 3000 ms it only posts to loadHandler, which
        // then updates the scroll view on the main thread.
        new Timer().schedule(firstLoadTimeTask,3000);
        
        linearMain.setRight(ARUtils.displayWidth);
        logLayoutHW("OnCreate:");
        
        //Msg Reminder 接收器的注册
        msgReminderReceiver = new MsgReminderReceiver();
        IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction("org.bupt.lab.ar.msgReminder");
		registerReceiver(msgReminderReceiver,intentFilter);
		
		// Used by onTouchEvent, which calls it on every touch that reaches the activity.
		scrollLayoutGd = new GestureDetector(this, new ScrollLayoutGestureListener());
    }
    /**
     * Created while the activity's fields are set up on the main thread, so handleMessage runs
     * there and may touch views.
     */
    private Handler loadHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		scrollView.curImgTitles = new String[]{"影映生活"};
			scrollView.refreshView(magznImgUrls);
    	}
    };
    TimerTask firstLoadTimeTask = new TimerTask() {
        @Override
        public void run() {
            loadHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Shared by the portrait image and the portrait button: it opens the info screen when logged
     * in and the login screen otherwise.
     */
    private View.OnClickListener btnUserImgListener = new View.OnClickListener() {
		public void onClick(View arg0) {		
			if(ARUtils.isLogin)
				startActivity(new Intent(MainActivityNew.this, InfoNewActivity.class));
			else
				startActivity(new Intent(MainActivityNew.this, UserLoginActivity.class));
		}
	};
    private DialogInterface.OnClickListener loginReminderListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			// BUTTON1 is the positive button set with setButton, BUTTON2 the one set with
			// setButton2.
			case AlertDialog.BUTTON1:
				loginReminder.dismiss();
				startActivity(new Intent(MainActivityNew.this, UserLoginActivity.class));
				break;

			case AlertDialog.BUTTON2:
				loginReminder.dismiss();
				break;
			}
		}
	};
	private View.OnClickListener btnMenuListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			flipScrollLayout();
	}};
	private View.OnClickListener btnPopImgListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			startActivity(new Intent(MainActivityNew.this, PopImgsActivity.class));
		}
	};
	private View.OnClickListener btnFriendsListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if(ARUtils.isLogin) 
				startActivity(new Intent(MainActivityNew.this, FriendCircleActivity.class));
			 else 
				loginReminder.show();
		}
	};
	/**
	 * Passes the current msgCount under the key "msgCount" so the message screen starts with the
	 * same number as the badge.
	 */
	private View.OnClickListener btnMsgListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if(ARUtils.isLogin) {
				Intent intent1 = new Intent();
				Bundle bundle1 = new Bundle();
				bundle1.putInt("msgCount", msgCount);
				intent1.putExtras(bundle1);
				intent1.setClass(MainActivityNew.this, MesReminderActivity.class);
				startActivity(intent1);
			 } else 
				 loginReminder.show();
		}
	};
	/**
	 * Unlike the other menu buttons, this one opens its screen without checking login.
	 */
	private View.OnClickListener btnFriendsListListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			
			startActivity(new Intent(MainActivityNew.this, FriendsListActivity.class));
				
		}
	};
	private View.OnClickListener btnAppAboutListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			startActivity(new Intent(MainActivityNew.this, AppAboutActivity.class));
		}
	};
	private View.OnClickListener btnBackGroundImgListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			// The same builder is reused on every click; setItems replaces the list and handler
			// each time before a new dialog is created.
			setbackGroundImg.setItems(new String[] { "从相册中选择", "拍照" }, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 is the gallery; any other item opens the camera and asks it to write
					// to a timestamped file in the root of external storage.
					if (which == 0) {
						Intent getImage = new Intent(Intent.ACTION_PICK, null);
						getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
						startActivityForResult(getImage, PHOTOZOOM);
					} else {
						ImageName = "/" + getStringToday() + ".jpg";
						Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), ImageName)));
						startActivityForResult(intent, PHOTOHRAPH);
					}
				}
			});
			setbackGroundImg.create().show();
		}
	};
	private View.OnClickListener btnAdviceBackListener = new View.OnClickListener() {
		public void onClick(View arg0) {
			if(ARUtils.isLogin) 
				startActivity(new Intent(MainActivityNew.this, AdviceActivity.class));
			 else 
				 loginReminder.show();
		}
	};
    /**
     * Opens the menu on a right fling and closes it on a left fling; for example, a fling from x 5
     * to x 40 moves 35 px, more than 20, and any nonzero horizontal speed exceeds minVelocity of
     * 0.
     */
    class ScrollLayoutGestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
			if((e2.getX() - e1.getX()) > horizontalMinDistance && Math.abs(velocityX) > minVelocity && !slideMenuView.isLeftLayoutVisible()){
				leftMenuLayout.setVisibility(View.VISIBLE);
				// Both branches make the menu layout visible first, because it must be visible
				// while the slide animates in either direction.
				slideMenuView.scrollToLeftLayout();
			}else if((e1.getX() - e2.getX()) > horizontalMinDistance && Math.abs(velocityX) > minVelocity && slideMenuView.isLeftLayoutVisible()){
				leftMenuLayout.setVisibility(View.VISIBLE);
				slideMenuView.scrollToRightLayout();
			}else{
				return false;
			}
			return true;
		}
		
	}
	/**
	 * Width in pixels of the left edge strip where a drag must start to open the closed menu.
	 */
	private final int VALID_BEGIN_SCROLL_RANGE = 15;
	
	private boolean enableScroll = false;
	private final int horizontalMinDistance = 20;
	private final int minVelocity         = 0;
    private GestureDetector scrollLayoutGd;
	/**
	 * Called only for touches that no view has consumed; returns true only when the gesture
	 * detector reports a fling it handled.
	 */
	public boolean onTouchEvent(MotionEvent event) {			
			// 仅当菜单已打开或手势从屏幕左边缘开始时才处理滑动
			if(!slideMenuView.isLeftLayoutVisible() && event.getAction() == MotionEvent.ACTION_DOWN && event.getX() < VALID_BEGIN_SCROLL_RANGE){
				enableScroll = true;
			}
			if((enableScroll || slideMenuView.isLeftLayoutVisible()) && scrollLayoutGd.onTouchEvent(event)){
				return true;
			}
			
			// Scrolling stays enabled until an up event reaches this point, so every move and
			// fling of that gesture goes to the detector.
			if(MotionEvent.ACTION_UP == event.getAction()){
				enableScroll = false;
			}
				
			return false;
		}
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		getContentResolver();
		// Cancelled or failed results are ignored at every stage of the pick, crop and upload
		// chain.
		if (resultCode == RESULT_OK) {

			if (requestCode == PHOTOZOOM) {

				if (data == null) {
					return;
				}
				Uri originalUri = data.getData(); // 获得图片的uri
				// 获取图片的路径
				String[] proj = { MediaStore.Images.Media.DATA };
				// Looks up the file path behind the content Uri; a null cursor shows a toast and
				// stops before cropping.
				Cursor cursor = MainActivityNew.this.getContentResolver().query(originalUri, proj, null, null, null);
				if (cursor == null) {
					Toast.makeText(getBaseContext(), "您不能上传系统图片！", Toast.LENGTH_SHORT).show();
					return;
				}
				// 获得图片路径所在列的索引值
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// 将光标移至开头 ，这个很重要，不小心很容易引起越界
				cursor.moveToFirst();
				// 最后根据索引值获取图片路径
				imgSharePath = cursor.getString(column_index);
				// The crop is started from the content Uri, not from the path just read.
				startPhotoZoom(originalUri);
			}
			if (requestCode == PHOTOHRAPH) {

				try {
					
					// Rebuilds the camera output path from ImageName, which must still hold the
					// value set before the capture.
					imgSharePath = Environment.getExternalStorageDirectory() + ImageName;
					File picture = new File(imgSharePath);
					startPhotoZoom(Uri.fromFile(picture));

				} catch (Exception e) {
					System.out.println(e.getMessage());

				}

			}
			if (requestCode == PHOTORESULT) {

				try {

					// The crop intent asked for return-data, so the bitmap comes back in the
					// "data" extra; any failure here is logged and nothing is saved.
					myBitmap = (Bitmap) data.getExtras().get("data");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					mContent = baos.toByteArray();
				} catch (Exception e) {
					
					e.printStackTrace();
					return;
				}
				
				backGroundImg.setImageBitmap(myBitmap);
				try {
					// Saves under the user's name, overwriting the previous background, then
					// uploads; an IOException while saving skips the upload and leaves imgexist
					// unchanged.
					uploadImg(saveFile(myBitmap,ARUtils.username+".jpg"));
					backGroundImg.setImageBitmap(myBitmap);
					imgexist = true ;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Gives a 14-digit local timestamp down to seconds, so two photos taken within one second get
	 * the same name.
	 */
	public static String getStringToday() {  
        Date currentTime = new Date();  
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");  
        String dateString = formatter.format(currentTime);  
        return dateString;  
    } 

	/**
	 * Creates the background folder when needed, writes the bitmap as JPEG at quality 80 and
	 * returns the full path it wrote.
	 */
	public static String saveFile(Bitmap bm, String fileName) throws IOException {
		String path = ARUtils.getAppPath() + "/background/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		bos.flush();
		bos.close();
		return path + fileName;
	}
	
	/**
	 * Requests a square crop: aspect 1 by 1 and output 400 by 400 pixels, returned in the intent
	 * extras; the result arrives in onActivityResult as PHOTORESULT.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, PHOTORESULT);
	}
	/**
	 * Starts the upload only when an active network is connected; without one nothing happens and
	 * no toast is shown.
	 */
	private void uploadImg(String imgPath) {
		
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			imgUploadTask = new UploadBackgroundTask();
			// Only the first slot is read by doInBackground; the second stays empty.
			String[] imgInfo = { "", "" };
			imgInfo[0] = imgPath;
			// Above API level 10 the task runs on the shared thread pool so it can run alongside
			// other AsyncTasks.
			if (Build.VERSION.SDK_INT > 10)
				imgUploadTask.executeOnExecutor(UploadBackgroundTask.THREAD_POOL_EXECUTOR, imgInfo);
			else
				imgUploadTask.execute(imgInfo);
		}
	}
	/**
	 * Runs on the main thread; a positive "msgCount" extra shows the number on msgBadge and also
	 * shows menuBadge, while zero or below hides both.
	 */
	public class MsgReminderReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			isMsgCome = true;
			msgCount = intent.getExtras().getInt("msgCount");
			if(msgCount > 0) {
				msgBadge.setText(msgCount.toString());
				msgBadge.show();
				menuBadge.show();
			}
			else {
				msgBadge.hide();
				menuBadge.hide();
			}
		}
	}
	/**
	 * Posts the saved image; the success flag set on the worker thread is read in onPostExecute to
	 * pick the toast.
	 */
	private class UploadBackgroundTask extends AsyncTask<String, String, String> {
		private boolean success = false;

		private HttpClient httpClient = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}

		@Override
		protected String doInBackground(String... params) {

			String returnStrUpload = "";
			// The client is built a second time with the first one's connection manager so the 10
			// second connect and 60 second read timeouts take effect.
			httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000); // 设置连接超时
			HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000); // 设置读取超时

			httpClient = new DefaultHttpClient(httpClient.getConnectionManager(),
					httpParams);

			String imgPath = params[0];

			try {
				HttpPost postUpload2 = new HttpPost(backGroundLoadApiUrl);
				File imgFile = new File(imgPath);

				MultipartEntity mpEntity = new MultipartEntity(); // 文件传输
				// The multipart form carries three parts: the user name and password as UTF-8 text
				// and the image file as image/jpeg.
				ContentBody cbUserName = new StringBody(ARUtils.username,
						Charset.forName("UTF-8"));

				ContentBody cbPassWord = new StringBody(ARUtils.password,
						Charset.forName("UTF-8"));

				ContentBody cbImgFile = new FileBody(imgFile, "image/jpeg");

				int index = imgPath.lastIndexOf("/");
				imgPath.substring(index + 1);

				mpEntity.addPart("userName", cbUserName);
				mpEntity.addPart("passWord", cbPassWord);
				mpEntity.addPart("imageFile", cbImgFile);

				postUpload2.setEntity(mpEntity);
				HttpResponse response = httpClient.execute(postUpload2);
				// Success needs both HTTP 200 and a JSON "status" equal to "upload_success",
				// ignoring case; anything else, including any exception, leaves success false.
				if (response.getStatusLine().getStatusCode() == 200) {
					returnStrUpload = EntityUtils.toString(response.getEntity());
					JSONObject uploadJsonObject;
					uploadJsonObject = new JSONObject(returnStrUpload);
					if (uploadJsonObject.getString("status").equalsIgnoreCase(
							"upload_success"))
						success = true;
				} else {
					Log.i(ARUtils.TAG, "network return code " + response.getStatusLine().getStatusCode());
				}

			} catch (ClientProtocolException e) {
				Log.i(ARUtils.TAG, e.toString());
			} catch (IOException e) {
				Log.i(ARUtils.TAG, e.toString());
			} catch (Exception e) {
				Log.e(ARUtils.TAG, e.toString());
			}
			// The result string is not used; onPostExecute decides only from the success field.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (success) {
				Toast.makeText(getBaseContext(), "头像设置成功！", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), "图片上传失败，请稍后重试！",
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			httpClient.getConnectionManager().shutdown();
			Toast.makeText(getBaseContext(), "您已经取消上传！",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Debug log of the main and content layout sizes; called from onCreate, before the first
	 * layout pass, it usually logs zeros.
	 */
	private void logLayoutHW(String logPos){
		int h = linearContent.getHeight();
		int w = linearContent.getWidth();
		int h1 = linearMain.getHeight();
		int w1 = linearMain.getWidth();
		Log.d(logPos, "linearMain: w"+w1+",h"+h1+", linearCntent: w"+w+",h"+h);
	}
	protected void onResume() {
		super.onResume();
		logLayoutHW("OnResume:");
		// Reapplies the right edge on every resume, the same as onCreate does.
		linearMain.setRight(ARUtils.displayWidth);	
		
		// When logged in, the message reminder service is started on every resume and the
		// portrait, name and background are refreshed.
		if(ARUtils.isLogin){
			
			Intent intent1 = new Intent(this, MsgReminderService.class);
			startService(intent1); //监测消息提醒服务
			
			head_icon.setImageBitmap(ARUtils.fetchPortrait());
			userHeadImgButton.setImageBitmap(ARUtils.fetchPortrait());
			txtV_user_Name.setText(ARUtils.username);
			
			if(imgexist){
			    Bitmap smallBitmap = ARUtils.loadBitmapFile(backgroundImgPath,48,48);
			    backGroundImg.setImageBitmap(smallBitmap);
			}else{
	    		Bitmap inDrawable = BitmapFactory.decodeResource(this.getResources(), R.drawable.slide_top_bg,null);
	    		backGroundImg.setImageBitmap(inDrawable);
			}
			
		}
		else {
	    	    // Logged out, the grey placeholder is decoded twice, one bitmap per view, and the
	    	    // name shows as not logged in.
	    	    Resources res = this.getResources(); 
	    		Bitmap inDrawable = BitmapFactory.decodeResource(res, R.drawable.user_img_grey,null); 
	    		Bitmap inDrawable1 = BitmapFactory.decodeResource(res, R.drawable.user_img_grey,null); 
				head_icon.setImageBitmap(inDrawable);
				userHeadImgButton.setImageBitmap(inDrawable1);
				txtV_user_Name.setText("未登录");			
		}
	}
	/**
	 * Toggles the side menu: it slides back when open and slides in when closed.
	 */
	private void flipScrollLayout(){
		leftMenuLayout.setVisibility(View.VISIBLE);

		if (slideMenuView.isLeftLayoutVisible()) {
			slideMenuView.scrollToRightLayout();
		} else {
			slideMenuView.scrollToLeftLayout();
		}
	}
	/**
	 * Static flags for the press-back-twice-to-exit rule, shared by every instance of this
	 * activity.
	 */
	private static Boolean isExit = false;
	private static Boolean hasTask = false;
	Timer tExit = new Timer(); 
	TimerTask exitTimeTask = new TimerTask() {  
        @Override  
        public void run() {  
        	isExit = false; // 取消退出
        	hasTask = true;
        }  
    }; 

	/**
	 * The first press sets isExit and shows a toast; a second press before the timer clears isExit
	 * stops the scroll view's task and leaves the screen.
	 */
	@Override
	public void onBackPressed() {	
	    
	    if (isExit == false){
	      isExit = true; // 准备退出
	      Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
	      // A TimerTask can be scheduled only once, so the task is scheduled only while hasTask is
	      // false, and hasTask becomes true when the task runs.
	      if (hasTask == false) {
	        tExit.schedule(exitTimeTask, 2000);
	      }
	    } else {
	      scrollView.terminateAsyncTask();
	      super.onBackPressed(); // 退出应用
	    }
	  }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(msgReminderReceiver);
		Intent intent1 = new Intent(this, MsgReminderService.class);
		stopService(intent1);
	}
	}
