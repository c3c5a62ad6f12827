/*
 * A fragment that shows one of two image lists, "hot" or "new", picked with two buttons. A click
 * runs refreshImgs. It checks the network and starts a WebTaskForUrl for that type. The task posts
 * to the server endpoint for that type and parses the JSON reply. Back on the main thread it
 * writes each item as a row through the shared SQLite helper and gives the list of image URLs to
 * the PrisScrollView. curType and imgUrlTask track the current request, so a switch of type can
 * cancel a fetch that is still running. A timer task can start the first hot load through
 * loadHandler.
 */
package org.calmeza.lab.ar.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.IOException;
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

public class HotImgsFragment extends SherlockFragment {
    
    private Button hotImgButton, newImgButton;
    private PrisScrollView scrollView;
    private AR_SQLiteOpenHelper arOpenHelper;
    private TimerTask firstLoadTimeTask;
    
    private String[] hotImgUrls;
    private String[] newImgUrls;
    /**
     * Holds the "data" array from the latest "success" reply. Only WebTaskForUrl.onPostExecute
     * sets it, and that runs on the main thread.
     */
    private JSONArray dataList;
    /**
     * The fetch started most recently. refreshImgs checks its status to decide whether it must be
     * stopped when the type changes.
     */
    private WebTaskForUrl imgUrlTask;
    
    /**
     * Starts at 0, so the first hot load finds no change of type and cancels nothing.
     */
    private int curType = 0; // 0:hot, 1:new
    
