/*
 * Lets a user set a background picture, shows a one-image banner in a scroll view, and backs a
 * press-twice-to-exit prompt. The picture flow runs in steps: a gallery pick or a camera capture,
 * then the system crop activity, then saving the cropped bitmap in the app's background folder,
 * then a multipart upload on an AsyncTask. Each step's result comes in through the public
 * propcessOnActivityResult, which starts the next step. onCreateView wires the dialog, stores the
 * screen size in ARUtils and schedules the banner load on a timer that hands off to a main-thread
 * Handler. The static exit flags and timer are shared by every instance.
 */
package org.calmeza.lab.ar.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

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
import org.calmeza.lab.ar.MsgReminderService;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.activity.MainActivityNew;
import org.calmeza.lab.ar.activity.UserLoginActivity;
import org.calmeza.lab.ar.view.PrisScrollView;
import org.json.JSONObject;

public class FhotoLifeFragment extends SherlockFragment  {

    /**
     * These three values are matched against the low two bits of a request code, so request codes
     * 33, 34 and 35 select capture, gallery pick and crop result.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESULT = 3;// 结果
    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Every background upload in UploadBackgroundTask posts to this endpoint.
     */
    private String backGroundLoadApiUrl = "http://photolife.example/api/upload_background.json";
    private AlertDialog.Builder setbackGroundImg = null;

    /**
     * Set just before a camera capture and read back when the capture result arrives, so it must
     * hold the same value across both calls.
     */
    private String ImageName;

    public static boolean isMsgCome = false;
    private String imgSharePath = "";

    private  Bitmap myBitmap;
    /**
     * Holds the cropped bitmap as JPEG at quality 100; the file that is uploaded is written
     * separately at quality 80.
     */
    private byte[] mContent;
    private UploadBackgroundTask imgUploadTask = null;

    private  Boolean imgexist = false;
    private String[] magznImgUrls;
    private String backgroundImgPath;
    private TimerTask firstLoadTimeTask;

    /**
     * Static, so one timer and one task serve every instance; exitTimeTask runs 2000 ms after
     * prepareExit schedules it, clearing isExit and setting hasTask.
     */
    static Timer tExit = new Timer();
    static TimerTask exitTimeTask = new TimerTask(){

        @Override
        public void run(){
            isExit = false;
            hasTask = true;
        }
    };

    private PrisScrollView scrollView;
    private LinearLayout linearMain;
    private LinearLayout linearContent;
    private MainActivityNew.MsgReminderReceiver msgReminderReceiver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contextView = inflater.inflate(R.layout.photo_life_layout, container, false);


        // setButton and setButton2 map to BUTTON_POSITIVE and BUTTON_NEGATIVE, which
        // loginReminderListener switches on.
        loginReminder = new AlertDialog.Builder(getActivity()).create();
        loginReminder.setTitle("系统提示");
        loginReminder.setMessage("请您先登录");
        loginReminder.setButton("确定", loginReminderListener);
        loginReminder.setButton2("取消", loginReminderListener);

        // The screen size is stored in static ARUtils fields, and later layout code reads it from
        // there, including the content width below and onResume.
        DisplayMetrics metric = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        ARUtils.displayWidth = metric.widthPixels;
        ARUtils.displayHeight = metric.heightPixels;

        scrollView = (PrisScrollView) contextView.findViewById(R.id.main_new_scroll_view);
        scrollView.widgetType = 1;

        linearMain = (LinearLayout) contextView.findViewById(R.id.linear_main);
        linearContent = (LinearLayout) contextView.findViewById(R.id.content);

