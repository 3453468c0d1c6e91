/*
 * Opens a web page named by the launching intent in an embedded WebView, below a header with a
 * back button.
 */
package com.pelvavel.gdictionary.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.utils.SystemBarTintManager;

/**
 * Shows the page of extra "url" under a header titled by extra "title".
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is requested before setContentView, as Android requires, so the header in the
		// layout takes the place of the title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.mainColor);

		// Both the title and the URL come from this intent. A missing title extra makes
		// getStringExtra return null, and the header then shows no text.
		Intent intent = getIntent();
		View header = findViewById(R.id.myHeader);
		header.findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		header.findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);
		((TextView) header.findViewById(R.id.fragment_tag)).setText(intent.getStringExtra("title"));

		WebView webview = findViewById(R.id.webView);
		// JavaScript is turned on so that pages which rely on scripts render and work.
		webview.getSettings().setJavaScriptEnabled(true);
		// Links open in this view rather than in a browser.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(intent.getStringExtra("url"));
	}
}
