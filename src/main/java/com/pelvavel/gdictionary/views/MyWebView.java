package com.pelvavel.gdictionary.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView for list rows: it takes neither focus nor touches, so a tap reaches the row.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
		setFocusable(false);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
