// Stand-in for Umeng analytics' MobclickAgent, an analytics service not rebuilt here (the served
// com.umeng.umsdk:common fails the JVM's bytecode verifier under Robolectric): each report goes to
// the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    static final String TAG = "MobclickAgent";

    public static void reportError(Context context, Throwable e) {
        Log.w(TAG, "error", e);
    }
}
