/*
 * Places a video on a tracked page and plays it. The renderer calls SetPosition with the page
 * under the camera and its border size; the view sizes itself as a fraction of that border,
 * centres on the tag point and rotates to match. The first time the page matches, play() starts
 * the local file, or downloads it first in DownloadVideoTask when it is missing. The started flag
 * links these steps: a failed download clears it, so the next matching SetPosition or a tap on
 * play tries again. A tap opens a dialog offset by SetDialogPosition.
 */
package org.calmeza.lab.ar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.activity.VideoFullScreenActivity;
import org.calmeza.lab.ar.model.ARTag;

/**
 * Plays a video tag's video on its place in the page picture. The video is downloaded first when
 * it is not on the card yet. A tap opens a dialog (play / pause, full screen) at the dialog
 * position, an offset from the screen's centre.
 */
public class ARVideoView extends VideoView implements IARTagPosition {

	private ARTag tag;
	private String videoLocalPath;
	private int dialogX = 0;
	private int dialogY = 0;
	private boolean started = false;

	public ARVideoView(Context context, ARTag tag) {
		super(context);
		this.tag = tag;
		// the local path holds "video|image"
		videoLocalPath = tag.getLocalPath().split("\\|")[0];
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(ARUtils.TAG, "video error " + what + " " + videoLocalPath);
				Toast.makeText(getContext(), "视频无法播放", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	@Override
	public void SetPosition(int x, int y, int degree, String page,
			int borderWidth, int borderHeight) {
		// The page name is compared without regard to case; tags for other pages hide the view.
		if (page.equalsIgnoreCase(tag.getPage())) {
			// the size is a fraction of the page border, centred on (x, y)
			int width = (int) (borderWidth * tag.getSize().x);
			int height = (int) (borderHeight * tag.getSize().y);
			setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
					x - width / 2, y - height / 2));
			setRotation(degree);
			setVisibility(View.VISIBLE);
			// started makes play() run only once per successful start, so repeated position
			// updates do not restart the video or launch more downloads.
			if (!started) {
				started = true;
				play();
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	@Override
	public void SetVisible(int visibility) {
		setVisibility(visibility);
	}

	public void SetDialogPosition(int x, int y) {
		dialogX = x;
		dialogY = y;
	}

	private void play() {
		if (new File(videoLocalPath).exists()) {
			setVideoPath(videoLocalPath);
			start();
		} else {
			// The download runs in the background and starts playback from onPostExecute when it
			// finishes.
			new DownloadVideoTask().execute();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			showControlDialog();
		}
		// Every touch is consumed, and the dialog opens only when the finger lifts.
		return true;
	}

	private void showControlDialog() {
		// The playing state is read when the dialog opens, so the first item's label and its
		// action stay consistent even if playback changes in the meantime.
		final boolean playing = isPlaying();
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setTitle(tag.getName())
				.setItems(new String[] { playing ? "暂停" : "播放", "全屏播放" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 0) {
									if (playing) {
										pause();
									} else if (started && new File(videoLocalPath).exists()) {
										start();
									} else {
										started = true;
										play();
									}
								} else if (new File(videoLocalPath).exists()) {
									pause();
									Intent intent = new Intent(getContext(),
											VideoFullScreenActivity.class);
									intent.putExtra("videoLocalPath", videoLocalPath);
									getContext().startActivity(intent);
								} else {
									Toast.makeText(getContext(), "视频正在下载，请稍候…",
											Toast.LENGTH_SHORT).show();
								}
							}
						}).create();
		// x and y are offsets from the window's gravity position, so the position is set before
		// show().
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.x = dialogX;
		lp.y = dialogY;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
	}

	private class DownloadVideoTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			Toast.makeText(getContext(), "视频正在下载，请稍候…", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return ARUtils.GetDownloadManager().downloadARTag(tag);
			} catch (Exception e) {
				Log.d(ARUtils.TAG, e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				setVideoPath(videoLocalPath);
				start();
			} else {
				// Clearing started lets a later SetPosition on this page, or the play item, try
				// the download again.
				started = false;
				Toast.makeText(getContext(), "视频下载失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
