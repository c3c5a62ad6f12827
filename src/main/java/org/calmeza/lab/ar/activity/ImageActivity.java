/*
 * Shows one local image in a black, full-screen ImageView, decoded no smaller than the screen
 * width, and shows a toast when the file cannot be decoded.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import org.calmeza.lab.ar.ARUtils;

/**
 * 显示一张本地图片：extra "imageLocalPath" 为图片路径，"title" 为标题
 */
public class ImageActivity extends Activity {

	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}

		imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.BLACK);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);

		String imageLocalPath = getIntent().getStringExtra("imageLocalPath");
		// Width-based sampling keeps memory use near the screen size. The decode returns null for
		// a null path or an unreadable file, and the else branch handles that case.
		Bitmap bitmap = ARUtils.loadBitmapFile(imageLocalPath,
				getResources().getDisplayMetrics().widthPixels);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			Log.d(ARUtils.TAG, "ImageActivity: no image at " + imageLocalPath);
			Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
		}
	}
}
