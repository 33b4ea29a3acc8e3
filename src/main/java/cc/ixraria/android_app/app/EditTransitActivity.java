/*
 * Creates or edits a transit leg of an itinerary: name, departure date and time, departure and
 * arrival places, and travel duration. Place rows open a picker for a result, and the duration row
 * opens a duration dialog. Their answers land in the coordinate and duration fields, which survive
 * recreation through the saved-state bundle. When the base saves, createTask turns the form into a
 * traffic event whose arrival time is departure plus duration. The event is POSTed as new, or PUT
 * to the existing leg when old has a resource_uri.
 */
package cc.ixraria.android_app.app;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.dialog.TimeDurationPickerDialogFragment;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.json.AutoCompletePlace;
import cc.ixraria.android_app.app.json.CreateTrafficEvent;
import cc.ixraria.android_app.app.json.Itinerary;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class EditTransitActivity extends EditTripActivity implements TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    /**
     * Chooses the place picker: with this set and dest_city not the fixed placeholder, the
     * city-bound picker opens.
     */
    @OptionalExtra
    boolean is_china_city;

    @OptionalExtra
    String dest_city;

    /**
     * Coordinates stay null until a picked place or the old leg supplies them; otherwise they are
     * sent as null.
     */
    Double departLat = null;
    Double departLng = null;

    Double arrivalLat = null;
    Double arrivalLng = null;

    /**
     * Duration in whole hours and minutes, 0 and 0 until set; it is added to the departure time to
     * get the arrival time.
     */
    int timecostHours;

    int timecostMinutes;

    @OptionalExtra
    Date start_date;

    /**
     * The leg being edited; when null the screen creates a new one.
     */
    @OptionalExtra
    Itinerary.Traffic old;

    @InjectView
    TextView form_transit_name;

    @InjectView
    TextView form_depart_place;

    @InjectView
    TextView form_depart_address;

    @InjectView
    TextView form_depart_date;

    @InjectView
    TextView form_depart_time;

    @InjectView
    TextView form_arrival_place;

    @InjectView
    TextView form_arrival_address;

    @InjectView
    TextView form_timecost;

    @InjectView
    Toolbar toolbar;

    /**
     * The last picked place and the row it was picked for.
     */
    AutoCompletePlace selectedPlace = null;
    int pickedPlaceId;

    @Override
    CreateItineraryTask createTask() throws ParseException {
        return buildTrafficRequest();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the in-memory itinerary cache the screen sets nothing up, including its views.
        if (IxrariaApp.cachedItineraries == null) return;
        setContentView(R.layout.activity_edit_transit);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        populateOldValues();
        if (savedInstanceState != null) {
            // Each key is present only if it was saved, so a missing one leaves the field at its
            // default.
            if (savedInstanceState.containsKey("depart_lat"))
                departLat = savedInstanceState.getDouble("depart_lat");
            if (savedInstanceState.containsKey("depart_lng"))
                departLng = savedInstanceState.getDouble("depart_lng");
            if (savedInstanceState.containsKey("arrival_lat"))
                arrivalLat = savedInstanceState.getDouble("arrival_lat");
            if (savedInstanceState.containsKey("arrival_lng"))
                arrivalLng = savedInstanceState.getDouble("arrival_lng");
            if (savedInstanceState.containsKey("timecost_hours"))
                timecostHours = savedInstanceState.getInt("timecost_hours");
            if (savedInstanceState.containsKey("timecost_minutes"))
                timecostMinutes = savedInstanceState.getInt("timecost_minutes");
        }
        // Writes an already picked place's name and address into the row it was picked for.
        if (selectedPlace != null) {
            if (pickedPlaceId == R.id.form_depart_place) {
                form_depart_place.setText(selectedPlace.name);
                form_depart_address.setText(selectedPlace.address);
            }
            if (pickedPlaceId == R.id.form_arrival_place) {
                form_arrival_place.setText(selectedPlace.name);
                form_arrival_address.setText(selectedPlace.address);
            }
        }
        form_timecost.setOnClickListener(this);
        form_depart_place.setOnClickListener(this);
        form_arrival_place.setOnClickListener(this);
        // This runs after the saved-state restore, so coordinates and duration from old are only
        // taken on a fresh start; a recreated form keeps the restored ones.
        if (old == null) {
            // For a new leg, only the departure date is prefilled, and only when a start date was
            // passed.
            if (start_date != null)
                form_depart_date.setText(dateFormat.format(start_date));
        } else {
            setTitle(R.string.title_activity_edit_transit);
            form_transit_name.setText(old.name);
            // Date and time go into separate fields; buildTrafficRequest joins them with a T when
            // saving.
            form_depart_date.setText(dateFormat.format(old.depart_time));
            form_depart_time.setText(timeFormat.format(old.depart_time));
            if (old.depart_lat != null && savedInstanceState == null) {
                departLat = old.depart_lat;
                departLng = old.depart_lng;
            }
            if (old.arrival_lat != null && savedInstanceState == null) {
                arrivalLat = old.arrival_lat;
                arrivalLng = old.arrival_lng;
            }
            form_depart_place.setText(old.depart_place);
            form_depart_address.setText(old.depart_address);
            form_arrival_place.setText(old.arrival_place);
            form_arrival_address.setText(old.arrival_address);
            if (old.arrival_time != null) {
                // Example: a difference of 9,000,000 ms gives hours 2 and minutes 30. The label
                // is set, and on a fresh start the duration the saved arrival time is built from.
                long diff = old.arrival_time.getTime() - old.depart_time.getTime();
                long hours = diff / 1000 / 60 / 60;
                long minutes = diff / 1000 / 60 % 60;
                if (savedInstanceState == null) {
                    timecostHours = (int) hours;
                    timecostMinutes = (int) minutes;
                }
                // A zero duration leaves the label untouched. Under one hour the short format
                // shows only minutes, for example hours 0 and minutes 45.
                if (hours != 0 || minutes != 0) {
                    String duration;
                    if (hours > 0)
                        duration = getString(R.string.timecost_format, hours, minutes);
                    else
                        duration = getString(R.string.timecost_format_short, minutes);
                    form_timecost.setText(duration);
                }
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hours, int minutes) {
        timecostHours = hours;
        timecostMinutes = minutes;
        String duration;
        if (hours > 0)
            duration = getString(R.string.timecost_format, hours, minutes);
        else
            duration = getString(R.string.timecost_format_short, minutes);
        form_timecost.setText(duration);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.form_depart_place:
            case R.id.form_arrival_place:
                // The city-bound picker opens only when is_china_city is set and dest_city is not
                // the fixed placeholder string; otherwise the general picker opens. Both get the
                // row's current text as the starting query.
                if (is_china_city && !dest_city.equals("未知")) {
                    startActivityForResult(
                            new Intent(EditTransitActivity.this, ChinesePlacePickerActivity.class)
                                    .putExtra("dest_city", dest_city)
                                    .putExtra("defaultText", ((TextView) view).getText().toString())
                            , view.getId() == R.id.form_depart_place ? 0 : 1);
                } else {
                    startActivityForResult(
                            new Intent(EditTransitActivity.this, PlacePickerActivity.class)
                                    .putExtra("defaultText", ((TextView) view).getText().toString())
                            , view.getId() == R.id.form_depart_place ? 0 : 1);
                }
                break;
            case R.id.form_timecost:
                TimeDurationPickerDialogFragment.newInstance(this)
                        .show(getSupportFragmentManager(), "timeCostPicker");
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Coordinates are saved only as complete pairs, which is why onCreate checks each key.
        if (departLat != null && departLng != null) {
            outState.putDouble("depart_lat", departLat);
            outState.putDouble("depart_lng", departLng);
        }
        if (arrivalLat != null && arrivalLng != null) {
            outState.putDouble("arrival_lat", arrivalLat);
            outState.putDouble("arrival_lng", arrivalLng);
        }
        // The duration is always saved, zeros included.
        outState.putInt("timecost_hours", timecostHours);
        outState.putInt("timecost_minutes", timecostMinutes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                selectedPlace = data.getParcelableExtra("result");
                pickedPlaceId = R.id.form_depart_place;
                // The views exist only if onCreate got past the cache check, so text is written
                // only when they are set.
                if (form_depart_place != null && form_depart_address != null) {
                    form_depart_place.setText(selectedPlace.name);
                    form_depart_address.setText(selectedPlace.address);
                }

                // Coordinates are replaced only when the place has both; otherwise the earlier
                // values stay.
                if (selectedPlace.lat != null && selectedPlace.lng != null) {
                    departLng = selectedPlace.lng;
                    departLat = selectedPlace.lat;
                }
            }
            if (requestCode == 1) {
                selectedPlace = data.getParcelableExtra("result");
                pickedPlaceId = R.id.form_arrival_place;
                if (form_depart_place != null && form_depart_address != null) {
                    form_arrival_place.setText(selectedPlace.name);
                    form_arrival_address.setText(selectedPlace.address);
                }
                if (selectedPlace.lat != null && selectedPlace.lng != null) {
                    arrivalLng = selectedPlace.lng;
                    arrivalLat = selectedPlace.lat;
                }
            }
        }
    }

    @Override
    boolean validate() {
        // Arrival place and duration are optional; with no duration the arrival time equals the
        // departure time.
        return super.validate()
                && checkNotEmpty(form_transit_name)
                && checkNotEmpty(form_depart_date) && checkNotEmpty(form_depart_time)
                && checkNotEmpty(form_depart_place);
    }

    CreateItineraryTask buildTrafficRequest() throws ParseException {
        CreateTrafficEvent request = new CreateTrafficEvent();
        request.name = form_transit_name.getText().toString();
        request.depart_place = form_depart_place.getText().toString();
        request.depart_address = form_depart_address.getText().toString();
        // Date and time text are joined with a T before parsing. Text that doesn't match the
        // base's format throws ParseException to the caller.
        request.depart_time = dateTimeFormat.parse(form_depart_date.getText().toString() + "T" + form_depart_time.getText().toString());
        request.depart_lat = departLat;
        request.depart_lng = departLng;
        request.arrival_place = form_arrival_place.getText().toString();
        request.arrival_address = form_arrival_address.getText().toString();
        Calendar calendar = Calendar.getInstance();
        // The addition runs in a fixed GMT+8 zone, which has no daylight shifts. For example, a
        // 22:10 departure plus 2 h 30 min gives 00:40 the next day.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.setTime(request.depart_time);
        calendar.add(Calendar.HOUR_OF_DAY, timecostHours);
        calendar.add(Calendar.MINUTE, timecostMinutes);
        request.arrival_time = calendar.getTime();
        request.arrival_lat = arrivalLat;
        request.arrival_lng = arrivalLng;
        // The base's itinerary id is turned into the itinerary's API path.
        request.itinerary = String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
        // A new leg, or an old one without resource_uri, is POSTed to the traffic collection;
        // otherwise it is PUT to the old leg's URI.
        return new CreateItineraryTask(old == null || old.resource_uri == null ? "POST" : "PUT", old == null || old.resource_uri == null ? "https://trips.example/trip/api/trip_api/traffic/?version=1.5.0&platform=android" : ApiHelper.buildUrl(old.resource_uri), request, apiKey, username, Itinerary.Traffic.class);
    }
}
