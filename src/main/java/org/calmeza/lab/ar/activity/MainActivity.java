/*
 * Runs an Android AR screen. It starts the QCAR SDK and the native tracker through a chain of
 * status steps, keeps a splash image up for at least three seconds, then adds the GL and action
 * views and loads the magazine issue's match data, so the native tracker can follow pages and
 * place tags. A capture button takes the current camera frame, saves it as a gray JPEG and matches
 * it online or offline before loading new tracker data. Tag positions and audio service broadcasts
 * reach the views on the main thread through handlers and a receiver. A menu action picks a
 * gallery image, finds the user's location and address, and uploads the image with a description.
 * mShutdownLock keeps QCAR init, tracker data loading and the teardown in onDestroy from
 * overlapping.
 */
package org.calmeza.lab.ar.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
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
import org.calmeza.lab.ar.AudioControlService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.download.DownloadManager;
import org.calmeza.lab.ar.download.MatchManager;
import org.calmeza.lab.ar.model.ARMatchData;
import org.calmeza.lab.ar.view.ARTagLayout;
import org.calmeza.lab.ar.view.ActionView;

/**
 * Almost all screen state lives in fields. mGlView, audioInfo and remainTime are static, so the
 * static PauseGLView and ResumeGLView and the timer task share them with the instance code.
 */
public class MainActivity extends Activity
{
	private static final String TAG = "ar.MainActivity";
    
    /**
     * Steps advanced in order by updateApplicationStatus: INIT_APP, then INIT_QCAR (its task moves
     * on to INIT_TRACKER), INIT_APP_AR, INIT_ARUTILS, INITED, and finally CAMERA_RUNNING from the
     * splash runnable. After that, onPause and onResume switch between CAMERA_STOPPED and
     * CAMERA_RUNNING.
     */
    private static final int APPSTATUS_UNINITED = -1;
    private static final int APPSTATUS_INIT_APP = 0;
    private static final int APPSTATUS_INIT_QCAR = 1;
    private static final int APPSTATUS_INIT_TRACKER = 2;
    private static final int APPSTATUS_INIT_APP_AR = 3;
    private static final int APPSTATUS_INIT_ARUTILS = 4;
    private static final int APPSTATUS_INITED = 5;
    private static final int APPSTATUS_CAMERA_STOPPED = 6;
    private static final int APPSTATUS_CAMERA_RUNNING = 7;
    
    
    /**
     * Base names passed to System.loadLibrary, which maps each one to lib<name>.so (for example
     * libQCAR.so) in the app's native library directory.
     */
    private static final String NATIVE_LIB_BD_LOCATION = "locSDK3";
    private static final String NATIVE_LIB_QCAR = "QCAR";
    private static final String NATIVE_LIB_AR = "AR";
    
    
    /**
     * Minimum splash time in milliseconds, counted from mSplashScreenStartTime in initApplication.
     * If init took 1200 ms, the splash runnable is posted with a 1800 ms delay; if it took 3500
     * ms, the delay is 0.
     */
    private static final long MIN_SPLASH_SCREEN_TIME = 3000;
    
    // Lock to synchronize access to the QCAR SDK related
    // methods during initialization, loading of the tracker
    // data and shutdown in onDestroy()
    private Object mShutdownLock = new Object();
    
    // QCAR initialization flags:
    private int mQCARFlags = 0;
    
    // The current application status:
    private int mAppStatus = APPSTATUS_UNINITED;
    
    // The async tasks to initialize the QCAR SDK:
    private InitQCARTask mInitQCARTask;
    
  //The async task to initialize the ARUtils:
    private InitARUtilsTask mInitARUtilsTask;
    
    // The renderer for the GLSurface View
    private MainRenderer mRenderer;
    
    /**
     * Screen size in pixels. storeScreenDimensions refreshes it at start and on every
     * configuration change, and initApplicationNative receives it.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    
    /**
     * Kept as fields so onDestroy can remove a pending splash runnable before it touches views or
     * starts the camera on a destroyed activity.
     */
    private Handler mSplashScreenHandler;
    private Runnable mSplashScreenRunnable;
    private long mSplashScreenStartTime = 0;
    
    // Whether the camera flash should be on
    private boolean mFlash = false;
    /**
     * Set to portrait in initApplication. saveARPhotoImg reads it to decide whether the landscape
     * camera frame must be rotated.
     */
    private int screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    
    private FrameLayout frameLayout;
    private ARTagLayout tagLayout;
    /**
     * Remaining audio play time in milliseconds. Status 2 broadcasts set it, and each run of
     * timingTask lowers it by 1000.
     */
    private static int remainTime = 0;

    // Our OpenGL view:
    private static QCARSampleGLView mGlView;

    /**
     * Used for short feedback pulses: 100 ms when the upload is pressed too early, 200 ms when a
     * match succeeds.
     */
    private Vibrator vibrator = null;// 震动
    
  //the main point--AR
    private ActionView actionView;
    
    // The captured camera frame used for matching:
    private Bitmap arPhotoImg = null;
    
    private SharedPreferences sharedPreference = null;
    
    // The data download thread
    private PostDataTask postDataTask;
    
    // The data download thread
    private LoadDataTask loadingTask;
    
    // The data necessary when play audio 
    private static ArrayList<String> audioInfo = null;
    
    // The button to capture a photo for matching
    private ImageButton cameraButton = null;
    
    // the button to control the audio
    private ImageButton audioCtrlBtn = null;

    private ImageView imageviewHint = null;
    
    private ImageView mSplashScreenView = null;
    
    private LinearLayout titleLayout = null;
    
  //the layout to control the audio player
    private LinearLayout audioCtrlLayout = null;
    
    private TextView audioNameTxt = null;
  //the remaining play time showed in screen
    private TextView audioPlayingTxt = null;
    
    //count down timer
    private Timer timer = null;
    
    // Progress dialog shown while loading, matching and uploading:
    private ProgressDialog dlProcessDialog = null;
    
    /**
     * Registered in onResume and unregistered in onPause, so audio updates reach the views only
     * while the activity is in the foreground.
     */
    private AudioControlReceiver mAudioControlReceiver = null;
    
    
    
    // 按下相机拍摄按钮时
    private View.OnClickListener cameraButtonClick = new View.OnClickListener()
    {
        // The capture is handed to photoHandler, which was created on the main thread, so the work
        // runs there after this click returns. The message code 0 is not read by the handler.
        public void onClick(View v)
        {
        	photoHandler.sendEmptyMessage(0);
        }
    };

    // 要识别杂志的拼音
    private String magznNamePINYIN = "yysh";
    // 要识别杂志的期号
    private Integer serialNO = 8;
    
    // the click listener of audioCtrlBtn
    private View.OnClickListener audioCtrlBtnClick = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	// ask the audio service to handle the current audio
        	Intent intent = new Intent(MainActivity.this, AudioControlService.class);
	    	// The whole list is sent. "HANDLE" asks the service to act on the current audio;
	    	// tagHandler sends "DESTROY" instead when the tracked page changes.
	    	intent.putStringArrayListExtra("audioInfo", audioInfo);
			intent.putExtra("schedule", "HANDLE");
	    	startService(intent);
        }
    };
    
	// 拍摄照片并发送到服务器匹配
	private Handler photoHandler = new Handler()
	{
		// Clears the old tags, makes sure the frame bitmap exists, and has native code copy the
		// current camera frame into it. Matching starts only when that copy succeeds and there is
		// a connection or ARUtils.IsOffline is set.
		@Override
		public void handleMessage(Message msg)
		{
    		tagLayout.removeAllTagObjects();
    		// Allocates nothing itself when the bitmap is missing. It only asks native code for
    		// the frame size, and the bitmap is created through initARPhotoImg.
    		createARPhotoImg();
    		boolean ok = setARPhotoImgPixelsNative(arPhotoImg);
    		if(ok)
        	{
                ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connManager.getActiveNetworkInfo();
                // && binds tighter than ||, so this reads as (active network and connected) or
                // offline mode. Offline mode proceeds even with no network.
                if (info != null&& info.isConnected()  || ARUtils.IsOffline)
                {
                	if (mGlView != null)
                	{
        				// Rendering is paused during matching. PostDataTask resumes it in
        				// onPostExecute or onCancelled.
        				mGlView.onPause();
        			}
                	
                	String imgPath = saveARPhotoImg();
                	postDataTask=new PostDataTask();
                	// On API 11 and later a plain execute runs AsyncTasks one at a time, so the
                	// thread pool lets matching run alongside other tasks. Older versions already
                	// run execute in parallel.
                	if (Build.VERSION.SDK_INT > 10)
        	    	{
        				postDataTask.executeOnExecutor(PostDataTask.THREAD_POOL_EXECUTOR, imgPath);	
        	    	} 
                	else
        			{
        				postDataTask.execute(imgPath);
        			}
                }
                else
                {
                	// Without a network (and outside offline mode) nothing is captured or sent.
                	// The GL view stays running.
                	Toast.makeText(MainActivity.this, "没有网络连接，请联网后重试...", Toast.LENGTH_SHORT).show();
                }
        	}
		}
	};
	
	// the timingHandler,used to refresh the count down timer
	private final Handler timingHandler = new Handler()
    {
		// Runs on the main thread for each tick posted by timingTask. A remain of 89000 ms shows
		// as 01:29.
		public void handleMessage(Message msg)
		{
			int millis = msg.getData().getInt("remain");
			audioPlayingTxt.setText(secondsToDuration(millis));
		}
	};

	// the tagHandler, used to update the position of the tag or disappear the tag
	private Handler tagHandler = new Handler()
	{
		// Messages come from updateARTagPositon and disappearARTag, which may be called off the
		// main thread, so all view changes happen here. Type 1 carries a new position and page
		// name; type 0 means the target was lost.
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			int type = bundle.getInt("type");
			if (type == 1)
			{
				float[] pos = bundle.getFloatArray("pos");
				String page = bundle.getString("page");
				tagLayout.updateTagPostion(pos, page);
				// The focus hint is hidden only once the renderer is in tracking mode, which a
				// successful load or match turns on.
				if (mRenderer.isTrack())
					imageviewHint.setVisibility(View.GONE);
				
				// Index 3 of audioInfo is compared with the tracked page name. When a different
				// page is tracked while the audio panel is visible, the panel is hidden, the
				// service is told to DESTROY, and the countdown timer is stopped.
				if (audioCtrlLayout.getVisibility() == View.VISIBLE && audioInfo != null)
				{
					if (!page.equalsIgnoreCase(audioInfo.get(3)))
					{
						audioCtrlLayout.setVisibility(View.GONE);
						Intent intent = new Intent(MainActivity.this, AudioControlService.class);
						intent.putExtra("schedule", "DESTROY");
						startService(intent);
						if (timer != null)
						{
							timer.cancel();
							timer.purge();
						}
					}
				}
			}
			else if (type == 0)
			{
				// On loss the tags are hidden (not removed) so the next type 1 message can show
				// them again. In tracking mode the hint switches to the scan image.
				tagLayout.setVisibility(View.INVISIBLE);
				
				if (mRenderer.isTrack())
				{
					imageviewHint.setImageResource(R.drawable.scan_image);
					imageviewHint.setPadding(0, 0, 0, 50);
					imageviewHint.setScaleType(ImageView.ScaleType.CENTER);
					imageviewHint.setVisibility(View.VISIBLE);
				}
					
			}
		}
	};
	
