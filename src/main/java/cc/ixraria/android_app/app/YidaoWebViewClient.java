/*
 * WebViewClient for YidaoFragment's page. It turns one special address into a share call and hands
 * an unloadable start page to another app.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Links load in place. The page asks for the share board through the "webview:share" address,
 * the same kind of bridge WebViewActivity has for "webview:back". If the page cannot be loaded
 * here and another app can open it (canGoAnyway), it is handed to that app.
 */
class YidaoWebViewClient extends WebViewClient {
    final YidaoFragment fragment;
    final boolean canGoAnyway;
    final Intent intent;

    YidaoWebViewClient(YidaoFragment fragment, boolean canGoAnyway, Intent intent) {
        this.fragment = fragment;
        this.canGoAnyway = canGoAnyway;
        this.intent = intent;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.equals("webview:share")) {
            fragment.share();
            return true;
        }
        // Returning false lets the WebView load every other url itself instead of passing it to
        // another app.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only a failure of the exact url in the intent's data triggers the hand-off; errors from
        // other pages or resources are ignored.
        if (canGoAnyway && failingUrl.equals(intent.getDataString())) {
            fragment.startActivity(intent);
        }
    }
}
