/*
 * Umeng social auth listener for the Sina Weibo login in AuthenticatorActivity. When authorisation
 * completes, it asks the activity's social service for the Sina user's platform info and hands the
 * result to a WeiboLoginListener. On cancel or error, it enables the login button again, and an
 * error also shows a short login-error toast.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.controller.listener.SocializeListeners;

class SinaAuthListener implements SocializeListeners.UMAuthListener {
    final AuthenticatorActivity activity;
    final View button;

    SinaAuthListener(AuthenticatorActivity activity, View button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onCancel(com.umeng.socialize.bean.SHARE_MEDIA platform) {
        button.setEnabled(true);
    }

    @Override
    public void onStart(com.umeng.socialize.bean.SHARE_MEDIA platform) {

    }

    @Override
    public void onComplete(Bundle bundle, com.umeng.socialize.bean.SHARE_MEDIA platform) {
        activity.socialService.getPlatformInfo(activity, com.umeng.socialize.bean.SHARE_MEDIA.SINA, new WeiboLoginListener(this));
    }

    @Override
    public void onError(com.umeng.socialize.exception.SocializeException umStatusCode, com.umeng.socialize.bean.SHARE_MEDIA platform) {
        button.setEnabled(true);
        Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
    }
}
