/*
 * Edits or creates a flight entry. When editing, the departure and arrival times are shown in each
 * leg's own time offset. The number, departure date and airports can then be overridden by extras,
 * a text watcher on the departure date, and airport picker results with request codes 0 and 1.
 * createTask builds a CreateFlight body. When the number or departure date changed, it removes a
 * stored arrival-time preference keyed on the old flight, then sends the body by PUT or POST.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompleteAirport;
import cc.ixraria.android_app.app.json.CreateFlight;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class EditFlightActivity extends EditTripActivity implements View.OnClickListener {

  @InjectView Toolbar toolbar;
  @InjectView EditText form_flight_number,
      form_reservation,
      form_flight_depart_airport,
      form_flight_arrival_airport,
      form_flight_depart_date, form_flight_depart_time,
      form_flight_arrival_date, form_flight_arrival_time, form_flight_passenger;

  @OptionalExtra Itinerary.FlightTrip old;
  @OptionalExtra String depart_date;
  @OptionalExtra String flight_number;
  /**
   * Id of the itinerary that the new or edited flight belongs to. It is formatted into the
   * itinerary path in createTask.
   */
  @RequiredExtra int itinerary;
  /**
   * Departure date text as first shown for the old flight, in the departure offset. createTask
   * compares the current text against it.
   */
  String lastDepartDate;

  boolean departDateChanged = false;

  /**
   * Airports returned by the picker. When set, their value replaces the old airport text.
   */
  AutoCompleteAirport departAirport, arrivalAirport;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (loadItinerariesFailed()) {
      finish();
      return;
    }
    setContentView(R.layout.activity_edit_flight);
    ViewInjector.injectActivity(this);
    setSupportActionBar(toolbar);
    populateOldValues();
    form_flight_depart_airport.setOnClickListener(this);
    form_flight_arrival_airport.setOnClickListener(this);
    if (old != null) {
      setTitle(R.string.title_activity_edit_flight);
      form_flight_number.setText(old.flight_number);

      // The shared formatters are switched to the departure offset, so the date and time show
      // local departure time. They are then switched to the arrival offset for the arrival fields.
      dateFormat.setTimeZone(TimeZone.getTimeZone(old.depart_time_offset));
      timeFormat.setTimeZone(TimeZone.getTimeZone(old.depart_time_offset));
      // lastDepartDate gets exactly the text put in the field, so an untouched date compares equal
      // in createTask.
      form_flight_depart_date.setText(lastDepartDate = dateFormat.format(old.departDate));
      form_flight_depart_time.setText(timeFormat.format(old.departDate));
      form_flight_depart_airport.setText(String.format("%s(%s)", old.depart_airport.airport_name, old.depart_airport.airport_code));
      dateFormat.setTimeZone(TimeZone.getTimeZone(old.arrival_time_offset));
      timeFormat.setTimeZone(TimeZone.getTimeZone(old.arrival_time_offset));
      form_flight_arrival_date.setText(dateFormat.format(old.arrivalDate));
      form_flight_arrival_time.setText(timeFormat.format(old.arrivalDate));
      form_flight_arrival_airport.setText(String.format("%s(%s)", old.arrival_airport.airport_name, old.arrival_airport.airport_code));

      form_reservation.setText(old.reservation);
      form_flight_passenger.setText(old.passenger);

      // The shared formatters are set back to GMT+8 for later users.
      dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
      timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }
    // The watcher is added after the old values are filled, so that filling doesn't fire it. The
    // setText calls below fire it.
    form_flight_depart_date.addTextChangedListener(new EditFlightArrivalDateWatcher(this));
    if (flight_number != null) {
      form_flight_number.setText(flight_number);
    }
    // A depart_date extra replaces the old date text. If it differs from lastDepartDate,
    // createTask clears the stored arrival time.
    if (depart_date != null) {
      form_flight_depart_date.setText(depart_date);
    }
    if (departAirport != null) {
      form_flight_depart_airport.setText(departAirport.value);
    }
    if (arrivalAirport != null) {
      form_flight_arrival_airport.setText(arrivalAirport.value);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.form_flight_depart_airport:
    case R.id.form_flight_arrival_airport: {
      // The picker gets the tapped field's text, with request code 0 for departure and 1 for
      // arrival.
      startActivityForResult(new Intent(EditFlightActivity.this, AirportPickerActivity.class)
          .putExtra("defaultText", ((TextView)view).getText().toString()),
          view.getId() == R.id.form_flight_depart_airport ? 0 : 1);
    }
    }
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled pickers change nothing.
    if (resultCode == RESULT_OK) {
      if (requestCode == 0) {
        departAirport = data.getParcelableExtra("result");
        form_flight_depart_airport.setText(departAirport.value);
      }
      if (requestCode == 1) {
        arrivalAirport = data.getParcelableExtra("result");
        form_flight_arrival_airport.setText(arrivalAirport.value);
      }
    }
  }

  @Override
  boolean validate() {
    // Reservation and passenger are optional, and no time-order check is made.
    return checkNotEmpty(form_flight_number) &&
        checkNotEmpty(form_flight_depart_date) &&
        checkNotEmpty(form_flight_depart_time) &&
        checkNotEmpty(form_flight_depart_airport) &&
        checkNotEmpty(form_flight_arrival_date) &&
        checkNotEmpty(form_flight_arrival_time) &&
        checkNotEmpty(form_flight_arrival_airport);
  }
  @Override
  CreateItineraryTask createTask() throws ParseException {
    CreateFlight input = new CreateFlight();
    input.flight_number = form_flight_number.getText().toString();
    String depart_date = form_flight_depart_date.getText().toString();
    // The date and time texts are joined with T and parsed. A parse failure throws out of
    // createTask.
    input.depart_time = dateTimeFormat.parse(depart_date + "T" + form_flight_depart_time.getText().toString());
    input.arrival_time = dateTimeFormat.parse(form_flight_arrival_date.getText().toString() + "T" + form_flight_arrival_time.getText().toString());
    input.depart_airport = form_flight_depart_airport.getText().toString();
    input.arrival_airport = form_flight_arrival_airport.getText().toString();
    input.reservation = form_reservation.getText().toString();
    input.itinerary = String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
    input.passenger = form_flight_passenger.getText().toString();
    // The flight number or departure date changed: drop the stored arrival time of the old flight
    if (old != null
        && (!input.flight_number.equals(old.flight_number)
        || !depart_date.equals(lastDepartDate))) {
      // The key is the old number, "_arrival_time_", and the old departure date formatted
      // yyyy-MM-dd in the device's default zone. For example, flight F gives "F_arrival_time_"
      // followed by that date. commit writes the change synchronously.
      PreferenceManager.getDefaultSharedPreferences(this)
          .edit()
          .remove(old.flight_number + "_arrival_time_" + new SimpleDateFormat("yyyy-MM-dd").format(old.departDate))
          .commit();
    }
    // Edits go by PUT to the old entry's URI, new flights by POST. The reply is parsed as
    // Itinerary.FlightTrip.
    return new CreateItineraryTask(
        old != null ? "PUT" : "POST",
        old != null ? ApiHelper.buildUrl(old.resource_uri)
            : "https://trip-planner.example/trip/api/trip_api/flighttrip/?version=1.4.1&platform=android",
        input, apiKey, username, Itinerary.FlightTrip.class);
  }
}
