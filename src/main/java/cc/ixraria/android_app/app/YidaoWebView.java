/*
 * WebView subclass for YidaoFragment that catches the back key, so the page history is walked
 * before the key reaches the activity.
 */
package cc.ixraria.android_app.app;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The promo page's web view: the back key first goes back in the page history, and leaves the
 * screen only when there is none.
 */
class YidaoWebView extends WebView {
    final YidaoFragment fragment;

    YidaoWebView(YidaoFragment fragment, Context context) {
        super(context);
        this.fragment = fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            // Returning true consumes the key so the activity does not also handle it. Any other
            // key, or back with no history, goes to WebView's default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
