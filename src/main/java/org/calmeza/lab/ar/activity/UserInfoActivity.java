/*
 * Shows a profile screen with a name, portrait, label and signature, either for the signed-in user
 * or, when can_click is false, for another user named in the launching intent. Tapping the
 * portrait offers three choices: view it large, pick an image from the gallery, or take a photo.
 * The gallery and camera results both pass through startPhotoZoom, and the crop result is saved by
 * saveFile and sent to the server by uploadImg through UploadImgTask. onResume refills the fields
 * from the "userInfo" preferences, or starts webTaskForOtherinfo to fetch another user's signature
 * and label. The code reads login state from static ARUtils fields (username, password, isLogin),
 * and the static userImgButton lets portraitHandler update whichever screen was created last.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity {
	
	/* 请求识别码 */  
	public static final int PHOTOHRAPH = 1;// 拍照  
	/**
	 * Request code for the gallery pick; its result is routed to the crop step, not shown
	 * directly.
	 */
	public static final int PHOTOZOOM = 2; // 缩放  
	/**
	 * Request code for the crop step; that result carries the cropped bitmap under the "data"
	 * extra.
	 */
	public static final int PHOTORESULT = 3;// 结果  
	/**
	 * Set when the camera option is chosen and read back in onActivityResult, because the camera
	 * result gives no file path of its own; the value is relative to the external storage root.
	 */
	private String ImageName ;
	/**
	 * onCreate points this at the uploadImg folder; onResume replaces it for a logged-in user with
	 * the portrait folder, where saveFile writes.
	 */
	private String UserImgPath;
	public static final String IMAGE_UNSPECIFIED = "image/*";  
	private Bitmap myBitmap;
	/**
	 * Filled with the cropped bitmap re-encoded as JPEG at quality 100 in the PHOTORESULT branch.
	 */
	private byte[] mContent;// 图片字节数组 
	/**
	 * Static so the static portraitHandler can reach it; each onCreate rebinds it to the newest
	 * screen's button.
	 */
	private static ImageButton userImgButton = null;
	/**
	 * Ignores the message contents: on any message it shows ARUtils.fetchPortrait() only if the
	 * portrait is flagged ready and a button is bound.
	 */
	public static  Handler portraitHandler=new Handler(){
		public void handleMessage(Message msg) {
             if (ARUtils.isPortraitReady && userImgButton != null) {
                 userImgButton.setImageBitmap(ARUtils.fetchPortrait());
             }
	   }
	};
	private TextView myTab;
	private TextView userNameText;
	private String lastUser;
	private SharedPreferences prefs;
	private TextView signatureConent;
	/**
	 * Receives a form POST carrying userName from webTaskForOtherinfo.
	 */
	private String otherinfoApiUrl = "http://app-server.example/api/personal_profile.json";
	private webTaskForOtherinfo asyncWebkForOtherinfo = null;
	/**
	 * Written on the background thread by webTaskForOtherinfo and read later in its onPostExecute,
	 * so it holds the most recently parsed response.
	 */
	private JSONObject jObject;
	/**
	 * Multipart upload endpoint used by UploadImgTask.
	 */
	private String imgloadApiUrl = "http://app-server.example/api/upload_portrait.json";
	private ImageView arrowImgView = null;
	private ImageView labelImgView = null;
	private AlertDialog.Builder setUserImg = null;
	private JSONArray dataList;
	/**
	 * Path of the source image: the gallery's DATA column or the camera file built from ImageName.
	 */
	private String imgSharePath = "";
	public String othersignature;
	public String otherlabel;
	private ImageView setSignImgView = null;
	/**
	 * Set to true after a cropped portrait has been saved and an upload was requested.
	 */
	private Boolean imgexist = false;
	/**这里是查看别人的时候与查看了以后要隐藏的功能*/
	private Boolean can_click = true;

	/**
	 * Binds the views and listeners and builds the portrait menu; onResume then overwrites most of
	 * what is displayed here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		getActionBar().setTitle(R.string.txt_user_info);
		// 绑定Layout
		userImgButton = (ImageButton) findViewById(R.id.userImg);
		userNameText = (TextView) findViewById(R.id.userName);		
		arrowImgView = (ImageView) findViewById(R.id.baseInfo_arrow);
		arrowImgView.setOnClickListener(arrowImgViewListener);
		labelImgView = (ImageView) findViewById(R.id.label_arrow);
		labelImgView.setOnClickListener(labelImgViewListener);
		myTab = (TextView) findViewById(R.id.labelConent);
		myTab.setOnClickListener(labelImgViewListener);
		TextView labelTitle = (TextView)findViewById(R.id.label);
		LinearLayout labelRow = (LinearLayout)findViewById(R.id.useless);
		setSignImgView = (ImageView) findViewById(R.id.sign_arrow);
		setSignImgView.setOnClickListener(setSignListener);
		signatureConent = (TextView) findViewById(R.id.signatureConent);
		signatureConent.setOnClickListener(setSignListener);		
		// One builder reused for every tap; setItems runs on each click and replaces the previous
		// items.
		setUserImg = new AlertDialog.Builder(this);
		UserImgPath = this.getAppPath() + "/uploadImg/" + ARUtils.username+ ".jpg";
         
		//判断用户名显示
    		if (ARUtils.username.equalsIgnoreCase("未登录")){
    			userNameText.setText("会员名");
    		}else{
    			userNameText.setText(ARUtils.username);
    		}
            //判断用户有没有自己的头像，有的话直接显示
			File file = new File(UserImgPath);
	    	// A 48x48 copy is shown only if the file exists; otherwise the layout's default image
	    	// stays.
	    	if (file.exists()) {
				Bitmap smallBitmap = ARUtils.loadBitmapFile(UserImgPath,48,48);
	    		userImgButton.setImageBitmap(smallBitmap);
			} 
	    
			this.userImgButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View sourse) {
	                  // Logged-out users get a toast instead of the menu; for logged-in users,
	                  // item indexes 0, 1 and 2 map to view, gallery and camera.
	                  if(ARUtils.isLogin){
						setUserImg.setItems(new String[] { "查看头像",
								"从相册中选择", "拍照", }, new DialogInterface.OnClickListener() {		
							public void onClick(DialogInterface dialog,
									final int which) {
								switch (which) {
									case 0:
											//查看图片
										  View imgEntryView = LayoutInflater.from(UserInfoActivity.this).inflate(R.layout.dialog_photo_entry, null);
										  final AlertDialog large_image_dialog = new AlertDialog.Builder(UserInfoActivity.this).create();
										  ImageView img = (ImageView)imgEntryView.findViewById(R.id.large_image);
											File file = new File(UserImgPath);
									    	// The large view decodes at most 400x320; a missing
									    	// file only shows a toast, and the dialog is not
									    	// shown.
									    	if (file.exists()) {
									    		Bitmap BigBitmap = ARUtils.loadBitmapFile(UserImgPath,400,320);
												img.setImageBitmap(BigBitmap);
									    		large_image_dialog.setView(imgEntryView);
									    		large_image_dialog.show();
											} else{
												Toast.makeText(getBaseContext(),"请您上传头像后再查看！",Toast.LENGTH_LONG).show();
												}
												// Tapping anywhere on the enlarged image cancels the
												// dialog.
												imgEntryView.setOnClickListener(new View.OnClickListener() {
									    				@Override
									    				public void onClick(View v) {
									    	    				large_image_dialog.cancel();   			    				
									    				}
									    			});
										break;
									case 1:
											//从相册中选择照片
										  Intent getImage = new Intent(Intent.ACTION_PICK, null);
										  getImage.setDataAndType(
										  MediaStore.Images.Media.EXTERNAL_CONTENT_URI,IMAGE_UNSPECIFIED);  
										  startActivityForResult(getImage, PHOTOZOOM);
										break;
									case 2:
										// Gives a leading slash plus a 14-digit timestamp plus
										// ".jpg", so two shots taken in the same second share one
										// name.
										ImageName = "/" + getStringToday() + ".jpg";
										Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
										Uri imageUri=Uri.fromFile(new File(Environment.getExternalStorageDirectory(), ImageName));  
										// EXTRA_OUTPUT makes the camera write the full image to
										// this file, which is why the PHOTOHRAPH branch rebuilds
										// the path instead of reading the result intent.
										intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
									    startActivityForResult(intent, PHOTOHRAPH);
										break;
									default:
										break;
								}
							}
							
						});
						setUserImg.create().show(); 
	                  }else{
	                	  Toast.makeText(getBaseContext(), "请您登陆后再上传头像！", Toast.LENGTH_LONG).show(); 
	                  }
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        prefs = getSharedPreferences("userInfo", MODE_PRIVATE);
        lastUser = prefs.getString("LAST_USER","");
		String label = null;
		String signatureNew = null;
		if(can_click){
	    	if (ARUtils.isLogin) {
	    		userNameText.setText(ARUtils.username);		    		
	    		// Same location that saveFile(bitmap, username + ".jpg") writes to when external
	    		// storage is mounted.
	    		UserImgPath = Environment.getExternalStorageDirectory().toString() +  "/Android/data/org.calmeza.lab.ar" + "/portrait/" + ARUtils.username + ".jpg";
				Bitmap smallBitmap = ARUtils.loadBitmapFile(UserImgPath,48,48);
				userImgButton.setImageBitmap(smallBitmap);			    		
				// Label and signature come from the "label" and "signatureNew" keys; a missing key
				// shows an empty field.
				label = prefs.getString("label", "");
				myTab.setText(label);	
		        signatureNew = prefs.getString("signatureNew","");
		        signatureConent.setText(signatureNew);
			} else {
				// Logged out: grey placeholder portrait, empty label and signature, and the
				// placeholder text in the name field.
				Bitmap  inDrawable = BitmapFactory.decodeResource(getResources(), R.drawable.user_img_grey);
				userImgButton.setImageBitmap(inDrawable);
				label = "";
				myTab.setText(label);
				userNameText.setText("未登录");
		        signatureNew = "";
		        signatureConent.setText(signatureNew);
			}
		}else{
			// Another user's view: the name and portrait path come from the "name" and
			// "head_img_url" extras, and label and signature arrive later from otherInfo's task.
			Intent intent = getIntent();
			String other_head_img_url = intent.getStringExtra("head_img_url");	
			String name = intent.getStringExtra("name");
			otherInfo(name);
			userNameText.setText(name);
			Bitmap smallBitmap = ARUtils.loadBitmapFile(other_head_img_url,48,48);
			userImgButton.setImageBitmap(smallBitmap);
		}
	}
	
	//显示其他用户个性签名与TAB值
	 public void otherInfo(String otherName) {
	    	String[] otheruserData ={""};
	    	String userNameTemp;
	        userNameTemp = otherName;	    
	        otheruserData[0] = userNameTemp;
	        
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				
				asyncWebkForOtherinfo = new webTaskForOtherinfo();			
				
				// From API 11 on, plain execute() runs tasks one after another, so the thread pool
				// lets this fetch run alongside other tasks.
				if(Build.VERSION.SDK_INT>10)//如果大于10，你就继续默认地开启线程。
				{
					asyncWebkForOtherinfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, otheruserData);
				}
				else
				{
					asyncWebkForOtherinfo.execute(otheruserData);
				}				
				Log.e("otherinfodown", "有网！");
			} else {
				Log.e("otherinfodown", "没有网络连接，请联网后重试...");
			}
		}

    /**
     * 个性签名的Listener
     * */
    private View.OnClickListener setSignListener = new View.OnClickListener(){
		// Logged in, it opens LabelActivity with flag "2" and the current signature; logged out,
		// it opens the login screen with the displayed name as "info".
		public void onClick(View view){
			if(can_click){
			if (ARUtils.isLogin) { 
				Intent intent = new Intent(UserInfoActivity.this, LabelActivity.class);
				  intent.putExtra("flag","2");
				  intent.putExtra("sign",signatureConent.getText().toString());
				  startActivity(intent);
			}else if(can_click){
				Intent intent = new Intent();
				intent.putExtra("info",userNameText.getText().toString());
				intent.setClass(UserInfoActivity.this,UserLoginActivity.class);
				startActivity(intent);
			}
				
			}
		}
	};
	/**
	 * 会员名Listener
	 * */
	private View.OnClickListener arrowImgViewListener = new View.OnClickListener() {

		// Logged in, it opens ModifyActivity with the displayed name; otherwise it opens the login
		// screen with no extras.
		public void onClick(View view) {
			if(can_click){
				if (ARUtils.isLogin) {
					Intent intent = new Intent();
					intent.putExtra("info",userNameText.getText().toString());
					intent.setClass(UserInfoActivity.this,ModifyActivity.class);
					startActivity(intent);
				}else {
					
						Intent intent = new Intent();
						intent.setClass(UserInfoActivity.this,UserLoginActivity.class);
						startActivity(intent);	
					}
				}
		}
	};
	/**
	 * 标签的Listener
	 * */
	private View.OnClickListener labelImgViewListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Shared by the label arrow and the label text; opens LabelActivity with flag "1" and
			// the current label, or the login screen when logged out.
			if(can_click){
			if (ARUtils.isLogin) {
				Intent intent = new Intent();
				intent.putExtra("label", myTab.getText().toString());
				intent.putExtra("flag", "1");
				intent.setClass(UserInfoActivity.this, LabelActivity.class);
				startActivity(intent);	
			}else {
					Intent intent = new Intent();
					intent.putExtra("info",userNameText.getText().toString());
					intent.setClass(UserInfoActivity.this, UserLoginActivity.class);
					startActivity(intent);	
			}
				
			}
		}
	};
	/**
	 * Holds the most recently started upload; each uploadImg call replaces it.
	 */
	private UploadImgTask imgUploadTask = null;
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        getContentResolver(); 
        if (resultCode == RESULT_OK) {
        	 if(requestCode == PHOTOZOOM){
        		 if(data == null){
        		     return ;
        		 }
        		 Uri uri = data.getData();
        		 String[] filePathColumn = { MediaStore.Images.Media.DATA };   		 		 
				  // Looks up the file path only to record it; a null cursor shows a toast and
				  // returns before any crop starts.
				  Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
				  if (cursor != null) {
					  cursor.moveToFirst();
					  int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					  imgSharePath = cursor.getString(columnIndex);
				  } else {
					  Toast.makeText(getBaseContext(), "您不能上传系统图片！", Toast.LENGTH_SHORT).show();
					  return;
				  }
                   // The crop is started from the original content Uri, not from the looked-up
                   // path.
                   startPhotoZoom(uri);
        	 }
             if (requestCode == PHOTOHRAPH) {  
           	  //设置文件保存路径这里放在跟目录下  
           	  try{
             	 // Rebuilds the photo's file from the name chosen when the camera was launched.
             	 imgSharePath = Environment.getExternalStorageDirectory() + ImageName;          	  
           	 	 File picture = new File(imgSharePath);  
           	 	 startPhotoZoom(Uri.fromFile(picture));  
           	  } catch(Exception e){
       	    	  System.out.println(e.getMessage());
           	  }
             }         
             if (requestCode == PHOTORESULT) {
            	 try {        		 
            		 // Because the crop asked for return-data, the bitmap arrives in the extras;
            		 // if it is missing, the exception returns before the button or the file
            		 // changes.
            		 Bundle extras = data.getExtras();  
            		 myBitmap = (Bitmap) extras.get("data");  
            		 ByteArrayOutputStream baos =new ByteArrayOutputStream(); 
            		 myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            		 mContent = baos.toByteArray();
            		 } catch (Exception e) {
            			 e.printStackTrace();
            			 return;
                     }
             // The new portrait is shown at once, before the upload result is known.
             userImgButton.setImageBitmap(myBitmap);
             try {
				// Overwrites the user's file in the portrait folder; an IOException while saving
				// skips both the upload and the imgexist flag.
				uploadImg(saveFile(myBitmap,ARUtils.username + ".jpg"));
				imgexist = true;
			} catch (IOException e) {
				e.printStackTrace();
			} 
             }
		}
    }		  
		 
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_userinfo, menu);
		return true;
	}
	// 获取时间字符串。
	public static String getStringToday() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * mkdir creates only the last folder, so the parent path must already exist. Writes the bitmap
	 * as JPEG at quality 100 and returns the full path for uploading.
	 */
	public static String saveFile(Bitmap bm, String fileName) throws IOException {
		String path = getAppPath() + "/portrait/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(	myCaptureFile));
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
		return path+fileName;
	}

	/**
	 * If external storage is not mounted, the storage prefix becomes empty and the result is the
	 * bare "/Android/data/..." path from the filesystem root.
	 */
	public static String getAppPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取跟目录
		}
		return (sdDir == null ? "" : sdDir.toString()) + "/Android/data/org.calmeza.lab.ar";
	}
	
	 /**
	  * Asks for a square (1:1) crop scaled to 50x50 and returned inline as a bitmap; the result
	  * arrives under PHOTORESULT.
	  */
	 public void startPhotoZoom(Uri uri) {  
	        Intent intent = new Intent("com.android.camera.action.CROP");  
	        intent.setDataAndType(uri, "image/*");  
	        intent.putExtra("crop", "true");  
	        intent.putExtra("aspectX", 1); 
	        // outputX outputY 是裁剪图片宽高  
	        intent.putExtra("aspectY", 1); 
	        intent.putExtra("outputX", 50);  
	        intent.putExtra("outputY", 50);  
	        intent.putExtra("return-data", true);  
	        startActivityForResult(intent, PHOTORESULT);  
	        
	    } 
	 
	/**
	 * Does nothing without a connected network, so no upload starts and no failure toast appears;
	 * only the first array element is read by the task.
	 */
	private void uploadImg(String imgPath) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			imgUploadTask = new UploadImgTask();
			String[] imgInfo = { "", ""};
			imgInfo[0] = imgPath;
			if(Build.VERSION.SDK_INT>10)//如果大于10，你就继续默认地开启线程。
			{
				imgUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgInfo);
			}
			else
			{
				imgUploadTask.execute(imgInfo);
			}
			
		}
	}

	
	/**
	 * Fetches another user's profile: doInBackground posts the name and returns a status string,
	 * and onPostExecute fills the fields from the JSON it saved in jObject.
	 */
	private class webTaskForOtherinfo extends AsyncTask<String, String, String> {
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
				HttpPost postReq = new HttpPost( otherinfoApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity( paramsToPass, "UTF-8"));

				HttpClient httpClient =  ARUtils.GetHttpClient();
				HttpResponse response =  httpClient.execute(postReq);
				if ( response.getStatusLine().getStatusCode() ==  200) {
					serverResp  = EntityUtils.toString(response.getEntity());

					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
					}					  
				} else 	if(response.getStatusLine().getStatusCode() == 403)
						{
							serverResp  = EntityUtils.toString(response.getEntity());

							try {
								jObject = new JSONObject(serverResp);
								serverResp = jObject.getString("status");
							} catch (JSONException e) {
								e.printStackTrace();
							}					  
						}
				else {
					serverResp = "网络连接错误";
				}
			} catch (ClientProtocolException  e) {
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}
			return serverResp;			
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a "success" status, in any letter case, updates the signature and label;
			// "failed!" is only logged, and every other result is ignored.
			if(result.equalsIgnoreCase("success")){
				try {						  
					 othersignature = jObject.getString( "signature");
					 otherlabel = jObject.getString("label");
					 signatureConent.setText(othersignature);
					 myTab.setText(otherlabel);
					 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.e("otherinfodown", "连接成功！");
			} else if(result.equalsIgnoreCase("failed!")) {	
				Log.e("otherinfodown", "连接失败！");
			}

		}

	}
	/**
	 * Uploads the saved portrait; the outcome travels in the success field, set in doInBackground
	 * and read in onPostExecute.
	 */
	private class UploadImgTask extends AsyncTask<String, String, String> {

		private boolean success = false;
		private HttpClient httpClient = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
			// set timeout
			httpClient = new DefaultHttpClient();
			final HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);
			httpClient = new DefaultHttpClient(httpClient.getConnectionManager(),
					httpParams);
			
			String imgPath = params[0];

			try {
				new HttpPost("http://app-server.example/api/api_imgshare.json");
				HttpPost postUpload2 = new HttpPost(
						imgloadApiUrl); // 请求上传接口
				File imgFile = new File(imgPath);
				MultipartEntity mpEntity = new MultipartEntity();		
				
				
				// The multipart body has three parts: userName and passWord as UTF-8 text, and the
				// file as image/jpeg.
				ContentBody cbUserName = new StringBody(ARUtils.username, Charset.forName("UTF-8"));
				ContentBody cbPassWord = new StringBody(ARUtils.password, Charset.forName("UTF-8"));
				ContentBody cbImgFile = new FileBody(imgFile, "image/jpeg");
				String fileName;
				fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1);
				mpEntity.addPart("userName", cbUserName);
				mpEntity.addPart("passWord", cbPassWord);
				mpEntity.addPart("imageFile", cbImgFile);			
				postUpload2.setEntity(mpEntity);
				HttpResponse response = httpClient.execute(postUpload2);
				// Success needs both a 200 response and a "status" equal to "upload_success" in
				// any case; every other outcome leaves success false. The method returns null in
				// all cases.
				if (response.getStatusLine().getStatusCode() == 200) {					
						String returnStrUpload = EntityUtils.toString(response.getEntity());
						JSONObject jObject;
						jObject = new JSONObject(returnStrUpload);
						String result = jObject.getString("status");						
							if (result.equalsIgnoreCase("upload_success")) {
								success = true;
							} 				
				} else {
					Log.i(ARUtils.TAG, "network return code "
							+ response.getStatusLine().getStatusCode());
				}
			} catch (ClientProtocolException e) {
				Log.i(ARUtils.TAG, e.toString());
			} catch (IOException e) {
				Log.i(ARUtils.TAG, e.toString());
			} catch (Exception e) {
				Log.e(ARUtils.TAG, e.toString());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any failure, including HTTP errors and exceptions caught above, ends in this toast.
			if (!success) {
				Toast.makeText(getBaseContext(), "图片上传失败，请稍后重试！", Toast.LENGTH_LONG)
						.show();
				
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
 			httpClient.getConnectionManager().shutdown();
			Toast.makeText(getBaseContext(), "您已经取消上传！", Toast.LENGTH_SHORT).show();
		}
	}
}
