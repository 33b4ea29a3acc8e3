/*
 * Opens Google's OAuth consent page in a WebView so the current user can grant mail access. The
 * result is set to canceled before and after the page loads, so leaving the screen reports
 * canceled unless the chrome or web client sets a different result. The layout is built in code: a
 * vertical LinearLayout holding the toolbar above the WebView.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cc.ixraria.android_app.app.util.ApiHelper;

public class BindGmailActivity extends SuperActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        WebView webPage = new WebView(this);
        webPage.setWebChromeClient(new BindGmailChromeClient(this));
        webPage.setWebViewClient(new BindGmailWebClient(this));
        // JavaScript is turned on for the consent page.
        webPage.getSettings().setJavaScriptEnabled(true);
        // In the format string "%%" yields a literal "%", so the two scopes are joined by "%20"
        // and the state becomes the encoded username, "%7C" (an encoded "|"), then the encoded
        // apiKey. The finished URL then passes through ApiHelper.rewrite.
        webPage.loadUrl(ApiHelper.rewrite(String.format("https://accounts.google.com/o/oauth2/auth?access_type=offline" +
                "&response_type=code" +
                "&scope=https://mail.google.com%%20email" +
                "&redirect_uri=https://www.tripplanner.example/useraccount/googleoauth2callback" +
                "&approval_prompt=force" +
                "&state=%s%%7C%s" +
                "&client_id=YOUR_CLIENT_ID.apps.googleusercontent.com" +
                "&hl=zh-CN" +
                "&from_login=1" +
                "&as=735ad6feea2fc525" +
                "&pli=1" +
                "&authuser=0", ApiHelper.encodeParam(username), ApiHelper.encodeParam(apiKey))));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, root, false);
        setupToolbar(toolbar);
        root.addView(toolbar);
        root.addView(webPage);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page-level analytics start here and end in onPause.
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }
}
