/*
 * Runs as a started service that toggles playback of one local audio file and reports each outcome
 * by broadcasting "org.bupt.lab.ar.audioControl" with a "status" code and the audioInfo list. A
 * HANDLE command replaces audioInfo and calls controlAudio on the main thread, which plays or
 * pauses the file when it exists. When the file is missing it broadcasts 0 and queues a download
 * on ServiceHandler's background thread, which then broadcasts 1 on success, 4 on failure or 5
 * with no network. A DESTROY command stops and frees the player while the service stays alive.
 */
package org.calmeza.lab.ar;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.calmeza.lab.ar.download.DownloadManager;
import org.calmeza.lab.ar.model.ARTag;

/**
 * 音频助手
 * 1. 负责音频控制
 */
public class AudioControlService extends Service {
	private final static String TAG = "AudioControlService";

	/**
	 * One player is reused for every HANDLE command until DESTROY or onDestroy sets it back to
	 * null.
	 */
	private MediaPlayer audioPlayer = null;

	/**
	 * Index 0 is the local path, 1 the remote URL, 2 the name, 3 the progress and 4 the schedule;
	 * the whole list travels back in each broadcast.
	 */
	private ArrayList<String> audioInfo = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private final class ServiceHandler extends Handler {

		@SuppressLint("HandlerLeak")
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		// 本地文件不存在时下载音频
		@Override
		public void handleMessage(Message msg) {
			// Reads the audioInfo field as it is when the message is handled, not a copy taken
			// when the message was queued.
			String localPath = audioInfo.get(0);
			String url = audioInfo.get(1);
			String name = audioInfo.get(2);
			Boolean isExternal = false;

			ARTag tag = new ARTag();
			tag.setValue(url);
			tag.setLocalPath(localPath);
			tag.setName(name);
			tag.setType("audio");

			Intent intent = new Intent("org.bupt.lab.ar.audioControl");

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnected()) {
				DownloadManager dm = ARUtils.GetDownloadManager();
				
				// Runs on the HandlerThread's looper, so a blocking download does not stall the
				// main thread.
				Boolean success = dm.downloadARTag(tag);
				
				if (success) {
					intent.putExtra("status", 1);
				}
				else {
					intent.putExtra("status", 4);
				}
			}
			else {
				intent.putExtra("status", 5);
			}
			
			// The list goes back with the result so a receiver can tell which clip the status
			// belongs to.
			intent.putStringArrayListExtra("audioInfo", audioInfo);
			sendBroadcast(intent);
		}

	}

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	// 启动Service时的初始化动作
	@Override
	public void onCreate() {

		// A dedicated looper thread at background priority handles the download messages one at a
		// time.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND); // process priority
		thread.start();

		mServiceLooper = thread.getLooper();

		mServiceHandler = new ServiceHandler(mServiceLooper);

		// Placeholder values so that audioInfo is never null before the first HANDLE command
		// arrives.
		audioInfo = new ArrayList<String>(Arrays.asList(new String[] { "", // local
																			// url
				"", // remote url
				"", // name
				"-1", // current progress
				"HANDLE" })); // schedule
	}

	// Service被启动的动作
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Because START_STICKY is returned below, the system may restart the service with a null
		// intent; that case is ignored.
		if (intent == null) {
			return START_NOT_STICKY;
		}

		Bundle bundle = intent.getExtras();

		// The extras must contain "schedule", or getString returns null and this call throws.
		// Values other than DESTROY and HANDLE do nothing.
		if (bundle.getString("schedule").equalsIgnoreCase("DESTROY")) {
			if (audioPlayer != null) {
				audioPlayer.stop();
				audioPlayer.release();
				audioPlayer = null;
			}
		}
		else if (bundle.getString("schedule").equalsIgnoreCase("HANDLE")) {
			audioInfo = bundle.getStringArrayList("audioInfo");
			controlAudio();
		}

		return START_STICKY;
	}

	// Service被关闭的动作
	@Override
	public void onDestroy() {
		if (audioPlayer != null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * 响应音频按钮的点击
	 */
	private void controlAudio() {

		final String localPath = audioInfo.get(0);
		Intent intent = new Intent("org.bupt.lab.ar.audioControl");

		intent.putStringArrayListExtra("audioInfo", audioInfo);

		if ((new File(localPath)).exists()) {
			// The player is created and loaded only once, so while it exists a later command with
			// a different localPath still controls the first file until DESTROY clears it.
			if (audioPlayer == null) {
				audioPlayer = new MediaPlayer();
				try {
					audioPlayer.setDataSource(localPath);
					audioPlayer.prepare();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// On an I/O failure the half-built player is released and nulled so the next
					// command starts over.
					audioPlayer.release();
					audioPlayer = null;
					intent.putExtra("status", 4);
					sendBroadcast(intent);
					return;
				}
			}

			// Each tap toggles: a playing clip is paused (status 3), otherwise it starts or
			// resumes (status 2).
			if (audioPlayer.isPlaying()) {
				audioPlayer.pause();
				intent.putExtra("status", 3);
			} else {
				audioPlayer.start();
				intent.putExtra("status", 2);
				// Milliseconds left to play; for example, a 30000 ms clip at position 12000 gives
				// 18000.
				int remain = audioPlayer.getDuration()
						- audioPlayer.getCurrentPosition();
				intent.putExtra("remain", remain);
			}

			sendBroadcast(intent);

			// Set again on every call, which replaces the earlier listener on the same player.
			audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					// 播放结束后重新准备，以便再次播放
					mediaPlayer.reset();

					// After completion the player is reset, so loading the file again here lets
					// the next tap start it from the beginning.
					try {
						mediaPlayer.setDataSource(localPath);
						mediaPlayer.prepare();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					Intent intent = new Intent("org.bupt.lab.ar.audioControl");
					intent.putStringArrayListExtra("audioInfo", audioInfo);
					intent.putExtra("status", 3);
					// After a reload the whole clip remains, so the full duration is reported.
					intent.putExtra("remain", mediaPlayer.getDuration());
					sendBroadcast(intent);
				}

			});
		} else {
			intent.putExtra("status", 0);

			sendBroadcast(intent);

			// The "what" value 0 is not read by handleMessage; the message only triggers a
			// download of the current audioInfo.
			mServiceHandler.sendEmptyMessage(0);
		}
	}
}
