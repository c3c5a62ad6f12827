/*
 * Shows a magazine's issue covers in a PrisScrollView titled with the "img_name" extra. onCreate
 * sets the title, warns about data use, fixes the cover URL list and schedules a one-shot Timer
 * task two seconds later. The timer thread only posts an empty message; loadHandler then builds
 * one title per cover and refreshes the view on the main thread.
 */
package org.calmeza.lab.ar.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.calmeza.lab.ar.R;
import org.calmeza.lab.ar.view.PrisScrollView;

public class MagznIssuedListActivity extends Activity{

	private String currentMagznName = "";
	private PrisScrollView scrollView;
	private String[] coverUrls = new String[]{};
	private ArrayList<HashMap<String, Object>> lstMagznCovers = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getExtras() must be non-null, so the activity has to be started with the "img_name"
		// extra.
		currentMagznName = getIntent().getExtras().getString("img_name");
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(currentMagznName);
		Toast.makeText(this, "多媒体信息数据量较大，点击杂志封面前建议打开wifi网络。", Toast.LENGTH_LONG).show();
		
		setContentView(R.layout.activity_magzn_list);
		scrollView = (PrisScrollView)findViewById(R.id.magzn_list_scroll_view);
		coverUrls = new String[]{"http://img.my.csdn.net/uploads/201309/01/1378037091_4950.jpg", "http://img.my.csdn.net/uploads/201308/31/1377949643_6410.jpg"};
		
		// Each onCreate makes a new Timer for this single delayed run.
		new Timer().schedule(firstLoadTimeTask, 2000);
		
	}
	
	/**
	 * Created during field setup on the main thread, so handleMessage runs there and can touch the
	 * view that the Timer thread cannot.
	 */
	private Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			String[] titlesTmp = new String[coverUrls.length];
			for(int i = 0; i < coverUrls.length; i ++) {
				// Issue numbers start at 8: index 0 gives "name|第8期" and index 1 gives "name|第9期".
				titlesTmp[i] = currentMagznName + "|第" + (i+8) + "期";
			}
			scrollView.curImgTitles = titlesTmp;
			
			// Titles and widget type are assigned before refreshView, which receives only the URL
			// array.
			scrollView.widgetType = 2;
			scrollView.refreshView(coverUrls);
		}
	};
	
	TimerTask firstLoadTimeTask = new TimerTask() {
		@Override
		public void run() {
			loadHandler.sendEmptyMessage(0);
		}
	};
}
