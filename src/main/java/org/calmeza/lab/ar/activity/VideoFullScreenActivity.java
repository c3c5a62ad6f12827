/*
 * Plays a local video file full screen: it hides the action bar, fills the window with a vertical
 * LinearLayout, centers a VideoView in it with a MediaController for playback controls, and starts
 * playing the path passed in the "videoLocalPath" intent extra.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoFullScreenActivity extends Activity
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.getActionBar().hide();
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		addContentView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Null when the launching intent carries no such extra.
		String videoLocalPath = this.getIntent().getStringExtra("videoLocalPath");

		VideoView vv = new VideoView(this)
		{
			private int width = 0;
			private int height = 0;

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			public void setVideoAspect(int w, int h)
			{
				width = w;
				height = h;
			}

		};
		// Wrap-content sizing lets the VideoView measure itself from the video, and center gravity
		// places it in the middle of the layout's width.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		ll.addView(vv, lp);

		MediaController mc = new MediaController(this);
		vv.setMediaController(mc);
		vv.setVideoPath(videoLocalPath);
		// Playback is requested right after the path is set; VideoView begins once the media is
		// prepared.
		vv.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning true with no items added means the menu is empty.
		return true;
	}

}
