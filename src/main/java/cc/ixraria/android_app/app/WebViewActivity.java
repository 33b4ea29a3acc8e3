/*
 * Shows the page at the intent's data URL in a WebView under a toolbar, with JavaScript, DOM
 * storage and an app cache enabled. Link handling goes to WebViewUrlClient, which is told whether
 * to stay in the app, and the back key is handed to the page's own back() function first.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cc.ixraria.android_app.app.util.CacheDirs;

import com.umeng.analytics.MobclickAgent;

public class WebViewActivity extends SuperActivity {

    WebView webView;
    String url;
    String pageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getIntent().getData().toString();
        boolean stayInApp = getIntent().getBooleanExtra("stay_in_app", false);
        pageName = getIntent().getStringExtra("page_name");
        // Without a page_name extra, the URL minus its query string names the page for analytics;
        // for example "path/page?x=1" becomes "path/page". A "?" at index 0 is not cut.
        if (pageName == null) {
            pageName = url;
            int pos = url.indexOf("?");
            if (pos > 0)
                pageName = pageName.substring(0, pos);
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(CacheDirs.getWebDir(this).getPath());

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewUrlClient(this, stayInApp));
        webView.loadUrl(url);

        // title bar
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Inflated against the layout for its layout params but not attached, since addView
        // attaches it next.
        Toolbar toolbar = (Toolbar)getLayoutInflater().inflate(R.layout.toolbar, linearLayout, false);
        setupToolbar(toolbar);
        linearLayout.addView(toolbar);

        // web view
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        linearLayout.addView(webView);

        linearLayout.setBackgroundColor(getResources().getColor(android.R.color.white));

        setContentView(linearLayout);
    }

    @Override
    public void onBackPressed() {
        // The page's back() is tried first; if it is missing, throws, or returns a falsy value,
        // the page navigates to webview:back instead. This override never calls super, so default
        // back handling only happens through superOnBackPressed.
        webView.loadUrl("javascript:(function(){" +
                "try {" +
                "  if(!back()){" +
                "document.location.href = 'webview:back';" +
                "};" +
                "} catch(err) {" +
                "  document.location.href = 'webview:back';" +
                "}" +
                "})()");
    }

    // default back handling, bypassing the JavaScript hook above
    void superOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Page tracking uses pageName, so callers can group many URLs under one name.
        MobclickAgent.onPageStart(pageName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(pageName);
    }
}
