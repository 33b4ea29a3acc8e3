/*
 * Defines the callbacks a map fragment handles, the per-point record it displays, and the listener
 * its host activity implements. PointInfo is mapped from JSON fields, and MapEventListener carries
 * selections out of the map.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.Point;

public interface ItineraryMapFragment {
    void onPointInfoRequested(Point point);

    void onPointSelected(Point point, String resourceUri);

    class PointInfo extends JsonTypedObject {
        @JsonTypedObject.JsonField
        public Point latLng;
        @JsonTypedObject.JsonField
        public String location;
        @JsonTypedObject.JsonField
        public String address;
        @JsonTypedObject.JsonField
        public String resource_uri;
        @JsonTypedObject.JsonField
        public int icon;
    }

    interface MapEventListener {
        void onEventSelected(String resource_uri);

        void onCustomPlaceSelected(String name, String address, double lat, double lng);
    }
}
