/*
 * Builds the form for adding a train trip to an itinerary, or editing one, and turns it into a
 * create or update request. onCreate fills the fields from an existing trip and then from the
 * optional train number and date extras, which therefore take precedence. Station fields open a
 * station picker, passenger rows are added one at a time, and the base activity calls validate and
 * then createTask. createTask collects the non-blank passenger rows in screen order, reads the
 * stations from the field text and parses arrival only when both arrival fields are filled.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompleteTrainStation;
import cc.ixraria.android_app.app.json.CreateTrain;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.text.ParseException;
import java.util.ArrayList;

public class EditTrainActivity extends EditTripActivity implements View.OnClickListener {
    @InjectView
    Toolbar toolbar;

    /**
     * Itinerary id placed into the itinerary URI path of the request.
     */
    @RequiredExtra
    int itinerary;
    /**
     * When present, the screen edits this trip and createTask sends a PUT to its resource URI.
     */
    @OptionalExtra
    Itinerary.TrainTrip old;

    @InjectView
    LinearLayout form_passengers;
    /**
     * Its visibility decides whether the arrival date, time and station are required in validate.
     */
    @InjectView
    View section_arrival;
    @InjectView
    EditText form_reservation;
    @InjectView
    EditText form_train_number;
    @InjectView
    EditText form_train_arrival_date;
    @InjectView
    EditText form_train_depart_date;
    @InjectView
    EditText form_train_arrival_time;
    @InjectView
    EditText form_train_depart_time;
    @InjectView
    EditText form_train_arrival_station;
    @InjectView
    EditText form_train_depart_station;

    /**
     * Applied after the old trip's values, so it replaces the prefilled departure date.
     */
    @OptionalExtra
    String depart_date;

    /**
     * Applied after the old trip's values, so it replaces the prefilled train number.
     */
    @OptionalExtra
    String train_number;

    /**
     * Set only from picker results and not written to saved state; createTask sends the station
     * field text rather than these objects.
     */
    AutoCompleteTrainStation departStation, arrivalStation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (loadItinerariesFailed()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_edit_train);
        ViewInjector.injectActivity(this);
        setSupportActionBar(toolbar);

        populateOldValues();

        form_train_depart_station.setOnClickListener(this);
        form_train_arrival_station.setOnClickListener(this);

        if (old != null) {
            setTitle(R.string.title_activity_edit_train);

            form_train_number.setText(old.train_number);
            form_train_depart_date.setText(dateFormat.format(old.depart_time));
            form_train_depart_time.setText(timeFormat.format(old.depart_time));
            form_train_depart_station.setText(old.depart_station.name);
            // Arrival time is optional on a stored trip; when it is null the arrival date and time
            // fields stay blank.
            if (old.arrival_time != null) {
                form_train_arrival_date.setText(dateFormat.format(old.arrival_time));
                form_train_arrival_time.setText(timeFormat.format(old.arrival_time));
            }
            form_train_arrival_station.setText(old.arrival_station.name);
            form_reservation.setText(old.reservation);

            for (Itinerary.TrainTrip.Passenger passenger : old.passenger) {
                // attachToRoot is false; addView below appends the row.
                View view = getLayoutInflater().inflate(R.layout.activity_edit_train_passenger_item, form_passengers, false);
                ((TextView) view.findViewById(R.id.form_train_passenger_name)).setText(passenger.name);
                ((TextView) view.findViewById(R.id.form_train_car_number)).setText(passenger.car_number);
                ((TextView) view.findViewById(R.id.form_train_seat_number)).setText(passenger.seat_number);
                ((TextView) view.findViewById(R.id.form_train_seat_type)).setText(passenger.seat_type);
                // Rows show in the passengers' order, the order createTask reads them back in.
                form_passengers.addView(view);
            }
        }

        if (train_number != null) {
            form_train_number.setText(train_number);
        }
        if (depart_date != null) {
            form_train_depart_date.setText(depart_date);
        }
        if (departStation != null) {
            form_train_depart_station.setText(departStation.label);
        }
        if (arrivalStation != null) {
            form_train_arrival_station.setText(arrivalStation.label);
        }
    }

    /**
     * Inflating with form_passengers as root attaches a new empty row at the end; rows left blank
     * are dropped later in createTask.
     */
    public void addPassenger(View v) {
        getLayoutInflater().inflate(R.layout.activity_edit_train_passenger_item, form_passengers);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_train_depart_station:
            case R.id.form_train_arrival_station:
                // Request code 1 picks the arrival station, 0 the departure station
                startActivityForResult(new Intent(this, TrainStationPickerActivity.class)
                        .putExtra("defaultText", ((TextView) v).getText().toString()), v.getId() == R.id.form_train_arrival_station ? 1 : 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code picks which station is updated; a cancelled result changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                departStation = data.getParcelableExtra("result");
                form_train_depart_station.setText(departStation.label);
            }
            if (requestCode == 1) {
                arrivalStation = data.getParcelableExtra("result");
                form_train_arrival_station.setText(arrivalStation.label);
            }
        }
    }

    @Override
    boolean validate() {
        // The arrival checks are skipped entirely when the arrival section is hidden, but the
        // departure-before-arrival order check always runs last.
        return checkNotEmpty(form_train_number) &&
            checkNotEmpty(form_train_depart_date) &&
            checkNotEmpty(form_train_depart_time) &&
            checkNotEmpty(form_train_depart_station) &&
            (section_arrival.getVisibility() != View.VISIBLE || (
                checkNotEmpty(form_train_arrival_date) &&
                    checkNotEmpty(form_train_arrival_time) &&
                    checkNotEmpty(form_train_arrival_station)
                )) &&
            checkRangeOrder(form_train_depart_date, form_train_depart_time, form_train_arrival_date, form_train_arrival_time);

    }

    @Override
    CreateItineraryTask createTask() throws ParseException {
        CreateTrain form = new CreateTrain();
        form.train_number = form_train_number.getText().toString();
        ArrayList<CreateTrain.Passenger> passengers = new ArrayList<>();
        // Every child of form_passengers is treated as a passenger row with all four text views.
        for (int i = 0; i < form_passengers.getChildCount(); i++) {
            View child = form_passengers.getChildAt(i);
            CreateTrain.Passenger passenger = new CreateTrain.Passenger(
                ((TextView) child.findViewById(R.id.form_train_passenger_name)).getText().toString(),
                ((TextView) child.findViewById(R.id.form_train_car_number)).getText().toString(),
                ((TextView) child.findViewById(R.id.form_train_seat_number)).getText().toString(),
                ((TextView) child.findViewById(R.id.form_train_seat_type)).getText().toString()
            );
            // Skip passenger rows left completely blank
            if (!TextUtils.isEmpty(passenger.name) || !TextUtils.isEmpty(passenger.car_number) || !TextUtils.isEmpty(passenger.seat_number) || !TextUtils.isEmpty(passenger.seat_type)) {
                passengers.add(passenger);
            }
        }
        // The list is copied into an array of exactly its size, so an empty form gives an empty
        // array.
        form.passenger = passengers.toArray(new CreateTrain.Passenger[passengers.size()]);
        form.itinerary = String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
        form.reservation = form_reservation.getText().toString();
        // Stations are sent as the text shown in the fields.
        form.depart_station = form_train_depart_station.getText().toString();
        form.arrival_station = form_train_arrival_station.getText().toString();
        form.depart_time = dateTimeFormat.parse(form_train_depart_date.getText().toString() + "T" + form_train_depart_time.getText().toString());
        // Arrival is parsed only when both its date and time are non-empty; otherwise arrival_time
        // is left unset.
        if (form_train_arrival_date.getText().length() > 0 && form_train_arrival_time.getText().length() > 0) {
            form.arrival_time = dateTimeFormat.parse(form_train_arrival_date.getText().toString() + "T" + form_train_arrival_time.getText().toString());
        }
        // An update sends PUT to the trip's resource URI, a create sends POST to the traintrip
        // collection; both URLs carry version and platform.
        return new CreateItineraryTask(old != null ? "PUT" : "POST", old != null ? ApiHelper.buildUrl(old.resource_uri) : "https://trips.example/trip/api/trip_api/traintrip/?version=1.4.1&platform=android", form, apiKey, username, Itinerary.TrainTrip.class);
    }
}
