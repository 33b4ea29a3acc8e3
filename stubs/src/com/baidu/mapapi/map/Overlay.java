// Stand-in for the Baidu map SDK's Overlay (the SDK is not served): one item added to a BaiduMap,
// which it can remove itself from.
package com.baidu.mapapi.map;

public class Overlay {
    private final BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        map.overlays.remove(this);
    }
}
