/*
 * Signs a user in against a remote JSON login endpoint and, on success, stores the session in
 * static ARUtils fields and in SharedPreferences, then fetches the user's portrait image. onCreate
 * wires the views and restores the last user name and earlier names as autocomplete suggestions.
 * The login click validates the input, checks connectivity and starts webTaskForLogin with the
 * name and password. That task posts the form in the background and passes a status string to
 * onPostExecute, which branches on it, reading the rest of the reply from jObject. One progress
 * dialog is shared: cancelling it cancels the login task, and onPause dismisses it and finishes
 * the activity.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.calmeza.lab.ar.download.DownloadManager;
import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends Activity {
    private Button btn_login;
    private TextView txt_register;
    private TextView tx_logResult;
    private AutoCompleteTextView userName;

    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
     * onPostExecute reads signature and label from it only when the status is a success.
     */
    public JSONObject jObject;
    private String signResp;
    private String lableResp;
    private EditText passWord;
    /**
     * Copied from the fields at click time, so onPostExecute stores the values that were sent, not
     * later edits of the text fields.
     */
    private String userNameValue;
    private String passWordValue;
    protected SharedPreferences prefs;

    private String loginApiUrl = "http://app-server.example/api/login.json";
    /**
     * Names that logged in successfully, loaded from USER_SET; onPostExecute adds the current name
     * after each success and writes the set back.
     */
    private Set<String> userSet = null;
    private webTaskForLogin asyncWebForLog = null;

    private ProgressDialog progressDialog = null;
    /**
     * Attached to the password field: any edit clears the result message, so an old error does not
     * stay up while the user retypes.
     */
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
            if (tx_logResult != null) {
                tx_logResult.setText("");
            }
        }
    };

    /**
     * Attached to the user name field to cap it at 10 characters; temp holds the whole text after
     * each change, and afterTextChanged trims it when it grows past that.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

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
            // 用户名最多10个字符，超出时删除刚输入的字符
            if (temp.length() > 10) {
                Toast.makeText(UserLoginActivity.this, "你输入10个字符以内的会员名！",
                        Toast.LENGTH_LONG).show();
                if (editStart == 0) {// 整段替换后光标在开头：截去末尾多出的字符
                    editStart = editEnd = s.length();
                }
                // Deletes from one character before the cursor to the selection end. Example:
                // typing an 11th character at the end leaves the cursor at 11, so the range 10 to
                // 11 goes and 10 characters remain.
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                // setText runs this watcher again with the shortened text, so temp is refreshed
                // before the next check.
                userName.setText(s);
                userName.setSelection(tempSelection);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlogin);

        setTitle(R.string.login);

        // One dialog serves the login task; the cancel listener lets the back key abort a running
        // login, while a touch outside does not cancel it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnCancelListener(onCancelListener);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.dismiss();

        btn_login = (Button) findViewById(R.id.Login);

        tx_logResult = (TextView) findViewById(R.id.tx_log_result);

        txt_register = (TextView) findViewById(R.id.Register);

        userName = (AutoCompleteTextView) findViewById(R.id.UserName);
        passWord = (EditText) findViewById(R.id.PassWord);

        userName.addTextChangedListener(mTextWatcher);
        passWord.addTextChangedListener(edit);

        // The "userInfo" preferences hold LAST_USER, LAST_PASSWORD, USER_SET, IS_LOGIN, label and
        // signatureNew, all written by onPostExecute after a successful login.
        prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String newUser = prefs.getString("LAST_USER", "");
        // With a remembered name, focus moves straight to the password.
        if (!newUser.equals("")) {
            userName.setText(newUser);
            passWord.requestFocus();
        }
        // getStringSet returns null when nothing was stored; an empty set is made so that
        // onPostExecute can add to it, and the suggestion adapter is built only when saved names
        // exist.
        userSet = prefs.getStringSet("USER_SET", null);
        if (userSet == null) {
            userSet = new HashSet<String>();
        } else {
            String[] users = userSet.toArray(new String[0]);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, users);
            userName.setAdapter(adapter);
        }

        btn_login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(userName.getWindowToken(), 0); // 强制隐藏键盘

                String userNameTemp = userName.getText().toString();

                String passWordTemp = passWord.getText().toString();
                String logResult = "用户名或密码不能为空";

                // The empty check runs first, then the space check; only the user name is checked
                // for spaces, so the password may contain them.
                if (userNameTemp.equals("") || passWordTemp.equals("")) {
                    tx_logResult.setText(logResult);
                    return;
                } else if (userNameTemp.indexOf(" ") >= 0) {
                    tx_logResult.setText("用户名不能包含空格！");
                    return;
                } else {
                    // Passed as the task's varargs: index 0 is the name and index 1 the password,
                    // the order doInBackground reads them in.
                    String[] userData = new String[] { "", "" };
                    userData[0] = userNameTemp;
                    userData[1] = passWordTemp;
                    userNameValue = userNameTemp;
                    passWordValue = passWordTemp;
                    // 请求登录
                    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    // Without a connected active network no task is started; only the message is
                    // shown.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        asyncWebForLog = new webTaskForLogin();
                        // From API 11 on, execute runs tasks one at a time, so the thread pool
                        // executor is named to let this task run alongside others.
                        if (Build.VERSION.SDK_INT > 10) {
                            asyncWebForLog.executeOnExecutor(
                                    webTaskForLogin.THREAD_POOL_EXECUTOR,
                                    userData);
                        } else {
                            asyncWebForLog.execute(userData);
                        }
                    } else {
                        tx_logResult.setText("没有网络连接，请联网后重试...");
                    }
                }
            }
        });
        txt_register.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UserLoginActivity.this,
                        UserRegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the activity's window; finish means
        // leaving this screen by any route closes the login page.
        progressDialog.dismiss();
        finish();
    }

    private class webTaskForLogin extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("正在登录，请稍候…");
            progressDialog.show();
            // Disabled so a second login task cannot start while one runs; onPostExecute and
            // onCancelled turn it back on.
            btn_login.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            List<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
            paramsToPass.add(new BasicNameValuePair("username", params[0]));
            paramsToPass.add(new BasicNameValuePair("password", params[1]));
            // Stays the result when the request throws ClientProtocolException or IOException,
            // since both catches only log.
            String serverResp = "未获得数据，请稍候重试…";
            try {
                HttpPost postReq = new HttpPost(loginApiUrl);
                postReq.setEntity(new UrlEncodedFormEntity(paramsToPass,
                        HTTP.UTF_8));
                HttpResponse response = ARUtils.GetHttpClient().execute(
                        postReq);
                // 200 and 403 replies are handled alike: the body's JSON "status" becomes the
                // result. If the body is not JSON, the raw body text is returned instead; any
                // other status code yields the network error message.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    serverResp = EntityUtils.toString(response.getEntity());
                    try {
                        jObject = new JSONObject(serverResp);
                        serverResp = jObject.getString("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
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
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            btn_login.setEnabled(true);
            progressDialog.dismiss();
            // Matched case-insensitively against the server's status values; any other string,
            // including the default and error messages from doInBackground, is shown as a toast
            // unchanged.
            if (result.equalsIgnoreCase("login success!")) {
                try {
                    signResp = jObject.getString("signature");
                    lableResp = jObject.getString("label");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ARUtils.isLogin = true;
                ARUtils.username = userNameValue;
                ARUtils.password = passWordValue;
                userSet.add(userNameValue);
                // Each commit on this editor writes everything put so far; the last commit adds
                // label and signatureNew to what earlier commits stored.
                Editor editor = prefs.edit();
                editor.putStringSet("USER_SET", userSet);
                editor.putString("LAST_USER", userNameValue).commit();
                editor.putString("LAST_PASSWORD", passWordValue).commit();
                editor.putBoolean("IS_LOGIN", true).commit();
                editor.putString("label", lableResp);
                editor.putString("signatureNew", signResp);
                editor.commit();

                // Started before finish; the download task keeps running after the activity closes
                // and then reports through other screens' handlers.
                downloadImg();

                UserLoginActivity.this.finish();
                Toast.makeText(UserLoginActivity.this, "欢迎您, " + userNameValue
                        + "！请您设置个人信息。 ", Toast.LENGTH_LONG).show();
            } else if (result.equalsIgnoreCase("un_not_exist")) {
                Toast.makeText(UserLoginActivity.this, "用户名不存在，请您重新登录！ ",
                        Toast.LENGTH_LONG).show();
            } else if (result.equalsIgnoreCase("pd_error")) {
                Toast.makeText(UserLoginActivity.this, "密码错误，请您重新输入密码！ ",
                        Toast.LENGTH_LONG).show();
            } else if (result.equalsIgnoreCase("login failed!")) {
                Toast.makeText(UserLoginActivity.this, "网络异常，请您重新登录！ ",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UserLoginActivity.this, result,
                        Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs instead of onPostExecute after the dialog is cancelled; it records a logged-out
         * state both in ARUtils and under IS_LOGIN.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            btn_login.setEnabled(true);
            tx_logResult.setText("用户取消操作");
            ARUtils.isLogin = false;
            ARUtils.username = "未登录";

            prefs.edit().putBoolean("IS_LOGIN", false).commit();
        }

    }

    /**
     * Starts the portrait download only on a connected network; otherwise nothing happens and no
     * message is shown.
     */
    public void downloadImg() {
        // 请求下载图片
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            DownloadImgTask imgDownTask = new DownloadImgTask();
            if (Build.VERSION.SDK_INT > 10) {
                imgDownTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                imgDownTask.execute();
            }
        }
    }

    private class DownloadImgTask extends AsyncTask<String, String, String> {
        /**
         * Built when the task object is created, so it uses the ARUtils.username that
         * onPostExecute set just before calling downloadImg.
         */
        private String portraitUrl = "http://app-server.example/static/server_resource/user_portraits/"
                + ARUtils.username + "_portrait.jpg";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            btn_login.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null unless downloadImg returns true, so a false return and an exception both
            // count as failure in onPostExecute.
            String result = null;
            DownloadManager dm = ARUtils.GetDownloadManager();
            try {
                // Example: for user "amy" with storage mounted, the file goes to the storage root
                // plus "/Android/data/org.calmeza.lab.ar/portrait/amy.jpg".
                boolean isSuccessed = dm.downloadImg(
                        portraitUrl,
                        getAppPath() + "/portrait/" + ARUtils.username + ".jpg");
                if (isSuccessed) {
                    result = "ok";
                }
            } catch (Exception e) {
                // doInBackground runs off the UI thread, so the failure text is posted to it
                // rather than set directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tx_logResult.setText("下载失败！");
                    }
                });
                Log.e(ARUtils.TAG, e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // On success the ready flag is set and message 0 goes to three screens' handlers so
            // each can load the new portrait.
            if ("ok".equalsIgnoreCase(result)) {
                ARUtils.isPortraitReady = true;
                MainActivityNew.portraitHandler.sendEmptyMessage(0);
                UserInfoActivity.portraitHandler.sendEmptyMessage(0);
                org.calmeza.lab.ar.tab.MainActivity.portraitHandler
                        .sendEmptyMessage(0);
                Log.i(ARUtils.TAG, "portrait download complete");
            } else {
                Log.i(ARUtils.TAG, "portrait download failed");
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Runs only when a login task exists and has not already been cancelled; cancel(true)
            // may interrupt the worker thread and routes the task to onCancelled instead of
            // onPostExecute.
            if (asyncWebForLog != null && !asyncWebForLog.isCancelled()) {
                asyncWebForLog.cancel(true);
                asyncWebForLog.cancel(true);
            }
        }
    };

    /**
     * Returns the app's folder on external storage when it is mounted; otherwise the prefix is
     * empty, giving "/Android/data/org.calmeza.lab.ar".
     */
    public String getAppPath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File sdDir = null;
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }
        String result = (sdDir == null ? "" : sdDir.toString()) + "/Android/data/"
                + "org.calmeza.lab.ar";
        return result;
    }
}
