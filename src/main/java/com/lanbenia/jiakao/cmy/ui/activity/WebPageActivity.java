/*
 * Displays one web page, from the extra_url extra, in a WebView under the app's ActionBar. The
 * bar's back button and the back key both close the screen.
 */
package com.lanbenia.jiakao.cmy.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanbenia.jiakao.cmy.R;
import com.lanbenia.jiakao.cmy.ui.widget.ActionBar;

/**
 * Shows the page at extra_url under the title bar.
 */
public class WebPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        ActionBar bar = (ActionBar) findViewById(R.id.action_bar);
        bar.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webview);
        // Links open in this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("extra_url"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that it sets the closing animation, mirroring the slide
        // MainActivity uses to open pages.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
