/*
 * Two-step station picker over a train line's station list, passed in as an extra. onCreate fills
 * choices with every station but the last. The first tap records departStation and replaces
 * choices with the later stations, and the second tap returns both stations. The adapter reads
 * choices and departStation on each call, so changing them and calling notifyDataSetChanged is
 * what moves the list from one step to the next.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.TrainlineStationList;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Lets the user pick the boarding station of a train line, then a later station to get off at.
 * Returns RESULT_OK with "departStation" and "arrivalStation".
 */
public class SelectTrainStationActivity extends SuperActivity implements AdapterView.OnItemClickListener {
    @RequiredExtra
    TrainlineStationList stations;

    @InjectView
    Toolbar toolbar;

    @InjectView
    ListView list;

    /**
     * The boarding station once picked; null while it is being picked.
     */
    TrainlineStationList.TrainStation departStation;

    /**
     * The rows shown: every station but the last while the boarding station is picked, then the
     * stations after it.
     */
    TrainlineStationList.TrainStation[] choices;

    StationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_travellers);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        setTitle("选择上车站");
        // Dropping the last station leaves at least one later station to get off at. For stations
        // A, B, C, D the first list is A, B, C. A single station gives an empty list. An empty
        // station_list gives length -1, and copyOf throws.
        choices = Arrays.copyOf(stations.station_list, stations.station_list.length - 1);
        list.setAdapter(adapter = new StationAdapter());
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (departStation == null) {
            // The first choices are station_list's own first rows, so position is its index there.
            departStation = choices[position];
            // Tapping B (position 1) leaves C and D as the second list.
            choices = Arrays.copyOfRange(stations.station_list, position + 1, stations.station_list.length);
            setTitle("选择下车站");
            adapter.notifyDataSetChanged();
            // Scrolls back to the top, since the new list replaces the old one in the same view.
            list.setSelection(0);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra("departStation", departStation)
                    .putExtra("arrivalStation", choices[position]));
            finish();
        }
    }

    /**
     * A row shows the station name and, for boarding, its departure time, for getting off, its
     * arrival time.
     */
    class StationAdapter extends BaseAdapter {
        final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        StationAdapter() {
            // Times are shown in UTC+8 regardless of the device zone.
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        }

        @Override
        public int getCount() {
            // Reads the current choices, so the count follows whichever step is active.
            return choices.length;
        }

        @Override
        public Object getItem(int position) {
            return choices[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_trainstation_picker_item, parent, false);
            }
            TrainlineStationList.TrainStation station = choices[position];
            // departStation is null during the first step and set during the second; that alone
            // decides which time a row shows.
            Date time = departStation == null ? station.depart_time : station.arrival_time;
            ((TextView) convertView.findViewById(R.id.name)).setText(time != null
                    ? station.station_name + "  " + timeFormat.format(time) : station.station_name);
            return convertView;
        }
    }
}
