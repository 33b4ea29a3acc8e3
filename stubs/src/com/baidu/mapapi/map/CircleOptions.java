// Stand-in for the Baidu map SDK's CircleOptions (the SDK is not served): describes a filled
// circle overlay (radius in metres).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * newOverlay is not overridden here, so a plain Overlay is built, where the SDK makes a Circle.
 */
public class CircleOptions extends OverlayOptions {
    private LatLng center;
    private int fillColor;
    private int radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public CircleOptions radius(int radius) {
        this.radius = radius;
        return this;
    }
}
