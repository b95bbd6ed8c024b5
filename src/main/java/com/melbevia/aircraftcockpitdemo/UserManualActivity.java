/*
 * Shows the bundled user manual full screen in a WebView, loading its pages from the app's assets.
 */
package com.melbevia.aircraftcockpitdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UserManualActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
			
		// This must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.info_usermanual);

		findViewById(R.id.fullscreen_content);
		
		
		WebView wv = (WebView) findViewById(R.id.webView1);
		wv.setWebChromeClient(new WebChromeClient());
		// A default WebViewClient keeps link navigation inside this view instead of handing it to
		// an external browser.
		wv.setWebViewClient(new WebViewClient());
		// Clearing the cache and history makes each opening load the asset pages afresh.
		wv.clearCache(true);
		wv.clearHistory();
		WebSettings webSettings = wv.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		wv.loadUrl("file:///android_asset/UserManual/index.html");
	}
}
