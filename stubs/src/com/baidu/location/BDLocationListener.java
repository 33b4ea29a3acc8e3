// Stand-in for the Baidu location SDK's BDLocationListener (the SDK is not served): receives the
// fixes a LocationClient reports.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
