/*
 * Runs a registration screen that collects an email, a username, a password and its confirmation.
 * Each field is checked when it loses focus, and the register button is enabled only while the
 * shared check flags allow it. A click re-runs every check. If the device reports an active
 * connection, the click builds a five-element array (username, password, email, timestamp, MD5 hex
 * of a token) and passes it to an AsyncTask that posts it as a form. The task's result string
 * picks a toast. On success, the login state is stored globally and in the "userInfo" preferences,
 * and the activity finishes.
 */
package org.calmeza.lab.ar.activity;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 */
@SuppressLint("CommitPrefEdits")
public class UserRegisterActivity extends Activity {
	
	//Email自动完成文本列表
	private static final String[] AUTO_EMAILS = { "@163.com", "@sina.com",
			"@qq.com", "@126.com", "@gmail.com", "@apple.com" };

	private AutoCompleteTextView email;
	private EditText userName;
	private EditText passWord;
	private EditText passWordVerify;
	private Button register;
	private TextView tx_logResult;
	/**
	 * Held in a field so the progress dialog's cancel listener can reach the running task. It is
	 * replaced by a new task on each submission.
	 */
	private webTaskForLogin asyncWebForLog = null;
	private String registerApiUrl = "http://register-service.example/api/register.json";
	private Set<String> userSet = null; // 用户列表

	protected SharedPreferences prefs;
	private AutoTextViewAdapter adapter;
	/**
	 * The four *Temp fields and emailAddress are filled by the check methods. The click handler
	 * and onPostExecute read these copies, not the widgets.
	 */
	private String emailAddress = "";
	private String userNameTemp = "";
	private String passWordTemp = "";
	private String passWordVerifyTemp = "";
	
	/**
	 * Each check method sets its own flag, then recomputes registerable as the AND of all four
	 * flags.
	 */
	private Boolean emailChecked = false;
	private Boolean usernameChecked = false;
	private Boolean passwordChecked = false;
	private Boolean passwordVefifyChecked = false;
	private Boolean registerable = false;

	private ProgressDialog progressDialog = null;

