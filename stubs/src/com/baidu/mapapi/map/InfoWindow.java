// Stand-in for the Baidu map SDK's InfoWindow (the SDK is not served): a view to show over the map
// at a position, shifted by yOffset pixels (negative is up); BaiduMap.showInfoWindow shows it.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class InfoWindow {
    final View view;
    final LatLng position;
    final int yOffset;

    public InfoWindow(View view, LatLng position, int yOffset) {
        this.view = view;
        this.position = position;
        this.yOffset = yOffset;
    }
}
