/*
 * Builds the about screen in code as a vertical column: the app icon, the app label, the version
 * read from the package manager, and a fixed introduction text.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.calmeza.lab.ar.ARUtils;

/**
 * 关于：应用图标、名称、版本与简介
 */
public class AppAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("关于");

		String version = "";
		// If the package lookup fails, the version stays empty; versionName can also be null,
		// which the version line below turns into an empty string.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(ARUtils.TAG, e.toString());
		}
		// Sixteen dp converted to pixels for this display. The top padding uses double this value.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
				getResources().getDisplayMetrics());

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(padding, padding * 2, padding, padding);

		ImageView icon = new ImageView(this);
		icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
		layout.addView(icon);

		TextView name = new TextView(this);
		name.setText(getApplicationInfo().loadLabel(getPackageManager()));
		name.setTextSize(22);
		name.setGravity(Gravity.CENTER);
		layout.addView(name);

		TextView versionText = new TextView(this);
		versionText.setText("版本 " + (version == null ? "" : version));
		versionText.setGravity(Gravity.CENTER);
		layout.addView(versionText);

		TextView intro = new TextView(this);
		intro.setText("用手机扫描《影映生活》杂志的页面，即可在页面上看到图片、文字、网页、音频和视频；"
				+ "在影映空间与好友分享照片、点赞和评论。");
		intro.setPadding(0, padding, 0, 0);
		layout.addView(intro);

		setContentView(layout);
	}
}
