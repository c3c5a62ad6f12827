/*
 * Lets the user edit either a personal label or a signature and saves it both locally and to a web
 * backend; the "flag" extra picks the mode, with "1" meaning label and any other value meaning
 * signature. onCreate loads the current text from the "label" or "sign" extra, sets a character
 * cap and attaches a watcher that trims overflow and refreshes the remaining-count text. The save
 * listener stores the text in the "userInfo" preferences and, when a network is connected, starts
 * webTaskForLabel with username, password and text. The task posts a form and reduces the reply to
 * its "status" field; onPostExecute finishes the activity on success or shows a toast. Cancelling
 * the progress dialog cancels the task.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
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

public class LabelActivity extends Activity
{ 
	/**
	 * Reassigned to the "userInfo" preferences on every save click rather than once in onCreate.
	 */
	protected SharedPreferences prefs;
	private String flag;
	private String label;
	private String sign;
	/**
	 * Set once in onCreate from flag, 28 for a label and 35 for a signature, and read by both the
	 * watcher and the counter text.
	 */
	private int MAX_COUNT; 
	private String labelApiUrl = "https://api-host.example/api/modify_label.json";
	private String signApiUrl = "https://api-host.example/api/modify_signature.json";
	/**
	 * Holds the most recently started task, replaced on each save click, so the dialog's cancel
	 * listener always targets the latest one.
	 */
	private webTaskForLabel asyncWebForLabel = null;
	private ProgressDialog progressDialog = null;
	private EditText editData;
	private Button saveButton;
	private Boolean editChecked = false;
	private TextView mTextView = null;
	/**
	 * Pointed at the same EditText as editData in onCreate, so text set through it fills the edit
	 * box.
	 */
	private TextView textView = null;
	/**
	 * Holds the text just saved; onPostExecute overwrites it with label_str or sign_str on a
	 * successful reply.
	 */
	private String str;
	private String label_str;
	private String sign_str;
	
	/**
	 * The + needs at least one character, so an empty string never matches; editCheck treats empty
	 * input as a separate, savable case.
	 */
	private static final String LABEL_PATTERN = "^[A-Za-z0-9\u4e00-\u9fa5\\s]+$"; //规则：字母，数字和中文和空格
	private TextView textView_warning;
	/**
	 * Boxed and null until editCheck first runs; each place that reads it calls editCheck just
	 * before.
	 */
	private Boolean savable;
	
	/**
	 * Empty text is savable with no warning; other text must match LABEL_PATTERN in full, so "abc
	 * 12" passes while "a-b" sets savable false and shows the warning.
	 */
	private void editCheck() {
		String editTemp = editData.getText().toString();
		if(editTemp.equals("")){
			savable = true;
			textView_warning.setText("");
		}
		else if (!(Pattern.matches(LABEL_PATTERN, editTemp))) {
			savable = false;
			textView_warning.setText("请输入符合中英文、数字和空格格式的字符！");
		}else{
			savable = true;
			textView_warning.setText("");
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_label);
		// The "flag" extra is required: if it is missing, flag is null and the flag.equals calls
		// below throw.
		flag = this.getIntent().getStringExtra("flag");
		//获得编辑框
		editData = (EditText) findViewById(R.id.edit_data);
		//获得显示字数框
		mTextView = (TextView) findViewById(R.id.count);
		//提示信息框
		textView_warning = (TextView) findViewById(R.id.warning);
		//进度条
		progressDialog = new ProgressDialog(LabelActivity.this);
		// Backing out of the progress dialog triggers onCancelListener, which cancels the running
		// upload.
		progressDialog.setOnCancelListener(onCancelListener);
		// Only the back key can cancel the dialog; touches outside it are ignored.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.dismiss();
		//保存按钮
		saveButton = (Button) findViewById(R.id.btn_save);
		
		Intent intent2 = getIntent();
		label = intent2.getStringExtra("label");
		sign = intent2.getStringExtra("sign");
		textView = editData;
		
		//编辑框焦点变化时进行编辑检查
		editData.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        //只有合法字符时才可保存
		    	editCheck();
		    	// The button's enabled state follows validity only when focus changes, not on
		    	// every keystroke.
		    	saveButton.setEnabled(savable);   
		            
		    }
		});
		
		//根据标志位判断页面并做一些初始化
		if(flag.equals("1")){
			this.setTitle(R.string.txt_label);
			textView.setText(label);
			//设置最大字数
			MAX_COUNT = 28;
		}
		else{
			this.setTitle(R.string.txt_sign);
			textView.setText(sign);
			//设置最大字数
			MAX_COUNT = 35;
		}

		// Added after the preloaded text is set, so that text is not passed through the truncation
		// loop.
		editData.addTextChangedListener(mTextWatcher);

		// Puts the cursor after the preloaded text.
		editData.setSelection(editData.length());

		setLeftCount();
		
		saveButton.setOnClickListener(btnSaveListener);
	}

	/**
	 * Every UTF-16 char adds 1, so Chinese and Latin letters weigh the same; for example "ab中"
	 * gives 3.
	 */
	private long calculateLength(CharSequence c) {// 计算长度，每个字符计为1
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			len += 1;
		}
		return Math.round(len);
	}
	
	
	private void setLeftCount() {
		// With MAX_COUNT 28 and 10 characters typed, this shows "还可以输入18字".
		mTextView.setText("还可以输入"+String.valueOf(MAX_COUNT - getInputCount())+"字");
	}

	private long getInputCount() {
		return calculateLength(editData.getText().toString());
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		private int editStart;
		private int editEnd;

		public void afterTextChanged(Editable s) {
			// The cursor is read before the listener is removed so the trimming loop can delete
			// backward from it.
			editStart = editData.getSelectionStart();
			editEnd = editData.getSelectionEnd();

			// 先去掉监听器，否则会出现栈溢出
			editData.removeTextChangedListener(mTextWatcher);

			// 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
			// 因为是中英文混合，单个字符而言，calculateLength函数都会返回1
			while (calculateLength(s.toString()) > MAX_COUNT) { // 当输入字符个数超过限制的大小时，进行截断操作
				// For a collapsed cursor, characters are removed one at a time just before it;
				// with a cap of 28, a 31-char text with the cursor at 31 loses chars 30, 29 and
				// 28, leaving the cursor at 28.
				if (editStart == 0) {// 整段替换后光标在开头：截去末尾多出的字符
					editStart = editEnd = s.length();
				}
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// Writing the trimmed Editable back and restoring the cursor happen while the listener
			// is off, so this setText does not re-enter afterTextChanged.
			editData.setText(s);
			editData.setSelection(editStart);

			// 恢复监听器
			editData.addTextChangedListener(mTextWatcher);

			// Runs after every edit, including ones that needed no trimming.
			setLeftCount();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};
	
	View.OnClickListener btnSaveListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			//只有合法字符时才可保存
			if(flag.equals("1")){
				editCheck();
				if( !savable){
					return;
				}			
			}
			
			//根据标志位判断保存标签还是签名
			if(flag.equals("1")){
				
				//保存到本地
				str = editData.getText().toString();			
				// The local write happens before the network check, so the stored value changes
				// even when offline or when the server later rejects it.
				prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editLabel = prefs.edit();
				editLabel.putString("label", str);
				// commit writes synchronously on the UI thread.
				editLabel.commit();
				
				//传给web后台
				String oldNameTemp = ARUtils.username;
				String oldPasswordTemp = ARUtils.password;
				String labelTemp = editData.getText().toString();
				
				label_str = labelTemp;
				
				// The order matters: doInBackground reads params[0], [1] and [2] as username,
				// password and text.
				String[] userData = { "", "", ""};
				userData[0] = oldNameTemp;
				userData[1] = oldPasswordTemp;
				userData[2] = labelTemp;
				
				// 检查网络状态
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// With no active connection, only a warning is shown and no task starts, although
				// the local copy is already saved.
				if (networkInfo != null && networkInfo.isConnected()) {
					//开启一个保存线程，并执行
					asyncWebForLabel = new webTaskForLabel();
		
					// From API 11 on, plain execute() runs tasks one at a time, so the thread pool
					// is used to start this one at once; older versions run execute() in parallel
					// already.
					if (Build.VERSION.SDK_INT > 10) {
						asyncWebForLabel.executeOnExecutor(webTaskForLabel.THREAD_POOL_EXECUTOR, userData);
					} else {
						asyncWebForLabel.execute(userData);
					}
				}
				else {
					textView_warning.setText("没有网络连接，请联网后重试...");
				}
			}
			else{
				//保存到本地
				str = editData.getText().toString();			
				prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editSign = prefs.edit();
				// Signatures are stored under "signatureNew" rather than under the "sign" name
				// used by the intent extra.
				editSign.putString("signatureNew", str);
				editSign.commit();
				
				//传给web后台
				String oldNameTemp = ARUtils.username;
				String oldPasswordTemp = ARUtils.password;
				String signTemp = editData.getText().toString();
				
				sign_str = signTemp;
				
				String[] userData = { "", "", ""};
				userData[0] = oldNameTemp;
				userData[1] = oldPasswordTemp;
				userData[2] = signTemp;
				
				// 检查网络状态
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					//开启一个保存线程，并执行
					asyncWebForLabel = new webTaskForLabel();
		
					if (Build.VERSION.SDK_INT > 10) {
						asyncWebForLabel.executeOnExecutor(webTaskForLabel.THREAD_POOL_EXECUTOR, userData);
					} else {
						asyncWebForLabel.execute(userData);
					}
				}
				else {
					textView_warning.setText("没有网络连接，请联网后重试...");
				}
			}
	   
		}
	};

	/**
	 * One task class serves both modes, checking flag in each callback to pick the URL, form field
	 * and expected status codes.
	 */
	private class webTaskForLabel extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("请稍候…");
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The label branch sends the text as "label"; the signature branch below sends it as
			// "sign".
			if(flag.equals("1")){
				ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
				paramsToPass.add(new BasicNameValuePair("username", params[0]));
				paramsToPass.add(new BasicNameValuePair("password", params[1]));
				paramsToPass.add(new BasicNameValuePair("label", params[2]));
				// Returned unchanged if execute throws, since both catch blocks only log.
				String resultServer = "未获得数据，请稍候重试…";
				try {
					HttpPost httpPostRequest = new HttpPost(labelApiUrl);
					httpPostRequest.setEntity(new UrlEncodedFormEntity(paramsToPass, "UTF-8"));
					HttpResponse httpResponse = ARUtils.GetHttpClient().execute(httpPostRequest);
		
					// A 200 and a 403 are handled alike: the body is parsed as JSON and its
					// "status" string becomes the result; any other code gives a network-error
					// message.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						resultServer = EntityUtils.toString(httpResponse.getEntity());
						try {
							JSONObject jsonObj = new JSONObject(resultServer);
							resultServer = jsonObj.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
							// A body that is not JSON, or lacks "status", yields a server-error
							// message instead.
							resultServer = "服务器端错误";
						}
					} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
						resultServer = EntityUtils.toString(httpResponse.getEntity());
						try {
							JSONObject jsonObj = new JSONObject(resultServer);
							resultServer = jsonObj.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
							resultServer = "服务器端错误";
						}
					} else {
						resultServer = "网络连接错误";
					}
				} catch (ClientProtocolException e) {
					Log.d("protocolException", e.toString());
				} catch (IOException e) {
					Log.d("IOException", e.toString());
				}
				return resultServer;
			}
			else{
				ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
				paramsToPass.add(new BasicNameValuePair("username", params[0]));
				paramsToPass.add(new BasicNameValuePair("password", params[1]));
				paramsToPass.add(new BasicNameValuePair("sign", params[2]));
				String resultServer = "未获得数据，请稍候重试…";
				try {
					HttpPost httpPostRequest = new HttpPost(signApiUrl);
					httpPostRequest.setEntity(new UrlEncodedFormEntity(paramsToPass, "UTF-8"));
					HttpResponse httpResponse = ARUtils.GetHttpClient().execute(httpPostRequest);
		
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						resultServer = EntityUtils.toString(httpResponse.getEntity());
						try {
							JSONObject jsonObj = new JSONObject(resultServer);
							resultServer = jsonObj.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
							resultServer = "服务器端错误";
						}
					} else if (httpResponse.getStatusLine().getStatusCode() == 403) {
						resultServer = EntityUtils.toString(httpResponse.getEntity());
						try {
							JSONObject jsonObj = new JSONObject(resultServer);
							resultServer = jsonObj.getString("status");
						} catch (JSONException e) {
							e.printStackTrace();
							resultServer = "服务器端错误";
						}
					} else {
						resultServer = "网络连接错误";
					}
				} catch (ClientProtocolException e) {
					Log.d("protocolException", e.toString());
				} catch (IOException e) {
					Log.d("IOException", e.toString());
				}
				return resultServer;
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			progressDialog.setMessage("正在保存，请稍候…");
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if(flag.equals("1")){
				// Only the exact success status (any case) finishes the activity; the fail status
				// gets a fixed toast, and any other result, such as a 403 status or an error
				// message, is shown as is.
				if (result.equalsIgnoreCase("pl_m_success")) {
					
					str = label_str;

					Toast.makeText(LabelActivity.this, "个人标签保存成功！",
							Toast.LENGTH_LONG).show();
					LabelActivity.this.finish();		
				} else if (result.equalsIgnoreCase("pl_m_fail")) {
					Toast.makeText(LabelActivity.this, "保存个人标签失败！",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LabelActivity.this, result, Toast.LENGTH_LONG).show();
				}
			}
			else{
				if (result.equalsIgnoreCase("ps_m_success")) {
					str = sign_str;

						Toast.makeText(LabelActivity.this, "个人签名保存成功！", Toast.LENGTH_LONG).show();
						LabelActivity.this.finish();
						
				}
				else if (result.equalsIgnoreCase("ps_m_fail")) {
					Toast.makeText(LabelActivity.this, "保存个人签名失败！",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(LabelActivity.this, result, Toast.LENGTH_LONG).show();
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			textView_warning.setText("您取消操作");
			progressDialog.dismiss();
		}
	}
	
	private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Skips cancelling when no task has been started yet or the current one is already
			// cancelled; cancel(true) also interrupts the background thread.
			if (asyncWebForLabel != null && ! asyncWebForLabel.isCancelled()) {
				asyncWebForLabel.cancel(true);
				asyncWebForLabel.cancel(true);
			}
		}
	};

}
