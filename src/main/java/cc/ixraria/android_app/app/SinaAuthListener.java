package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Two callbacks re-enable the button so login can be tried again; the Bundle callback leaves it
 * untouched and starts a second Sina request through socialService.
 */
class SinaAuthListener implements SocializeListeners.UMAuthListener {
    final AuthenticatorActivity activity;
    final View button;

    SinaAuthListener(AuthenticatorActivity activity, View button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void b(com.umeng.socialize.bean.f platform) {
        button.setEnabled(true);
    }

    @Override
    public void a(com.umeng.socialize.bean.f platform) {

    }

    @Override
    public void a(Bundle bundle, com.umeng.socialize.bean.f platform) {
        activity.socialService.a(activity, com.umeng.socialize.bean.f.SINA, new WeiboLoginListener(this));
    }

    @Override
    public void a(com.umeng.socialize.a.a_2 umStatusCode, com.umeng.socialize.bean.f platform) {
        button.setEnabled(true);
        Toast.makeText(activity, R.string.login_error, Toast.LENGTH_SHORT).show();
    }
}
