/*
 * Maps a user's travel statistics: rank numbers and counts for trains, flights and hotels, plus
 * named-count lists such as airports, carriers, hotel cities, stations and train lines.
 */
package cc.ixraria.android_app.app.json;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON mapping of user statistics
 */
public class UserStatistics extends JsonTypedObject {
    @JsonField
    public Status status;

    /**
     * Statistics are nested under a status object; several totals are kept as strings exactly as
     * received, not as numbers.
     */
    public static class Status extends JsonTypedObject {
        @JsonField
        public int train_rank;

        @JsonField
        public int flight_rank;

        @JsonField
        public int hotel_rank;

        @JsonField
        public int flighttrip_count;

        @JsonField
        public String flight_distance;

        @JsonField
        public String flight_time;

        @JsonField
        public NamedValue<Integer>[] airport_count_new;

        @JsonField
        public NamedValue<Integer>[] carriers_new;

        @JsonField
        public int hotelstay_count;

        @JsonField
        public String hotel_count;

        @JsonField
        public String hotel_days;

        @JsonField
        public String max_stay;

        @JsonField
        public NamedValue<Integer>[] hotel_cities;

        @JsonField
        public String train_count;

        @JsonField
        public String train_time;

        @JsonField
        public NamedValue<Integer>[] station_count_new;

        @JsonField
        public NamedValue<Integer>[] train_lines_new;

        /**
         * Runs after the JSON fields are filled in. Hotel cities, carriers, stations and airports
         * are reordered with the largest count first, while train_lines_new keeps its received
         * order.
         */
        @Override
        public void onJsonLoaded(JSONObject object) throws JSONException {
            StatusNamedValueComparator comparator = new StatusNamedValueComparator(this);
            Arrays.sort(this.hotel_cities, comparator);
            Arrays.sort(this.carriers_new, comparator);
            Arrays.sort(this.station_count_new, comparator);
            Arrays.sort(this.airport_count_new, comparator);
        }
    }
}
