// Stand-in for the Umeng push SDK's UmengRegistrar (not served, a push service not rebuilt here):
// hands back this device's push registration id, as the service would after registering.
package com.umeng.message;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class UmengRegistrar {
    /**
     * Never empty here, unlike the SDK, which gives an empty id until registration succeeds.
     */
    public static String getRegistrationId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((context.getPackageName() + "/" + androidId).getBytes()).toString().replace("-", "");
    }
}
