/*
 * Holds a train line's stops and, once loaded, turns each stop's clock times into absolute times
 * by adding the stop's day offset. It also fixes overnight departures and fills in each stop's
 * travel time from the stop before it.
 */
package cc.ixraria.android_app.app.json;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TrainlineStationList extends JsonTypedObject {
    @JsonField
    public TrainStation[] station_list;

    public static class TrainStation extends JsonTypedObject {
        @JsonField
        public int day;

        @JsonField
        public String station_name;

        @JsonField(format = "HH:mm", timeZone = "GMT+8")
        @JsonNullable
        public Date arrival_time;

        @JsonField(format = "HH:mm", timeZone = "GMT+8")
        @JsonNullable
        public Date depart_time;

        /**
         * Milliseconds from the previous stop's departure to this stop's arrival; it stays 0 for
         * the first stop and for stops without an arrival time.
         */
        public int travelTime = 0;
    }

    @Override
    public void onLoaded() {
        try {
            TrainStation prevStation = null;
            for (TrainStation station : station_list) {
                Calendar calendar = Calendar.getInstance();
                // Uses the same zone as the field format, so day arithmetic follows that zone's
                // calendar.
                calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));

                // fix depart_time
                if (station.depart_time != null) {
                    calendar.setTime(station.depart_time);
                    // Shifts the clock time forward by the stop's day offset; for example, day 1
                    // moves a 01:10 departure to 01:10 on the next day.
                    calendar.add(Calendar.DAY_OF_MONTH, station.day);
                    station.depart_time = calendar.getTime();
                }

                if (station.arrival_time != null) {
                    // fix arrival_time
                    calendar.setTime(station.arrival_time);
                    calendar.add(Calendar.DAY_OF_MONTH, station.day);
                    station.arrival_time = calendar.getTime();

                    if (station.depart_time != null) {
                        // The departure is moved one more day when it would come before the
                        // arrival. Example: an arrival at 23:58 and a departure at 00:04 with the
                        // same day offset becomes a departure at 00:04 of the following day.
                        if (station.arrival_time.getTime() > station.depart_time.getTime()) {
                            calendar.setTime(station.depart_time);
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                            station.depart_time = calendar.getTime();
                        }
                    }

                    // compute travel time
                    if (prevStation != null) {
                        // This uses the previous stop's already adjusted departure, which is why
                        // stops are processed in list order and prevStation is updated at the end
                        // of each pass.
                        station.travelTime = (int) (station.arrival_time.getTime() - prevStation.depart_time.getTime());
                    }
                }

                prevStation = station;
            }
        } catch (Exception e) {
            // Any failure ends the loop with the error logged, so stops after the failing one keep
            // their unadjusted times.
            Log.e("TrainlineStationList", "error json=" + toString(), e);
        }
    }
}
