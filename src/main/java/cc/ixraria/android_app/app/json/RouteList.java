/*
 * Route search result: the overall start and end as names and points, a walking flag, totals, and
 * an array of routes made of steps. After each step is parsed, onLoaded decodes its encoded
 * polyline into points. toLatLngs turns start, decoded points and end into map coordinates through
 * the Baidu CoordinateConverter.
 */
package cc.ixraria.android_app.app.json;

import cc.ixraria.android_app.app.icon.PolylineDecoder;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

public class RouteList extends JsonTypedObject {
    @JsonField
    public String startLocation;

    @JsonField
    public String endLocation;

    /**
     * Required, so a response without this key fails to parse.
     */
    @JsonField
    public boolean is_walking;

    @JsonField
    public int duration;

    @JsonField
    public int distance;

    @JsonField
    public Point start;
    @JsonField
    public Point end;

    @JsonField
    public Route[] routes;

    public static class Route extends JsonTypedObject {
        @JsonField
        public Point start;
        @JsonField
        public Point end;
        @JsonField
        public int distance;
        @JsonField
        public int duration;
        @JsonField
        public int vehicle_count;
        @JsonField
        public Step[] steps;
        /**
         * Nullable, so routes without a departure time still parse with this left null.
         */
        @JsonField
        @JsonNullable
        public String departure_time;

        public static class Step extends JsonTypedObject {
            @JsonField
            public int duration;
            @JsonField
            public int distance;
            @JsonField
            @JsonNullable
            public String entrance;
            @JsonField
            @JsonNullable
            public String exit;
            @JsonField
            @JsonNullable
            public String headsign;
            @JsonField
            public Point start;
            @JsonField
            public Point end;
            @JsonField
            public String instruction;
            @JsonField
            public String type;
            @JsonField
            @JsonNullable
            public String title;
            @JsonField
            public String points_enc;
            /**
             * Nullable primitive: when missing it keeps its default of 0.
             */
            @JsonField
            @JsonNullable
            public int pass_station_num;
            /**
             * Not annotated, so it is neither read from JSON nor written to a Parcel; only
             * onLoaded fills it.
             */
            public Point[] points;

            /**
             * Runs after all fields are set, so points_enc, which is required, is always present
             * when decoding starts.
             */
            @Override
            public void onLoaded() {
                List<Point> pointList = PolylineDecoder.decode(points_enc);
                points = pointList.toArray(new Point[pointList.size()]);
            }

            /**
             * Requires onLoaded to have run so points is non-null. One converter is reused,
             * setting coord before each convert. The capacity is exact: 3 decoded points give 5
             * LatLngs, start first and end last.
             */
            public ArrayList<LatLng> toLatLngs() {
                CoordinateConverter converter = new CoordinateConverter();
                converter.from(CoordinateConverter.CoordType.COMMON);
                ArrayList<LatLng> latLngs = new ArrayList<LatLng>(points.length + 2);
                converter.coord(new LatLng(start.lat, start.lng));
                latLngs.add(converter.convert());
                for (Point point : points) {
                    converter.coord(new LatLng(point.lat, point.lng));
                    latLngs.add(converter.convert());
                }
                converter.coord(new LatLng(end.lat, end.lng));
                latLngs.add(converter.convert());
                return latLngs;
            }
        }
    }
}
