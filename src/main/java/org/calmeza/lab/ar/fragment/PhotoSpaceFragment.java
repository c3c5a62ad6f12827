/*
 * Shows a feed of picture messages. It fetches new messages from a server, stores them in a local
 * SQLite table, and pages older ones back out of that table as the user scrolls; it also lets a
 * logged-in user pick or take a photo to upload. RefershTask posts the credentials and the last
 * refresh time, inserts every returned item into the table, and inserts the first three above the
 * list's existing rows. LoadTask then appends three older rows per load, working out cursor
 * positions from the last row id, loadcount and jsonMessageCount. State is shared through ARUtils
 * statics (login, credentials, last_freshtime, isMsgUpSuc), so the refresh and upload screens stay
 * in step.
 */
package org.calmeza.lab.ar.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.activity.UploadImgActivity;
import org.calmeza.lab.ar.view.ElasticScrollView;
import org.calmeza.lab.ar.view.SingleMessageView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSpaceFragment extends SherlockFragment implements
		ElasticScrollView.OnRefreshListener, ElasticScrollView.OnLoadListener,
		View.OnClickListener {
	/**
	 * Holds the "data" array of the latest successful refresh; it is replaced only when the server
	 * answers "success".
	 */
	private JSONArray dataList;
	/**
	 * Endpoint that every RefershTask posts its form fields to.
	 */
	private String freshApiUrl = "http://server.example/api/singlemessage.json";
	/**
	 * Last refresh time sent by the server; it is copied into ARUtils.last_freshtime so the next
	 * request asks only for newer messages.
	 */
	String last_freshtime = "";
	private ShareActionProvider ActionCamera = null;
	/**
	 * Static, so the view from the most recent onCreateView is the one onResume updates.
	 */
	private static ImageView userHeadImgFriendCircle;
	private ImageView cameraBtn;
	/**
	 * The three codes are tested as bit flags with &, so one request code can match more than one
	 * of them.
	 */
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTOZOOM = 2; // 缩放
	public static final int PHOTORESULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	private AlertDialog.Builder setUserImg = null;
	private String UserImgUploadPath;
	private String imgSharePath = "";
	/**
	 * Number of messages (0 to 3) the last refresh inserted at the top; LoadTask subtracts it so
	 * it doesn't show those rows twice.
	 */
	private int jsonMessageCount;// 从服务器获得multmessage个数
	private AR_SQLiteOpenHelper arOpenHelper;
	private byte[] mContent;
	private String ImageName;
	private String[] infoPack;
	private Cursor myCursor;
	public LinearLayout friendCircle_list;
	private ElasticScrollView elasticScrollView;
	private RefershTask asyncWebForRefresh;
	private Bitmap myBitmap;
	/**
	 * Id that the current page is counted back from: the last row's id, lowered by 3 for each
	 * earlier load since the last resume.
	 */
	private int pic_id_new;// 数据库中最新一条数据的id
	private int flagHasNew = 1;
	private int table_id_new;
	/**
	 * Cursor positions for the current page; rows are read walking backward from loadStartIndex.
	 */
	private int loadStartIndex;
	private int loadEndIndex;
	/**
	 * Count of LoadTask runs since the last onResume; each run raises it before it reads the
	 * table, so the first page sees 1.
	 */
	private int loadcount = 0;
	private ProgressDialog progressDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating without attaching lets the fragment manager add the root itself.
		View root = inflater.inflate(R.layout.scroll_fresh, container, false);
		elasticScrollView = (ElasticScrollView) root
				.findViewById(R.id.scrollview1);
		friendCircle_list = (LinearLayout) root
				.findViewById(R.id.list_friends_circle);
		userHeadImgFriendCircle = (ImageView) root.findViewById(R.id.imageView_user_head_img_friend_circle);
		cameraBtn = (ImageView) root.findViewById(R.id.camera);
		cameraBtn.setOnClickListener(this);
		setUserImg = new AlertDialog.Builder(getActivity());
		// Default upload path named after the user; a successful save in propcessOnActivityResult
		// replaces it.
		UserImgUploadPath = getAppPath() + "/myPictures/"
				+ ARUtils.username + ".jpg";
		asyncWebForRefresh = null;
		
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setCanceledOnTouchOutside(false); //不可撤销
		progressDialog.dismiss();
		
		// A shared helper instance, used by both tasks to reach the same message table.
		arOpenHelper = AR_SQLiteOpenHelper.getInstance();

		elasticScrollView.setonRefreshListener(this);
		elasticScrollView.setOnLoadListener(this);

		// 首先-测试网络连接情况
		ConnectivityManager connMgr = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// The first refresh runs only when a network is active; otherwise the user just sees a
		// toast and the list stays empty until a pull-to-refresh.
		if (networkInfo != null && networkInfo.isConnected()) {
			// Slots are user name, password and last refresh time, the order that doInBackground
			// reads them in.
			String[] userData = { "", "", "" };
			if (ARUtils.isLogin) {
				userData[0] = ARUtils.username;
				userData[1] = ARUtils.password;
			} else {
				// Without a login the request is sent with fixed guest credentials.
				userData[0] = "guest_account";
				userData[1] = "PASSWORD_PLACEHOLDER";
			}

			userData[2] = ARUtils.last_freshtime;
			asyncWebForRefresh = new RefershTask();

			// On API levels above 10 a plain execute() runs tasks one at a time, so the thread
			// pool is asked for to keep this fetch from queueing behind other tasks.
			if (Build.VERSION.SDK_INT > 10) {
				asyncWebForRefresh.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, userData);
			} else {
				asyncWebForRefresh.execute(userData);
			}
		} else { // 没有网络连接
			Toast.makeText(getActivity(), "没有网络连接，请联网后重试",
					Toast.LENGTH_SHORT).show();
		}
		return root;
	}

	@Override
	public void onRefresh() {
		// Builds the same three request values as onCreateView; because last_freshtime is sent,
		// the server can answer "none" when nothing is newer.
		String[] userData = { "", "", "" };
		if (ARUtils.isLogin) {
			userData[0] = ARUtils.username;
			userData[1] = ARUtils.password;
		} else {
			userData[0] = "guest_account";
			userData[1] = "PASSWORD_PLACEHOLDER";
		}

		userData[2] = ARUtils.last_freshtime;
		RefershTask rTask = new RefershTask();
		rTask.execute(userData);
	}

	@Override
	public void onLoad() {
		// The 1000 ms argument only delays the load so the scroll view's loading state stays
		// visible; the rows come from the local table.
		LoadTask rTask = new LoadTask();
		rTask.execute(1000);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts paging, so the next scroll-load counts from the newest stored row again.
		loadcount = 0;
		if (ARUtils.isLogin) {
			userHeadImgFriendCircle.setImageBitmap(ARUtils.fetchPortrait());
			// isMsgUpSuc is set elsewhere after an upload; a refresh then fetches the new message,
			// and the flag is cleared so the next resume does not refetch.
			if (ARUtils.isMsgUpSuc) {
				String[] userData = { "", "", "" };
				if (ARUtils.isLogin) {
					userData[0] = ARUtils.username;
					userData[1] = ARUtils.password;
				} else {
					userData[0] = "guest_account";
					userData[1] = "PASSWORD_PLACEHOLDER";
				}

				userData[2] = ARUtils.last_freshtime;
				RefershTask rTask = new RefershTask();
				rTask.execute(userData);
			}
			
			ARUtils.isMsgUpSuc = false;
		}
	}

	// 上传图片
	public void propcessOnActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 从Activity取回的结果
		Uri uri;
		// This is not the framework's onActivityResult, so it runs only when the result is passed
		// to it. Cancelled results do nothing.
		if (resultCode == Activity.RESULT_OK) {
			// The gallery request code 18 is binary 10010, so 18 & 2 is nonzero and 18 & 1 is
			// zero; camera code 17 is 10001, so it matches only PHOTOHRAPH.
			if ((requestCode & PHOTOZOOM) != 0) {
				if (data == null) {
					return;
				}
				uri = data.getData();
				// Asks the media store for the file path behind the picked content URI; a null
				// cursor stops the upload with a toast.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(uri,
						filePathColumn, null, null, null);
				if (null == cursor) {
					Toast.makeText(getActivity().getBaseContext(), "您不能上传系统图片！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				getActivity().getContentResolver();
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				imgSharePath = cursor.getString(columnIndex);
				myBitmap = ARUtils.loadBitmapFile(imgSharePath, resultCode);
			}
				if ((requestCode & PHOTOHRAPH) != 0) {
					// 获取图片数据
					try {
						// The camera returns its picture as a Bitmap under the "data" extra; a
						// missing extra throws and ends the upload here.
						myBitmap = (Bitmap) data.getExtras().get("data");
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}	
				}

				// 通过IO流将图片写入SD卡
				try{
					// A local variable named after the current second, so two saves in the same
					// second write to the same file.
					String ImageName = getStringToday();
					// If saving fails, the exception is only printed and the previous
					// UserImgUploadPath is passed on unchanged.
					UserImgUploadPath =saveFile(myBitmap,  ImageName + ".jpg");
				}catch (IOException e1)
				{
					   e1.printStackTrace();
				}
				
				// UploadImgActivity receives the saved file's path under the key
				// "UserImgUploadPath".
				Intent intent = new Intent(getActivity(),
						UploadImgActivity.class);
				intent.putExtra("UserImgUploadPath", UserImgUploadPath);
				startActivity(intent);
			}

	}
	
	// 获得当前的时间作为SD卡上保存的图片的名字 
	   static public  String getStringToday() { 
	        Date currentTime = new Date(); 
	        // Gives 14 digits: four for the year, then two each for month, day, hour, minute and
	        // second.
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss"); 
	        String dateString = formatter.format(currentTime); 
	        return dateString; 
	    } 
	
	public static String saveFile(Bitmap bm, String fileName)
			throws IOException {
		// Creates the pictures folder on first use; FileOutputStream replaces an existing file of
		// the same name.
		String path = getAppPath() + "/myPictures/";
		File dirFile = new File(path);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		File myCaptureFile = new File(path + fileName);
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		// Quality 100 is the highest JPEG setting, so little detail is lost in recompression.
		bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		bos.flush();
		bos.close();
		return path + fileName;
	}

	// 取得存放app的数据的路径
	public static String getAppPath() {
		// When external storage is not mounted, sdDir stays null and the result is the bare
		// relative-looking path starting with "/Android".
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();
		}
		return (sdDir == null ? "" : sdDir.toString()) + "/Android/data/org.calmeza.lab.ar";
	}

	public void onClick(View v) {
		if (R.id.camera == v.getId()) {
			if (ARUtils.isLogin) {
				// Item 0 opens the gallery and item 1 opens the camera; the request codes 18 and
				// 17 decide the branch taken in propcessOnActivityResult.
				setUserImg.setItems(new String[] { "从相册中选择", "拍照" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case 0:
									Intent getImage = new Intent(
											Intent.ACTION_PICK, null);
									getImage.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											IMAGE_UNSPECIFIED);
									startActivityForResult(getImage, 18); // 执行动作
									break;

								case 1:
									ImageName = "/"
											+ getStringToday()
											+ ".jpg";
									Intent intent = new Intent(
											"android.media.action.IMAGE_CAPTURE");
									startActivityForResult(intent, 17);
									break;
								}
							}
						});
				setUserImg.create().show();
			} else {
				Toast.makeText(getActivity().getBaseContext(),
						"请您登陆后再上传图片！", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// 异步任务访问服务器
		class RefershTask extends AsyncTask<String, String, String> {
			/**
			 * Set in doInBackground and read in onPostExecute, so the parsed reply crosses from
			 * the worker thread to the UI thread through this field.
			 */
			private JSONObject jObject; // each task reads its own answer
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				Toast.makeText(getActivity(), "正在加载，请稍后...", Toast.LENGTH_SHORT)
						.show();
			}
			@Override
			protected String doInBackground(String... params) {
				ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
				// Sent as a UTF-8 URL-encoded form, so the Chinese text and other non-ASCII names
				// survive.
				paramsToPass.add(new BasicNameValuePair("userName", params[0]));
				paramsToPass.add(new BasicNameValuePair("password", params[1]));
				paramsToPass.add(new BasicNameValuePair("last_refresh_time",
						params[2]));
				// This default text is returned when the request throws, since the catch blocks
				// only log.
				String serverResp = "未获得数据，请稍候重试…";
				try {
					HttpPost postReq = new HttpPost(freshApiUrl);
					postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
							HTTP.UTF_8));

					HttpResponse response = ARUtils.GetHttpClient().execute(
							postReq);

					// On 200 the result becomes the JSON "status" value; a body that doesn't parse
					// or lacks a key becomes the server-error text.
					if (response.getStatusLine().getStatusCode() == 200) {
						serverResp = EntityUtils.toString(response.getEntity());
						try {
							jObject = new JSONObject(serverResp);
							serverResp = jObject.getString("status");
							last_freshtime = jObject
									.getString("last_refresh_time");

							ARUtils.last_freshtime = last_freshtime;

						} catch (JSONException e) {
							serverResp = "服务器端错误";
						}
					} else {
						// A 403 also carries a JSON status; any other code becomes the
						// network-error text.
						if (response.getStatusLine().getStatusCode() == 403) {
							serverResp = EntityUtils.toString(response
									.getEntity());
							try {
								JSONObject jsonObject = new JSONObject(
										serverResp);
								serverResp = jsonObject.getString("status");
							} catch (JSONException e) {
								e.printStackTrace();
								serverResp = "服务器端错误";
							}
						} else {
							serverResp = "网络连接错误";
						}
					}
				} catch (ClientProtocolException e) {
					Log.d("protocolException", e.toString());
				} catch (IOException e) {
					Log.d("IOException", e.toString());
				}
				return serverResp;
			}
			// 解析返回结果并刷新列表
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				String headerImg_url = "";
				String imgUrls = "";
				String pic_id = "";

				// 服务器调用成功返回的JSON
				if (result.equalsIgnoreCase("success")) {
					// The "success" branch assumes jObject and dataList are set; both come from
					// the same parsed reply.
					try {
						if (jObject.getJSONArray("data") != null) {
							dataList = jObject.getJSONArray("data");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					SQLiteDatabase db = null;
					arOpenHelper.onCreate(db);
					if (db == null) {
						db = SQLiteDatabase.openOrCreateDatabase(AR_SQLiteOpenHelper.dbFile, null);
					}

					// Only up to three new messages are shown; the rest are only stored, and
					// LoadTask can reach them later.
					jsonMessageCount = Math.min(dataList.length(),3);
					for (int i = 0; i < dataList.length(); i++) {
						JSONObject json_item = (JSONObject) dataList.opt(i);				
						try {
							String userName = json_item.getString("userName");
							imgUrls = json_item.getString("imgUrls");
							headerImg_url = json_item
									.getString("headerImg_url");
							String description = json_item
									.getString("description");
							String like_users = json_item
									.getString("like_users");
							String comment_users = json_item
									.getString("comment_users");
							String commented_users = json_item
									.getString("commented_users");
							String comment_contents = json_item
									.getString("comment_contents");
							String timeStamp = json_item.getString("timestamp");
							String like_count = json_item
									.getString("like_count");
							String comment_count = json_item
									.getString("comment_count");
			                pic_id = json_item.getString("picture_id");
			                
							// The SingleMessageView field order is name, description, time,
							// picture URLs, like users, comment users, commented users, comment
							// contents, head URL, picture id, like count, comment count; LoadTask
							// builds the same order.
							infoPack = new String[] { userName, description,
								timeStamp, imgUrls, like_users, comment_users,
								commented_users, comment_contents,
								headerImg_url, pic_id, like_count,
								comment_count };
			               
						
							ContentValues cv = new ContentValues();
							cv.put(AR_SQLiteOpenHelper.UN, userName);
							cv.put(AR_SQLiteOpenHelper.HIU, headerImg_url);
							cv.put(AR_SQLiteOpenHelper.PU, imgUrls);
							cv.put(AR_SQLiteOpenHelper.DN, description);
							cv.put(AR_SQLiteOpenHelper.LC, like_count);
							cv.put(AR_SQLiteOpenHelper.CC, comment_count);
							cv.put(AR_SQLiteOpenHelper.TS, timeStamp);
							cv.put(AR_SQLiteOpenHelper.LU, like_users);
							cv.put(AR_SQLiteOpenHelper.CU, comment_users);
							cv.put(AR_SQLiteOpenHelper.CDU, commented_users);
							cv.put(AR_SQLiteOpenHelper.CCT, comment_contents);
							cv.put(AR_SQLiteOpenHelper.PI, pic_id);
							
			                // Every item is inserted, including those not shown, so the table is
			                // the source for later pages.
			                arOpenHelper.inSert(db,AR_SQLiteOpenHelper.TABLE_NAME, cv);	
						
						} catch (JSONException e) {
							e.printStackTrace();
						}	
						
						// Views start at index 1, so index 0 of the list (an existing child) stays
						// first; item 0 goes at 1, item 1 at 2, item 2 at 3.
						if(i<3 && getActivity() != null){
							
						SingleMessageView pic_item = new SingleMessageView(
									getActivity().getBaseContext(), infoPack);						
								friendCircle_list.addView(pic_item,i+1);
						
							// Tags keyed by string resource ids let other code read the image URL,
							// head URL and picture id back from a view.
							pic_item.setTag(R.string.single_message_image_url, imgUrls);
							pic_item.setTag(R.string.single_message_head_url, headerImg_url);
							pic_item.setTag(R.string.single_message_picid, pic_id);
							
						}		
					}			
					db.close();	
				}
				// This check guards the toasts below; the success branch above runs before it.
				if (getActivity() == null) {
					return; // the screen was left while the task ran
				}
				
				if (result.equalsIgnoreCase("none")) {
					Toast.makeText(getActivity(), "暂无更新！", Toast.LENGTH_SHORT)
							.show();
					// A child count of 1 means only the list's existing child is present, so the
					// feed is filled from stored rows instead.
					if (friendCircle_list.getChildCount() == 1) {
						LoadTask rTask = new LoadTask();
						rTask.execute(1000);
					flagHasNew = 0;
					} 
						
				}
				if (result.equalsIgnoreCase("nodata")) {
					Toast.makeText(getActivity(), "请先上传图片！", Toast.LENGTH_SHORT)
							.show();
				}
				if (result.equalsIgnoreCase("fail")) {
					Toast.makeText(getActivity(), "刷新失败，请稍后重试",
							Toast.LENGTH_SHORT).show();
				}
				
				// Returns to the top so the newly inserted messages are visible, then ends the
				// pull-to-refresh state.
				elasticScrollView.scrollTo(0, 0);
				elasticScrollView.onRefreshComplete();

			}
		}
		
		// 加载数据
		class LoadTask extends AsyncTask<Integer, Integer, String> {
			protected void onPreExecute() {
				super.onPreExecute();
				// Raised on the UI thread before the delay, so onPostExecute always sees this load
				// counted.
				loadcount++;
				Toast.makeText(getActivity(), "正在加载，请稍后...", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			protected String doInBackground(Integer... params) {
				try {
					// params[0] is the delay in milliseconds.
					Thread.sleep(params[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			// 从数据库加载更早的动态
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// A detached fragment has no activity to build views from, so the load ends here.
				if (getActivity() == null) {
					return; // the screen was left while the task ran
				}
				SQLiteDatabase db = null;
				arOpenHelper.onCreate(db);
				myCursor = arOpenHelper.select();
				// The last row's column 0 is read as the newest id; an empty table gives 0, which
				// makes loadStartIndex negative and leads to the "no more" toast.
				myCursor.moveToLast();
			
				int pic_id = myCursor.getCount() > 0 ? myCursor.getInt(0) : 0; // an empty table has no more
				
				if (loadcount == 1) {
					pic_id_new = pic_id;
				} else {
					// Example: last id 20 on the second load gives 20 - 1 * 3 = 17.
					pic_id_new = pic_id - (loadcount - 1) * 3;
				}
				if(jsonMessageCount!=0){
					// Example: with pic_id_new 20 and three fresh messages, start is 20 - 1 - 3 =
					// 16 and end is 13, so positions 16, 15 and 14 are read; with no fresh
					// messages they would be 19, 18 and 17.
					loadStartIndex = pic_id_new - 1 - jsonMessageCount;		
					loadEndIndex = pic_id_new - 4 - jsonMessageCount;
				}
				else{
					loadStartIndex = pic_id_new - 1;		
					loadEndIndex = pic_id_new - 4;
				}
				// Positions 2 and above allow a full page of three; starts of 0 or 1 go to the
				// short branch below.
				if (loadStartIndex >= 2) {
					if (loadStartIndex > loadEndIndex) {
					myCursor.moveToPosition(loadStartIndex);

					for (int i = 0; i < loadStartIndex - loadEndIndex; i++) {
					     myCursor.getCount();								
						// Column order used here: 0 id, 1 name, 3 head URL, 4 picture URLs, 5
						// description, 7 like count, 8 time, 9 comment count, 10 to 13 the user
						// lists and comment contents.
						pic_id = myCursor.getInt(0);
						String un = myCursor.getString(1);
						String hiu = myCursor.getString(3);
						String pu = myCursor.getString(4);
						String dn = myCursor.getString(5);
						String lc = myCursor.getString(7);
						String ts = myCursor.getString(8);
						String cc = myCursor.getString(9);				
						String lu = myCursor.getString(10);
						String cu = myCursor.getString(11);
						String cdu = myCursor.getString(12);
						String cct = myCursor.getString(13);
						String pi = Integer.toString(pic_id);
						System.out.println(pi);
						Log.v("数据库", pi+un+dn+ts+pu+lu+cu+cdu+cct+hiu+lc+cc);					
						// Moving back after reading makes each page run from newer rows to older
						// ones.
						myCursor.moveToPrevious();  
						
						String[] infoPack5 = new String[] { un, dn, ts, pu,
						lu, cu, cdu, cct, hiu, pi, lc, cc};
					  
					
						SingleMessageView pic_item1 = new SingleMessageView(
								getActivity().getBaseContext(), infoPack5);
						// Index -1 appends the view at the end of the list, after what is already
						// shown.
						friendCircle_list.addView(pic_item1, -1);
						
						pic_item1.setTag(
						R.string.single_message_image_url,
						infoPack5[3]);
						pic_item1.setTag(
						R.string.single_message_head_url,
						infoPack5[8]);
						pic_item1.setTag(
					    R.string.single_message_picid,
					    infoPack5[9]);
				
					}
					}
					// Each branch ends the scroll view's loading state so another load can start.
					elasticScrollView.onLoadComplete();
				} else {
				// A start of 1 reads positions 1 and 0, and a start of 0 reads only position 0:
				// the rows left before the table's beginning.
				if(loadStartIndex >= 0 && loadStartIndex < 2) {
					myCursor.moveToPosition(loadStartIndex);

					for (int i=0;i<loadStartIndex+1;i++) {
					    myCursor.getCount();								
						pic_id = myCursor.getInt(0);
						String un = myCursor.getString(1);
						String hiu = myCursor.getString(3);
						String pu = myCursor.getString(4);
						String dn = myCursor.getString(5);
						String lc = myCursor.getString(7);
						String ts = myCursor.getString(8);
						String cc = myCursor.getString(9);				
						String lu = myCursor.getString(10);
						String cu = myCursor.getString(11);
						String cdu = myCursor.getString(12);
						String cct = myCursor.getString(13);
						String pi = Integer.toString(pic_id);
						myCursor.moveToPrevious();
						
						String[] infoPack5 = new String[] { un, dn, ts, pu,
						lu, cu, cdu, cct, hiu, pi, lc, cc};
						
						SingleMessageView pic_item1 = new SingleMessageView(
								getActivity().getBaseContext(), infoPack5);
						friendCircle_list.addView(pic_item1, -1);
						pic_item1.setTag(
						R.string.single_message_image_url,
						infoPack5[3]);
						pic_item1.setTag(
						R.string.single_message_head_url,
						infoPack5[8]);
						pic_item1.setTag(
					    R.string.single_message_picid,
					    infoPack5[9]);
			}
				elasticScrollView.onLoadComplete();
				return;
			}
					
					// Reached when loadStartIndex is negative, meaning no rows before the current
					// page remain.
					Toast.makeText(getActivity().getBaseContext(), "已无更多动态！", Toast.LENGTH_SHORT)
									.show();						
					elasticScrollView.onLoadComplete();
					
			}
		}

}
}
