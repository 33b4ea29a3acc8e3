// Stand-in for the Baidu map SDK's BitmapDescriptor (the SDK is not served): an overlay icon, held
// as its drawable resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
