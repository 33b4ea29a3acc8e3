// Stand-in for the Umeng social SDK's single-sign-on handler (the SDK is not served, a sign-in
// service not rebuilt here): no sign-on screen is opened, so a returned result needs no work.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    public abstract int getRequestCode();

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
