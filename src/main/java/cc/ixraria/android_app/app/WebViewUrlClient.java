/*
 * Routes link clicks in WebViewActivity's web view. A back pseudo-link triggers the default back
 * handling, and http or https links go to an external app when the client is not kept in the app
 * and some app can handle them. File links and all other links open a new WebViewActivity through
 * its WEB_VIEW action. The client also updates the action bar title when the loaded page changes.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebViewUrlClient extends WebViewClient {

    final WebViewActivity activity;
    final boolean stayInApp;

    WebViewUrlClient(WebViewActivity activity, boolean stayInApp) {
        this.activity = activity;
        this.stayInApp = stayInApp;
    }

    /**
     * URL, minus its fragment, of the last page whose title was set.
     */
    String lastUrl = "";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // webview:back is a link the page can use to trigger the activity's default back handling.
        if (url.equals("webview:back")) activity.superOnBackPressed();
        else if (url.startsWith("file"))
            activity.startActivity(new Intent("cc.ixraria.android_app.app.WebViewActivity.WEB_VIEW", Uri.parse(url)));
        else {
            // A local copy, so the browser. prefix overrides the setting for this one link only.
            boolean stayInApp = this.stayInApp;
            // a "browser." prefix forces the link to be handed to an external app
            if (url.startsWith("browser.")) {
                // 8 is the length of "browser.", so only the URL after the prefix is kept.
                url = url.substring(8);
                stayInApp = false;
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (!stayInApp) {
                    Intent webBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // If no activity can handle the view intent, control falls through and the
                    // link opens in a new WebViewActivity instead.
                    if (activity.getPackageManager().queryIntentActivities(webBrowserIntent, 0).size() > 0) {
                        activity.startActivity(webBrowserIntent);
                        return true;
                    }
                }
            }
            // Non-http schemes, and http links that stay in the app, also open here.
            activity.startActivity(new Intent("cc.ixraria.android_app.app.WebViewActivity.WEB_VIEW", Uri.parse(url)));
        }
        return true;
    }

    // refreshes the title only when the page changes, ignoring the fragment
    @Override
    public void onPageFinished(WebView view, String url) {
        int anchor = url.indexOf('#');
        // For example, page.html#top and page.html#end both reduce to page.html, so jumping
        // between anchors keeps the title.
        if (anchor != -1) url = url.substring(0, anchor);
        if (!url.equals(lastUrl)) {
            lastUrl = url;
            activity.getSupportActionBar().setTitle(activity.webView.getTitle());
        }
    }
}
