// Stand-in for the Baidu map SDK's OverlayOptions (the SDK is not served): the description of an
// overlay, which BaiduMap.addOverlay turns into the overlay itself.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    Overlay newOverlay(BaiduMap map) {
        return new Overlay(map);
    }
}
