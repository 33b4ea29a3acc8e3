// Stand-in for the Baidu location SDK's LocationClientOption (the SDK is not served): the settings
// a LocationClient reads; scanSpan is the repeat period in ms (under 1000 means report once).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    /**
     * Kept but unread; Baidu's SDK uses them to choose how it locates.
     */
    boolean openGps;
    int scanSpan;
    LocationMode locationMode;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void setLocationMode(LocationMode locationMode) {
        this.locationMode = locationMode;
    }
}
