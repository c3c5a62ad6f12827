/*
 * Lets the user type a piece of advice, keeps it to at most 100 characters while typing, and posts
 * it with the stored username and password to a JSON endpoint. The text watcher trims overlong
 * input and refreshes the remaining-count label, while the focus listener runs editCheck and
 * enables the send button from its savable result. On click, the text must have at least 10
 * characters and a network must be connected before a webTaskForAdvice starts. The task shows the
 * shared progress dialog, sends the form in the background, then toasts the outcome and closes the
 * activity only on a "success" status.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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

public class AdviceActivity extends Activity {

	private EditText editData = null;

	/**
	 * Form-encoded POST target used by doInBackground.
	 */
	private String adviceApiUrl = "http://app-server.example/api/suggestion.json";
	private String adviceStr;

	private String flag;

	private String label_str, sign_str;

	/**
	 * Reassigned to a fresh task on every accepted click, since an AsyncTask instance can run only
	 * once.
	 */
	private webTaskForAdvice asyncWebForAdvice = null;
	private ProgressDialog progressDialog = null;

	// 输入的框中输入是否符合中英文和数字和空格
	private boolean savable = false;
	/**
	 * The whole text must be one or more ASCII letters, digits, CJK ideographs in U+4E00 to
	 * U+9FA5, or whitespace; an empty string does not match, so editCheck handles empty text
	 * separately.
	 */
	private static final String ADVICE_PATTERN = "^[A-Za-z0-9\u4e00-\u9fa5\\s]+$";

	protected SharedPreferences prefs;

	private boolean editChecked = false;
	private TextView mTextView = null;
	private TextView textView = null;
	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_label);

		editData = (EditText) findViewById(R.id.edit_data);

		mTextView = (TextView) findViewById(R.id.count);
		textView_warning = (TextView) findViewById(R.id.warning);

		sendButton = (Button) findViewById(R.id.btn_save);
		sendButton.setText("发送");

		textView = editData;

		// Created once here and shown and dismissed by every upload task.
		progressDialog = new ProgressDialog(this);
		
		editData.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				editCheck();
				// The button follows the savable flag, which is re-evaluated each time the field
				// gains or loses focus.
				sendButton.setEnabled(savable);
			}
		});
		
		editData.addTextChangedListener(mTextWatcher);
		// Cursor goes to the end and the label is set before any typing, so an empty field shows
		// 100 remaining.
		editData.setSelection(editData.length());
		setLeftCount();

		sendButton.setOnClickListener(btnSendListener);

	}

	// 每个字符计为一个字
	private long calculateLength(CharSequence c) {
		// The loop adds one per UTF-16 char, so the result equals c.length(); a character stored
		// as a surrogate pair counts as two.
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			len++;
		}
		return Math.round(len);
	}

	/**
	 * Limit used both to trim input in the watcher and to compute the remaining count.
	 */
	private final int MAX_COUNT = 100;
	private TextWatcher mTextWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The selection is captured before trimming so characters are removed just before the
			// cursor, where new text was inserted.
			editStart = editData.getSelectionStart();
			editEnd = editData.getSelectionEnd();

			// 先去掉监听器，否则会出现栈溢出
			editData.removeTextChangedListener(mTextWatcher);

			// Example with a collapsed cursor: 98 characters, paste 5 at the end gives 103 with
			// the cursor at 103; each pass deletes one char before the cursor, removing positions
			// 102, 101, 100, and stops at 100 with the cursor at 100.
			while (calculateLength(s.toString()) > MAX_COUNT) {
				if (editStart == 0) {// 整段替换后光标在开头：截去末尾多出的字符
					editStart = editEnd = s.length();
				}
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// setText resets the cursor, so the saved position is restored next; the watcher is
			// detached here, so this does not re-enter afterTextChanged.
			editData.setText(s);
			editData.setSelection(editStart);

			// 恢复监听器
			editData.addTextChangedListener(mTextWatcher);

			setLeftCount();
		}
	};

	private void setLeftCount() {
		// Shows MAX_COUNT minus the current length, e.g. 30 characters typed gives 70.
		mTextView
				.setText("还可以输入"
						+ String.valueOf((MAX_COUNT - getInputCount())) + "字");
	}

	private long getInputCount() {
		return calculateLength(editData.getText().toString());
	}

	View.OnClickListener btnSendListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {

			adviceStr = editData.getText().toString();

			// A length under 10 only sets the warning; nothing is sent.
			if (adviceStr.length() < 10) {
				textView_warning.setText("请输入10个字以上的内容");
			} else {
				// Order matters: doInBackground reads index 0 as username, 1 as password and 2 as
				// content.
				String[] userData = new String[] { ARUtils.username,
						ARUtils.password, adviceStr };

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {

					asyncWebForAdvice = new webTaskForAdvice();

					// Above API level 10 the task is put on the thread-pool executor instead of
					// the default serial one, so it does not wait behind other AsyncTasks.
					if (Build.VERSION.SDK_INT > 10) {
						asyncWebForAdvice.executeOnExecutor(
								webTaskForAdvice.THREAD_POOL_EXECUTOR,
								userData);
					} else {
						asyncWebForAdvice.execute(userData);
					}
				} else {
					textView_warning.setText("没有网络连接，请联网后重试...");
				}
			}
		}
	};

	// check the edit data is legal or not
	private TextView textView_warning = null;

	/**
	 * Sets savable and the warning text: empty text is savable, otherwise the whole text must
	 * match ADVICE_PATTERN; e.g. "hi!" fails because of the exclamation mark.
	 */
	private void editCheck() {
		String editTemp = editData.getText().toString();
		if (editTemp.equals("")) {
			savable = true;
			textView_warning.setText("");
		} else {
			if (!Pattern.matches(ADVICE_PATTERN, editTemp)) {
				savable = false;
				textView_warning.setText("请输入符合中英文、数字和空格格式的字符！");
			} else {
				savable = true;
				textView_warning.setText("");
			}
		}
	}

	private class webTaskForAdvice extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
			// request.
			progressDialog.setMessage("请稍候…");
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
			paramsToPass.add(new BasicNameValuePair("username", params[0]));
			paramsToPass.add(new BasicNameValuePair("password", params[1]));
			paramsToPass.add(new BasicNameValuePair("content", params[2]));
			// Returned unchanged when an exception aborts the request before any other value is
			// assigned.
			String serverResp = "未获得数据，请稍候重试…";
			try {
				HttpPost postReq = new HttpPost(adviceApiUrl);
				postReq.setEntity(new UrlEncodedFormEntity(paramsToPass, "UTF-8"));
				HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
				// For 200 and 403 the body is parsed and reduced to its status field; a body that
				// is not valid JSON or lacks status becomes the server-error text, and any other
				// code becomes the network-error text.
				if (response.getStatusLine().getStatusCode() == 200) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
					}
				}
				else if (response.getStatusLine().getStatusCode() == 403) {
					serverResp = EntityUtils.toString(response.getEntity());
					try {
						JSONObject jObject = new JSONObject(serverResp);
						serverResp = jObject.getString("status");
					} catch (JSONException e) {
						e.printStackTrace();
						serverResp = "服务器端错误";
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only "success" in any case closes the activity; "password_error" and every other
			// string, including the fallback texts from doInBackground, leave it open with a
			// toast, and each branch dismisses the dialog.
			if (result.equalsIgnoreCase("success")) {
				progressDialog.dismiss();
				Toast toast = Toast.makeText(AdviceActivity.this, "发送成功！",
						Toast.LENGTH_LONG);
				toast.show();
				finish();
			} else if (result.equalsIgnoreCase("password_error")) {
				progressDialog.dismiss();
				Toast toast = Toast.makeText(AdviceActivity.this, "密码错误 ",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				progressDialog.dismiss();
				Toast toast = Toast.makeText(AdviceActivity.this, "发送失败,请重试...",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancel path shows a notice and closes the dialog instead of a toast.
			textView_warning.setText("您取消操作");
			progressDialog.dismiss();
		}

	}
}
