// Stand-in for the Umeng update SDK's listener (the SDK is not served, an update service not
// rebuilt here): receives the status of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
