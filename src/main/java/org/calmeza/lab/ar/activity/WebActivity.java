/*
 * Opens the URL from the intent in an in-app WebView with JavaScript enabled.
 */
package org.calmeza.lab.ar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.calmeza.lab.ar.ARUtils;

/**
 * 在应用内打开网页：extra "webviewURL" 为地址，"title" 为标题
 */
public class WebActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本界面内打开
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String url = getIntent().getStringExtra("webviewURL");
		Log.d(ARUtils.TAG, "WebActivity: " + url);
		// When the URL extra is missing, the screen stays blank.
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
