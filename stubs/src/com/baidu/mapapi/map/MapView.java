// Stand-in for the Baidu map SDK's MapView (the SDK is not served): a plain FrameLayout that draws
// no map; it owns one BaiduMap and shows that map's info window as a child view.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map;

    public MapView(Context context) {
        super(context);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * These do nothing here; the SDK's MapView shows its zoom buttons and pauses or resumes its
     * map drawing.
     */
    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.clear();
    }
}
