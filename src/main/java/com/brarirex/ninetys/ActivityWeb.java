/*
 * Shows the page named in the intent extras inside a WebView, and reports it to analytics as page
 * "web" while it is visible.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarirex.ninetys.global.MainApplication;
import com.umeng.analytics.MobclickAgent;

/** Shows the page of the "url" extra, titled with the "title" extra. */
public class ActivityWeb extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		MainApplication.getInstance().addAtt(this);
		setTitle(getIntent().getStringExtra("title"));

		WebView wv = (WebView) findViewById(R.id.wv);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Ends the page that onResume started.
		MobclickAgent.onPageEnd("web");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("web");
	}
}
