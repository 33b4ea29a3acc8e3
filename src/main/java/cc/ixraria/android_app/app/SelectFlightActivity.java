/*
 * Shows the flight array passed in as an extra as a plain list and hands taps to
 * SelectFlightItemClickListener. FlightAdapter fills each row straight from that array, so a row's
 * position equals the array index the click listener receives.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompleteFlight;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Lists the flights a flight-number lookup found. A tap returns the flight under "result"
 * (SelectFlightItemClickListener).
 */
public class SelectFlightActivity extends SuperActivity {
    /**
     * Must be present in the starting intent. The adapter reads this array directly on every call
     * and never copies it.
     */
    @RequiredExtra
    AutoCompleteFlight[] flights;

    @InjectView
    Toolbar toolbar;

    @InjectView
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_travellers);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        setTitle("选择航班");
        list.setAdapter(new FlightAdapter());
        list.setOnItemClickListener(new SelectFlightItemClickListener(this));
    }

    /**
     * One row per flight, in the order of flights.
     */
    class FlightAdapter extends BaseAdapter {
        /**
         * Each adapter has its own formatter, and only getView uses it.
         */
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        FlightAdapter() {
            // Times are shown in UTC+8 whatever the device zone: an instant at 00:30 UTC prints as
            // 08:30.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }

        @Override
        public int getCount() {
            return flights.length;
        }

        @Override
        public Object getItem(int position) {
            return flights[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids hold only while flights stays unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; both text views are overwritten below, so no stale
            // text remains.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_flight_picker_item, parent, false);
            }
            AutoCompleteFlight flight = flights[position];
            ((TextView) convertView.findViewById(R.id.number)).setText(String.format("%s  %s - %s",
                    flight.number, timeFormat.format(flight.depart_time), timeFormat.format(flight.arrival_time)));
            ((TextView) convertView.findViewById(R.id.from_to)).setText(getString(R.string.flight_picker_from_to,
                    flight.depart_airport.short_name, flight.arrival_airport.short_name));
            return convertView;
        }
    }
}
