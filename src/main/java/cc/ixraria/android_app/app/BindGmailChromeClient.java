/*
 * Watches JavaScript alerts in the Gmail binding web view. When an alert holds an address followed
 * by the pattern's fixed success text, it returns that address to the caller as the oauth_mail
 * extra and closes the activity.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class BindGmailChromeClient extends WebChromeClient {

    final BindGmailActivity activity;

    BindGmailChromeClient(BindGmailActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // matches() requires the whole message to fit the pattern; group 1 is everything before
        // the fixed suffix, which is the mail address.
        Matcher matcher = Pattern.compile("(.*@.*)授权成功").matcher(message);
        if (matcher.matches()) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("oauth_mail", matcher.group(1)));
            activity.finish();
        }
        // Every alert is confirmed, matched or not, and returning true means the web view shows no
        // dialog of its own.
        result.confirm();
        return true;
    }
}
