package com.welrinor.babydiary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.welrinor.util.ChangeSizeUtil;
import com.welrinor.util.ProgressWebView;

public class FctWebActivity extends Activity {

	WebView webview;
	String strWebkey = "网址";
	String strWeb = "http://site.example";
	String geturi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum);

		Intent intent = getIntent();
		// getStringExtra gives null for a missing key, so strWebkey may be null until reset below.
		if (intent.getExtras() != null) {
			strWebkey = intent.getStringExtra("strWebkey");
			geturi = intent.getStringExtra("web");
		}
		if (geturi == null) {
			geturi = "http://203.0.113.10:8075/homepage.aspx";
		} else {
			if (strWebkey == null) {
				strWebkey = "网址";
			}
		}
		ChangeSizeUtil.changeView(this, ((ViewGroup) findViewById(R.id.forumLay)));
		// The wv view must be a ProgressWebView, or this cast throws.
		webview = (ProgressWebView) findViewById(R.id.wv);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSupportMultipleWindows(true); // 新窗口
		webview.setInitialScale(0);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads with any other scheme, https included, are ignored.
				if (url != null && url.startsWith("http://")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
		webview.loadUrl(geturi);
	}

	public void onExit(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back goes to the previous page while there is one; otherwise the normal key handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
			webview.goBack();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

}
