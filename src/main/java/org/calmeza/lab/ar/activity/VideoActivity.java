/*
 * Shows an AR tag passed in the intent as "tag": an image, with an ARVideoView placed over it at
 * the tag's position, plus a share action for the video file. The tag's local path holds
 * "|"-separated paths, with the video first and the image second. View sizes are only known after
 * layout, so the overlay and the image load wait for the first window focus change.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ShareActionProvider;

import org.calmeza.lab.ar.ARUtils;
import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.model.ARTag;
import org.calmeza.lab.ar.view.ARVideoView;

/**
 * VideoActivity 播放视频的Activity
 */
public class VideoActivity extends Activity {

	private ARVideoView videoView = null; // 绘制视频播放全景的view

	private ImageView imageView = null; // 图像层的全局变量，用于吧imageView加入到absoluteLayout中

	private AbsoluteLayout absoluteLayout = null; // 控件布局全局变量

	private ARTag tag;

	private ShareActionProvider mShareActionProvider = null; // 分享

	private SharedPreferences sharedPreference = null; // 配置文件

	private String videoLocalPath;

	private Vibrator vibrator = null; // 用于控制震动

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		Intent intent = getIntent();
		intent.getExtras();
		tag = (ARTag) intent.getSerializableExtra("tag");

		// The first segment is the video path used for sharing; the image path, the second
		// segment, is read in onWindowFocusChanged.
		String[] paths = tag.getLocalPath().split("\\|");
		videoLocalPath = paths[0];

		String title = tag.getName();
		setTitle(title);

		// 初始化布局控件
		absoluteLayout = (AbsoluteLayout) findViewById(R.id.video_absolutelayout);
		imageView = (ImageView) findViewById(R.id.video_imageview);
		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_video, menu);
		mShareActionProvider = (ShareActionProvider) menu.findItem(
				R.id.video_menu_share).getActionProvider();
		// Share choices are recorded in this history file, which orders the share targets.
		mShareActionProvider.setShareHistoryFileName("video_share_history.xml");
		mShareActionProvider.setShareIntent(getShareVideoIntent());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The null check makes this setup run only once. By the time of the focus change, the
		// image view has its laid-out size.
		if (videoView == null) {
			addVideoView(); // 设置显示AR视频的view
			int ivWidth = imageView.getWidth();
			int ivHeight = imageView.getHeight();
			String imageLocalPath = tag.getLocalPath().split("\\|")[1];
			// The bitmap is loaded to fit the image view's current width and height.
			Bitmap img = ARUtils.loadBitmapFile(imageLocalPath, ivWidth,
					ivHeight);
			imageView.setImageBitmap(img);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	private void addVideoView() {

		int imgWidth = imageView.getWidth();
		int imgHeight = imageView.getHeight();
		// The tag position is a fraction of the image measured from its centre, with y pointing
		// up. For example, width 400 and x 0.25 give 400*0.75 = 300; height 600 and y 0.25 give
		// 600*0.25 = 150, each plus the view's left or top.
		int xx = (int) (imgWidth * (tag.getPosition().x + 0.5) + imageView
				.getLeft()); // 绘制的位置为图像中心加上看到的坐标
		int yy = (int) (imgHeight * (0.5 - tag.getPosition().y) + imageView
				.getTop());
		// The dialog position scales the raw fractions, without the centre offset or the view
		// origin.
		int dialogX = (int) (imgWidth * tag.getPosition().x);
		int dialogY = (int) (imgHeight * tag.getPosition().y);
		videoView = new ARVideoView(this, tag);
		absoluteLayout.addView(videoView);

		videoView.SetPosition(xx, yy, 0, tag.getPage(), imgWidth, imgHeight);
		videoView.SetDialogPosition(dialogX, dialogY);
	}

	/**
	 * 获得分享视频的intent信息
	 * 
	 * @return 返回一个内容为分享意图的intent对象
	 */
	private Intent getShareVideoIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/*");
		// The local path is turned into a file URI for the shared stream.
		intent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + videoLocalPath));
		return intent;
	}
}
