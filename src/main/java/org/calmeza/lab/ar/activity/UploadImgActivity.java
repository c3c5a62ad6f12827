/*
 * Posts one picture with a caption. onCreate reads the image path from the Intent extra
 * "UserImgUploadPath" and previews a bitmap loaded through ARUtils when the file exists. The send
 * button checks connectivity and starts an UploadImgCommentTask with the path, caption and current
 * time. The task shows a progress dialog and sends a multipart POST that includes the credentials
 * held in ARUtils. It sets the shared success flag when the server answers upload_success; when it
 * finishes, it shows a toast, records the outcome in ARUtils.isMsgUpSuc and closes the activity.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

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
import org.calmeza.lab.ar.R;
import org.json.JSONObject;

public class UploadImgActivity extends Activity {
	private EditText wordsUploadImg;
	private String  UserImgUploadPath; 
	private ImageView uploadImg;
	private Button sendUploadImgBtn;
	/**
	 * Remains null when the file does not exist, in which case setImageBitmap leaves the preview
	 * empty.
	 */
	private Bitmap bitmapOrg;
	
	private ProgressDialog progressDialog=null;
	
	private UploadImgCommentTask imgCommentUploadTask = null;
	
	private String imgloadApiUrl = "http://photolife.example/api/upload_picture.json";
	
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute; it starts false.
	 */
	private boolean success = false;
	
	/**
	 * Held in a field so onCancelled can shut down the connection manager of the client in use.
	 */
	private HttpClient httpClient = null;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_img);
		
		wordsUploadImg = (EditText) findViewById(R.id.edit_words_upload_img);
		uploadImg = (ImageView)findViewById(R.id.image_upload_show);
		sendUploadImgBtn =(Button) findViewById(R.id.btn_send_upload_img);
		sendUploadImgBtn.setOnClickListener(BtnSendImgListener);
		progressDialog=new ProgressDialog(this);
		
		UserImgUploadPath=getIntent().getStringExtra("UserImgUploadPath");
		File file = new File(UserImgUploadPath);
		if(file.exists()){
			bitmapOrg=ARUtils.loadBitmapFile(UserImgUploadPath, 100);
		}
		uploadImg.setImageBitmap(bitmapOrg);
		

	}
	
    View.OnClickListener BtnSendImgListener = new View.OnClickListener() 
    { 
		@Override
		public void onClick(View arg0) {

			String imgComment = wordsUploadImg.getText().toString();
			String UploadTime = getStringToday();
			
			//检查网络状态与可用性
			ConnectivityManager connMgr = 
					(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// When there is no connected network, the click does nothing and shows no message.
			if (networkInfo != null && networkInfo.isConnected()){
				imgCommentUploadTask = new UploadImgCommentTask();
				// Order matters: doInBackground reads index 0 as the path, 1 as the caption and 2
				// as the upload time.
				String imgCommentInfo[]={"","",""};
				imgCommentInfo[0] = UserImgUploadPath;
				imgCommentInfo[1] = imgComment;
				imgCommentInfo[2] = UploadTime;
				// From API 11, the thread-pool executor runs the upload in parallel rather than on
				// the default serial executor.
				if (Build.VERSION.SDK_INT > 10) {
					imgCommentUploadTask.executeOnExecutor(
			        		AsyncTask.THREAD_POOL_EXECUTOR, imgCommentInfo);
				} else {
					imgCommentUploadTask.execute(imgCommentInfo);
				}
			}
		}
    }; 
	
	/**
	 * Formats the current local time as 14 digits, year through second with no separators, so
	 * later times sort after earlier ones.
	 */
	public static String getStringToday() {
		   Date currentTime = new Date();
		   SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		   String dateString = formatter.format(currentTime);
		   return dateString;
	}
    
	private class UploadImgCommentTask extends AsyncTask<String, String, String>{   
      //异步线程操作之上传图片评论	 		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();//显示提示信息，等待推送

        	// Shown before the background work starts; it is not dismissed in this class, and the
        	// activity finishes after the post.
        	progressDialog.setMessage("请稍候…");
        	progressDialog.show();
		}
		 
		@Override
		protected String doInBackground(String...params) {
		//upload the picture and its comment to the server
		httpClient = new DefaultHttpClient(); 
        // The first client is used only to obtain default params; after setting a 10 s connect
        // timeout and a 60 s read timeout, a second client is built on the same connection manager
        // with those params.
        final HttpParams httpParams = httpClient.getParams();
        // set the connection timeout value to 10 seconds (10000 milliseconds)
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        //set the socket timeout value
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        // 把参数应用到HttpClient
        httpClient= new DefaultHttpClient(httpClient.getConnectionManager(), httpParams);
      
		 String imgPath = params [0];
		 String imgDescription = params[1];
		 String imgUploadTime = params[2];
		 int responseCode;
		 try {
			HttpPost postUpload2 = new HttpPost(imgloadApiUrl);
			File imgFile = new File(imgPath);
			MultipartEntity mpEntity=new MultipartEntity();
			ContentBody cbUserName = new StringBody(ARUtils.username, Charset.forName("UTF-8"));
			ContentBody cbPassWord = new StringBody(ARUtils.password, Charset.forName("UTF-8"));
			ContentBody cbImgComment = new StringBody(imgDescription, Charset.forName("UTF-8"));
			ContentBody cbUploadTime = new StringBody(imgUploadTime, Charset.forName("UTF-8"));
			// The file part is always labelled image/jpeg, whatever the file holds.
			ContentBody cbImgFile = new FileBody(imgFile, "image/jpeg");
			int pos = imgPath.lastIndexOf("/");
			String strSub = imgPath.substring(pos+1);
			
			mpEntity.addPart("userName", cbUserName);
			mpEntity.addPart("passWord", cbPassWord);
			mpEntity.addPart("imgPublishComment", cbImgComment);
			mpEntity.addPart("imgPublishFile", cbImgFile);
			mpEntity.addPart("imgUploadTime", cbUploadTime);
			postUpload2.setEntity(mpEntity);
			HttpResponse response = httpClient.execute(postUpload2);
			responseCode = response.getStatusLine().getStatusCode();
			// Only a 200 response whose status equals upload_success, ignoring case, sets success;
			// every other outcome leaves the flag unchanged.
			if(responseCode==200){
				String returnStrUpload = EntityUtils.toString(response.getEntity());
				JSONObject jObject = new JSONObject(returnStrUpload);
				String stateInfo = jObject.getString("status");
				if(stateInfo.equalsIgnoreCase("upload_success")){
					success = true;
				}
			}else{
				Log.i(ARUtils.TAG,"network return code "+responseCode);
			}
		} catch (ClientProtocolException e) {
			Log.i(ARUtils.TAG,e.toString());			
		} catch (IOException e) {
			Log.i(ARUtils.TAG,e.toString());			
		}catch (Exception e) {
			Log.e(ARUtils.TAG, e.toString());
		}
		
		// The result is carried by the success field rather than by the return value.
		return null;
	}
		protected void onProgressUpdate(String...values){  //更新进度
        	progressDialog.setMessage("正在发布，请稍候…");
        }
        
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			
			// Either branch ends by finishing the activity, so the user returns to the previous
			// screen whatever the outcome.
			if (success){
				Toast.makeText(getBaseContext(), "发布成功！", Toast.LENGTH_LONG).show();
				ARUtils.isMsgUpSuc = true;
			}else{
				Toast.makeText(getBaseContext(), "发布失败，请稍后重试！", Toast.LENGTH_LONG).show();
				ARUtils.isMsgUpSuc = false;
			}
			UploadImgActivity.this.finish();
	     }
		
		protected void onCancelled(){
			super.onCancelled();
			// Shutting down the connection manager aborts any open connection; onPostExecute does
			// not run after cancellation, so the activity stays open.
			httpClient.getConnectionManager().shutdown();
			Toast.makeText(getBaseContext(), "您已经取消上传！", Toast.LENGTH_SHORT).show();
		}
	}

}
