/*
 * Handles the result of fetching the user's social-platform data, and re-enables the login button
 * either way. A non-200 status or missing data shows an error toast. Otherwise the uid and access
 * token start a WeiboLoginTask, and the provider label and screen name are saved to preferences.
 */
package cc.ixraria.android_app.app;

import android.widget.Toast;

import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

class WeiboLoginListener implements SocializeListeners.UMDataListener {
    final SinaAuthListener owner;

    WeiboLoginListener(SinaAuthListener listener) {
        owner = listener;
    }

    @Override
    public void onStart() {}

    @Override
    public void onComplete(int status, Map<String, Object> info) {
        owner.button.setEnabled(true);
        if(status != 200 || info == null){
            Toast.makeText(owner.activity, R.string.login_error, Toast.LENGTH_SHORT).show();
        } else {
            // info must contain uid, access_token and screen_name, since toString is called on
            // each value.
            String uid = info.get("uid").toString();
            String accessToken = info.get("access_token").toString();
            owner.activity.new WeiboLoginTask(uid, accessToken).execute();
            owner.activity.preferences.edit()
                    .putString("oauth_provider", "微博")
                    .putString("screen_name", info.get("screen_name").toString())
                    .apply();
        }
    }
}
