// Stand-in for the Umeng social SDK's UMSocialService (the SDK is not served; Weibo sign-in and
// sharing are services not rebuilt here). Authorizing hands back this device's Weibo identity, as
// the service would after the user signs in, so the app's own login runs on to its backend;
// following and posting a status have nowhere to go and only go to the log.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {
    static final String TAG = "UMSocialService";

    final SocializeConfig config = new SocializeConfig();
    final Handler handler = new Handler(Looper.getMainLooper());
    final Map<SHARE_MEDIA, Bundle> authorized = new HashMap<SHARE_MEDIA, Bundle>();
    UMImage shareMedia;
    String shareContent;

    public SocializeConfig getConfig() {
        return config;
    }

    public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final Bundle values = new Bundle();
        values.putString("uid", Long.toString(UUID.nameUUIDFromBytes(("weibo/" + androidId).getBytes()).getMostSignificantBits() & Long.MAX_VALUE));
        values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
        authorized.put(platform, values);
        // Only onStart and onComplete are ever called here, while the SDK also reports errors and
        // cancels.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onComplete(values, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
        final Bundle values = authorized.get(platform);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                if (values == null) {
                    listener.onComplete(401, null);
                    return;
                }
                String uid = values.getString("uid");
                Map<String, Object> info = new HashMap<String, Object>();
                info.put("uid", uid);
                info.put("access_token", values.getString("access_token"));
                // The screen name is made up from the uid here, not fetched from the user's Weibo
                // profile.
                info.put("screen_name", "微博用户" + uid.substring(Math.max(0, uid.length() - 4)));
                listener.onComplete(200, info);
            }
        });
    }

    /**
     * The listener is never called here, while the SDK reports the result of each follow to it.
     */
    public void follow(Context context, SHARE_MEDIA platform, SocializeListeners.MulStatusListener listener, String... uids) {
        Log.d(TAG, platform + " follow " + Arrays.toString(uids));
    }

    public void setShareMedia(UMImage media) {
        shareMedia = media;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    /**
     * The listener is never called here, while the SDK reports the start and result of the post to
     * it.
     */
    public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        Log.d(TAG, platform + " post " + shareContent);
    }
}
