// Stand-in for the Umeng social SDK's Sina Weibo single-sign-on handler (the SDK is not served).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
    static final int REQUEST_CODE = 5650;

    @Override
    public int getRequestCode() {
        return REQUEST_CODE;
    }
}
