/*
 * Polls a message endpoint every 20 seconds on a Timer thread, posting the ARUtils username and
 * password as a UTF-8 form, and turns the JSON reply into a message count. When the status is
 * "success" and the count differs from the static preMsgCount, the count is broadcast as
 * "org.bupt.lab.ar.msgReminder" and, if MesReminderActivity.isNotificationDisplayed is true, shown
 * as a notification. While connected, any other outcome, including a failed request, resets the
 * count to 0, broadcasts it and clears the notification. A poll made with no network does nothing,
 * and onDestroy stops the timer and removes the notification.
 */
package org.calmeza.lab.ar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.calmeza.lab.ar.activity.MesReminderActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgReminderService extends Service {
	private Timer timer;
	private TimerTask timeTask;
	/**
	 * Holds the last parsed reply; the success branch reads "count" from this same object after
	 * "status" has been checked.
	 */
	public JSONObject jObject;
	private String msgReminderApiUrl = "http://app.example/api/message.json";
	/**
	 * A fixed id, so each notify replaces the previous notification and cancel removes it.
	 */
	private int notification_id = 19172439;
	private String msgCountStr = "";
	private Integer msgCount = 0;
	/**
	 * Static, so the last count outlives this service instance within the process and an unchanged
	 * count is not reported twice.
	 */
	public static Integer preMsgCount = 0;
	private Intent sendIntent;
	private NotificationManager nm;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// One intent object is reused, with its msgCount extra overwritten before each broadcast.
		sendIntent = new Intent("org.bupt.lab.ar.msgReminder");

		timer = new Timer();
		// 每20秒向服务器查询一次新消息数
		timeTask = new TimerTask() {

			@Override
			public void run() {

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected()) {

					ArrayList<NameValuePair> paramsToPass = new ArrayList<NameValuePair>();
					paramsToPass.add(new BasicNameValuePair("userName",
							ARUtils.username));
					paramsToPass.add(new BasicNameValuePair("passWord",
							ARUtils.password));
					String serverResp = "";
					try {
						HttpPost postReq = new HttpPost(msgReminderApiUrl);
						postReq.setEntity(new UrlEncodedFormEntity(
								paramsToPass, HTTP.UTF_8));

						HttpClient httpClient = ARUtils.GetHttpClient();
						HttpResponse httpResp = httpClient.execute(postReq);
						// Replies with 200 and 403 are parsed the same way, so the JSON "status"
						// field alone decides between the success and reset branches.
						if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							serverResp = EntityUtils.toString(httpResp
									.getEntity());
							try {
								jObject = new JSONObject(serverResp);
								serverResp = jObject.getString("status");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
							serverResp = EntityUtils.toString(httpResp
									.getEntity());
							try {
								jObject = new JSONObject(serverResp);
								serverResp = jObject.getString("status");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							// Any other HTTP code leaves a non-"success" text in serverResp, so it
							// falls into the reset branch, as does an exception that leaves it
							// empty.
							serverResp = "网络连接错误";
						}
					} catch (ClientProtocolException e) {
						Log.d("protocolException", e.toString());
					} catch (IOException e) {
						Log.d("IOException", e.toString());
					}
					if (serverResp.equalsIgnoreCase("success")) {

						try {
							msgCountStr = jObject.getString("count");
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// The count must be a decimal integer string; if "count" could not be
						// read, the previous msgCountStr is parsed again, and its first value ""
						// throws NumberFormatException.
						msgCount = Integer.parseInt(msgCountStr);

						// Reports only changes: with preMsgCount 2 and a count of 3 this
						// broadcasts, and the next poll returning 3 sends nothing.
						if (!msgCount.equals(preMsgCount)) {
							sendIntent.putExtra("msgCount", msgCount);
							sendBroadcast(sendIntent);
						}

						if (MesReminderActivity.isNotificationDisplayed
								&& !msgCount.equals(preMsgCount)) {
							showNotification(R.drawable.start, "您有"
									+ String.valueOf(msgCount) + "新消息",
									"影映生活", "内容");
						}
						preMsgCount = msgCount;
					} else {
						msgCount = 0;
						preMsgCount = msgCount;
						sendIntent.putExtra("msgCount", msgCount);
						sendBroadcast(sendIntent);
						nm.cancel(notification_id);
					}
				}
			}

		};

		// First run without delay, then every 20000 ms on the timer's own thread.
		timer.schedule(timeTask, 0, 20000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("service is started");

		// The superclass result keeps the service running, and each start resets nothing because
		// the polling timer is set up once in onCreate.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling the timer stops later polls; a poll already running may still finish.
		timer.cancel();
		timeTask.cancel();
		nm.cancel(notification_id);

	}

	@SuppressWarnings("deprecation")
	public void showNotification(int icon, String tickertext, String title,
			String content) {
		// DEFAULT_ALL asks for the default sound, vibration and lights.
		Notification notification = new Notification(icon, tickertext,
				System.currentTimeMillis());
		notification.defaults = Notification.DEFAULT_ALL;
		Intent intent = new Intent(this, MesReminderActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("msgCount", msgCount);
		intent.putExtras(bundle);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
		// tapping opens MesReminderActivity with the latest msgCount.
		PendingIntent pt = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, title, content, pt);
		nm.notify(notification_id, notification);
	}

}
