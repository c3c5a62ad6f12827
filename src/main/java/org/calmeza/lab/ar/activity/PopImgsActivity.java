/*
 * Shows a scrolling list of pictures in two tabs, hot and new, fetched from a server. Half a
 * second after onCreate, a Timer fires a TimerTask that posts to a Handler on the UI thread, and
 * the Handler clicks the hot button. Each button listener calls refreshImgs with its type and then
 * swaps the two buttons' colours and enabled state. refreshImgs checks connectivity and starts a
 * WebTaskForUrl, which POSTs to that type's endpoint in the background and returns the response's
 * status. On "success", it stores each data item as a row in the pop table and hands the picture
 * URLs to the PrisScrollView. curType and imgUrlTask are shared state, so switching tabs can
 * cancel a fetch that is still running.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.AR_SQLiteOpenHelper;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.view.PrisScrollView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopImgsActivity extends Activity{
	private String [] hotImgUrls;
	private String [] newImgUrls;
	private Button hotImgButton;
	private Button newImgButton;
	private PrisScrollView scrollView;
	/**
	 * The most recent fetch task, kept so refreshImgs can cancel it when the user switches to the
	 * other tab.
	 */
	private WebTaskForUrl imgUrlTask;
	//0表示热门; 1表示最新
	private int curType = 0;
	/**
	 * The "data" array from the latest successful response; it is set and read inside
	 * onPostExecute.
	 */
	private JSONArray dataList;
	private AR_SQLiteOpenHelper arOpenHelper;
	
	//控制第一次进入界面时自动加载图片
	private Handler loadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			// Going through performClick runs btnHotImgListener, so the first load takes the same
			// path as a user tap.
			hotImgButton.performClick();	
		}
	};
	
	TimerTask firstLoadTimeTask = new TimerTask()	{
		@Override
		public void run() {	
			// Only a message is sent here; all view work is left to loadHandler.
			loadHandler.sendEmptyMessage(0);	
		}
	};
	
	/*Button点击事件Listener,点击热门Button
	 */
	private View.OnClickListener btnHotImgListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {		
			// Disabling the active tab's button afterwards stops the user from starting a second
			// fetch of the list already shown.
			refreshImgs(0);
			hotImgButton.setTextColor(getResources().getColor(R.color.black));
			newImgButton.setTextColor(getResources().getColor(R.color.grey));
			hotImgButton.setBackgroundColor(getResources().getColor(R.color.transparent));
			newImgButton.setBackgroundColor(getResources().getColor(R.color.darkgrey));
			hotImgButton.setEnabled(false);
			newImgButton.setEnabled(true);
		}
	};
	
	/*
	 * Button点击事件Listener，点击最新Button.
	 */
	private View.OnClickListener btnNewImgListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {	
			refreshImgs(1);
			hotImgButton.setTextColor(getResources().getColor(R.color.grey));
			newImgButton.setTextColor(getResources().getColor(R.color.black));
			hotImgButton.setBackgroundColor(getResources().getColor(R.color.darkgrey));
			newImgButton.setBackgroundColor(getResources().getColor(R.color.transparent));
			hotImgButton.setEnabled(true);
			newImgButton.setEnabled(false);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pop_imgs);
		hotImgButton = (Button)findViewById(R.id.btn_hot_imgs);
		newImgButton = (Button)findViewById(R.id.btn_new_imgs);
		scrollView = (PrisScrollView)findViewById(R.id.my_scroll_view);
		scrollView.widgetType = 0;
		
		hotImgButton.setOnClickListener(btnHotImgListener);
		newImgButton.setOnClickListener(btnNewImgListener);
		/*
		 * 获取到SQLiteOpenHelper
		 */
		arOpenHelper = AR_SQLiteOpenHelper.getInstance(); 
		/*
		 * 设置延迟加载0.5s
		 */
		new Timer().schedule(firstLoadTimeTask,500);
		// Gives the hot tab its selected look at once; both buttons stay enabled until the timed
		// click runs the hot listener.
		hotImgButton.setTextColor(getResources().getColor(R.color.black));
		newImgButton.setTextColor(getResources().getColor(R.color.grey));
		hotImgButton.setBackgroundColor(getResources().getColor(R.color.transparent));
		newImgButton.setBackgroundColor(getResources().getColor(R.color.darkgrey));
	}
	
	public void onBackPressed(){
		// Stops the scroll view's own loading work before the activity closes.
		scrollView.terminateAsyncTask();
		super.onBackPressed();
	}
	
	/*
	 * 更新scrollView中显示的图片内容
	 * 
	 */
	private void refreshImgs(int type){
		//切换类型时，中止上次未完成的http_post请求线程
		if (curType != type
				&& imgUrlTask != null
				&& imgUrlTask.getStatus() == AsyncTask.Status.RUNNING){
			scrollView.terminateAsyncTask();
			imgUrlTask.cancel(true);   //取消线程
		}
		
		//参数，0代表热门(hot)、1代表最新(new)
		//服务器端获取相应类型的图片url列表
		curType = type;
		String param;
		if (type == 0){
			param = "hot";
		}else{
			param = "new";
		}
		
		/*
		 * 检查网络，如果网络可用
		 * 就去服务器取数据使用.
		 */
		//检查网络状态与可用性
		ConnectivityManager connMgr = 
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network, hence the null
		// check.
		if (networkInfo != null && networkInfo.isConnected()){
			// A fresh task is created on every refresh because an AsyncTask instance can be
			// executed only once.
			imgUrlTask =  new WebTaskForUrl();
			// From API 11, the thread-pool executor lets this fetch run alongside other AsyncTasks
			// instead of queueing behind them on the default serial executor.
			if (Build.VERSION.SDK_INT > 10) {
				imgUrlTask.executeOnExecutor(
		        		AsyncTask.THREAD_POOL_EXECUTOR, param);
			} else {
				imgUrlTask.execute(param);
			}
		}else{
			Toast.makeText(this, "没有网络连接，请联网后重试...", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * 从服务器端返回图片的url列表
	 * 参数 "new" 最新图片； "hot" 热门图片
	 */
	private class WebTaskForUrl extends AsyncTask<String, String, String>{   
        //异步线程操作之POST	
        private String type = "";
		/**
		 * Keeping the parsed response on the task lets onPostExecute read "data" from the same
		 * object whose "status" was returned.
		 */
		private JSONObject jObject; // each task reads its own answer
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String...params){
			// This text is returned if the request throws, so onPostExecute never sees "success"
			// in that case.
			String serverResp = "未获得数据，请稍候重试…";
			type = params[0];
			String url;
			
			//链接服务器地址，获取图片url列表信息
			if (type.equalsIgnoreCase("hot")){
				//热门框
				url = "http://photolife.example/api/popular_picture.json";
			}else if (type.equalsIgnoreCase("new")){
				//最新框
				url="http://photolife.example/api/new_picture.json";
			}else{
				// Any type other than hot or new returns null without sending a request.
				return null;
			}
			
			//返回从服务器上拿回的图片链接地址
			try{
				HttpPost postReq = new HttpPost(url);		
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				// On 200, the returned value is the JSON "status" field; a body such as
				// {"status":"success","data":[...]} yields "success", and a body that does not
				// parse yields the server-error text instead.
				if (response.getStatusLine().getStatusCode() == 200){
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e){
						/*
						 * 针对将图片返回json串，解析错误
						 */
						serverResp = "服务器端错误";	
					} 
				}else if(response.getStatusLine().getStatusCode() == 403){
					// A 403 body is parsed the same way, but into a local object, so jObject stays
					// unset and the status cannot be "success" unless the server sends it.
					serverResp = EntityUtils.toString(response.getEntity());
					//返回错误代码，json转换错误
					try{
						JSONObject jsonObj = new JSONObject(serverResp);
						serverResp = jsonObj.getString("status");				
					} catch(JSONException e){
						e.printStackTrace();
						serverResp = "服务器端错误";
					}
				}else{
					// Any other status code returns a fixed network-error message.
					serverResp = "网络连接错误";
				}
			}catch (ClientProtocolException e){
				Log.d("protocolException", e.toString());
			}catch (IOException e){
				Log.d("IOException", e.toString());
			}
			
			return serverResp;
		}
		
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// Only a status equal to "success", ignoring case, stores and shows anything.
			if (result.equalsIgnoreCase("success")){
				/*
				 * 解析服务器端返回的json文件中的
				 * data中的内容，存入到SQLite的pop表中
				 */
				try{
					dataList = jObject.getJSONArray("data");
				} catch (JSONException e1){
					e1.printStackTrace();
				}
				//图片URl列表
				String [] infoPack = 
						new String [dataList.length()];
				//用于得到imgUrls
				for (int i = 0; i < dataList.length(); i++){
					JSONObject json_item = 
							(JSONObject)dataList.opt(i);
					try{
						String userName = json_item.getString("userName");
						String imgUrls = json_item.getString("imgUrls");
						String headerImg_url = json_item.getString("headerImg_url");
						String description =json_item.getString("description");
						String like_users	=json_item.getString("like_users");
						String comment_users=json_item.getString("comment_users");
						String commented_users=json_item.getString("commented_users");
						String comment_contents=json_item.getString("comment_contents");
						String timeStamp = json_item.getString("timestamp");
						// Both counts arrive as strings and are parsed to ints; for example, "12"
						// becomes 12.
						int like_count=Integer.parseInt(json_item.getString("like_count"));
						int comment_count=Integer.parseInt(json_item.getString("comment_count"));
						String pic_id = json_item.getString("picture_id");
						infoPack[i] = imgUrls;
						
						SQLiteDatabase db_pop = null;
						arOpenHelper.onCreate_pop(db_pop);
						ContentValues cv_pop = new ContentValues();
						cv_pop.put(AR_SQLiteOpenHelper.UN, userName);
						cv_pop.put(AR_SQLiteOpenHelper.HIU, headerImg_url);
						cv_pop.put(AR_SQLiteOpenHelper.PU, imgUrls);
						cv_pop.put(AR_SQLiteOpenHelper.DN, description);
						cv_pop.put(AR_SQLiteOpenHelper.LC, like_count);
						cv_pop.put(AR_SQLiteOpenHelper.CC, comment_count);
						cv_pop.put(AR_SQLiteOpenHelper.TS, timeStamp);
						cv_pop.put(AR_SQLiteOpenHelper.LU,like_users);
						cv_pop.put(AR_SQLiteOpenHelper.CU, comment_users);
						cv_pop.put(AR_SQLiteOpenHelper.CDU, commented_users);						
						cv_pop.put(AR_SQLiteOpenHelper.CCT, comment_contents);
						cv_pop.put(AR_SQLiteOpenHelper.PI, pic_id);
						
						// Writes one row per item into the pop table, with columns named by the
						// helper's constants.
						arOpenHelper.inSert_pop(AR_SQLiteOpenHelper.TABLE_NAME_pop, cv_pop);
						
					}catch (JSONException e){
						e.printStackTrace();
					}
				}

				/*
				 * 热门图片
				 * 用从服务器端获取的图片url刷新Grid
				 */
				if (type.equalsIgnoreCase("hot")){
					scrollView.refreshView(infoPack);
				
				/*
				 * 最新图片
				 * 同热门图片一样
				 */
				}else if (type.equalsIgnoreCase("new")){
					scrollView.refreshView(infoPack);
				}
			}
		}
	}
}
