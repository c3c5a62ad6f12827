/*
 * Lets a logged-in user change either the username or the password in one request, and also offers
 * a logout. The save button reads the current credentials from the static ARUtils.username and
 * ARUtils.password and validates the form locally. It then hands a six-element string array to
 * webTaskForModify, which posts it to the modify endpoint. The JSON "status" of the reply decides
 * the message shown, the updates to the ARUtils fields and the "userInfo" preferences, and whether
 * the activity finishes. The cancel button posts the stored name and password to the logout
 * endpoint through webTaskForCancel, and both tasks share one progress dialog.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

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
import org.calmeza.lab.ar.R;
import org.json.JSONException;
import org.json.JSONObject;

public class ModifyActivity extends Activity {

	//服务器接口地址
	private String cancelApiUrl = "http://app-server.example/api/logout.json";
	/**
	 * Both endpoints receive URL-encoded UTF-8 form posts and answer with a JSON object whose
	 * "status" string decides the outcome.
	 */
	private String modifyApiUrl = "http://app-server.example/api/modify_userinfo.json";

	// 程序预设选项
	private SharedPreferences prefs;


	private webTaskForModify asyncWebForModify;
	private webTaskForCancel asyncWebForCancel;


	//修改界面的控件
	private AutoCompleteTextView userName;
	private AutoCompleteTextView name_new;
	private EditText password_old;
	private EditText modify_password_old;
	private EditText password_new;
	private EditText password_affirm;
	private TextView tx_modifyResult;
	private TextView txt_modify_password;
	private TextView txt_modify_username;

	private LinearLayout layout1;
	private LinearLayout layout2;
	private LinearLayout layout3;


	private Button btn_save;
	private Button btn_cancel;

	// 信息对话框
	private ProgressDialog progressDialog = null;

	boolean flag1 = true;
	boolean flag2 = true;

	/**
	 * Form values copied at save time; onPostExecute later reads newName and newPassword to update
	 * the shared login state.
	 */
	private String newName;
	private String inputPassword;
	private String lastPassword;
	private String newPassword;

	private String modify_inputPassword;

	/**
	 * Username as it was when save was pressed, put back into ARUtils.username if the modify task
	 * is cancelled.
	 */
	private String oldName;

	private String newNameTemp;

	/**
	 * Accepts 1 to 15 letters, digits, underscores or hyphens; checkUN_PW further limits usernames
	 * to 4 to 10 characters.
	 */
	private static final String USERNAME_PATTERN = "^[A-Za-z0-9_-]{1,15}$";

	/**
	 * Requires exactly one of the new username and the new password to be filled in. It returns
	 * false without a message when both are empty, both are filled or either is null, and
	 * otherwise checks only the filled value. For example "ab" with an empty password fails the
	 * 4-10 length test and shows the username hint, while an empty name with "secret1" (7
	 * characters) passes the 6-15 password test.
	 */
	private boolean checkUN_PW(String username, String pw) {

		boolean result = true;
		if(username == null || pw == null){
			result = false;
		} else if (!username.equalsIgnoreCase("") && pw.equals("")) {
			showErrorInfo("");
			if (username.length() <= 10 && username.length() > 3
					&& Pattern.matches(USERNAME_PATTERN, username)) {

			} else {
				showErrorInfo("请输入4-10个字符长度的用户名\n且只能由字母、数字-或_组成");
				result = false;
			}
		}
		else if (!pw.equals("") && username.equalsIgnoreCase("")) {

			showErrorInfo("");

			if (pw.length() <= 15 && pw.length() > 5) {
			} else {
				showErrorInfo("请输入6-15个字符长度的密码");
				result = false;
			}
		}
		else {
			result = false;
		}

		return result;

	}

	private void showErrorInfo(String info) {
		tx_modifyResult.setVisibility(View.VISIBLE);
		tx_modifyResult.setText(info);
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify);
		getActionBar().setTitle(R.string.txt_modify_info);

		prefs = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);

		userName = (AutoCompleteTextView) findViewById(R.id.UserName);
		name_new = (AutoCompleteTextView) findViewById(R.id.new_name);
		password_old = (EditText) findViewById(R.id.old_password);
		modify_password_old = (EditText) findViewById(R.id.modify_old_password);
		password_new = (EditText) findViewById(R.id.new_password);
		password_affirm = (EditText) findViewById(R.id.affirm_password);

		txt_modify_password = (TextView) findViewById(R.id.modify_password);
		txt_modify_password.setOnClickListener(txt_modify_passwordListener);

		txt_modify_username = (TextView) findViewById(R.id.modify_name);
		txt_modify_username.setOnClickListener(txt_modify_nameListener);

		layout1 = (LinearLayout) findViewById(R.id.modify1);
		layout2= (LinearLayout) findViewById(R.id.modify2);
		layout3= (LinearLayout) findViewById(R.id.modify3);

		btn_save = (Button) findViewById(R.id.save);
		btn_cancel = (Button) findViewById(R.id.cancel);

		asyncWebForModify = null;
		asyncWebForCancel = null;
		// 绑定服务器错误信息
		tx_modifyResult = (TextView) findViewById(R.id.tx_modify_result);
		// 等待对话框
		progressDialog = new ProgressDialog(ModifyActivity.this);
		// The dialog can be dismissed with back but not by touching outside it, and dismissing it
		// that way runs onCancelListener, which aborts the modify task.
		progressDialog.setOnCancelListener(onCancelListener);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.dismiss();

		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Current credentials come from the static ARUtils fields; the form supplies only
				// the new values and the typed current password.
				String oldNameTemp = ARUtils.username;
				oldName = oldNameTemp;
				String oldPasswordTemp = ARUtils.password;
				String newNameTemp = name_new.getText().toString();
				newName = newNameTemp;
				String inputPasswordTemp = password_old.getText().toString();
				inputPassword = inputPasswordTemp;
				String modify_inputPasswordTemp = modify_password_old.getText().toString();
				modify_inputPassword = modify_inputPasswordTemp;
				String newPasswordTemp = password_new.getText().toString();
				String affirmPasswordTemp = password_affirm.getText().toString();
				if(checkUN_PW(newNameTemp, newPasswordTemp)){

					// The confirmation is compared ignoring case, so "Secret1" and "secret1" count
					// as matching.
					if (newPasswordTemp.equalsIgnoreCase(affirmPasswordTemp)) {
						newPassword = newPasswordTemp;
						/** 关闭点击号码键盘*/
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(name_new.getWindowToken(), 0);

						if (newName.equals("") && newPassword.equals("")) {//修改信息为空
							showErrorInfo("用户名、密码不能都为空");
						}
						else if (newName.equals(ARUtils.username)) {    //新旧用户名相同
							showErrorInfo("新旧用户名相同！");
						}
						else if(((!inputPassword.equals(ARUtils.password)) && modify_inputPassword.equals("")) || ((!modify_inputPassword.equals(ARUtils.password)) && inputPassword.equals("")))   {//输入的旧密码有错误
							// Reached when the current password typed in the open panel differs
							// from ARUtils.password. Each panel has its own current-password
							// field, and the other one is expected to be empty because every panel
							// toggle clears all inputs.
							showErrorInfo("当前密码错误！");
						}
						else if (newPassword.equals(ARUtils.password)) {    //新旧密码相同
							showErrorInfo("新旧密码相同！");
						} else if (newNameTemp.indexOf(" ")>=0) {
							showErrorInfo("用户名不能包含空格！");
						}
						else {

							// Index order is the contract with doInBackground, which maps
							// positions 0 to 5 to the fields oldName, newName, oldPassword,
							// newPassword, affirmPasswordTemp and inputPasswordTemp.
							String[] userData = new String[]{"", "", "", "", "", ""};
							userData[0] = oldNameTemp;
							userData[1] = newNameTemp;
							userData[2] = oldPasswordTemp;
							userData[3] = newPasswordTemp;
							userData[4] = affirmPasswordTemp;
							userData[5] = inputPasswordTemp;
							ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
							if (networkInfo != null && networkInfo.isConnected()) {
								asyncWebForModify = new webTaskForModify();
								// From API 11 on, execute runs tasks one after another on a serial
								// executor, so THREAD_POOL_EXECUTOR is used to run this task in
								// parallel.
								if (Build.VERSION.SDK_INT > 10) {
									asyncWebForModify.executeOnExecutor(webTaskForModify.THREAD_POOL_EXECUTOR, userData);
								} else {
									asyncWebForModify.execute(userData);
								}
							} else {
								showErrorInfo("没有网络连接，请联网后重试...");
							}
						}

					}else{
						showErrorInfo("两次密码输入不一致，请您重新输入新密码！");
					}

				} //end of checkUN_PW()

			} //end of onClick
		});


		// Logs out with the stored credentials, not with anything typed in the form.
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String NameTemp = ARUtils.username;
				String PasswordTemp = ARUtils.password;
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(name_new.getWindowToken(), 0);
				String[] userData = new String[]{"", ""};
				userData[0] = NameTemp;
				userData[1] = PasswordTemp;
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					asyncWebForCancel = new webTaskForCancel();
					if (Build.VERSION.SDK_INT > 10) {
						asyncWebForCancel.executeOnExecutor(webTaskForModify.THREAD_POOL_EXECUTOR, userData);
					} else {
						asyncWebForCancel.execute(userData);
					}
				} else {
					showErrorInfo("没有网络连接，请联网后重试...");
				}


			}
		});
	}

	/**
	 * Opens or closes the username panel (layout1). If the password panel is open, a simulated
	 * click on its toggle closes it first, so only one panel is open at a time. While layout1 is
	 * open, the password toggle is invisible.
	 */
	private OnClickListener txt_modify_nameListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Clearing every field on each toggle keeps values from the other panel out of
			// checkUN_PW, which rejects a request that fills both a new name and a new password.
			resetInputWidgets();
			layout3.setVisibility(View.VISIBLE);
			if(layout2.getVisibility() == View.VISIBLE){
				//修改密码
				txt_modify_password.performClick();
			}
			if(layout1.getVisibility() == View.VISIBLE){
				//修改用户名
				layout1.setVisibility(View.GONE);
				txt_modify_password.setVisibility(View.VISIBLE);
			}else{
				layout1.setVisibility(View.VISIBLE);
				txt_modify_password.setVisibility(View.INVISIBLE);
			}

		}
	};
	/**
	 * Mirrors the username toggle for the password panel (layout2): it closes layout1 first and
	 * hides the username toggle while layout2 is open.
	 */
	private OnClickListener txt_modify_passwordListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			resetInputWidgets();
			layout3.setVisibility(View.VISIBLE);
			if(layout1.getVisibility() == View.VISIBLE){
				//修改用户名
				txt_modify_username.performClick();
			}
			if(layout2.getVisibility() == View.VISIBLE){
				//修改密码
				layout2.setVisibility(View.GONE);
				txt_modify_username.setVisibility(View.VISIBLE);
			}else{
				layout2.setVisibility(View.VISIBLE);
				txt_modify_username.setVisibility(View.INVISIBLE);
			}

		}
	};

	private void resetInputWidgets(){
		name_new.setText("");
		password_old.setText("");
		modify_password_old.setText("");
		password_new.setText("");
		password_affirm.setText("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * 修改用户信息过程
	 *
	 */
	private class webTaskForModify extends AsyncTask<String, String, String> {

		// 在任务执行之前显示等待对话框
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("请稍候…");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {

			/**
			 *
			 * 向网站发送并检查返回字符串
			 * 1.首先将修改信息进行编码
			 * 2.提交地址，之后获得的检验信息
			 * */
			// 添加用户名和密码
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("oldName", params[0]));
			paramsToPass.add(new BasicNameValuePair("newName", params[1]));
			paramsToPass.add(new BasicNameValuePair("oldPassword", params[2]));
			paramsToPass.add(new BasicNameValuePair("newPassword", params[3]));
			paramsToPass.add(new BasicNameValuePair("affirmPasswordTemp", params[4]));
			paramsToPass.add(new BasicNameValuePair("inputPasswordTemp", params[5]));

			// Returned unchanged when execute throws, because both catch blocks only log;
			// onPostExecute then treats it like any unrecognised status.
			String serverResp = "未获得数据，请稍候重试…";

			try {

				HttpPost postReq = new HttpPost(modifyApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
						HTTP.UTF_8));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);

				// For both 200 and 403, the "status" value of the JSON body replaces serverResp. A
				// body that is not JSON or lacks "status" gives the server-error text instead. Any
				// other status code gives the network-error text.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { //访问成功
					serverResp = EntityUtils.toString(response.getEntity());
					try {

						JSONObject json = new JSONObject(serverResp);
						serverResp = json.getString("status");

					} catch (JSONException e) {
						serverResp = "服务器端错误";
					}

				}
				else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN){

					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject json = new JSONObject(serverResp);
						serverResp = json.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";

					}
				}
				else { //网络连接故障
					serverResp = "网络连接错误";

				}

			} catch (ClientProtocolException e) {
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}

			return serverResp;
		}
		/*
		 * 提示服务器返回的检测结果
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			btn_save.setEnabled(true);
			progressDialog.dismiss();

			// Statuses are matched ignoring case: up_m_successful means name and password both
			// changed, un_m_successful the name only, and pw_m_successful the password only. Each
			// success path updates ARUtils and the preferences, then finishes the activity.
			if (result.equalsIgnoreCase("up_m_successful")) {
				ARUtils.isModify = true;
				ARUtils.username = newName;
				ARUtils.password = newPassword;
				showErrorInfo("用户名密码修改成功！");

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("LAST_USER", newName).commit();
				editor.putString("LAST_PASSWORD", newPassword).commit();
				editor.putBoolean("IS_MODIFY", true).commit();

				finish();
			}
			else if (result.equalsIgnoreCase("un_m_successful")) {    //需要转存图片

				// The old portrait path must be built before ARUtils.username is overwritten
				// below. For a rename from "amy" to "bob", portrait/amy.jpg under the app path is
				// moved to portrait/bob.jpg.
				String oldfile = ARUtils.getAppPath()+"/portrait/"+ARUtils.username+".jpg";
				File userImgFile = new File(oldfile);
				ARUtils.isModify = true;
				ARUtils.username = newName;
				showErrorInfo("用户名修改成功！");

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("LAST_USER", newName).commit();
				editor.putBoolean("IS_MODIFY", true).commit();

				String newfile = ARUtils.getAppPath()+"/portrait/"+ARUtils.username+".jpg";
				File userImgNew = new File(newfile);
				if(userImgFile.exists()){
					userImgFile.renameTo(userImgNew);
				}

				finish();
			}
			else if (result.equalsIgnoreCase("pw_m_successful")) {
				ARUtils.isModify = true;
				ARUtils.password = newPassword;
				showErrorInfo("密码修改成功！");

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("LAST_PASSWORD", newPassword).commit();
				editor.putBoolean("IS_MODIFY", true).commit();

				finish();
			}
			else if (result.equalsIgnoreCase("pw_error")) {
				showErrorInfo("密码错误，请您重新输入密码！ ");


			}
			else {
				// Every other result lands here, including the server-error, network-error and
				// no-data strings set in doInBackground.
				showErrorInfo("修改失败,您要修改的用户名已存在！");
			}

		}
		/** 任务被取消时的处理 */
		@Override
		protected void onCancelled() {
			// AsyncTask runs this instead of onPostExecute after cancel. It restores the username
			// captured at save time and stores IS_MODIFY as false.
			super.onCancelled();
			showErrorInfo("用户取消操作");
			ARUtils.isModify = false;
			ARUtils.username = oldName;
			prefs.edit().putBoolean("IS_MODIFY", false).commit();
		}

	}



	/**
	 * Sends the logout request. Its background work and status handling follow webTaskForModify,
	 * with the form fields Name and Password taken from positions 0 and 1.
	 */
	private class webTaskForCancel extends AsyncTask<String, String, String> {
		// 在任务执行之前显示等待对话框
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog.setMessage("请稍候…");
			progressDialog.show();

		}


		@Override
		protected String doInBackground(String... cancelparams) {

			/**
			 *
			 * 向网站发送并检查返回字符串 1.首先将注销信息进行编码 2.提交地址，之后获得的检验信息
			 */
			// 添加用户名和密码
			ArrayList<NameValuePair> cancelparamsToPass = new ArrayList<NameValuePair>();
			cancelparamsToPass.add(new BasicNameValuePair("Name", cancelparams[0]));
			cancelparamsToPass.add(new BasicNameValuePair("Password", cancelparams[1]));

			String serverResp = "未获得数据，请稍候重试…";


			try {

				HttpPost postReq = new HttpPost(cancelApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(cancelparamsToPass, HTTP.UTF_8));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { //访问成功
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject json = new JSONObject(serverResp);
						serverResp = json.getString("status");

					} catch (JSONException e) {
						serverResp = "服务器端错误";

					}

				} //获取失败
				else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN){
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject json = new JSONObject(serverResp);
						serverResp = json.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
					}
				}
				else { //网络连接故障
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
		 * 提示服务器返回的检测结果
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			btn_cancel.setEnabled(true);
			progressDialog.dismiss();

			// On logout_success, the login flag and the in-memory password are cleared, and the
			// "name" and "signatureNew" preferences are blanked in a single commit;
			// ARUtils.username is left unchanged.
			if (result.equalsIgnoreCase("logout_success")) {
				ARUtils.isLogin = false;
				ARUtils.password = "";
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("name", "");
				editor.putString("signatureNew", "");
				editor.commit();

			}
			else { //注销登录失败
				showErrorInfo("注销失败！");
			}
			// The activity closes whether or not the logout succeeded.
			finish();
		}

		/** 任务被取消时的处理 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			showErrorInfo("用户取消操作");
		}

	}

	/** 等待对话框被取消时中止修改任务 */
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) may interrupt the background thread, and AsyncTask then calls
			// onCancelled instead of onPostExecute. Only the modify task is cancelled here; a
			// running logout task is left alone.
			if (asyncWebForModify != null && !asyncWebForModify.isCancelled()) {
				asyncWebForModify.cancel(true);
				asyncWebForModify.cancel(true);
			}
		}
	};

}