        setbackGroundImg = new AlertDialog.Builder(getActivity());
        // the background picture sits in the home's drawer; the home hands results with flag 0x20 back here
        getActivity().findViewById(R.id.backgroundImg).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Item 0 opens the gallery with request code 34; item 1 opens the camera with 33.
                // Both carry 0x20 in the code, and their low bits pick the branch in
                // propcessOnActivityResult.
                setbackGroundImg.setItems(new String[] { "从相册中选择", "拍照" }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent getImage = new Intent(Intent.ACTION_PICK, null);
                            getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                            startActivityForResult(getImage, 34);
                        } else {
                            // The name comes from getStringToday, for example "/" plus 14 digits
                            // plus ".jpg". The camera writes its picture to that name under
                            // external storage.
                            ImageName = "/" + getStringToday() + ".jpg";
                            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), ImageName)));
                            startActivityForResult(intent, 33);
                        }
                    }
                });
                setbackGroundImg.create().show();
            }
        });

        // This is the same path that saveFile writes for the current username, so a picture saved
        // in an earlier session is found here.
        backgroundImgPath = ARUtils.getAppPath()+"/background/"+ARUtils.username+".jpg";
        File file = new File(backgroundImgPath);
        if (file.exists()) {
            ARUtils.loadBitmapFile(backgroundImgPath, 48, 48);
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ARUtils.displayWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearContent.setLayoutParams(layoutParams);
        magznImgUrls = new String[1];
        magznImgUrls[0] = "http://img.my.csdn.net/uploads/201309/01/1378037091_4950.jpg";

        // The banner loads 3000 ms after the view is created. The timer thread only posts a
        // message, and loadHandler does the view work.
        firstLoadTimeTask = new FirstLoadTimeTask();
        Timer timer = new Timer();
        timer.schedule(firstLoadTimeTask, 3000);

        linearMain.setRight(ARUtils.displayWidth);

        logLayoutHW("OnCreate:");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.bupt.lab.ar.msgReminder");
        this.getActivity().registerReceiver(msgReminderReceiver, intentFilter);
        return contextView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * The request code is masked with PHOTORESULT (3). For example, 34 & 3 = 2 gives the gallery
     * branch, 33 & 3 = 1 the camera branch and 35 & 3 = 3 the crop branch. A single code matches
     * only one of the three ifs.
     */
    public  void propcessOnActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode == getActivity().RESULT_OK){
            if((requestCode & PHOTORESULT) == PHOTOZOOM){
                if (data == null){
                    return;
                }

                Uri uri = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                // A null cursor means the provider cannot resolve the picked URI, so the user is
                // told and the flow stops before cropping.
                if (cursor == null){
                    Toast.makeText(getActivity().getBaseContext(),
                            "您不能上传系统图片！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Reads the file-system path from the DATA column of the first row into
                // imgSharePath. The content URI itself is what goes to the crop step.
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                imgSharePath  = cursor.getString(columnIndex);
                startPhotoZoom(uri);
            }

            if((requestCode & PHOTORESULT) == PHOTOHRAPH){
                try {
                    // Rebuilds the path the camera wrote to from ImageName, which was set when the
                    // capture was started.
                    imgSharePath =  Environment.getExternalStorageDirectory()
                            + ImageName;
                    File picture = new File(imgSharePath);
                    startPhotoZoom(Uri.fromFile(picture));
                }catch (Exception e){
                    System.out.println(e.getMessage());
                }
            }

            if((requestCode & PHOTORESULT) == PHOTORESULT){
                try {
                    // The "data" extra exists because startPhotoZoom asks for return-data. If it
                    // is missing or not a bitmap, the exception returns early, so nothing is saved
                    // or uploaded.
                    myBitmap = (Bitmap)data.getExtras().get("data");//裁剪好的照片，转成字节保存
                    ByteArrayOutputStream baos =  new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    mContent = baos.toByteArray();

                }catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                try {
                    // The file is named after ARUtils.username, so each new picture overwrites
                    // that user's previous one. imgexist is set once the file is written and the
                    // upload has started, whatever the upload's outcome.
                    uploadImg(FhotoLifeFragment.saveFile(myBitmap,ARUtils.username+".jpg"));
                    imgexist = true;
                }catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Produces 14 digits, four for the year and two each for month, day, hour, minute and second.
     * Two calls within the same second give the same name.
     */
    public static String getStringToday() {
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    //将生成的照片保存到本地指定目录
    public static String saveFile(Bitmap bm, String fileName) throws IOException {
        // Creates the background folder if it is missing. An existing file with the same name is
        // replaced, because FileOutputStream truncates it.
        String path = ARUtils.getAppPath()+"/background/";
        File dirFile = new File(path);
        if(!dirFile.exists()){
            dirFile.mkdirs();
        }

        File myCaptureFile = new File(path + fileName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        bos.flush();
        bos.close();
        return path+fileName;
    }


    /**
     * Asks for a 1:1 crop scaled to 400x400 pixels and returned as a bitmap in the result extras.
     * Request code 35 routes that result to the PHOTORESULT branch.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 400);
        intent.putExtra("outputY", 400);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 35);

    }

    private void uploadImg(String imgPath) {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Without an active connected network, no upload task is created and the user gets no
        // message.
        if ((networkInfo != null) && (networkInfo.isConnected())) {
            imgUploadTask = new UploadBackgroundTask();
            // Only element 0, the image path, is read by doInBackground.
            String[] imgInfo = new String[2];
            imgInfo[1] = "";
            imgInfo[0] = imgPath;
            // From API 11 on, execute() runs tasks one at a time on a single thread.
            // THREAD_POOL_EXECUTOR lets this upload run alongside other AsyncTasks.
            if (Build.VERSION.SDK_INT > 10) {
                imgUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgInfo);
            } else {
                imgUploadTask.execute(imgInfo);
            }
        }
    }

    private class UploadBackgroundTask extends AsyncTask<String, String, String> {
        /**
         * Written on the worker thread and read in onPostExecute on the main thread.
         * doInBackground always returns null, so this flag is the only result.
         */
        private boolean success = false;
        private HttpClient httpClient = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            // 设置连接超时和 Socket 超时
            HttpConnectionParams.setConnectionTimeout(httpParams, 1000 * 10);
            HttpConnectionParams.setSoTimeout(httpParams, 1000 * 60);
            httpClient = new DefaultHttpClient(httpClient.getConnectionManager(), httpParams);

            String imgPath = params[0];
            try {
                HttpPost postUpload2 = new HttpPost(backGroundLoadApiUrl);
                File imgFile = new File(imgPath);
                MultipartEntity mpEntity = new MultipartEntity();
                // The multipart body has three parts: userName and passWord as UTF-8 text, and the
                // file as image/jpeg.
                ContentBody cbUserName = new StringBody(ARUtils.username, Charset.forName("UTF-8"));
                ContentBody cbPassWord = new StringBody(ARUtils.password, Charset.forName("UTF-8"));
                ContentBody cbImgFile = new FileBody(imgFile, "image/jpeg");

                int index = imgPath.lastIndexOf("/");
                String imgName = imgPath.substring(index + 1);

                mpEntity.addPart("userName", cbUserName);
                mpEntity.addPart("passWord", cbPassWord);
                mpEntity.addPart("imageFile", cbImgFile);

                postUpload2.setEntity(mpEntity);
                HttpResponse response = httpClient.execute(postUpload2);

                // An upload counts as successful only on HTTP 200 with a JSON "status" equal to
                // "upload_success", ignoring case. Any other code, a parse error or an IO error
                // leaves success false.
                if (response.getStatusLine().getStatusCode() == 200) {
                    final String returnStrUpload = EntityUtils.toString(response.getEntity());
                    JSONObject jObject = new JSONObject(returnStrUpload);

                    if (jObject.getString("status").equalsIgnoreCase("upload_success")) {
                        success = true;
                    }
                } else {
                    Log.i(ARUtils.TAG, "network return code " + response.getStatusLine().getStatusCode());
                }
            } catch (ClientProtocolException e) {
                Log.i(ARUtils.TAG, e.toString());
            } catch (IOException e) {
                Log.i(ARUtils.TAG, e.toString());
            } catch (Exception e) {
                Log.e(ARUtils.TAG, e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (getActivity() == null) {
                return; // the fragment was detached while the upload ran
            }
            if (success) {
                Toast.makeText(getActivity().getBaseContext(),
                        "头像设置成功！", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity().getBaseContext(),
                        "图片上传失败，请稍后重试！", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Shutting down the connection manager aborts any request still in flight.
            httpClient.getConnectionManager().shutdown();
            Toast.makeText(getActivity().getBaseContext(),
                    "您已经取消上传！", Toast.LENGTH_SHORT).show();
        }
    }

    private void logLayoutHW(String logPos) {

        // These sizes are only logged. Before the first layout pass they read 0.
        int h = linearContent.getHeight();
        int w = linearContent.getWidth();
        int h1 = linearMain.getHeight();
        int w1 = linearMain.getWidth();

        Log.d(logPos, "linearMain: w" + w1 + ",h" + h1 + ", linearCntent: w" + w + ",h" + h);

    }

    @Override
    public void onResume() {
        super.onResume();
        logLayoutHW("OnResume:");
        // The right edge is reapplied from the stored display width each time the fragment
        // resumes.
        linearMain.setRight(ARUtils.displayWidth);
        // The reminder service starts only for a logged-in user, while onDestroy stops it
        // unconditionally.
        if (ARUtils.isLogin) {
            Intent intent = new Intent(getActivity(), MsgReminderService.class);
            getActivity().startService(intent);
        }
    }

    private class FirstLoadTimeTask extends TimerTask {

        @Override
        public void run() {
            loadHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The handler is bound to the looper current when the fragment is constructed, so refreshView
     * runs on that thread rather than on the timer thread.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Exactly one title is set, matching the single entry in magznImgUrls.
            scrollView.curImgTitles = new String[1];
            scrollView.curImgTitles[0] ="影映生活";
            scrollView.refreshView(magznImgUrls);
        }
    };

    public static boolean isExit() {

        return isExit;
    }

    private static Boolean isExit = false;
    private static Boolean hasTask = false;

    /**
     * The first press sets isExit and shows the prompt. exitTimeTask is scheduled only while
     * hasTask is false, and once it has run it sets hasTask true, so later calls just set the
     * flag.
     */
    public static void prepareExit(Context context) {
        isExit = true;
        Toast.makeText(context, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        if (!hasTask)
        {
            tExit.schedule(exitTimeTask, 2000);
        }
    }

    /**
     * Stops the scroll view's background work and cancels the first-load task. If it has not run
     * yet, loadHandler never refreshes the banner.
     */
    public void exit() {
        scrollView.terminateAsyncTask();
        if (firstLoadTimeTask != null) {
            firstLoadTimeTask.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(getActivity(), MsgReminderService.class);
        getActivity().stopService(intent);
    }

    private AlertDialog loginReminder;
    private DialogInterface.OnClickListener loginReminderListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_NEGATIVE:
                    loginReminder.dismiss();
                    break;
                // Positive dismisses the dialog and opens the login screen; negative only
                // dismisses it. Other buttons are ignored.
                case AlertDialog.BUTTON_POSITIVE:
                    loginReminder.dismiss();
                    getActivity().startActivity(new Intent(getActivity(), UserLoginActivity.class));
                    break;
                default:
                    break;
            }
        }
    };
}
