// Stand-in for the Umeng update SDK's UmengUpdateAgent (the SDK is not served, an update service
// not rebuilt here): each check answers that there is no newer version (status 1).
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    static final int NO_UPDATE = 1;

    static UmengUpdateListener listener;

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void update(Context context) {
        forceUpdate(context);
    }

    public static void forceUpdate(Context context) {
        final UmengUpdateListener current = listener;
        if (current == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                current.onUpdateReturned(NO_UPDATE, null);
            }
        });
    }

    /**
     * Shows nothing here, unlike the SDK, which opens its update dialog.
     */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
    }
}
