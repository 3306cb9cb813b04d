/*
 * Shows a page in a WebView beneath an ad banner. After the base setup it builds the banner in
 * ad_area, tags it as "WebView" for tap analytics, and loads the "url" extra from the starting
 * intent when it is present.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.charmingstars.map.R;

public class WebViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before createAdLayout, because that method looks up ad_area.
        setContentView(R.layout.web_view);

        com.google.android.gms.ads.AdSize size = Utils.getAdSize(this);
        createAdLayout(this, Utils.resolveAdUnitId(this, settings.getAdUnitId(), settings.isDeveloperMode()), size);

        TouchAdLayout touchAdLayout = (TouchAdLayout) findViewById(R.id.ad_area);
        touchAdLayout.setScreenId("WebView");

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // Without the extra, the WebView stays empty.
        if (url != null) {
            WebView webView = (WebView) findViewById(R.id.webview);
            webView.loadUrl(url);
        }
    }
}
