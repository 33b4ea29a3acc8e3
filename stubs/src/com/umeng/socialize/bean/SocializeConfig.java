// Stand-in for the Umeng social SDK's SocializeConfig (the SDK is not served): the sign-on
// handlers that activity results are handed to. The stand-in shows no toasts to close.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

public class SocializeConfig {
    final List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.add(handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        for (UMSsoHandler handler : ssoHandlers)
            if (handler.getRequestCode() == requestCode)
                return handler;
        return null;
    }

    public void closeToast() {
    }
}
