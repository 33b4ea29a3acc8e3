// Stand-in for the Umeng social SDK's callback interfaces (the SDK is not served).
package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

public class SocializeListeners {
    public interface UMAuthListener {
        void onStart(SHARE_MEDIA platform);

        void onComplete(Bundle values, SHARE_MEDIA platform);

        void onError(SocializeException error, SHARE_MEDIA platform);

        void onCancel(SHARE_MEDIA platform);
    }

    public interface UMDataListener {
        void onStart();

        void onComplete(int status, Map<String, Object> info);
    }

    /**
     * MulStatusListener and SnsPostListener declare no methods here, unlike the SDK's callbacks
     * with start and completion methods.
     */
    public interface MulStatusListener {
    }

    public interface SnsPostListener {
    }
}