//============up is for AR, down is for upload image to server==============	
    // the dialog box show after choose one image from SD
    private AlertDialog imgDes = null;
    // the edit text shown in the dialog box for user to input image description
    private EditText imgDesEdit = null;
    // the button to upload tag ,in the dialog box
    private Button uploadConfirmBtn = null;
  //the text showing the location in the dialog box
    private TextView positionTxt = null;
    // the code of the result from system gallery
    private static final int REQ_CODE_SYS_FILE_CHOOSE = 111;
    // path to the taken image
    private String imgSharePath = "";
    // store image description
    private String imgDescriptionStr = "";
    // async task to upload the image
    private UploadImgTask imgUploadTask = null;
    // async task used to fetch the address according to longtitude and latitude
    private GetAddressTask fetchAddressTask = null;
    
    
	// 退出跟踪对话框监听器
	private DialogInterface.OnClickListener exitTrackListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface diaInterface, int which)
		{
			switch (which)
			{
			// 确定按钮
			case DialogInterface.BUTTON_POSITIVE:
				// The positive button finishes the activity in either tracking state. The negative
				// button matches no case, so it only closes the dialog.
				if (mRenderer.isTrack())
					finish();
				else
					finish();
				break;
			}
		}
	};

	// 向服务器上传图片按钮监听器
	private View.OnClickListener uploadBtnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Acts only while a description dialog is open and an address lookup was started.
			// fetchAddressTask is null when fetchAddress found no network, and then this click
			// does nothing.
			if (imgDesEdit != null && fetchAddressTask!= null)
			{
				//waiting the task to complete
				if(fetchAddressTask.complete)
				{
					// Clearing imgDesEdit and fetchAddressTask after uploading means a later click
					// has no effect until a new image is chosen.
					imgDescriptionStr  = imgDesEdit.getText().toString();
					uploadImg(imgSharePath, imgDescriptionStr);
					imgDesEdit = null;
					fetchAddressTask = null;
					imgDes.dismiss();
				}
				else
				{
					// The address lookup is still running: the user is told to wait and a 100 ms
					// vibration is given, and the dialog stays open.
					Toast.makeText(getBaseContext(), "请等待定位结束!", Toast.LENGTH_SHORT).show();
					if (vibrator != null)
						vibrator.vibrate(100);
				}
				
			}
		}
	};
	
	// image button to record if upload position
	private ImageButton locationTagBtn = null;
	/**
	 * Starts true and stays in the field between dialogs. UploadImgTask reads it on its background
	 * thread to decide whether the address text is sent.
	 */
	private boolean uploadPosition = true;
	private View.OnClickListener positionBtnListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Flips the flag and updates the icon so it matches the new value.
			uploadPosition = !uploadPosition;
			if(uploadPosition)
				locationTagBtn.setImageResource(R.drawable.position_yes);
			else
				locationTagBtn.setImageResource(R.drawable.position_no);
		}
	};
	
	/**
	 * Handles the "enable GPS?" dialog. Each path ends in startPositioning, either directly or
	 * after the settings screen returns through onActivityResult.
	 */
	private DialogInterface.OnClickListener toggleGPSListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface diaInterface, int which)
		{
			switch (which)
			{
			// "Yes" button
			case DialogInterface.BUTTON_POSITIVE:
				// target intent and action
				Intent intent = new Intent();
				// Opens the system location settings by action string. The result comes back as
				// RESULT_TOGGLE_GPS.
				intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try
				{
					startActivityForResult(intent, RESULT_TOGGLE_GPS);
				}
				catch (ActivityNotFoundException e)
				{
					// To support some weird devices
					Toast.makeText(getBaseContext(),"未找到GPS设置界面！", Toast.LENGTH_SHORT).show();
					// When no settings screen exists, positioning starts anyway with whatever
					// providers are enabled.
					startPositioning();
				}
				break;
			// "No" button
			case DialogInterface.BUTTON_NEGATIVE:
				startPositioning();
				break;
			}
		}
	};

	// request code for the system GPS settings screen
	private static final int RESULT_TOGGLE_GPS = 112;
	// the address string of the user's location
	private String userLocationStr = "";
	// position client
	private LocationClient mLocClient = null;
	// position listener
	private MyLocListener mLocListener = new MyLocListener();

	/**
	 * Gets fixes from the location client started in startPositioning. A null location is ignored
	 * and the client keeps running.
	 */
	private class MyLocListener implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			if (location != null)
			{
				ARUtils.curLongtitude = location.getLongitude();
				ARUtils.curLatitude = location.getLatitude();
				// Stopping after the first fix means each startPositioning call yields one
				// position, and the next call goes through its start branch again.
				mLocClient.stop();
				fetchAddress(ARUtils.curLongtitude, ARUtils.curLatitude);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation)
		{

		}
	}
	
    
    /**
     * Returns true on success and false on UnsatisfiedLinkError or SecurityException. The static
     * block ignores the result, so a failed load is only logged here and shows up later when a
     * native method is called.
     */
    public static boolean loadLibrary(String nLibName)
    {
        try
        {
            System.loadLibrary(nLibName);
            Log.i(TAG, "Native library lib" + nLibName + ".so loaded");
            return true;
        } catch (UnsatisfiedLinkError ulee)
        {
            Log.e(TAG, "The library lib" + nLibName
                + ".so could not be loaded");
            
            ulee.printStackTrace();
        } catch (SecurityException se)
        {
            Log.e(TAG, "The library lib" + nLibName
                + ".so was not allowed to be loaded");
        }
        
        return false;
    }
    
    /**
     * Takes milliseconds and truncates them to whole seconds; hours are dropped. For example
     * 3725000 ms gives 3725 s, (3725 % 3600) / 60 = 2 and 3725 % 60 = 5, so "02:05".
     */
    public String secondsToDuration(int milliseconds)
	{
		int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%02d:%02d", (seconds % 3600) / 60,
				seconds % 60);
	}
    
    /**
     * Wraps the position and trackable name in a type 1 message so tagHandler applies them on the
     * main thread.
     */
    public void updateARTagPositon(float[] pos,String trackableName)
	{
		Message msg = tagHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putFloatArray("pos", pos);
		bundle.putString("page", trackableName);
		bundle.putInt("type", 1);
		msg.setData(bundle);
		tagHandler.sendMessage(msg);
	}

    /**
     * Posts a type 0 message so tagHandler hides the tags on the main thread.
     */
    public void disappearARTag()
    {
    	Message msg = tagHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("type", 0);
		msg.setData(bundle);
		tagHandler.sendMessage(msg);
    }
    
    /**
     * Runs once when the class loads, before any native method of this class can be called. QCAR
     * is loaded first, then AR, then the location library.
     */
    static
    {
        loadLibrary(NATIVE_LIB_QCAR);
        loadLibrary(NATIVE_LIB_AR);
        loadLibrary(NATIVE_LIB_BD_LOCATION);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        // The "img_name" extra must look like "title|X<number>期...". For "Title|第8期" the second
        // part is "第8期", indexQI is 2, and substring(1, 2) gives "8". A missing extra, a missing
        // '|' or a non-number before 期 throws here.
        String coverInfo = this.getIntent().getExtras().getString("img_name");
        String currentMagznName = coverInfo.split("\\|")[0];
        String serialInfo = coverInfo.split("\\|")[1];
        magznNamePINYIN = "yysh";
        int indexQI = serialInfo.indexOf("期");
		serialNO = Integer.parseInt(serialInfo.substring(1,indexQI));
        
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(currentMagznName + "（第"+ serialNO + "期）");

        // Flags are chosen before the init chain starts, because InitQCARTask passes mQCARFlags to
        // QCAR.setInitParameters.
        mQCARFlags = getInitializationFlags();
        
        // Starts the chain right away: initApplication runs now and InitQCARTask is launched.
        // Later steps follow from the tasks' onPostExecute.
        updateApplicationStatus(APPSTATUS_INIT_APP);
        
        frameLayout = (FrameLayout) findViewById(R.id.main_framelayout_mainlayout);
        tagLayout = (ARTagLayout) findViewById(R.id.main_artaglayout_taglayout);
        
        cameraButton = (ImageButton) findViewById(R.id.main_imagebutton_camera);
        cameraButton.setOnClickListener(cameraButtonClick);
        
		imageviewHint = (ImageView) findViewById(R.id.main_imageview_focushint);
		
		titleLayout = (LinearLayout)findViewById(R.id.main_linearlayout_title);
		
		audioCtrlLayout = (LinearLayout)findViewById(R.id.main_linearlayout_audio_ctrl);
		audioCtrlLayout.setVisibility(View.GONE);
		
		audioCtrlBtn = (ImageButton)findViewById(R.id.main_audio_play);
		audioCtrlBtn.setOnClickListener(audioCtrlBtnClick);
		
		audioNameTxt = (TextView)findViewById(R.id.main_textview_audioname);
		audioPlayingTxt = (TextView)findViewById(R.id.main_textview_audioplaying);
		audioNameTxt.setSelected(true);
		
		mSplashScreenView = (ImageView) findViewById(R.id.main_imageview_splashscreen);

		// Back pressed while the dialog is showing goes to the activity's onBackPressed, so a
		// running task is cancelled instead of only hiding the dialog.
		dlProcessDialog = new ProgressDialog(this)
		{
			public void onBackPressed()
			{
				MainActivity.this.onBackPressed();
			}
		};
		// Created once and reused for loading, matching, audio download and upload messages.
		dlProcessDialog.setCanceledOnTouchOutside(false);
		dlProcessDialog.dismiss();
		
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		postDataTask = null;
		
		// Five slots. Index 2 is shown as the audio name, index 3 is compared with the tracked
		// page (starting at "-1", so it matches no page yet), and index 4 holds "HANDLE". Each
		// receiver broadcast replaces the whole list.
		audioInfo = new ArrayList<String>(Arrays.asList(new String[]{"", "", "", "-1", "HANDLE"}));
		mAudioControlReceiver = new AudioControlReceiver();
	    // Uses the application context, and the listener is registered once here. The client is
	    // started only by startPositioning.
	    mLocClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		mLocClient.registerLocationListener(mLocListener); // 注册监听函数
    }

    
    // 音频控制广播，负责接收Service更新的音频控制按钮
	public class AudioControlReceiver extends BroadcastReceiver
	{
		/**
		 * Each broadcast carries a status code and the current audioInfo. The list is stored
		 * before the switch, so every case and tagHandler see the service's latest values.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			//  status: 0 is downloading, 1 is load finished
			// 		   2 is playing, 3 is stop, 4 is download failed
			// 		   5 is no network
			
	        Bundle bundle = intent.getExtras();
	        int status = bundle.getInt("status");
	        audioInfo = bundle.getStringArrayList("audioInfo");
	        
 
	        switch (status)
	        {
				case 0:
					// Status 0 pauses rendering and shows the progress dialog while the audio
					// downloads. Status 1 or 4 resumes rendering.
					PauseGLView();
					dlProcessDialog.setMessage("音频正在下载，请稍候…");
					dlProcessDialog.show();
					audioNameTxt.setText(audioInfo.get(2));
					audioCtrlLayout.setVisibility(View.VISIBLE);
					break;
				case 1:
					ResumeGLView();
					dlProcessDialog.dismiss();
					Toast.makeText(MainActivity.this, "音频下载成功，请点击播放",Toast.LENGTH_SHORT).show();
					break;
				case 2:
					audioNameTxt.setText(audioInfo.get(2));
					// The remaining time arrives in milliseconds. The timer first fires after 1 s
					// and then every second, and each timingTask run takes 1000 off, so 90000
					// shows 01:30 and then 01:29.
					remainTime = intent.getIntExtra("remain", 0);
					audioPlayingTxt.setText(secondsToDuration(remainTime));
					timer = new Timer();
					timer.schedule(new timingTask(), 1000, 1000);
					audioCtrlBtn.setBackgroundResource(R.drawable.stop);
					audioCtrlLayout.setVisibility(View.VISIBLE);
					break;
				case 3:
					int resetTime = intent.getIntExtra("remain", 0);
					if (resetTime != 0)
						audioPlayingTxt.setText(secondsToDuration(resetTime));
					// Status 3 expects an earlier status 2 to have created the timer. A non-zero
					// remain value resets the shown time before the countdown stops.
					timer.cancel();
					timer.purge();
					audioCtrlBtn.setBackgroundResource(R.drawable.video);
					break;
				case 4:
					ResumeGLView();
					Toast.makeText(context, "音频下载失败", Toast.LENGTH_SHORT).show();
					if(dlProcessDialog.isShowing())
						dlProcessDialog.dismiss();
					break;
					case 5:
						Toast.makeText(MainActivity.this, "没有网络连接，请联网后重试...", Toast.LENGTH_SHORT).show();
					break;
			}
	   }
	} 
   
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // QCAR-specific resume operation
        QCAR.onResume();
        
        // Only a camera stopped by onPause is restarted here. During first start-up the status is
        // still in the init steps, and the splash runnable starts the camera instead.
        if (mAppStatus == APPSTATUS_CAMERA_STOPPED)
        {
            updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
            
            // Turn on the flash if the flag is on
            if (mFlash == true)
            {
                boolean result = activateFlash(mFlash);
                Log.i(TAG, "Turning flash " + (mFlash ? "ON" : "OFF") + " "
                    + (result ? "WORKED" : "FAILED") + "!!");
            }
        }
        
        if (mGlView != null)
        {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }
        
        // Broadcasts must use exactly this action string to reach the receiver.
        IntentFilter iF = new IntentFilter("org.bupt.lab.ar.audioControl");  
    	registerReceiver(mAudioControlReceiver, iF); 
    }
    
    @Override
    protected void onPause()
    {
        Log.d(TAG, "ImageTargets::onPause");
        super.onPause();
        
        if (mGlView != null)
        {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }

		// Stops the camera only if it was running, so a pause during init leaves the init status
		// alone.
		if (mAppStatus == APPSTATUS_CAMERA_RUNNING)
        {
            updateApplicationStatus(APPSTATUS_CAMERA_STOPPED);
        }
		
        // QCAR-specific pause operation
        QCAR.onPause();
        
    	// Pairs with the registerReceiver call in onResume.
    	unregisterReceiver(mAudioControlReceiver);
    }
    
    @Override
    protected void onDestroy()
    {
        Log.d(TAG, "ImageTargets::onDestroy");
        super.onDestroy();
        
        // Stops the audio service so playback does not outlive the screen.
        Intent intent = new Intent(this, AudioControlService.class);
        stopService(intent);
        
        // The client may still be waiting for a fix if the activity closes during positioning.
        if (mLocClient != null && mLocClient.isStarted()) 
			mLocClient.stop();
        
        // Cancel potentially running tasks
        if (mSplashScreenHandler != null)
		{
			mSplashScreenHandler.removeCallbacks(mSplashScreenRunnable);
			mSplashScreenRunnable = null;
			mSplashScreenHandler = null;
		}
        
        // Tasks are cancelled before the lock is taken. InitQCARTask checks isCancelled after each
        // init step and leaves its synchronized block, so the teardown below can get the lock.
        if (mInitQCARTask != null
            && mInitQCARTask.getStatus() != InitQCARTask.Status.FINISHED)
        {
            mInitQCARTask.cancel(true);
            mInitQCARTask = null;
        }

        if (mInitARUtilsTask != null
            && mInitARUtilsTask.getStatus() != InitARUtilsTask.Status.FINISHED)
        {
        	mInitARUtilsTask.cancel(true);
        	mInitARUtilsTask = null;
        }
        
        if (postDataTask != null
            && postDataTask.getStatus() != PostDataTask.Status.FINISHED)
        {
            postDataTask.cancel(true);
            postDataTask = null;
        }
        
        // Ensure that all asynchronous operations to initialize QCAR and
        // loading the tracker datasets do not overlap:
        synchronized (mShutdownLock)
        {
            
            // Do application deinitialization in native code
            deinitApplicationNative();
            
            // Runs under mShutdownLock so it cannot interleave with InitQCARTask's init loop or a
            // task's loadTrackerData. Application state is torn down first, then tracker data,
            // then the tracker, and the SDK last.
            destroyTrackerData();
            
            deinitTracker();
            
            // Deinitialize QCAR SDK
            QCAR.deinit();
        }
        
        // Only a hint to the VM; it does not force a collection.
        System.gc();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.share_img, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// share a picture from the gallery, handled in onActivityResult
		if (item.getItemId() == R.id.menu_share_img)
		{
			// Asks a gallery app for one image from external media. The result comes back as
			// REQ_CODE_SYS_FILE_CHOOSE.
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, REQ_CODE_SYS_FILE_CHOOSE);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
		case REQ_CODE_SYS_FILE_CHOOSE:
		{
			if (resultCode == RESULT_OK)
			{
				if (null != intent)
				{
					Uri uri = intent.getData();

					// The "_data" column of the media store holds the file path, which the upload
					// needs as a File.
					String[] filePathColumn =
						{ "_data" };

					Cursor cursor = getContentResolver().query(uri,
							filePathColumn, null, null, null);

					// gallery returns null for unsupported pictures
					if (cursor == null)
					{
						Toast.makeText(getBaseContext(), "您不能上传系统图片！", Toast.LENGTH_SHORT)
								.show();
					}
					else
					{
						// Reads the first row only; a picked URI is expected to give exactly one.
						cursor.moveToFirst();

						int columnIndex = cursor
								.getColumnIndex(filePathColumn[0]);
						imgSharePath = cursor.getString(columnIndex);
						cursor.close();

						// show the chosen image in the dialog with an EditText
						imgDescriptionStr = "";
						// Rendering is paused while the dialog is up. UploadImgTask resumes it
						// when the upload ends or is cancelled.
						PauseGLView();
						LayoutInflater layoutInflater = LayoutInflater
								.from(MainActivity.this);
						View imgDesView = new View(MainActivity.this);
						imgDesView = layoutInflater.inflate(
								R.layout.dialog_img_description, null);
						imgDes = new AlertDialog.Builder(MainActivity.this)
								.create();
						imgDes.setView(imgDesView);
						imgDes.show();
						imgDesEdit = (EditText) imgDesView
								.findViewById(R.id.imgDes);
						positionTxt = (TextView) imgDesView
								.findViewById(R.id.textView_location);
						uploadConfirmBtn = (Button) imgDesView.findViewById(R.id.btn_upload_confirm);
						uploadConfirmBtn.setOnClickListener(uploadBtnListener);
						locationTagBtn = (ImageButton)imgDesView.findViewById(R.id.imageBtn_position);
						locationTagBtn.setOnClickListener(positionBtnListener);
						if(uploadPosition)
							locationTagBtn.setImageResource(R.drawable.position_yes);
						else
							locationTagBtn.setImageResource(R.drawable.position_no);
						
						
						ImageView imgViewPreview = (ImageView) imgDesView
								.findViewById(R.id.imgView_forPreView);
						// The preview is shown inside the dialog.
						Bitmap previewSrc = ARUtils.loadBitmapFile(imgSharePath, 400);
						Drawable drawable = new BitmapDrawable(previewSrc);
						imgViewPreview.setImageDrawable(drawable);
						// 位置服务管理器
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						// Without a location service, or with GPS already on, positioning starts
						// at once. Otherwise the user is asked first, and toggleGPSListener starts
						// positioning after the answer.
						if (locationManager == null)
							startPositioning();
						else if (!locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER))
						{
							AlertDialog setGPS = new AlertDialog.Builder(
									MainActivity.this).create();
							setGPS.setButton("确定", toggleGPSListener);
							setGPS.setButton2("取消", toggleGPSListener);
							setGPS.setTitle("您的设备未开启GPS，现在打开？");
							setGPS.show();
						}
						else
							startPositioning();
					}

				}
			}
		}
			break;
		// Positioning starts whatever the settings screen returned, using the providers that are
		// now enabled.
		case RESULT_TOGGLE_GPS:
			startPositioning();
			if (resultCode == RESULT_OK)
				Toast.makeText(getBaseContext(), "GPS处于关闭状态！", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * A running client is asked for a new fix. Otherwise it is set up with GPS on, full address
	 * details, bd09ll coordinates and no cache, then started, and MyLocListener stops it again
	 * after the fix.
	 */
	private void startPositioning()
	{
		// 如果定位服务未启动，启动之
		if (mLocClient != null && mLocClient.isStarted())
			mLocClient.requestLocation();
		else
		{
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setAddrType("all");
			option.setCoorType("bd09ll");
			option.disableCache(true);
			mLocClient.setLocOption(option);
			mLocClient.start();
		}
	}
	
	/**
	 * Passes the path as params[0] and the description as params[1]. Without a connection no task
	 * is created and no message is shown.
	 */
	private void uploadImg(String imgPath, String imgDes)
    {
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info != null&& info.isConnected())
        {
        	imgUploadTask = new UploadImgTask();
        	String[] imgInfo =
            	{ "", "" };
        	imgInfo[0] = imgPath;
        	imgInfo[1] = imgDes; 
        	if (Build.VERSION.SDK_INT > 10)
	    	{
				imgUploadTask.executeOnExecutor(UploadImgTask.THREAD_POOL_EXECUTOR, imgInfo);	
	    	} 
        	else
			{
				imgUploadTask.execute(imgInfo);
			}     
        }
    }
	
	/**
	 * The task object is made before the network check so uploadBtnListener can tell "lookup
	 * running" from "no lookup". Without a connection it is set back to null, and the upload
	 * button then does nothing.
	 */
	private void fetchAddress(double longtitude, double latitude)
    {
		fetchAddressTask = new GetAddressTask();
        ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        
        if (info != null && info.isConnected())
        {
        	String[] location = { "", "" };
        	location[0] = longtitude+"";
        	location[1] = latitude+"";
        	if (Build.VERSION.SDK_INT > 10)
	    	{
				fetchAddressTask.executeOnExecutor(GetAddressTask.THREAD_POOL_EXECUTOR, location);	
	    	} 
        	else
			{
				fetchAddressTask.execute(location);
			}
        }
        else
        {
        	fetchAddressTask = null;
        }
    }
	
	
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        Log.d(TAG, "ImageTargets::onConfigurationChanged");
        super.onConfigurationChanged(config);
        
        // Screen sizes change with orientation. The projection matrix is recomputed only once QCAR
        // is initialized, because the native call needs it.
        storeScreenDimensions();

        // Set projection matrix if QCAR is already initialized:
        if (QCAR.isInitialized())
            setProjectionMatrix();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Autofocus when the screen is touched
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            autofocus();
        // Every touch is consumed; only ACTION_DOWN triggers a focus attempt.
        return true;
    }
    
    
    
    @Override
	public void onBackPressed()
	{
		// Priority order: a running match is cancelled and the download and match managers are
		// interrupted; otherwise a visible dialog cancels the loading task; otherwise tracking
		// asks for confirmation; otherwise the default back handling runs. In the first two cases
		// the dialog stays up until the task's onCancelled dismisses it.
		if (postDataTask != null
				&& postDataTask.getStatus() == PostDataTask.Status.RUNNING
				&& !postDataTask.isCancelled()) 
		{
			dlProcessDialog.setMessage("正在取消，请稍候...");
			postDataTask.cancel(true);
			ARUtils.GetDownloadManager().interrupt();
			ARUtils.GetMatchManager().interrupt();
		}
		else if(dlProcessDialog.isShowing())
		{
			dlProcessDialog.setMessage("正在取消，请稍候...");
			loadingTask.cancel(true);
		}
		else if(mRenderer != null && mRenderer.isTrack())
		{
			// The exit dialog appears only while tracking. Its buttons go to exitTrackListener.
			AlertDialog isExit = new AlertDialog.Builder(MainActivity.this)
			.create();
			// 设置对话框标题
			isExit.setTitle("系统提示");
			// 设置对话框消息
			isExit.setMessage("确定退出当前跟踪？");
			// 添加选择按钮并注册监听
			isExit.setButton("确定", exitTrackListener);
			isExit.setButton2("取消", exitTrackListener);
			// 显示对话框
			isExit.show();
		}
		else
		{
			super.onBackPressed();
		}
	}
    
    
   
    
    
    /**
     * Native code reports the OpenGL ES version. Version 1 selects QCAR.GL_11 and anything else
     * selects QCAR.GL_20; the starting value 2 is always overwritten.
     */
    private int getInitializationFlags()
    {
        int flags=2;
        if (getOpenGlEsVersionNative() == 1)
        {
            flags = QCAR.GL_11;
        } 
        else
        {
            flags = QCAR.GL_20;
        }
        
        return flags;
    }
    
    
