// Stand-in for the Baidu location SDK's BDLocation (the SDK is not served): one fix, taken from an
// Android Location (latitude, longitude, and accuracy radius in metres).
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;

    public BDLocation(Location location) {
        // Android's coordinates are kept unconverted; Baidu's client reports its own coordinate
        // system.
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.radius = location.getAccuracy();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
