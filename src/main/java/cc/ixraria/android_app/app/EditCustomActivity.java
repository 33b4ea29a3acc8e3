/*
 * Edits or creates a custom activity entry with a name, date, time, place, address and optional
 * coordinates. A tap on the place field starts one of two place pickers, chosen by the destination
 * extras. The returned place fills the place and address fields, and fills lat and lng when the
 * place has them. The coordinates survive recreation through the instance state bundle. createTask
 * sends them with the form text in a CreateCustomEvent, by PUT when the old entry has a resource
 * URI and by POST otherwise.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompletePlace;
import cc.ixraria.android_app.app.json.CreateCustomEvent;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.text.ParseException;
import java.util.Date;

public class EditCustomActivity extends EditTripActivity implements View.OnClickListener {

  @InjectView Toolbar toolbar;
  @InjectView TextView form_activity_name, form_activity_date, form_activity_time,
      form_activity_place, form_activity_address;

  /**
   * Date used to prefill the date field when there is no stored activity time.
   */
  @OptionalExtra Date start_date;
  @OptionalExtra String dest_city;
  @OptionalExtra boolean is_china_city;
  @OptionalExtra Itinerary.CustomActivity old;

  /**
   * Boxed, so that null means no coordinates are known. They are sent as they are, so null stays
   * null in the request.
   */
  Double lat = null, lng = null;
  /**
   * Set only from picker results and not saved in the instance state. After recreation it is null
   * again, so the place fill below is skipped.
   */
  AutoCompletePlace selectedPlace = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (loadItinerariesFailed()) {
      finish();
      return;
    }
    setContentView(R.layout.activity_edit_custom);
    ViewInjector.injectActivity(this);
    setSupportActionBar(toolbar);
    populateOldValues();
    // Each key is checked on its own. Both are written only when lat and lng are both non-null, so
    // either both come back or neither does.
    if (savedInstanceState != null) {
      if (savedInstanceState.containsKey("lat"))
        lat = savedInstanceState.getDouble("lat");
      if (savedInstanceState.containsKey("lng"))
        lng = savedInstanceState.getDouble("lng");
    }
    if (selectedPlace != null) {
      form_activity_place.setText(selectedPlace.name);
      form_activity_address.setText(selectedPlace.address);
    }
    form_activity_place.setOnClickListener(this);
    if (old != null) {
      setTitle(R.string.title_activity_edit_custom);
      form_activity_name.setText(old.activity_name);
      // Without a stored time, only the date is filled from start_date, when there is one. The
      // time stays empty, so validate blocks saving until one is entered.
      if (old.activity_time != null) {
        form_activity_date.setText(dateFormat.format(old.activity_time));
        form_activity_time.setText(timeFormat.format(old.activity_time));
      } else if (start_date != null) {
        form_activity_date.setText(dateFormat.format(start_date));
      }
      // lng is copied together with lat whenever lat is present, on a fresh start only: a
      // recreated form keeps the restored coordinates of the place picked before.
      if (old.activity_lat != null && savedInstanceState == null) {
        lat = old.activity_lat;
        lng = old.activity_lng;
      }
      form_activity_place.setText(old.activity_place);
      form_activity_address.setText(old.activity_address);
    } else {
      // For a new entry only the date is prefilled, and the time is left for the user.
      if (start_date != null)
        form_activity_date.setText(dateFormat.format(start_date));
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.form_activity_place: {
      // The generic picker is used when is_china_city is false or dest_city equals the fixed
      // marker string. Otherwise the Chinese picker gets dest_city. The false flag short-circuits,
      // so dest_city is read only when the flag is true. Both pickers get the current place text
      // and request code 0.
      if (!is_china_city || dest_city.equals("未知"))
        startActivityForResult(new Intent(EditCustomActivity.this, PlacePickerActivity.class).putExtra("defaultText", form_activity_place.getText().toString()), 0);
      else
        startActivityForResult(new Intent(EditCustomActivity.this, ChinesePlacePickerActivity.class).putExtra("dest_city", dest_city).putExtra("defaultText", form_activity_place.getText().toString()), 0);
    }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (lat != null && lng != null) {
      outState.putDouble("lat", lat);
      outState.putDouble("lng", lng);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK && requestCode == 0) {
      AutoCompletePlace place = data.getParcelableExtra("result");
      selectedPlace = place;
      if (form_activity_place != null)
        form_activity_place.setText(place.name);
      // The address is overwritten only when the place has one. Otherwise the typed address stays.
      if (form_activity_address != null && place.address != null)
        form_activity_address.setText(place.address);
      // Coordinates are replaced only as a pair. A place without them keeps the previous lat and
      // lng, such as those copied from the old entry.
      if (place.lat != null && place.lng != null) {
        lat = place.lat;
        lng = place.lng;
      }
    }
  }

  @Override
  boolean validate() {
    // Coordinates are not required, so an entry may be saved without them.
    return super.validate() &&
        checkNotEmpty(form_activity_name) &&
        checkNotEmpty(form_activity_date) &&
        checkNotEmpty(form_activity_time) &&
        checkNotEmpty(form_activity_place) &&
        checkNotEmpty(form_activity_address);
  }
  @Override
  CreateItineraryTask createTask() throws ParseException {
    CreateCustomEvent input = new CreateCustomEvent();
    input.activity_place = form_activity_place.getText().toString();
    input.activity_address = form_activity_address.getText().toString();
    input.activity_name = form_activity_name.getText().toString();
    input.activity_time = dateTimeFormat.parse(form_activity_date.getText().toString() + "T" + form_activity_time.getText().toString());
    input.activity_lat = lat;
    input.activity_lng = lng;
    input.itinerary = String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
    // PUT needs both an old entry and its resource_uri. An old entry without a URI is sent as a
    // new one with POST.
    return new CreateItineraryTask(
        old != null && old.resource_uri != null ? "PUT" : "POST",
        old != null && old.resource_uri != null ? ApiHelper.buildUrl(old.resource_uri)
            : "https://trip-planner.example/trip/api/trip_api/customactivity/?version=1.4.1&platform=android",
        input, apiKey, username, Itinerary.CustomActivity.class);
  }
}
