/*
 * Keeps every navigation inside the binding web view by passing each URL through
 * ApiHelper.rewrite. Once the OAuth callback page finishes, it raises an alert with that page's
 * first paragraph, which BindGmailChromeClient parses for the bound address.
 */
package cc.ixraria.android_app.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.ixraria.android_app.app.util.ApiHelper;

class BindGmailWebClient extends WebViewClient {

    final BindGmailActivity activity;

    BindGmailWebClient(BindGmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loading the rewritten URL stops the web view from also loading the
        // original one.
        view.loadUrl(ApiHelper.rewrite(url));
        return true;
    }

    // the callback page reports the result in its first paragraph, surfaced via an alert
    @Override
    public void onPageFinished(WebView view, String url) {
        // The callback prefix goes through the same rewrite as navigated URLs, so it can match
        // pages loaded through shouldOverrideUrlLoading.
        if (url.startsWith(ApiHelper.rewrite("https://www.tripplanner.example/useraccount/googleoauth2callback")))
            view.loadUrl("javascript:alert(document.getElementsByTagName('p')[0].innerHTML);");
    }
}
