/*
 * Lists the signed-in user's message reminders fetched from the server. Each row shows images
 * taken from a memory cache, a disk thumbnail or a DownloadImgTask. onCreate cancels the pending
 * notification and, when the launching intent reports a nonzero msgCount, webTaskForMsgDetail
 * fills list, which BooksListAdapter renders. The footer button calls loadMoreDate: its first
 * successful run downloads history into listTotal through webTaskForLoadMoreData, and later runs
 * page listTotal into list nine at a time, with indexList as the cursor. The menu's clear item
 * confirms through a dialog and then runs webTaskForMsgDelete. All three request tasks store the
 * parsed reply in the shared jObject and read it back in onPostExecute, so their results are only
 * consistent when they do not overlap.
 */
package org.calmeza.lab.ar.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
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
import org.calmeza.lab.ar.MsgReminderService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.download.DownloadManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MesReminderActivity extends Activity {
	private ActionBar actionBar;
	/**
	 * The portrait URL of a row is this prefix plus the comment_user value plus a fixed thumbnail
	 * suffix; both message tasks build it this way.
	 */
	private String preStr = "http://photowall.example/static/server_resource/user_portraits/";
	/**
	 * Prepended to the server's pic_path to form the picture thumbnail URL of a row.
	 */
	private String prePicPath = "http://photowall.example";
	private String msgApiUrl="http://photowall.example/api/news.json";
	private String msgHistoryApiUrl="http://photowall.example/api/history_news.json";
	private String msgdeleteApiUrl="http://photowall.example/api/delete_news.json";
	/**
	 * Only the initial load task is kept in a field; the history and delete tasks are local to the
	 * code that starts them.
	 */
	private webTaskForMsgDetail asyncWebForMsgDetail;
	/**
	 * Set false in onCreate and back to true in onDestroy.
	 */
	public static boolean isNotificationDisplayed=true; 
	/**
	 * Id of the notification that is cancelled when the screen opens.
	 */
	private int notification_id=19172439;
	/**
	 * Each request task's doInBackground stores the parsed reply here, and the list-building
	 * onPostExecute methods read its "news" array from it. A second request finishing in between
	 * would replace the data being read.
	 */
	private JSONObject jObject;
	private ProgressDialog progressDialog=null;
	/**
	 * Number of new messages taken from the launching intent. It is sent as the count field of the
	 * first request, and the history task uses it to skip that many entries at the end of the
	 * history array.
	 */
	private int msgCount=0;
	private ListView msgList;
	private BooksListAdapter msgAdapter;
	/**
	 * Rows currently shown. The adapter holds this same list, so every change here must be
	 * followed by notifyDataSetChanged on the UI thread.
	 */
	List<Content> list;
	/**
	 * All history entries from the last successful history download, in display order;
	 * loadMoreDate copies them from here into list.
	 */
	private List<Content> listTotal;
	public static int msgCountWatching=0;
	private View moreView;
	private Button bt;
    private Handler handler;
    /**
     * Index in listTotal of the next entry loadMoreDate will copy. The history task sets it to the
     * number of entries it already put in list.
     */
    private int indexList=0;
    /**
     * True from the start of a history download until that task's onPostExecute. While it is true,
     * the footer's delayed reset does not bring the button back.
     */
    private boolean isDownloadHistory=false;
    public ImageLoader imageLoader;
    private ProgressBar pg;
    private ImageSpan likeImage;
    private AlertDialog  clearReminder;

	/**
	 * Handles both buttons of the clear dialog. Cancel only dismisses; confirm dismisses and
	 * starts the delete request if a network is connected. With no connection nothing is sent and
	 * no message is shown.
	 */
	private DialogInterface.OnClickListener clearReminderListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				clearReminder.dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				clearReminder.dismiss();
				String[] userData = new String[] { ARUtils.username, ARUtils.password };
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					webTaskForMsgDelete asyncWebForLoadDelete = new webTaskForMsgDelete();
					// From API 11 on, AsyncTask.execute runs tasks one at a time on a single
					// background thread, so newer systems use the shared thread pool to let this
					// request run beside others, such as image downloads.
					if (Build.VERSION.SDK_INT > 10) {
						asyncWebForLoadDelete.executeOnExecutor(
								webTaskForMsgDelete.THREAD_POOL_EXECUTOR,
								userData);
					}
					else {
						asyncWebForLoadDelete.execute(userData);
					}
	                  }	
				break;
			default:
				break;
			}
		}
		
 };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mes_reminder);
		MsgReminderService.preMsgCount=0;
		MainActivityNew.isMsgCome=false;
		actionBar=getActionBar();
		actionBar.show();
		 // Built once and reused by the menu item. setButton binds the positive button and
		 // setButton2 the negative one, both to clearReminderListener.
		 clearReminder = new AlertDialog.Builder(this).create();
		 clearReminder.setTitle("系统提示");
		 clearReminder.setMessage("确定要清除所有消息");
		 clearReminder.setButton("确定", clearReminderListener);
		 clearReminder.setButton2("取消", clearReminderListener);
		 likeImage=new ImageSpan(this, R.drawable.like34);
		 handler=new Handler();
		 imageLoader=ImageLoader.getInstance();
		 // getExtras() must be non-null, so the launching intent has to carry an extras bundle. A
		 // missing msgCount key reads as 0 and takes the no-new-messages branch below.
		 msgCount=this.getIntent().getExtras().getInt("msgCount");
		 isNotificationDisplayed=false;
		 nm = ( NotificationManager )getSystemService(Context.NOTIFICATION_SERVICE);
		 nm.cancel(notification_id);
		 progressDialog=new ProgressDialog(this);
		 progressDialog.setCanceledOnTouchOutside(false);
		 // Footer holding the load-more button and a progress bar; the two replace each other
		 // while history is loading.
		 moreView=getLayoutInflater().inflate(R.layout.msg_moredata, null);
		 bt=(Button)moreView.findViewById(R.id.bt_load);
		 pg=(ProgressBar)moreView.findViewById(R.id.pg);
		 list=new ArrayList<Content>();
		 listTotal=new ArrayList<Content>();
		 msgList=(ListView)findViewById(R.id.msglist);
		 // Added before setAdapter, which older ListView versions require. Passing false makes the
		 // footer row itself unselectable, so only its button reacts, and because there is no
		 // header, item positions index list directly.
		 msgList.addFooterView(moreView, null, false); // 页脚只响应其中的按钮
		 msgAdapter=new BooksListAdapter(MesReminderActivity.this, list, R.layout.listitem);
		 msgList.setAdapter(msgAdapter);	
		 // The count goes in the third slot, which webTaskForMsgDetail sends as the count form
		 // field.
		 String[] userData =new String[]{ARUtils.username, ARUtils.password, ""+msgCount};
		 // With no new messages no request is made, and the list stays empty until the footer
		 // button loads history.
		 if(msgCount==0){
			 Toast.makeText(getBaseContext(), "暂无最新消息", Toast.LENGTH_LONG).show();
		 }
		 else{
			 ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();	 
			 // Without a connection the initial load is skipped silently.
			 if (networkInfo != null && networkInfo.isConnected()) {	 
			 asyncWebForMsgDetail=new webTaskForMsgDetail();
			 if (Build.VERSION.SDK_INT > 10) {
					asyncWebForMsgDetail.executeOnExecutor(webTaskForMsgDetail.THREAD_POOL_EXECUTOR,userData);
				}
				else {
					asyncWebForMsgDetail.execute(userData);
				}
			
			 }	 
		 }
				//添加listview的listener，跳转到单个图片详情
				msgList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						Content intentContent=list.get(position);
						// Both bundles are merged into the same extras, so the detail screen
						// receives picId and commentedUser together.
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putString("picId", intentContent.getPicId());
						intent.putExtras(bundle);
						Bundle bundle1=new Bundle();
						bundle1.putString("commentedUser", intentContent.getName());
						intent.putExtras(bundle1);
						intent.setClass(MesReminderActivity.this, MsgDetailActivity.class);
						MesReminderActivity.this.startActivity(intent);
					}
					
				});
				
				//添加点击更多的进行查询历史消息的功能,查询历史消息在此进行判断
				bt.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Swaps the button for the progress bar, then swaps back after two seconds
						// unless a history download is still running; in that case
						// webTaskForLoadMoreData restores them when it finishes. Local paging and
						// a download skipped for lack of network both leave isDownloadHistory
						// false, so the button returns after the delay.
						pg.setVisibility(View.VISIBLE);
						bt.setVisibility(View.GONE);
						loadMoreDate();
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								if(isDownloadHistory==false){
									bt.setVisibility(View.VISIBLE);
									pg.setVisibility(View.GONE);
								}
							}
						}, 2000);
					}
				});

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_mes_reminder, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The clear item only opens the confirmation dialog; the event still goes on to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.action_clear:
			clearReminder.show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Works in two phases. While listTotal is empty, each call starts a history download, so every
	 * press retries until one returns entries. Once listTotal has entries, each call copies the
	 * next block of up to nine from indexList into list.
	 */
	public void loadMoreDate() {
		if (listTotal.size() > 0) {
			// Cleared so the footer's delayed reset restores the button, since this branch
			// finishes at once.
			isDownloadHistory = false;
			int maxCount = listTotal.size();
			// Example with 25 history entries and indexList 9: 18 is below 25, so entries 9 to 17
			// are copied and indexList becomes 18. On the next press 27 is not below 25, so
			// entries 18 to 24 are copied and indexList becomes 25. The press after that only
			// shows a toast.
			if ((indexList + 9) < maxCount) { // 可以加载满9个
				for (int i = indexList; i < (indexList + 9); i++) {
					// Each row is a fresh Content with the same field values, so list and
					// listTotal never share objects.
					Content c = new Content();
					c.setPathf(listTotal.get(i).getPathf());
					c.setName(listTotal.get(i).getName());
					c.setContent(listTotal.get(i).getContent());
					c.setTime(listTotal.get(i).getTime());
					c.setPaths(listTotal.get(i).getPaths());
					c.setPicId(listTotal.get(i).getPicId());
					list.add(c);
				}
				msgAdapter.notifyDataSetChanged();
				indexList = indexList + 9;
			} else if (indexList != maxCount) { // 不够九个仍然可以加入
				for (int i = indexList; i < maxCount; i++) {
					Content c = new Content();
					c.setPathf(listTotal.get(i).getPathf());
					c.setName(listTotal.get(i).getName());
					c.setContent(listTotal.get(i).getContent());
					c.setTime(listTotal.get(i).getTime());
					c.setPaths(listTotal.get(i).getPaths());
					c.setPicId(listTotal.get(i).getPicId());
					list.add(c);
				}
				msgAdapter.notifyDataSetChanged();
				indexList = maxCount;
			} else { // 已无历史消息
				Toast.makeText(MesReminderActivity.this, "该用户已无更早消息",
						Toast.LENGTH_LONG).show();
			}	
		}
		else {	//下载历史消息
			// Reached only while listTotal is empty, including after an earlier history download
			// that failed or returned no usable entries.
			String[] userData = new String[] { ARUtils.username, ARUtils.password };
			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				// Set before the task starts so the footer's two-second reset leaves the progress
				// bar visible.
				isDownloadHistory=true;
				webTaskForLoadMoreData asyncWebForLoadMoreData = new webTaskForLoadMoreData();
				if (Build.VERSION.SDK_INT > 10) {
					asyncWebForLoadMoreData
							.executeOnExecutor(webTaskForLoadMoreData.THREAD_POOL_EXECUTOR,
									userData);
				} else {
					asyncWebForLoadMoreData.execute(userData);
				}
			}
		}
	}
   @Override
   protected void onDestroy() {
	   // Sets ARUtils.isMsgDone and isNotificationDisplayed, then sends an empty message with what
	   // 0 to the static handlers of both main activity classes. Both handlers must already exist,
	   // since they are used without a null check.
	   super.onDestroy();
	   ARUtils.isMsgDone = true;
	   isNotificationDisplayed = true;
	   MainActivityNew.msgCountHandler.sendEmptyMessage(0);
	   org.calmeza.lab.ar.tab.MainActivity.msgCountHandler.sendEmptyMessage(0);
  }
	/**
	 * Adapter over the activity's list, passed in as mContent. For each row it inflates resouce
	 * and fills the avatar, name, text, time and picture.
	 */
	public class BooksListAdapter extends BaseAdapter{
		private int resouce;
		private Context mContext;
		private List<Content> mContent;
		public BooksListAdapter(Context context,List<Content> content,int resouce){
			this.mContext=context;
			this.mContent=content;
			this.resouce=resouce;
		}
		@Override
		public int getCount() {
			return mContent.size();
		}

		@Override
		public Object getItem(int position) {
			// mContent is the same object as list, so reading list here returns the same element.
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the recycled row view when one is given, otherwise inflates a new one; the child
		 * views are looked up on every call. Each image request is a three-value array: the URL,
		 * the name or picture id that names the disk file, and a kind tag that picks the portrait
		 * or picture folder.
		 */
		@Override
		public View getView(int position, View contentView, ViewGroup content) {
			View convertView=contentView;
			if(convertView==null){
				convertView=View.inflate(mContext, resouce, null);
			}
			Content c=mContent.get(position);
			ImageView userImage=(ImageView)convertView.findViewById(R.id.mImageView);
			TextView userName=(TextView)convertView.findViewById(R.id.mTextViewFirst);
			TextView userContent=(TextView)convertView.findViewById(R.id.mTextViewSecond);
			TextView contentTime=(TextView)convertView.findViewById(R.id.mTextViewThree);
			ImageView picImage=(ImageView)convertView.findViewById(R.id.mImageViewSecond);
			String[] userStr=new String[]{c.getPathf(),c.getName(),"commentUser"};
			loadBitmap(userStr, userImage);
			String[] picStr=new String[]{c.getPaths(),c.getPicId(),"id"};
			loadBitmap(picStr, picImage);
			userName.setText(c.getName());
			// Content must be non-null. A content of exactly "#" (ignoring case) is shown as the
			// sender's name followed by a fixed phrase instead of the text.
			if(c.getContent().equalsIgnoreCase("#")){
				userContent.setText(c.getName()+"赞了您");	
			}
			else{
				// Text longer than 30 characters is cut to its first 29 plus "...". A 40-character
				// message shows characters 0 to 28 and the ellipsis.
				if(c.getContent().length()>30){
					userContent.setText(c.getContent().substring(0,29)+"...");
				}
				else{
					userContent.setText(c.getContent());
				}
			}		
			setTimeStamp(c.getTime(), contentTime);
			return convertView;
		}
		
		//加载头像或作品图片
		public void loadBitmap(String[] urlStr, ImageView image) {
			// The tag is set to the URL first, so a download that finishes after the row was
			// rebound to another item sees a different tag and leaves the image alone. Lookup goes
			// memory cache by URL, then the thumbnail file on disk, then a network download. A
			// disk hit is shown but not put in the memory cache.
			image.setTag(urlStr[0]); // 行视图复用时，只显示最后绑定的图片
			Bitmap bitmapCache = imageLoader.getBitmapFromMemoryCache(urlStr[0]);
			if (bitmapCache != null) { // cache中有该图片
				image.setImageBitmap(bitmapCache);
			} else { // cache中无该图片
				// The placeholder goes in first so a recycled row never keeps the previous row's
				// image while this one loads. With no file and no connection it stays.
				image.setImageResource(R.drawable.blank_image);
				// "commentUser" files live under user_portrait_tn, named by user name. Any other
				// kind lives under user_pic_tn, named by picture id, matching the paths
				// DownloadImgTask writes.
				if (urlStr[2].equals("commentUser")) {
					String user_picPath = ARUtils.getAppPath()
							+ "/user_portrait_tn/" + urlStr[1] + ".jpg";
					File file = new File(user_picPath);
					if (file.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(user_picPath);
						image.setImageBitmap(bitmap);
					} else {
						ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr
								.getActiveNetworkInfo();
						if (networkInfo != null && networkInfo.isConnected()) {
							DownloadImgTask imgDownTask = new DownloadImgTask(
									image);
							if (Build.VERSION.SDK_INT > 10) {
								
								imgDownTask.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, urlStr);
							} else {
								imgDownTask.execute(urlStr);
							}
						}
					}
				} else { // 绑定为用户作品图片
					String user_picPath = ARUtils.getAppPath()
							+ "/user_pic_tn/" + urlStr[1] + ".jpg";
					File file = new File(user_picPath);
					if (file.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(user_picPath);
						image.setImageBitmap(bitmap);
					} else {
						ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo networkInfo = connMgr
								.getActiveNetworkInfo();
						if (networkInfo != null && networkInfo.isConnected()) {
							DownloadImgTask imgDownTask = new DownloadImgTask(
									image);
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
	}
	
	 /**
	  * Downloads one thumbnail to disk and shows it in the row image it was created for, using the
	  * same three-value array as loadBitmap.
	  */
	 class DownloadImgTask extends AsyncTask<String, String, String>{
		 
		 private ImageView image;
		 private String imgUrl = "";	//存储要下载的图片的网络地址;
		private String picName = ""; // 存储要下载的图片名：其实就是用户名或作品id;
		private String picClass = ""; // 存储要下载的图片类型：用户头像或用户上传的作品图片;
		public DownloadImgTask(ImageView image){
	            this.image = image;
	        }
		 
			/**
			 * Returns "ok" only when the download manager reports success; a false result or any
			 * exception gives "no". The URL, name and kind are recorded only on success, for
			 * onPostExecute, which AsyncTask runs after this method with these writes visible.
			 */
			@Override
			protected String doInBackground(String... params) {
				DownloadManager dm=ARUtils.GetDownloadManager();
				try {
					if (params[2].equals("commentUser")) { // 下载的为用户头像图片
						boolean result = dm.downloadImg(params[0],ARUtils.getAppPath()+ "/user_portrait_tn/"+ params[1] + ".jpg");
						if (result == true) {
							imgUrl = params[0];//正确取到
							picName = params[1];
							picClass = params[2];
							return "ok";
						}
					}
					else{	//下载的为用户的上传作品图片
						boolean result=dm.downloadImg(params[0], ARUtils.getAppPath()+"/user_pic_tn/"+params[1]+".jpg");
						if(result==true){
							imgUrl=params[0];
							picName=params[1];
							picClass=params[2];
							return "ok";
						}
					}
				} catch (Exception e) {
					Log.e(ARUtils.TAG, e.toString());
				}
				return "no";
			}
			
	        @Override
	        protected void onPostExecute(String result) {
	        	 super.onPostExecute(result);
	        	 image.getWidth();
	        	 // The image is applied only if the view's tag still equals this URL, meaning the
	        	 // row has not been rebound since loadBitmap started the download. The file is
	        	 // decoded again from disk and cached under its URL only when decoding produced a
	        	 // bitmap.
	        	 if(result.equalsIgnoreCase("ok") && imgUrl.equals(image.getTag())){
	        		 if(picClass.equals("commentUser")){ //绑定为用户头像
	        		 String user_picPath=ARUtils.getAppPath()+"/user_portrait_tn/"+picName+".jpg";
	        		 File file=new File(user_picPath);
	        	if(file.exists()){
	        		Bitmap bitmap=BitmapFactory.decodeFile(ARUtils.getAppPath()+"/user_portrait_tn/"+picName+".jpg");
	        		image.setImageBitmap(bitmap);
	        		if(bitmap!=null){
	        			imageLoader.addBitmapToMemoryCache(imgUrl, bitmap);
	        		}
	        	  }
	            }
	        	else{
	        		String user_picPath=ARUtils.getAppPath()+"/user_pic_tn/"+picName+".jpg";
	        		File file=new File(user_picPath);
	        	if(file.exists()){
	        		Bitmap bitmap=BitmapFactory.decodeFile(ARUtils.getAppPath()+"/user_pic_tn/"+picName+".jpg");
	        		image.setImageBitmap(bitmap);
	        		if(bitmap!=null){
	        			imageLoader.addBitmapToMemoryCache(imgUrl, bitmap);
	        		}
	        		}
	        	}
	           }
	       }
	        
	        @Override
	        protected void onCancelled() {
	        	super.onCancelled();
	        	Toast.makeText(MesReminderActivity.this, "用户已取消操作", Toast.LENGTH_LONG).show();
	        }
	}
	 /**
	  * Loads the message history on the footer's first press; unlike the initial load, it sends no
	  * count field.
	  */
	 class webTaskForLoadMoreData extends AsyncTask<String, String, String>{
		  @Override
		  protected void onPreExecute(){
			  super.onPreExecute();
		  }

		/**
		 * A 200 or 403 reply is parsed into jObject and its status string is returned; if the body
		 * is not JSON, the raw body is returned instead. Other status codes return a fixed error
		 * text, and a protocol or I/O exception returns the empty string. Only "success" leads to
		 * list building.
		 */
		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> paramsToPass=new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("userName", params[0]));
			paramsToPass.add(new BasicNameValuePair("passWord", params[1]));
			String serverResp="";
			try {
				HttpPost postReq=new HttpPost(msgHistoryApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,"UTF-8"));
				HttpResponse response=ARUtils.GetHttpClient().execute(postReq);
				if(response.getStatusLine().getStatusCode()==200){
					serverResp=EntityUtils.toString(response.getEntity());
		     		try {
			    	jObject=new JSONObject(serverResp);
				    serverResp=jObject.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
			}
                else if (response.getStatusLine().getStatusCode() == 403) { // 身份认证失败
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
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}
			return serverResp;
		}
		 
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			// Cleared first so the next press of the footer button can start a download or page
			// again.
			isDownloadHistory=false; // 下载已结束，之后的“更多”可重新下载
			if (result.equalsIgnoreCase("success")) {
				JSONArray dataList=new JSONArray();
				try {
					dataList=jObject.getJSONArray("news");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Walks the array backwards from index length minus msgCount minus one, so the
				// last msgCount entries are skipped and listTotal holds the rest in reverse server
				// order. With 30 entries and msgCount 5 it visits indices 24 down to 0, adding 25
				// entries. If msgCount is at least the length, the loop does not run.
				for(int i=dataList.length()-msgCount-1;i>=0;i--){
					Content msgContent=new Content();
					try {
						msgContent.setPathf(preStr+dataList.getJSONObject(i).getString("comment_user")+"_portrait_tn.jpg");
						msgContent.setName(dataList.getJSONObject(i).getString("comment_user"));
						msgContent.setContent(dataList.getJSONObject(i).getString("comment_content"));		
						msgContent.setTime(dataList.getJSONObject(i).getString("comment_time"));
						msgContent.setPaths(prePicPath+dataList.getJSONObject(i).getString("pic_path"));
						msgContent.setPicId(dataList.getJSONObject(i).getString("pic_id"));
						listTotal.add(msgContent);
						// With fewer than ten entries, each one also goes straight into list, and
						// indexList ends at the array length.
						if(dataList.length()<10){
							list.add(msgContent);
							indexList=dataList.length();
						}
						else{
							// Otherwise only the first nine iterations pass this test. With 30
							// entries and msgCount 5 these are indices 24 down to 16, which become
							// listTotal positions 0 to 8, matching indexList 9.
							if(i>(dataList.length()-msgCount-10)){
							list.add(msgContent);
							indexList=9;
						  }
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				msgAdapter.notifyDataSetChanged();
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
			  }
			else {
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				Toast.makeText(MesReminderActivity.this, "此用户无历史消息", Toast.LENGTH_LONG).show();
				 }
		      }
		
		@Override
      	protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(MesReminderActivity.this, "用户已取消操作", Toast.LENGTH_LONG).show();
		}
	  }
	
	 //设置消息的时间状态
	 private void setTimeStamp(String issueTime,TextView timeStamp) {
			// Expects six "|"-separated integers (year, month, day, hour, minute, second), the
			// same layout the formatter produces. An empty string leaves the view's text
			// untouched, and fewer than six fields or a non-numeric field throws. The age is built
			// from field-by-field differences, not from elapsed milliseconds.
			if (!issueTime.equalsIgnoreCase("")) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy|MM|dd|HH|mm|ss");
			Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
			String str = formatter.format(curDate);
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
			// Across a year boundary, a positive month gap shows years and months and a zero month
			// gap shows years only. A negative month gap is wrapped by 12: a year gap of 1 with a
			// month gap of -3 shows 9 months.
			if (yearGap != 0) { // 说明年份相差
				if (monthGap > 0) {
					timeStamp.setText(yearGap + "年" + monthGap + "月前");
				} else if (monthGap == 0) {
					timeStamp.setText(yearGap + "年前");
				} else {
					timeStamp.setText((monthGap + 12) + "月前");
				}
			} else { // 年份差为0
				if (monthGap > 0) {
					timeStamp.setText(monthGap + "月前");
				} else if (monthGap == 0) {
					// Within the same month, the day gap is tried first, then hour, then minute.
					// If none is positive, for example same day with hour and minute gaps of 0,
					// the fixed recent text is shown.
					if (dayGap > 0) {
						timeStamp.setText(dayGap + "天前");
					} else {
						if (hourGap > 0) {
							timeStamp.setText(hourGap + "小时前");
						} else {
							if (minGap > 0) {
								timeStamp.setText(minGap + "分钟前");
							} else {
								timeStamp.setText("刚刚");
							}
						}
					}
				}
			}

		}
	
	}
	
//展示该用户的所有的消息详情
	 class webTaskForMsgDetail extends AsyncTask<String, String, String>{
		  /**
		   * Initial load of the new messages. A progress dialog stays up for the whole request and
		   * is dismissed whatever the result.
		   */
		  @Override
		  protected void onPreExecute(){
			  super.onPreExecute();
			  progressDialog.setMessage("正在加载，请稍候…");
			  progressDialog.show();
		  }

		/**
		 * Same reply handling as the history task, posting to the news endpoint with the count
		 * field as well.
		 */
		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> paramsToPass=new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("userName", params[0]));
			paramsToPass.add(new BasicNameValuePair("passWord", params[1]));
			paramsToPass.add(new BasicNameValuePair("count", params[2]));
			String serverResp="";
			try {
				HttpPost postReq=new HttpPost(msgApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,"UTF-8"));
				HttpResponse response=ARUtils.GetHttpClient().execute(postReq);
				if(response.getStatusLine().getStatusCode()==200){
					serverResp=EntityUtils.toString(response.getEntity());
		     		try {
			    	jObject=new JSONObject(serverResp);
				    serverResp=jObject.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
						}
			}
                else if (response.getStatusLine().getStatusCode() == 403) { // 身份认证失败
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
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}
			return serverResp;
		}
		 
		@Override
		protected void onPostExecute(String result){
			super.onPostExecute(result);
			if (result.equalsIgnoreCase("success")) {
				JSONArray dataList=new JSONArray();
				try {
					dataList=jObject.getJSONArray("news");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Appends from the last array entry to the first, so list shows the reply in
				// reverse server order. An entry with a missing field throws before list.add and
				// is skipped.
				for(int i=dataList.length()-1;i>=0;i--){
					Content msgContent=new Content();
					try {
						msgContent.setPathf(preStr+dataList.getJSONObject(i).getString("comment_user")+"_portrait_tn.jpg");
						msgContent.setName(dataList.getJSONObject(i).getString("comment_user"));
						msgContent.setContent(dataList.getJSONObject(i).getString("comment_content"));		
						msgContent.setTime(dataList.getJSONObject(i).getString("comment_time"));
						msgContent.setPaths(prePicPath+dataList.getJSONObject(i).getString("pic_path"));
						msgContent.setPicId(dataList.getJSONObject(i).getString("pic_id"));
						list.add(msgContent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				msgAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
			  }
			else {
				progressDialog.dismiss();
			}
		      }
		
		@Override
      	protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(MesReminderActivity.this, "用户已取消操作", Toast.LENGTH_LONG).show();
		}
	  }
	 
	//删除消息提醒
		class webTaskForMsgDelete extends AsyncTask<String, String, String>{
			  /**
			   * Clears all reminders on the server after the user confirms, with the progress
			   * dialog shown during the request.
			   */
			  @Override
			  protected void onPreExecute(){
				  super.onPreExecute();
				  progressDialog.setMessage("正在清除，请稍候…");
				  progressDialog.show();
			  }

			/**
			 * Same reply handling as the other tasks, posting only the credentials to the delete
			 * endpoint.
			 */
			@Override
			protected String doInBackground(String... params) {
				ArrayList<NameValuePair> paramsToPass=new ArrayList<NameValuePair>();
				paramsToPass.add(new BasicNameValuePair("userName", params[0]));
				paramsToPass.add(new BasicNameValuePair("passWord", params[1]));
				String serverResp="";
				try {
					HttpPost postReq=new HttpPost(msgdeleteApiUrl);
					postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,"UTF-8"));
					HttpResponse response=ARUtils.GetHttpClient().execute(postReq);
					if(response.getStatusLine().getStatusCode()==200){
						serverResp=EntityUtils.toString(response.getEntity());
			     		try {
				    	jObject=new JSONObject(serverResp);
					    serverResp=jObject.getString("status");
							} catch (JSONException e) {
								e.printStackTrace();
							}
				}
	                else if (response.getStatusLine().getStatusCode() == 403) { // 身份认证失败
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
					Log.d("protocolException", e.toString());
				} catch (IOException e) {
					Log.d("IOException", e.toString());
				}
				return serverResp;
			}
			 
			@Override
			protected void onPostExecute(String result){
				super.onPostExecute(result);
				// On success the shown rows are removed and the footer button is hidden, so no
				// more history can be requested from this screen. The same flag and handler
				// messages as onDestroy are sent at once.
				if (result.equalsIgnoreCase("success")) {
					progressDialog.dismiss();
					list.clear();
					msgAdapter.notifyDataSetChanged();
					bt.setVisibility(View.GONE);
					Toast.makeText(MesReminderActivity.this, "所有消息已被清空", Toast.LENGTH_SHORT).show();
					ARUtils.isMsgDone = true;
					MainActivityNew.msgCountHandler.sendEmptyMessage(0);
					org.calmeza.lab.ar.tab.MainActivity.msgCountHandler
							.sendEmptyMessage(0);
				  }
				else if(result.equalsIgnoreCase("fail")){
					progressDialog.dismiss();
					Toast.makeText(MesReminderActivity.this, "消息清空失败", Toast.LENGTH_SHORT).show();
				}
				else {
					progressDialog.dismiss();
					Toast.makeText(MesReminderActivity.this, "没有历史消息可以清空", Toast.LENGTH_SHORT).show();
				}
			      }
			
			@Override
	      	protected void onCancelled() {
				super.onCancelled();
				Toast.makeText(MesReminderActivity.this, "用户已取消操作", Toast.LENGTH_LONG).show();
			}
		  }
		
	    /**
	     * Used only to cancel the notification in onCreate.
	     */
	    private NotificationManager nm;
}
