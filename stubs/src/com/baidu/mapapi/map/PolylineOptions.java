// Stand-in for the Baidu map SDK's PolylineOptions (the SDK is not served): describes a line
// overlay through the given points (width in pixels).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

/**
 * newOverlay is not overridden here, so a plain Overlay is built, where the SDK makes a Polyline.
 */
public class PolylineOptions extends OverlayOptions {
    private int width;
    private int color;
    private List<LatLng> points;

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }
}