//========run the steps to init the application===============================
    // Update the status of the Vuforia
    private synchronized void updateApplicationStatus(int appStatus)
    {
        // Exit if there is no change in status
        if (mAppStatus == appStatus)
            return;
        
        // Store the new status value
        mAppStatus = appStatus;
        
        // Execute application state-specific actions
        switch (mAppStatus)
        {
        	// Initialize the application:
        	case APPSTATUS_INIT_APP:
            {
	            // This is the first step, so we do not need to check if
	            // we are in a valid state, we just go ahead and init the
	            // application:
	            initApplication();
	            
	            // Continue straight into the next step:
	            updateApplicationStatus(APPSTATUS_INIT_QCAR);
            }
            break;
            
            // The method is synchronized and calls itself to move to the next step. Java monitors
            // are reentrant, so the nested call does not block. Setting the same status twice
            // returns early and does nothing.
            case APPSTATUS_INIT_QCAR:
            {
                try
                {
                	// THREAD_POOL_EXECUTOR is the static AsyncTask pool, so it is shared by every
                	// task and not tied to PostDataTask.
                	mInitQCARTask = new InitQCARTask();
                	if (Build.VERSION.SDK_INT > 10)
            		{
            			mInitQCARTask.executeOnExecutor(PostDataTask.THREAD_POOL_EXECUTOR);	
            		} else
            		{
            			mInitQCARTask.execute();
            		}
                } catch (Exception e)
                {
                    Log.e(TAG, "Initializing QCAR SDK failed");
                }
            }
            break;
            
            case APPSTATUS_INIT_TRACKER:
            {
                // Initialize the ImageTracker:
                if (initTracker() > 0)
                {
                	// Only a positive initTracker result moves on. Any other value leaves the
                	// status at INIT_TRACKER, and no further step runs.
                	updateApplicationStatus(APPSTATUS_INIT_APP_AR);
                }
            }
            break;
            
            case APPSTATUS_INIT_APP_AR:
            {
                // Initialize application elements that require QCAR:
                initApplicationAR();
                
                updateApplicationStatus(APPSTATUS_INIT_ARUTILS);
            }
            break;
            
            case APPSTATUS_INIT_ARUTILS:
            {
                // Initialize application elements that require ARUtils:
                try
                {
                	// Runs with a plain execute, so on API 11 and later it waits behind any other
                	// serially executed AsyncTask.
                	mInitARUtilsTask = new InitARUtilsTask();
                	mInitARUtilsTask.execute();
                } catch (Exception e)
                {
                    Log.e(TAG, "init arutils");
                }
            }
            break;
            
            case APPSTATUS_INITED:
            {
                // Hint to the virtual machine that it would be a good time to
                // run the garbage collector:
                //
                // NOTE: This is only a hint. There is no guarantee that the
                // garbage collector will actually be run.
                System.gc();
                // Tells native code that init is finished, then works out how much longer the
                // splash must stay: 3000 minus the elapsed time, or 0 once 3000 ms have passed.
                onQCARInitializedNative();
                long splashScreenTime = System.currentTimeMillis() - mSplashScreenStartTime;
				long newSplashScreenTime = 0;
				if (splashScreenTime < MIN_SPLASH_SCREEN_TIME)
				{
					newSplashScreenTime = MIN_SPLASH_SCREEN_TIME - splashScreenTime;
				}

				mSplashScreenHandler = new Handler();
				mSplashScreenRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						// Hides the Splash Screen and adds the GL and AR views
						mSplashScreenView.setVisibility(View.INVISIBLE);
						// The renderer is activated before its view is attached. The GL view goes
						// at index 0, under the action view at index 1, both filling the frame.
						mRenderer.mIsActive = true;
						frameLayout.addView(mGlView, 0,
								new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));
						frameLayout.addView(actionView, 1,
								new ViewGroup.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.MATCH_PARENT));
						// The camera starts only after the views are attached. Match data is
						// loaded next, which needs the renderer to enable tracking in
						// LoadDataTask.onPostExecute.
						updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
						startLoadingTask();
					}
				};
				// Posted on a Handler made on the main thread, so the runnable can change views.
				// onDestroy removes it if the activity closes first.
				mSplashScreenHandler.postDelayed(mSplashScreenRunnable, newSplashScreenTime);
            }
            break;
            
            case APPSTATUS_CAMERA_STOPPED:
            {
                // Call the native function to stop the camera
                stopCamera();
            }
            break;
            
            case APPSTATUS_CAMERA_RUNNING:
            {
                // Call the native function to start the camera
                startCamera();
                
                setProjectionMatrix();
            }
            break;
            
            default:
            	throw new RuntimeException("Invalid application state");
        }
    }
    
    /**
     * Loads the fixed issue given by magznNamePINYIN and serialNO. Without a network only a toast
     * is shown and no tracker data is loaded until a capture succeeds.
     */
    private void startLoadingTask()
	{
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        
        // Slot 0 holds the magazine key and slot 1 the issue number as text, for example {"yysh",
        // "8"}.
        String[] paramMagzn = { "", "" };
	        
        paramMagzn[0] = magznNamePINYIN;
        paramMagzn[1] = serialNO.toString();
            
        if (info != null && info.isConnected())
        {
        	// load the magazine's data in the background
		    loadingTask = new LoadDataTask();
			// On API 11 and later the thread pool lets loading run beside other AsyncTasks, as
			// with the other tasks here.
			if (Build.VERSION.SDK_INT > 10)
			{
				loadingTask.executeOnExecutor(LoadDataTask.THREAD_POOL_EXECUTOR,paramMagzn);
			}
			else
			{
				loadingTask.execute(paramMagzn);
			}
		}
        else
		{
			Toast.makeText(this, "没有网络连接，请联网后重试...", Toast.LENGTH_SHORT).show();
		}
	}

    
    /**
     * Reads the current display size in pixels. The values change with rotation, so this also runs
     * in onConfigurationChanged.
     */
    private void storeScreenDimensions()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }
    

    private void initApplication()
    {
    	// The screen is locked to portrait, and native code is told so before any tracking starts.
    	screenOrientation = Configuration.ORIENTATION_PORTRAIT;
    	setRequestedOrientation(screenOrientation);
				
        // Tell native code about the orientation:
        setActivityPortraitMode(screenOrientation == Configuration.ORIENTATION_PORTRAIT);
        
        storeScreenDimensions();
        
        // As long as this window is visible to the user, keep the device's
        // screen turned on and bright:
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The splash timer starts here, so QCAR and ARUtils init time counts toward the 3000 ms
		// minimum.
		mSplashScreenStartTime = System.currentTimeMillis();

    }
    
    
    /**
     * Must run after QCAR and the tracker are initialized: native init gets the screen size, then
     * the GL view is set up with QCAR's alpha need, a 16-bit depth buffer and no stencil.
     */
    private void initApplicationAR()
    {
        // Do application initialization in native code (e.g. registering
        // callbacks, etc.)
        initApplicationNative(mScreenWidth, mScreenHeight);

		int depthSize = 16;
		int stencilSize = 0;
		boolean translucent =QCAR.requiresAlpha();

        mGlView = new QCARSampleGLView(this);
        
        mGlView.init(mQCARFlags, translucent, depthSize, stencilSize);
        mRenderer = new MainRenderer();
        
        actionView = new ActionView(this);
		actionView.setShowPoint(false);
        
        // The renderer gets the action view and this activity before setRenderer, which starts
        // GLSurfaceView's render thread, so both are set by the first frame.
        mRenderer.SetActionView(actionView);
        mRenderer.SetMainActivity(this);
        
        mGlView.setRenderer(mRenderer);
    }
    
    // Creates the bitmap that receives the camera frame (called by native code)
    public void initARPhotoImg(int width, int height)
    {
    	// Called from native code with the camera frame size. Only the first call allocates a
    	// bitmap; later sizes are ignored and the first bitmap is kept.
    	if (arPhotoImg == null)
    	{
    		arPhotoImg = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
    		Log.i(TAG, "Native call initARPhotoImg width:" + width);
    	}
    }
    
    private void createARPhotoImg()
    {
    	if (arPhotoImg == null)
    	{
    		// Through this call, initARPhotoImg receives the frame size and creates the bitmap.
    		setARPhotoImgSizeNative();
    	}
    }
    
    // Saves the captured frame as a gray JPEG and returns its path
    private String saveARPhotoImg()
    {
    	// Returns "" when no frame bitmap exists. PostDataTask then skips matching and returns
    	// null.
    	String name = "";
    	if (arPhotoImg != null)
    	{
    		try
    		{
    			name = ARUtils.CachePhotoDir;
    			// The name has second resolution, and the stream opens with append false, so two
    			// captures within one second write the same file.
    			name = name + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
    			File outFile = new File(name);
    			FileOutputStream out = new FileOutputStream(outFile, false);
    			if (screenOrientation == Configuration.ORIENTATION_PORTRAIT)
    			{
    				// the camera frame is landscape, rotate it for portrait mode
    				Matrix matrix = new Matrix();
    				// The camera frame is landscape. A 90 degree rotation turns a W x H frame into
    				// H x W so the saved image is upright in portrait.
    				matrix.setRotate(90);
    				Bitmap rotatedImg = Bitmap.createBitmap(arPhotoImg, 0, 0, arPhotoImg.getWidth(),
    						arPhotoImg.getHeight(), matrix, false);
    				// Both branches store a gray version at JPEG quality 90; only the rotation
    				// differs.
    				Bitmap grayImg = ARUtils.ConvertRGB2Gray(rotatedImg);
    				grayImg.compress(Bitmap.CompressFormat.JPEG, 90, out);
    			}
    			else
    			{
    				Bitmap grayImg = ARUtils.ConvertRGB2Gray(arPhotoImg);
    				grayImg.compress(Bitmap.CompressFormat.JPEG, 90, out);
    			}
    			out.flush();
    			out.close();
    		}
    		catch (FileNotFoundException e)
    		{
    			Log.i(TAG, e.toString());
    		}
    		catch (IOException e)
    		{
    			Log.i(TAG, e.toString());
    		}
    	}
    	return name;
    }
    

    /**
     * Runs the blocking QCAR.init steps on a worker thread while holding mShutdownLock, then moves
     * the status chain on from the main thread.
     */
    private class InitQCARTask extends AsyncTask<Void, Integer, Boolean>
    {
        // Initialize with invalid value:
        private int mProgressValue = -1;
        
        protected Boolean doInBackground(Void... params)
        {
            // Prevent the onDestroy() method to overlap with initialization:
            synchronized (mShutdownLock)
            {
                QCAR.setInitParameters(MainActivity.this, mQCARFlags);
                
                do
                {
                    // QCAR.init() blocks until an initialization step is
                    // complete, then it proceeds to the next step and reports
                    // progress in percents (0 ... 100%).
                    // If QCAR.init() returns a negative value, it indicates an error.
                    // Initialization is done when progress has reached 100%.
                    mProgressValue = QCAR.init();
                    
                    // Publish the progress value:
                    publishProgress(mProgressValue);
                    
                    // We check whether the task has been canceled in the
                    // meantime (by calling AsyncTask.cancel(true))
                    // and bail out if it has, thus stopping this thread.
                    // This is necessary as the AsyncTask will run to completion
                    // regardless of the status of the component that
                    // started is.
                } while (!isCancelled() && mProgressValue >= 0
                    && mProgressValue < 100);
                
                // Success means the last progress value is positive. The loop ends at 100, on a
                // negative error code, or on cancel. After a cancel AsyncTask calls onCancelled
                // instead of onPostExecute, so the chain does not advance.
                return (mProgressValue > 0);
            }
        }
        
        
        protected void onProgressUpdate(Integer... values)
        {
        }
        
        
        protected void onPostExecute(Boolean result)
        {
            // Done initializing QCAR, proceed to next application
            // initialization status:
            if (result)
            {
                Log.i(TAG, "InitQCARTask::onPostExecute: QCAR initialization "
                    + " successful");
                
                updateApplicationStatus(APPSTATUS_INIT_TRACKER);
            } else
            {
                AlertDialog dialogError = new AlertDialog.Builder(MainActivity.this)
                    .create();
                
                // The only way out of the error dialog is to end the process with exit code 1.
                dialogError.setButton("Close",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            System.exit(1);
                        }
                    });
                
                String logMessage;
                
                // NOTE: Check if initialization failed because the device is
                // not supported. At this point the user should be informed
                // with a message.
                if (mProgressValue == QCAR.INIT_DEVICE_NOT_SUPPORTED)
                {
                    logMessage = "Failed to initialize QCAR because this "
                        + "device is not supported.";
                } else
                {
                    logMessage = "Failed to initialize QCAR.";
                }
                
                Log.e(TAG, "InitQCARTask::onPostExecute: " + logMessage
                    + " Exiting.");
                
                // Show dialog box with error message:
                dialogError.setMessage(logMessage);
                dialogError.show();
            }
        }
    }
    
    /**
     * Runs ARUtils.Init off the main thread, then moves the status to INITED.
     */
    private class InitARUtilsTask extends AsyncTask<Void, Integer, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
        	ARUtils.Init(MainActivity.this,true);
        	return true;
        }

        
        protected void onPostExecute(Boolean result)
        {
        	if(result)
        	{
        		updateApplicationStatus(APPSTATUS_INITED);
        	}
        	else
        	{
                AlertDialog dialogError = new AlertDialog.Builder(MainActivity.this).create();
                dialogError.setButton("Close",
                                  new DialogInterface.OnClickListener()
                {
                      public void onClick(DialogInterface dialog, int which)
                      {
                          System.exit(1);
                      }
                });
                dialogError.setMessage("Failed to init ARUtils.");
                dialogError.show();
        	}
        }
	}

    /**
     * Matches a captured frame, downloads and unzips the matched issue's tracker data, and loads
     * it into the native tracker. Results and progress messages go to the dialog and tag layout on
     * the main thread.
     */
    private class PostDataTask extends AsyncTask<String, String, ARMatchData>
    {
        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();
        	
        	// The dialog shows before any background work, and back presses during it cancel this
        	// task.
        	dlProcessDialog.setMessage("正在匹配中，请稍候...");
        	dlProcessDialog.show();
        }
        
        @Override
        protected ARMatchData doInBackground(String... params)
        {
        	// The path comes from saveARPhotoImg. An empty path skips everything and returns null,
        	// which onPostExecute treats as a network failure.
        	String imgPath = params[0];	        
	        ARMatchData matchData = null;
	      		        
	        // the match thread
	        if(!imgPath.equals(""))
	        {
	        	boolean isTrackDataPrepared = false;
	        	// offline mode uses the bundled match config
	        	if(ARUtils.IsOffline)
	        	{
	        		// Offline mode reads the match from ARUtils.OfflineConfigJSON and sends no
	        		// image. Its data counts as ready without a download.
	        		try
	        		{
	        			matchData = doMatchOffline(imgPath);
	        		} 
	        		catch (Exception e)
	        		{
	        			Log.e(TAG, e.toString());
	        		}
	        		// Progress values are (message, issue number, issue date). onProgressUpdate
	        		// uses the array length to tell these from one-string messages.
	        		publishProgress("匹配成功，正在下载数据...",matchData.getNo(),matchData.getIssueDate());
	        		isTrackDataPrepared = true;
	        	}
	        	else
	        	{
	        		matchData = doMatchOnline(imgPath);
	        		// Reads the activity's postDataTask field, which holds this task unless a
	        		// newer capture replaced it. A null match skips the download and returns null.
	        		if (!postDataTask.isCancelled() && matchData != null)
		    		{
		            	// A name ending in "NotFound" marks an image with no matching issue, so
		            	// nothing is downloaded.
		            	if(!matchData.getName().endsWith("NotFound"))
		            	{
		            		publishProgress("匹配成功，正在下载数据...",matchData.getNo(),matchData.getIssueDate());
	
		        	        DownloadManager dm = ARUtils.GetDownloadManager();
		        	        try
		        	        {
		        	        	// A download exception clears matchData, so onPostExecute shows
		        	        	// the network toast and resets the hint.
		        	        	isTrackDataPrepared = dm.downloadMatchData(matchData);
		        	        } 
		        	        catch (Exception e)
		        	        {
		        	        	isTrackDataPrepared = false;
		        	            publishProgress("下载失败");
		        	            Log.e(TAG, e.toString());
		        	            matchData = null;
		        	        }
		            	}
		            	else
		            	{
		            		publishProgress("无该期数据");
		            		isTrackDataPrepared = false;
		            	}
		    		}
	        	}
	
	        	// Online data is unzipped with true and offline data with false. The tracker load
	        	// holds mShutdownLock so it cannot overlap the native teardown in onDestroy.
	        	if (!postDataTask.isCancelled() && isTrackDataPrepared)
	        	{
		        	if(ARUtils.IsOffline)
		        		matchData.UnZipTrackData(false);
		        	else
		        		matchData.UnZipTrackData(true);
		        	
		        	synchronized (mShutdownLock)
	                {
		        		loadTrackerData(matchData.getTrackDataPath());
	                }
	        	}
	        }
	        
            return matchData;
        }
        
        
		@Override
		protected void onProgressUpdate(String... values)
		{
			// values[0] is always the message. The title bar is filled only for three-value
			// updates whose issue number is not "NotFound".
			dlProcessDialog.setMessage(values[0]);
			if (values.length > 1 && !values[1].equalsIgnoreCase("NotFound"))
			{
				imageviewHint.setVisibility(View.GONE);
				String No = values[1];
				String issueDate = values[2];
				TextView namefield = (TextView) MainActivity.this
						.findViewById(R.id.main_textview_nameplate);
				namefield.setText("第" + No + "期");
				TextView datefield = (TextView) MainActivity.this
						.findViewById(R.id.main_textview_date);
				datefield.setText(issueDate);
				titleLayout.setVisibility(View.VISIBLE);
			}
			super.onProgressUpdate(values);
		}

        @Override
        protected void onPostExecute(ARMatchData result)
        {
            // The dialog is dismissed and rendering resumed whatever the result.
            super.onPostExecute(result);
        	dlProcessDialog.dismiss();
        	if(mGlView != null)
    			mGlView.onResume();
        	if(result != null)
        	{
        		// On a match: a 200 ms vibration, the scan hint, new tags, and the tag positions
        		// handed to the renderer before tracking is turned on.
        		if(!result.getName().equalsIgnoreCase("NotFound"))
            	{
            		vibrator.vibrate(200);
            		imageviewHint.setImageResource(R.drawable.scan_image);
            		imageviewHint.setPadding(0, 0, 0, 50);
            		imageviewHint.setScaleType(ImageView.ScaleType.CENTER);
            		imageviewHint.setVisibility(View.VISIBLE);
            		tagLayout.addTagObjects(result);
            		mRenderer.setTrackPoint(tagLayout.getTagPositons());
            		mRenderer.setTrack(true);
            	}
            	else
            	{
                	Toast.makeText(MainActivity.this, "无该期数据", Toast.LENGTH_SHORT).show();
                }
        	}
        	else
        	{
        		// A null result covers an empty path, a failed match request and a failed
        		// download. The hint goes back to the capture brackets, and the audio and title
        		// panels are hidden.
        		Toast.makeText(MainActivity.this, "由于网络原因，数据下载被中断，请重新识别后继续下载...", Toast.LENGTH_SHORT).show();
        		// after download data error, resume the capturing
        		imageviewHint.setImageResource(R.drawable.vision_brackets);
        		imageviewHint.setScaleType(ImageView.ScaleType.FIT_XY);
        		imageviewHint.setVisibility(View.VISIBLE);
        		audioCtrlLayout.setVisibility(View.GONE);
        		titleLayout.setVisibility(View.GONE);
        	}
        	    
        }
        
        @Override
	    protected void onCancelled()
	    {
	        // Runs after cancel(true) from onBackPressed instead of onPostExecute. It undoes the
	        // dialog and title changes and resumes the paused GL view.
	        super.onCancelled();
	        dlProcessDialog.dismiss();
	        titleLayout.setVisibility(View.GONE);
	        imageviewHint.setVisibility(View.VISIBLE);
	        
	        if(mGlView != null)
    			mGlView.onResume();
	    }
        
        /**
         * Sends the saved image to the match manager and returns whatever it gives, which may be
         * null.
         */
        private ARMatchData doMatchOnline(String imgPath)
        {
        	MatchManager mm = ARUtils.GetMatchManager();
        	ARMatchData matchData = mm.match(imgPath);
            return matchData;
        }
   
        
               
        private ARMatchData doMatchOffline(String imgPath)
        {
        	// Offline matching does not look at the image; it always returns the bundled config.
        	ARMatchData matchData = ARMatchData.fromJSONString(ARUtils.OfflineConfigJSON, false);
        	return matchData;
        }

	}
	
    /**
     * Loads the issue chosen in onCreate when tracking first starts. It works like PostDataTask,
     * except the match JSON comes from a local cache or a config download instead of an image
     * match.
     */
    private class LoadDataTask extends AsyncTask<String, String, ARMatchData>
    {
        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();
        	
        	// show the loading progress dialog
        	dlProcessDialog.setMessage("影映生活第"+String.valueOf(serialNO)+"期数据努力加载中...");
        	// Shows the issue number in the loading message. Back presses while it is shown cancel
        	// this task.
        	dlProcessDialog.show();
        }
        
        @Override
        protected ARMatchData doInBackground(String... params)
        {	        
	        // The task ignores its params and reads magznNamePINYIN and serialNO from the
	        // activity.
	        ARMatchData matchData = null;
	        
	        boolean isTrackDataPrepared = false;

	        // use the cached match data if present
	        SharedPreferences sharedprefMatchData = getSharedPreferences("match_data_list", MODE_PRIVATE);
        	// Cached JSON is keyed by magazine and issue, for example "yysh_8", in the
        	// "match_data_list" preferences. A cache hit skips the network request.
        	String content = sharedprefMatchData.getString(magznNamePINYIN+"_"+ serialNO, "");

        	if (!content.equalsIgnoreCase("")) 
        	{
        		matchData = ARMatchData.fromJSONString(content, true);
			} 
        	else
        	{
        		try
        		{
        			HttpClient httpClient = new DefaultHttpClient();
        			
        			HttpParams httpParams = httpClient.getParams();
        			// 10 s to connect and 60 s between data packets. The second client reuses the
        			// first one's connection manager with the updated params; UploadImgTask and
        			// GetAddressTask do the same.
        			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        			HttpConnectionParams.setSoTimeout(httpParams, 60000);
					httpClient = new DefaultHttpClient(httpClient.getConnectionManager(),httpParams);
					
        			// The config file is named with the same magazine_issue key as the cache
        			// entry.
        			HttpGet getConfig = new HttpGet("http://magazine-data.example/static/config/"+ magznNamePINYIN+"_"+ String.valueOf(serialNO)+".json");
        			HttpResponse response = httpClient.execute(getConfig);
        			if (response.getStatusLine().getStatusCode() == 200)
                    {
        				//获取匹配JSON
                        String returnStr=EntityUtils.toString(response.getEntity());
                        // Only a 200 response is stored, so a failed fetch is tried again on the
                        // next load. Nothing in this class clears an entry once it is stored.
                        sharedprefMatchData.edit()
              				.putString(magznNamePINYIN+"_"+serialNO, returnStr).commit();
                        matchData = ARMatchData.fromJSONString(returnStr, true);
                        
                    }
        			else
                    {
                    	Log.i(ARUtils.TAG, "network return code "+response.getStatusLine().getStatusCode());
                    }
        		}
        		catch (ClientProtocolException e)
                {
        			Log.i(ARUtils.TAG,e.toString());
                } 
                catch (IOException e) 
                {
                	Log.i(ARUtils.TAG,e.toString());
                }
                catch (Exception e) 
                {
                	Log.e(ARUtils.TAG,e.toString());
                }
        	}
        	
        	
        	// Any fetch failure leaves matchData null, and onPostExecute then shows the network
        	// toast.
        	if (!loadingTask.isCancelled() && matchData != null)
    		{
            	if(!matchData.getName().endsWith("NotFound"))
            	{
            		publishProgress("正在下载多媒体数据...",matchData.getNo(),matchData.getIssueDate());

        	        DownloadManager dm = ARUtils.GetDownloadManager();
        	        try
        	        {
        	        	// A download exception clears matchData, so the unzip and tracker load
        	        	// below are skipped.
        	        	isTrackDataPrepared = dm.downloadMatchData(matchData);
        	        	Log.i("asynctask:","DL_complete");
        	        } 
        	        catch (Exception e)
        	        {
        	        	isTrackDataPrepared = false;
        	            publishProgress("多媒体数据下载失败");
        	            Log.e(TAG, e.toString());
        	            matchData = null;
        	        }
            	}
            	else
            	{
            		publishProgress("无该期数据");
            		isTrackDataPrepared = false;
            	}
    		}

        	// Mirrors PostDataTask: unzip by mode, then load tracker data under mShutdownLock.
        	if (!loadingTask.isCancelled() && isTrackDataPrepared)
	        {
	        	if(ARUtils.IsOffline)
	        		matchData.UnZipTrackData(false);
	        	else
	        		matchData.UnZipTrackData(true);
	        	
	        	synchronized (mShutdownLock)
                {
	        		loadTrackerData(matchData.getTrackDataPath());
                }
	        }
	        
            return matchData;
        }
        
        
		@Override
		protected void onProgressUpdate(String... values)
		{
			// Same progress format as PostDataTask: one message, or message, issue number and
			// issue date.
			dlProcessDialog.setMessage(values[0]);
			if (values.length > 1 && !values[1].equalsIgnoreCase("NotFound"))
			{
				imageviewHint.setVisibility(View.GONE);
				String No = values[1];
				String issueDate = values[2];
				TextView namefield = (TextView) MainActivity.this
						.findViewById(R.id.main_textview_nameplate);
				namefield.setText("第" + No + "期");
				TextView datefield = (TextView) MainActivity.this
						.findViewById(R.id.main_textview_date);
				datefield.setText(issueDate);
				titleLayout.setVisibility(View.VISIBLE);
			}
			super.onProgressUpdate(values);
		}

        @Override
        protected void onPostExecute(ARMatchData result)
        {
            super.onPostExecute(result);
        	dlProcessDialog.dismiss();
        	if(isCancelled())
        	{
        		Toast.makeText(MainActivity.this, "您已取消任务……", Toast.LENGTH_SHORT).show();
        	}
        	else if(result != null)
        	{
        		if(!result.getName().equalsIgnoreCase("NotFound"))
            	{
            		vibrator.vibrate(200);
            		imageviewHint.setImageResource(R.drawable.scan_image);
            		imageviewHint.setPadding(0, 0, 0, 50);
            		imageviewHint.setScaleType(ImageView.ScaleType.CENTER);
            		imageviewHint.setVisibility(View.VISIBLE);
            		tagLayout.addTagObjects(result);
            		mRenderer.setTrackPoint(tagLayout.getTagPositons());
            		mRenderer.setTrack(true);
            	}
            	else
            	{
                	Toast.makeText(MainActivity.this, "无该期数据", Toast.LENGTH_SHORT).show();
                }
        	}
        	else
        	{
        		// Null covers a failed config fetch and a failed media download.
        		Toast.makeText(MainActivity.this, "网络不给力，请稍后再试...", Toast.LENGTH_SHORT).show();
        	}
        	    
        }
        
        @Override
	    protected void onCancelled()
	    {
	        // Undoes the dialog and title changes after a back-press cancel and resumes rendering.
	        super.onCancelled();
	        dlProcessDialog.dismiss();
	        titleLayout.setVisibility(View.GONE);
	        imageviewHint.setVisibility(View.VISIBLE);
	        
	        if(mGlView != null)
    			mGlView.onResume();
	    }
        
	}
	
	/**
	 * Turns coordinates into an address string. complete tells uploadBtnListener the lookup has
	 * ended, and it is set in onPostExecute whether or not an address was found.
	 */
	private class GetAddressTask extends AsyncTask<String, String, String>
	{
		private HttpClient httpClient = null;
		private String addressToShow = "";
		public boolean complete = false;

		/**
		 * Pulls the formatted_address value out of the raw JSON by text search. For
		 * "formatted_address":"X Road","business", the start index +20 skips the 17-letter key
		 * plus its closing quote, colon and opening quote. The next comma gives the end, and -1
		 * drops the closing quote, giving "X Road".
		 */
		private String strToShow(String rawBDstr)
		{
			String addressToShow;
			if (rawBDstr.equalsIgnoreCase(""))
			{
				addressToShow = "定位失败";
				this.addressToShow = addressToShow;
				return this.addressToShow;
			}
			// An empty body or a body without the key gives the failure text, which is also stored
			// in the field.
			int startOfAddress = rawBDstr.indexOf("formatted_address");
			if (startOfAddress != -1)
			{
				int endOfAddress = rawBDstr.indexOf(",", startOfAddress);
				addressToShow = rawBDstr.substring(startOfAddress + 20,
						endOfAddress - 1);
			}
			else
			{
				addressToShow = "定位失败";
				this.addressToShow = addressToShow;
			}
			return addressToShow;
		}

		/**
		 * params[0] is longitude and params[1] is latitude, both as text. The address goes into
		 * the addressToShow field and the method returns null.
		 */
		protected String doInBackground(String... params)
		{
			try
			{
				
				httpClient = new DefaultHttpClient();
				HttpParams httpParams = httpClient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				HttpConnectionParams.setSoTimeout(httpParams, 60000);
				httpClient = new DefaultHttpClient(httpClient.getConnectionManager(),httpParams);
				String lonti = params[0];
				String lati = params[1];
				// The geocoder expects latitude first, then longitude, in its location parameter.
				HttpGet getAddress = new HttpGet(
						"http://api.map.baidu.com/geocoder?output=json&location="
								+ lati + "," + lonti + "&key=BAIDU_API_KEY_PLACEHOLDER");
				HttpResponse response = httpClient.execute(getAddress);
				if (response.getStatusLine().getStatusCode() == 200)
                {
					String returnStr=EntityUtils.toString(response.getEntity());	
					// A non-200 response or an exception leaves addressToShow as "", so the dialog
					// shows an empty location.
					addressToShow = strToShow(returnStr);
                }
                else
                {
                	Log.i(ARUtils.TAG, "network return code "+response.getStatusLine().getStatusCode());
                }
			} 
			catch (ClientProtocolException e) 
			{
				Log.i(ARUtils.TAG, e.toString());
			} 
			catch (IOException e) 
			{
				Log.i(ARUtils.TAG, e.toString());
			} 
			catch (Exception e) 
			{
				Log.e(ARUtils.TAG, e.toString());
			}
			
			return null;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Shown in the still-open dialog and kept in userLocationStr for UploadImgTask.
			complete = true;
			userLocationStr = addressToShow;
			positionTxt.setText(userLocationStr);
		}
	}
    
    // Uploads a shared image with its description and location
    private class UploadImgTask extends AsyncTask<String, String, String>
	{
		/**
		 * Set only by doInBackground and read in onPostExecute.
		 */
		private boolean success = false;
		private HttpClient httpClient = null;

		/**
		 * Rendering is paused here as well; both onPostExecute and onCancelled resume it.
		 */
		protected void onPreExecute()
		{
			super.onPreExecute();
			// when the upload begins, pause GLSurfaceView to avoid conflict
			PauseGLView();
			dlProcessDialog.setMessage("图片上传中，请稍候...");
			dlProcessDialog.show();
		}

		/**
		 * params[0] is the image path and params[1] the description, as packed by uploadImg.
		 */
		protected String doInBackground(String... params)
		{
			httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			httpClient = new DefaultHttpClient(httpClient.getConnectionManager(),httpParams);
            
			String imgPath = params[0];
			String imgDescription = params[1];

			try
			{
				HttpPost postUpload = new HttpPost("http://magazine-data.example/api/api_imgshare.json");
				// One millisecond timestamp goes into both the key hash and the timeStamp field,
				// so the two always agree.
				Long curTime=System.currentTimeMillis();
				String strKey;
				try
				{
					// The key is the MD5 of a fixed prefix, the user name and the timestamp,
					// written as lowercase hex: 16 bytes give 32 characters.
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(("SALT_PLACEHOLDER"+ARUtils.username+curTime.toString()).getBytes());
			        byte[] digest = md.digest();
			        StringBuffer sb = new StringBuffer();
			        for (byte b : digest)
			            sb.append(String.format("%02x", b & 0xff));
			        strKey = sb.toString();
				}
				catch (NoSuchAlgorithmException e)
				{
					strKey="FALLBACK_KEY_PLACEHOLDER";
					e.printStackTrace();
				}
				
				// The file is streamed as image/jpeg whatever format the gallery picked.
				File imgFile = new File(imgPath);
				MultipartEntity mpEntity = new MultipartEntity();
				
				ContentBody cbKey = new StringBody(strKey, Charset.forName("UTF-8"));
				ContentBody cbUserName = new StringBody(ARUtils.username, Charset.forName("UTF-8"));
				ContentBody cbTimeStamp = new StringBody(curTime.toString(), Charset.forName("UTF-8"));
				ContentBody cbImgFile = new FileBody(imgFile, "image/jpeg");
				// Only the file name after the last '/' is sent as imgName.
				String imgName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
				ContentBody cbImgName = new StringBody(imgName, Charset.forName("UTF-8"));
				ContentBody cbImgDescription = new StringBody(imgDescription, Charset.forName("UTF-8"));
				ContentBody cbLati = new StringBody(ARUtils.curLatitude.toString(), Charset.forName("UTF-8"));
				ContentBody cbLonti = new StringBody(ARUtils.curLongtitude.toString(), Charset.forName("UTF-8"));
				Time time = new Time("Asia/Shanghai");
				time.setToNow();
				int hour= time.hour;
				int minute = time.minute;
				int second = time.second;
				String date_time = time.toString();
				ContentBody cb_date = new StringBody(date_time);
				String locationInAsync = "";
				// The address text is sent only when the location toggle is on; latitude and
				// longitude are sent either way.
				if(uploadPosition)
					locationInAsync = userLocationStr;
				ContentBody cbUpLocation = new StringBody(locationInAsync, Charset.forName("UTF-8"));
				// Field names and order of the multipart form the upload endpoint reads.
				mpEntity.addPart("key", cbKey);
				mpEntity.addPart("userName", cbUserName);
				mpEntity.addPart("timeStamp", cbTimeStamp);
				mpEntity.addPart("imageFile", cbImgFile);
				mpEntity.addPart("imgName", cbImgName);
				mpEntity.addPart("imgDescrp", cbImgDescription);
				mpEntity.addPart("latitude", cbLati);
				mpEntity.addPart("longtitude", cbLonti);
				mpEntity.addPart("location", cbUpLocation);
				postUpload.setEntity(mpEntity);
				HttpResponse response = httpClient.execute(postUpload);
				if (response.getStatusLine().getStatusCode() == 200)
                {
                    String returnStrUpload=EntityUtils.toString(response.getEntity());
                    // Counts as success only when the status is 200 and the body equals
                    // "[GET]RECEIVED", ignoring case. Any other body is a failure even with a 200
                    // status.
                    if(returnStrUpload.equalsIgnoreCase("[GET]RECEIVED"))
                    {
    					success = true;
                    }
                }
                else
                {
                	Log.i(ARUtils.TAG, "network return code "+response.getStatusLine().getStatusCode());
                }
			} 
			catch (ClientProtocolException e)
			{
				Log.i(ARUtils.TAG, e.toString());
			} 
			catch (IOException e)
			{
				Log.i(ARUtils.TAG, e.toString());
			}
			catch (Exception e)
			{
				Log.e(ARUtils.TAG, e.toString());
			}
			return null;
		}

		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The dialog is dismissed and rendering resumed before the result toast.
			dlProcessDialog.dismiss();
			ResumeGLView();
			if (success)
			{
				//上传有返回
				Toast.makeText(getBaseContext(), "图片上传成功！", Toast.LENGTH_SHORT).show();
			} 
			else
			{
				Toast.makeText(getBaseContext(), "图片上传失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onCancelled()
		{
			super.onCancelled();
			dlProcessDialog.dismiss();
			// Shutting down the connection manager aborts a request that is still in progress.
			httpClient.getConnectionManager().shutdown();
			Toast.makeText(getBaseContext(), "您已经取消上传！", Toast.LENGTH_SHORT).show();
			ResumeGLView();
		}
	}
    
    // Counts the remaining play time down once per second
    class timingTask extends TimerTask
    {
    	/**
    	 * Runs on the Timer's own thread, so it only updates the count and posts the new value to
    	 * timingHandler for the view update.
    	 */
    	@Override
    	public void run()
    	{
    		Message msg = timingHandler.obtainMessage();
    		// Each tick takes exactly 1000 ms off, in step with the timer's one-second period.
    		remainTime = remainTime - 1000;
    		Bundle bundle = new Bundle();
    		bundle.putInt("remain", remainTime);
    		msg.setData(bundle);
    		timingHandler.sendMessage(msg);
    	}
    }
    
    
	/**
	 * Static so the receiver and tasks can pause rendering of the shared GL view.
	 */
	public static void PauseGLView()
    {
    	mGlView.onPause();
    }
    
    /**
     * Static like PauseGLView. Does nothing before initApplicationAR has created the view.
     */
    public static void ResumeGLView()
    {
    	if (mGlView != null)
		{
			mGlView.onResume();
		}
    }
    
    
    // Native methods:
    public native int initTracker();
    
    /**
     * Called last but one in onDestroy, after tracker data is destroyed and before QCAR.deinit.
     */
    public native void deinitTracker();
    
    /**
     * Loads tracker data from the unzipped directory. Both data tasks call it while holding
     * mShutdownLock.
     */
    public native int loadTrackerData(String dataDir);
    
    public native void destroyTrackerData();
    
    public native void onQCARInitializedNative();
    
    
    /**
     * Gets the screen size stored by storeScreenDimensions. Called at the start of
     * initApplicationAR.
     */
    private native void initApplicationNative(int width, int height);
    
    private native void deinitApplicationNative();
    
    private native void startCamera();
    
    private native void stopCamera();
    
    /**
     * Called on each touch-down. The result is not used.
     */
    private native boolean autofocus();
    
    private native boolean setFocusMode(int mode);
    
    private native boolean activateFlash(boolean flash);
    
    private native void setActivityPortraitMode(boolean isPortrait);
    
    private native void setProjectionMatrix();
    
    public native int getOpenGlEsVersionNative();
    
    /**
     * Fills the bitmap from initARPhotoImg with the current camera frame. A false result stops the
     * capture in photoHandler.
     */
    private native boolean setARPhotoImgPixelsNative(Bitmap photo);
    
    private native boolean setARPhotoImgSizeNative();
    
    private String dataExistsPath(String magzn, String serialNO)
	{
		// check whether the directory where the tracker data is stored
		// exists. If not, create it.
		String dir = Environment.getExternalStorageDirectory().getPath() + "/"
				+ "Android/data/org.calmeza.lab.ar/static/";
		File file = new File(dir);
		if (!file.exists())
		{
			file.mkdirs();
		}
		return dir;
	}
}