	//进度对话框取消监听器
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) may interrupt doInBackground. After that, onCancelled runs instead of
			// onPostExecute, and it re-enables the button.
			if (asyncWebForLog != null && !asyncWebForLog.isCancelled()) {
				asyncWebForLog.cancel(true);
				asyncWebForLog.cancel(true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		asyncWebForLog = null;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userregister);
		setTitle(R.string.register);
		prefs = this.getSharedPreferences("userInfo", MODE_PRIVATE);
		
		email = (AutoCompleteTextView) findViewById(R.id.Email);
		adapter = new AutoTextViewAdapter(this);
		email.setAdapter(adapter);
		
		// A threshold of 1 shows suggestions after the first typed character.
		email.setThreshold(1); // Will start working from first character
		
		userName = (EditText) findViewById(R.id.UserNameRegister);
 		passWord = (EditText) findViewById(R.id.PassWordRegister);
 		passWordVerify = (EditText) findViewById(R.id.PassWordVerify);
 		// The email field gets the suggestion watcher, while only the username field gets the
 		// 10-character limit watcher.
 		email.addTextChangedListener(edit);
 		userName.addTextChangedListener(mTextWatcher);
 		register = (Button) findViewById(R.id.RegisterButton);
 		tx_logResult = (TextView) findViewById(R.id.tx_log_result);
 		
 		// The button stays disabled until a focus-loss check sets registerable to true.
 		register.setEnabled(false);
 		
 		//为当前控件添加焦点获得、失去改变监听器
 		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus){
					emailCheck();
					register.setEnabled(registerable);
				}
			}
		});
 		
 		userName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus){
					usernameCheck();
					register.setEnabled(registerable);
				}
			}
		});
 		
 		passWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				if(!hasFocus){
					passwordCheck();
					register.setEnabled(registerable);
				}
			}
		});
 		passWordVerify.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				 // This runs on both gaining and losing focus, and it combines only three flags,
				 // leaving out passwordVefifyChecked. The click handler still runs
				 // passwordVerifyCheck before it sends anything.
				 registerable = emailChecked && passwordChecked && usernameChecked;
				 register.setEnabled(registerable);
			}
		});
 		// One dialog is created here and reused by every task run. Back can cancel it, but a touch
 		// outside cannot.
 		progressDialog = new ProgressDialog(UserRegisterActivity.this);
 		progressDialog.setOnCancelListener(onCancelListener);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.dismiss();
 		
		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// All checks run again so the flags match the current text, even for fields that
				// never lost focus. passwordCheck must come before passwordVerifyCheck, because
				// the latter compares against passWordTemp, which passwordCheck sets.
				emailCheck();
				usernameCheck();
				passwordCheck();
				passwordVerifyCheck();
				
				// 客户端验证不合格的用户信息!
				if (!checkUN_PW(userNameTemp, passWordTemp)) {
					showErrorInfo("请输入4-10个字符长度的用户名\n6-15个字符长度的密码");
					return;
				}
				if (registerable) {
					tx_logResult.setText("");
					// 隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
					ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					// With no active connection, nothing is sent and no message is shown.
					if (networkInfo != null && networkInfo.isConnected()) {
						asyncWebForLog = new webTaskForLogin();
						String[] userData = { "", "", "", "", "" };
						userData[0] = userNameTemp;
						userData[1] = passWordTemp;
						userData[2] = emailAddress;
                        // The millisecond timestamp is sent as a decimal string and is also part
                        // of the hashed token.
                        Long sentTime = System.currentTimeMillis();     // in milsec
						userData[3] = sentTime.toString();

						// MD5 Encryption
						MessageDigest md;
						try {
							md = MessageDigest.getInstance("MD5");
							String token = "YOUR_TOKEN_SALT" + sentTime.toString() + userNameTemp;
							md.update(token.getBytes());
							byte byteData[] = md.digest();
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < byteData.length; i++) {
								// Masking gives 0..255, and adding 0x100 forces three hex digits,
								// so dropping the first digit leaves a zero-padded pair. For
								// example, byte 0x0a gives 266, then "10a", then "0a". The 16
								// digest bytes give 32 hex characters.
								sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
							}
							userData[4] = sb.toString();

						} catch (NoSuchAlgorithmException e) {
							// If the MD5 algorithm is unavailable, this fixed marker is sent in
							// place of the hash.
							userData[4] = "NotEncrypt";
							e.printStackTrace();
						}

						// executeOnExecutor only exists from API 11, so older devices fall back to
						// execute.
						if (Build.VERSION.SDK_INT > 10) {
							asyncWebForLog.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, userData);
						} else {
							asyncWebForLog.execute(userData);
						}
					}
				}
			}
		});
	}

	/**
	 * Limits the username to 10 characters. temp holds the full text after each change.
	 */
	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;// 监听前的文本
		private int editStart;// 光标开始位置
		private int editEnd;// 光标结束位置

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			editStart = userName.getSelectionStart();
			editEnd = userName.getSelectionEnd();
			// Each pass removes one character: the one before the cursor, or the last one when the
			// cursor is at 0. setText fires this watcher again, so the passes repeat until the
			// length is 10 or less.
			if (temp.length() > 10) {
				Toast.makeText(UserRegisterActivity.this,
						"你输入10个字符以内的会员名！", Toast.LENGTH_LONG).show();
				if (editStart == 0) {// 整段替换后光标在开头：截去末尾多出的字符
					editStart = editEnd = s.length();
				}
				s.delete(editStart - 1, editEnd);
				// The value is copied to a local first, because the nested watcher call triggered
				// by setText reassigns editStart.
				int tempSelection = editStart;
				userName.setText(s);
				userName.setSelection(tempSelection);
			}
		}
	};
	
	
	
	//对用户私下和密码进行基本验证,不符合要求返回false
	private boolean checkUN_PW(String un, String pw){
		// The username must be 4–10 characters and the password 6–15, and a null for either
		// returns false. For example, a 3-character username fails even with a valid password.
		return (un != null && pw != null && un.length() <= 10 && un.length() > 3 && pw.length() <= 15 && pw.length()> 5); 
	}
	
	
	//自动完成列表控件
	private TextWatcher edit = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// The suggestion list is rebuilt from scratch on every edit, then the dropdown is
			// shown again.
			adapter.mList.clear();
			autoAddEmails(text);
			adapter.notifyDataSetChanged();
			email.showDropDown();
		}
	};

	private void autoAddEmails(String inPut) {
		System.out.println("input-->" + inPut);
		if (inPut.length() > 0) {
			for (int i = 0; i < AUTO_EMAILS.length; i++) {
				String temp;
				if (inPut.contains("@")) {
					String filter = inPut.substring(inPut.indexOf("@") + 1,
							inPut.length());
					System.out.println("filter-->" + filter);
					if (AUTO_EMAILS[i].contains(filter)) {
						temp = inPut.substring(0, inPut.indexOf("@"))
								+ AUTO_EMAILS[i];
						adapter.mList.add(temp);
					}
				} else {
					temp = inPut + AUTO_EMAILS[i];
					adapter.mList.add(temp);
				}
			}
		}
	}
	
	
	//用户信息没有通过验证的错误提示
	private void showErrorInfo(String errorInfo) {
		// The check methods clear the text but never hide the view, so it stays visible once
		// shown.
		tx_logResult.setVisibility(View.VISIBLE);
		tx_logResult.setText(errorInfo);
	}

	// 正则表达式 验证邮箱格式
	private final static String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
			+ "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

	// 正则表达式 验证用户名格式
	private static final String USERNAME_PATTERN = "^[A-Za-z0-9_-]{1,15}$";

	//验证邮箱格式
	private void emailCheck() {

		// Every check clears the message first. When the click handler runs all four in order, the
		// message left is from the last check that fails, and it is empty if passwordVerifyCheck
		// passes.
		tx_logResult.setText("");
		String emailText = email.getText().toString();
		this.emailAddress = emailText;
		if (emailText.isEmpty()) {
			showErrorInfo("邮箱不能为空！");
			emailChecked = false;
		} else if (!Pattern.matches(EMAIL_PATTERN, emailText)) {
			// Pattern failures turn the text red, and a pass sets it back to black; empty input
			// leaves the colour unchanged.
			email.setTextColor(getResources().getColor(
					android.R.color.holo_red_light));
			showErrorInfo("邮箱格式不正确！");
			emailChecked = false;
		} else {
			emailChecked = true;
			email.setTextColor(getResources()
					.getColor(android.R.color.black));
		}

		registerable = emailChecked && passwordChecked && usernameChecked
				&& passwordVefifyChecked;
	}

	//验证用户名格式
	private void usernameCheck() {

		tx_logResult.setText("");
		String usernameText = userName.getText().toString();
		this.userNameTemp = usernameText;
		if (usernameText.isEmpty()) {
			showErrorInfo("用户名不能为空！");
			usernameChecked = false;
		} else if (!Pattern.matches(USERNAME_PATTERN, usernameText)) {
			userName.setTextColor(getResources().getColor(
					android.R.color.holo_red_light));
			showErrorInfo("用户名只能由字母、数字-或_组成");
			usernameChecked = false;
		} else if (usernameText.length() < 4 || usernameText.length() > 10) {				
			showErrorInfo("用户名长度应在4-10字符");	
			usernameChecked = false;
		} else {
			usernameChecked = true;
			userName.setTextColor(getResources().getColor(
					android.R.color.black));
		}

		registerable = emailChecked && passwordChecked && usernameChecked
				&& passwordVefifyChecked;
	}

	//验证密码格式
	private void passwordCheck() {

		tx_logResult.setText("");
		String passwordText = passWord.getText().toString();
		this.passWordTemp = passwordText;
		if (passwordText.isEmpty()) {
			showErrorInfo("密码不能为空！");
			passwordChecked = false;
		} else if (passwordText.length() < 6 || passwordText.length() > 15) {
			showErrorInfo("密码长度应在6-15字符");
			passwordChecked = false;
		} else {
			passwordChecked = true;
		}

		registerable = emailChecked && passwordChecked && usernameChecked
				&& passwordVefifyChecked;
	}

	private void passwordVerifyCheck() {

		tx_logResult.setText("");
		String passwordVerifyText = passWordVerify.getText().toString();
		this.passWordVerifyTemp = passwordVerifyText;
		if (passwordVerifyText.isEmpty()) {
			showErrorInfo("请再次输入密码！");
			passwordVefifyChecked = false;
		} else if (!this.passWordTemp.equals(passwordVerifyText)) {
			passWord.setText("");
			this.passWordVerify.setText("");
			showErrorInfo("两次输入的密码不一致！");
			passwordVefifyChecked = false;
		} else {
			passwordVefifyChecked = true;
		}

		registerable = emailChecked && passwordChecked && usernameChecked
				&& passwordVefifyChecked;
	}

	//使用异步任务，与服务端交换数据
	private class webTaskForLogin extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// This default is returned when an exception is caught, because the catches only log.
			String userMsgRes = "未获得数据，请稍候重试…";
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			// The parameter order must match the indices of userData filled in the click handler.
			paramsToPass.add(new BasicNameValuePair("username", params[0]));
			paramsToPass.add(new BasicNameValuePair("password", params[1]));
			paramsToPass.add(new BasicNameValuePair("email", params[2]));
			paramsToPass.add(new BasicNameValuePair("timestamp", params[3]));
			paramsToPass.add(new BasicNameValuePair("encryption", params[4]));
			try {
					HttpPost postReq = new HttpPost(registerApiUrl);
					postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
							"UTF-8"));
					HttpResponse response = ARUtils.GetHttpClient().execute(
						postReq);
					// Status codes 200 and 403 both parse the body as JSON and return its "status"
					// field, and a body that fails to parse gives the server-error text. Any other
					// code gives the network-error text.
					if (response.getStatusLine().getStatusCode() == 200) {
						
					userMsgRes = EntityUtils.toString(response.getEntity());

					try {
						JSONObject res = new JSONObject(userMsgRes);
						userMsgRes = res.getString("status");
					} catch (JSONException e1) {
						e1.printStackTrace();
						userMsgRes = "服务器端错误";
					}
					
				} else if (response.getStatusLine().getStatusCode() == 403) {
					userMsgRes = EntityUtils.toString(response.getEntity());

					try {
						JSONObject res = new JSONObject(userMsgRes);

						userMsgRes = res.getString("status");
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						userMsgRes = "服务器端错误";
					}
				} else {
					userMsgRes = "网络连接错误";
				}
			} catch (ClientProtocolException e) {
				Log.d("protocolException", e.toString());
			} catch (IOException e) {
				Log.d("IOException", e.toString());
			}
			return userMsgRes;
		}

		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before the request, and it disables the button so a
			// second submission cannot start while this one runs.
			super.onPreExecute();
			progressDialog.setMessage("正在注册，请稍候…");
			progressDialog.show();
			register.setEnabled(false);
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			register.setEnabled(true);
			progressDialog.dismiss();
			// The status is compared ignoring case. Any unrecognised string, including this task's
			// own error texts, is shown as it is.
			if (result.equalsIgnoreCase("register success!")) {
				Toast.makeText(UserRegisterActivity.this,
						"注册成功！", Toast.LENGTH_LONG)
						.show();
				ARUtils.isLogin = true;
				ARUtils.username = userNameTemp;
				ARUtils.password = passWordTemp;
				SharedPreferences.Editor editor = prefs.edit();
				// The stored set is copied into a new HashSet before adding, because the set that
				// getStringSet returns must not be modified.
				userSet = new HashSet<String>(prefs.getStringSet("USER_SET", new HashSet<String>()));
				userSet.add(userNameTemp);
				editor.putStringSet("USER_SET", userSet);
				// Each commit writes every edit made on this editor so far. The final commit
				// covers label and signatureNew.
				editor.putString("LAST_USER", userNameTemp).commit();
				editor.putString("LAST_PASSWORD", passWordTemp).commit();
				editor.putBoolean("IS_LOGIN", true).commit();
				editor.putString("label", "");
				editor.putString("signatureNew", "");
				editor.commit();
				
				finish();
			} else if (result.equalsIgnoreCase("un_existed")) {
				Toast.makeText(UserRegisterActivity.this,
						"您输入的用户名已被注册，请重新输入！", Toast.LENGTH_LONG).show();
			} else if (result.equalsIgnoreCase("ue_existed")) {
				Toast.makeText(UserRegisterActivity.this,
						"您输入的用户名和邮箱已被注册，请重新输入！", Toast.LENGTH_LONG).show();
			} else if (result.equalsIgnoreCase("em_existed")) {
				Toast.makeText(UserRegisterActivity.this,
						"您输入的邮箱已被注册，请重新输入！", Toast.LENGTH_LONG).show();
			} else if (result.equalsIgnoreCase("register failed!")) {
				Toast.makeText(UserRegisterActivity.this,
						"注册失败！", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(UserRegisterActivity.this, result,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Runs in place of onPostExecute after a cancel, so the button is re-enabled here.
			register.setEnabled(true);
			tx_logResult.setText("用户取消操作");
		}
	}
}