    // Clicks the hotImg button when a message arrives
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that created this fragment, not on the timer
            // thread. The content of the message is ignored.
            hotImgButton.performClick();
        }
    };
    
    /**
     * Starts the hot fetch, then styles and disables the hot button. While hot is active, only the
     * new button can be clicked.
     */
    private View.OnClickListener btnHotImgListener = new View.OnClickListener() {
        public void onClick(View v) {
            refreshImgs(0);
            hotImgButton.setTextColor(getResources().getColor(R.color.black));
            newImgButton.setTextColor(getResources().getColor(R.color.grey));
            
            hotImgButton.setBackgroundColor(getResources().getColor(R.color.transparent));
            newImgButton.setBackgroundColor(getResources().getColor(R.color.darkgrey));
            
            hotImgButton.setEnabled(false);
            newImgButton.setEnabled(true);
        }
    };
    
    /**
     * Mirror of the hot listener: fetches "new" and leaves only the hot button clickable.
     */
    private View.OnClickListener btnNewImgListener = new View.OnClickListener() {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_pop_imgs, container, false);
        
        hotImgButton = (Button) root.findViewById(R.id.btn_hot_imgs);
        newImgButton = (Button) root.findViewById(R.id.btn_new_imgs);
        scrollView = (PrisScrollView) root.findViewById(R.id.my_scroll_view);
        scrollView.widgetType = 0;
        
        hotImgButton.setOnClickListener(btnHotImgListener);
        newImgButton.setOnClickListener(btnNewImgListener);

        // This shared helper is used later in onPostExecute to create the table and insert rows.
        arOpenHelper = AR_SQLiteOpenHelper.getInstance();
        
        // The starting colours match the hot-selected state. Neither button is disabled yet, and
        // nothing is fetched until a hot click comes from loadHotImage or the timer.
        hotImgButton.setTextColor(getResources().getColor(R.color.black));
        newImgButton.setTextColor(getResources().getColor(R.color.grey));
        
        hotImgButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        newImgButton.setBackgroundColor(getResources().getColor(R.color.darkgrey));
        
        return root;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Goes through the same click listener, so the fetch and the restyling happen in one place.
     */
    public void loadHotImage() {
        hotImgButton.performClick();
    }
    
    /**
     * Stops the scroll view's loading and, if a first-load timer task was set, cancels it so it
     * posts no more clicks.
     */
    public void exit() {
        scrollView.terminateAsyncTask();
        if (firstLoadTimeTask != null) {
            firstLoadTimeTask.cancel();
        }
    }
    
    /**
     * Posts a message instead of clicking directly, because run() executes on the Timer's own
     * background thread.
     */
    private class FirstLoadTimeTask extends TimerTask {
        @Override
        public void run() {
            loadHandler.sendEmptyMessage(0);
        }   
    }
    
    private void refreshImgs(int type) {
        // Only a change of type cancels. For example, if curType is 0 and a hot fetch is running,
        // refreshImgs(1) stops the scroll view's task and interrupts that fetch. refreshImgs(0)
        // again would leave it running and start a second task.
        if (curType != type) {
            // Terminate last onGoing task
            if (imgUrlTask != null &&
                    imgUrlTask.getStatus() == AsyncTask.Status.RUNNING) {
                scrollView.terminateAsyncTask();
                imgUrlTask.cancel(true);
            }
        }

        curType = type;
        String params = "";
        // Any type other than 0 maps to "new", which is the only other value doInBackground
        // accepts.
        if (type == 0)
            params = "hot";
        else
            params = "new";

        // Check Internet connectivity
        ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            imgUrlTask = new WebTaskForUrl();
            // From API 11 on, executeOnExecutor with the thread pool stops the fetch from queuing
            // behind other AsyncTasks on the default serial executor. Older versions use plain
            // execute, which already runs in a pool there.
            if (Build.VERSION.SDK_INT > 10) {
                imgUrlTask.executeOnExecutor(WebTaskForUrl.THREAD_POOL_EXECUTOR, params);
            } else {
                imgUrlTask.execute(params);
            }
        } else {
            // Without a connection no task starts and the list on screen stays as it was, but
            // curType has already changed to the requested type.
            Toast.makeText(getActivity(),
                    "没有网络连接，请联网后重试", Toast.LENGTH_SHORT).show();
        }
    }
    
    // ***AsyncTask to fetch the image urls from server
    private class WebTaskForUrl extends
            AsyncTask<String, String, String> {

        /**
         * Records which list was asked for, so onPostExecute can tell the two kinds apart.
         */
        private String type = "";
        private JSONObject jObject; // each task reads its own answer
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        
        @Override
        protected String doInBackground(String... params) {
            // Starts as a fixed message and is returned unchanged if the request throws.
            // onPostExecute then sees something other than "success" and does nothing.
            String serverResp = "未获得数据，请稍候重试";
            type = params[0];
            String apiUrl = "";
            // Compared ignoring case. Any other value returns null before a request is made.
            if (type.equalsIgnoreCase("hot"))
                apiUrl = "http://ar-server.example/api/popular_picture.json";
            else if (type.equalsIgnoreCase("new"))
                apiUrl = "http://ar-server.example/api/new_picture.json";
            else
                return null;
            try {
                
                HttpPost postReq = new HttpPost(apiUrl);
                
                // A POST with no body, sent to the URL chosen above through the client that
                // ARUtils provides.
                HttpResponse response = ARUtils.GetHttpClient().execute(postReq);
                int statusCode = response.getStatusLine().getStatusCode();
                // A 200 reply parses the body into jObject and returns its "status" field. A 403
                // reply parses into a local object only to read its status. Any other code returns
                // a fixed message. For example, a 200 body of {"status":"success","data":[...]}
                // returns "success".
                if (statusCode == 200) {
                    String jStr = EntityUtils.toString(response.getEntity());
                    try {
                        // Kept in a field so that onPostExecute, which runs later on the main
                        // thread, can read the "data" array from it.
                        jObject = new JSONObject(jStr);
                        serverResp = jObject.getString("status");
                    } catch (JSONException e) {
                        serverResp = "服务器端错误";
                    }
                } else if (statusCode == 403) {
                    String jStr = EntityUtils.toString(response.getEntity());
                    try {
                        JSONObject jobj = new JSONObject(jStr);
                        serverResp = jobj.getString("status");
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
            // Any result other than "success", ignoring case, leaves dataList, the database and
            // the scroll view untouched.
            if (result.equalsIgnoreCase("success")) {
                try {
                    dataList = jObject.getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                SQLiteDatabase db_pop = null;
                
                // The callee gets a null reference and cannot reassign this local. db_pop
                // therefore stays null, and the next check always opens the database file at
                // AR_SQLiteOpenHelper.dbFile.
                arOpenHelper.onCreate_pop(db_pop);
                
                if (db_pop == null)
                    db_pop = SQLiteDatabase.openOrCreateDatabase(AR_SQLiteOpenHelper.dbFile, null);
                
                // Holds one image URL per item, in reply order. If an item lacks any field, its
                // slot stays null and no row is inserted for it.
                String[] infoPack = new String[dataList.length()];
                for (int i = 0; i < dataList.length(); i++) {
                    JSONObject json_item = (JSONObject) dataList.opt(i);
                    try {
                        String userName = json_item.getString("userName");
                        String imgUrls = json_item.getString("imgUrls");
                        String headerImg_url = json_item.getString("headerImg_url");
                        String description = json_item.getString("description");
                        String like_users = json_item.getString("like_users");
                        String comment_users = json_item.getString("comment_users");
                        String commented_users = json_item.getString("commented_users");
                        String comment_contents = json_item.getString("comment_contents");
                        String timeStamp = json_item.getString("timestamp");
                        // The counts arrive as JSON strings and are stored as integers.
                        int like_count = Integer.parseInt(json_item.getString("like_count"));
                        int comment_count = Integer.parseInt(json_item.getString("comment_count"));
                        String pic_id = json_item.getString("picture_id");

                        infoPack[i] = imgUrls;

                        // One row per item. The keys are the helper's column constants.
                        ContentValues cv_pop = new ContentValues();
                        cv_pop.put(AR_SQLiteOpenHelper.UN, userName);
                        cv_pop.put(AR_SQLiteOpenHelper.HIU, headerImg_url);
                        cv_pop.put(AR_SQLiteOpenHelper.PU, imgUrls);
                        cv_pop.put(AR_SQLiteOpenHelper.DN,    description);
                        cv_pop.put(AR_SQLiteOpenHelper.LC,   like_count);
                        cv_pop.put(AR_SQLiteOpenHelper.CC,     comment_count);
                        cv_pop.put(AR_SQLiteOpenHelper.TS,  timeStamp);
                        cv_pop.put(AR_SQLiteOpenHelper.LU,  like_users);
                        cv_pop.put(AR_SQLiteOpenHelper.CU, comment_users);
                        cv_pop.put(AR_SQLiteOpenHelper.CDU,  commented_users);
                        cv_pop.put(AR_SQLiteOpenHelper.CCT,  comment_contents);
                        cv_pop.put(AR_SQLiteOpenHelper.PI,  pic_id);
                        
                        arOpenHelper.inSert_pop(db_pop, cv_pop);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                }
                // Closed after all items are processed. Each successful reply opens and closes the
                // database once.
                db_pop.close();

                // Both kinds hand the URL list to the same scroll view refresh.
                if (type.equalsIgnoreCase("hot")) {
                    scrollView.refreshView(infoPack);
                } else if (type.equalsIgnoreCase("new")) {
                    scrollView.refreshView(infoPack);
                }
            }
        }
    }
}
