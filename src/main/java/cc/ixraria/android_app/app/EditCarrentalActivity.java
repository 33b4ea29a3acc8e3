/*
 * Edits an existing car rental entry of an itinerary, or creates a new one, through a form built
 * on EditTripActivity. onCreate fills the fields from the optional old rental, then from any
 * stations already picked. A tap on the company field opens a list dialog. A tap on a station
 * field starts a station picker, whose result comes back through onActivityResult with request
 * code 0 for pickup and 1 for dropoff. createTask turns the form text into a CreateCarrental body
 * and sends it with PUT to the old entry's URI when editing, or with POST otherwise.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompleteCarStation;
import cc.ixraria.android_app.app.json.CreateCarrental;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.text.ParseException;

public class EditCarrentalActivity extends EditTripActivity implements View.OnClickListener {

  @InjectView Toolbar toolbar;
  @InjectView TextView form_company_name,
      form_reservation,
      form_carrental_pickup_station,
      form_carrental_dropoff_station,
      form_carrental_pickup_date, form_carrental_pickup_time,
      form_carrental_dropoff_date, form_carrental_dropoff_time,
      form_car_type;

  /**
   * Company names loaded from a resource array after injection. They are the items of the company
   * dialog.
   */
  String[] companies;

  /**
   * Last stations returned by the picker, null until one is chosen. When set, their value replaces
   * the old station name shown in the field.
   */
  AutoCompleteCarStation pickupStation, dropoffStation;

  /**
   * Set only when editing. It decides the title, the prefilled fields, and PUT versus POST in
   * createTask.
   */
  @OptionalExtra Itinerary.CarRental old;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When loadItinerariesFailed() returns true the activity finishes and returns before any view
    // is set or injected, so nothing below runs.
    if (loadItinerariesFailed()) {
      finish();
      return;
    }
    setContentView(R.layout.activity_edit_carrental);
    ViewInjector.injectActivity(this);
    setSupportActionBar(toolbar);
    populateOldValues();
    companies = getResources().getStringArray(R.array.carrental_companies);
    form_company_name.setOnClickListener(this);
    form_carrental_pickup_station.setOnClickListener(this);
    form_carrental_dropoff_station.setOnClickListener(this);
    if (old != null) {
      setTitle(R.string.title_activity_edit_carrental);
      form_company_name.setText(old.pickup.company);
      form_carrental_pickup_date.setText(dateFormat.format(old.pickup_time));
      form_carrental_pickup_time.setText(timeFormat.format(old.pickup_time));
      form_carrental_dropoff_date.setText(dateFormat.format(old.dropoff_time));
      form_carrental_dropoff_time.setText(timeFormat.format(old.dropoff_time));
      form_carrental_pickup_station.setText(old.pickup.name);
      form_carrental_dropoff_station.setText(old.dropoff.name);
      form_car_type.setText(old.cartype);
      form_reservation.setText(old.reservation);
    } else {
      form_company_name.requestFocus();
    }
    // These checks run after the old values are written, so a station picked in the picker wins
    // over the old station name.
    if (pickupStation != null) {
      form_carrental_pickup_station.setText(pickupStation.value);
    }
    if (dropoffStation != null) {
      form_carrental_dropoff_station.setText(dropoffStation.value);
    }
  }
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.form_company_name:
      {
        // Records an analytics event before the company dialog is shown.
        com.umeng.analytics.MobclickAgent.onEvent(this, "CarCompanyChoose");
        new MaterialDialog.Builder(this)
            .title(R.string.choosing_carrental_company)
            .items(companies)
            .itemsCallback(new EditCarrentalCompanyClickListener(this))
            .show();
        break;
      }
    case R.id.form_carrental_pickup_station:
    case R.id.form_carrental_dropoff_station: {
      // The picker gets the current company and the tapped field's text as its starting text. The
      // request code is 0 for the pickup field and 1 for the dropoff field, and onActivityResult
      // tells the two apart by it.
      startActivityForResult(new Intent(EditCarrentalActivity.this, CarStationPickerActivity.class)
          .putExtra("company", form_company_name.getText().toString())
          .putExtra("defaultText", ((TextView)view).getText().toString()),
          view.getId() == R.id.form_carrental_pickup_station ? 0 : 1);
    }
    }
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker leaves both the stored stations and the fields unchanged.
    if (resultCode == RESULT_OK) {
      if (requestCode == 0) {
        pickupStation = data.getParcelableExtra("result");
        // The null check skips the display update when the view was never injected, while the
        // picked station is still stored.
        if (form_carrental_pickup_station != null) {
          form_carrental_pickup_station.setText(pickupStation.value);
        }
      }
      if (requestCode == 1) {
        dropoffStation = data.getParcelableExtra("result");
        if (form_carrental_dropoff_station != null) {
          form_carrental_dropoff_station.setText(dropoffStation.value);
        }
      }
    }
  }

  @Override
  boolean validate() {
    // The && chain stops at the first check that returns false, so later checks don't run. The
    // last check compares the pickup date and time against the dropoff date and time.
    return super.validate() &&
        checkNotEmpty(form_carrental_pickup_date) &&
        checkNotEmpty(form_carrental_pickup_time) &&
        checkNotEmpty(form_carrental_pickup_station) &&
        checkNotEmpty(form_carrental_dropoff_date) &&
        checkNotEmpty(form_carrental_dropoff_time) &&
        checkNotEmpty(form_carrental_dropoff_station) &&
        checkRangeOrder(form_carrental_pickup_date, form_carrental_pickup_time, form_carrental_dropoff_date, form_carrental_dropoff_time);
  }
  @Override
  CreateItineraryTask createTask() throws ParseException {
    CreateCarrental input = new CreateCarrental();
    // The date text and the time text are joined with a literal T and parsed with the inherited
    // dateTimeFormat. Text that doesn't parse throws a ParseException out of createTask.
    input.pickup_time = dateTimeFormat.parse(form_carrental_pickup_date.getText().toString() + "T" + form_carrental_pickup_time.getText().toString());
    input.dropoff_time = dateTimeFormat.parse(form_carrental_dropoff_date.getText().toString() + "T" + form_carrental_dropoff_time.getText().toString());
    // Each station is sent as the company, two dashes, then the station. For example, company A
    // and station B give "A--B".
    input.pickup = form_company_name.getText().toString() + "--" + form_carrental_pickup_station.getText().toString();
    input.dropoff = form_company_name.getText().toString() + "--" + form_carrental_dropoff_station.getText().toString();
    input.reservation = form_reservation.getText().toString();
    input.cartype = form_car_type.getText().toString();
    // The inherited itinerary id becomes a resource path, so id 7 gives
    // "/trip/api/trip_api/itinerary/7/".
    input.itinerary = String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
    // The response is parsed as Itinerary.CarRental in both cases.
    return new CreateItineraryTask(
        old != null ? "PUT" : "POST",
        old != null ? ApiHelper.buildUrl(old.resource_uri)
            : "https://trip-planner.example/trip/api/trip_api/carrental/?version=1.4.1&platform=android",
        input, apiKey, username, Itinerary.CarRental.class);
  }
}
