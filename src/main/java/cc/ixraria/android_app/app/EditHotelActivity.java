/*
 * Builds the form for adding a hotel stay to an itinerary, or editing one, and turns it into a
 * create or update request. onCreate fills the fields from an existing stay when one is passed,
 * and tapping the name field opens a hotel picker whose result lands in selectedHotel. The base
 * activity calls validate to check the fields, then createTask to build the request. selectedHotel
 * is shared by the picker result, the saved state, the prefill from the old stay and createTask,
 * which reads its id or inline details.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.AutoCompleteHotel;
import cc.ixraria.android_app.app.json.CreateHotel;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.view.EditTextSuffix;

import java.text.ParseException;
import java.util.Date;

public class EditHotelActivity extends EditTripActivity implements View.OnClickListener {
    @InjectView
    Toolbar toolbar;

    /**
     * Itinerary id placed into the itinerary URI path; for example 42 gives
     * "/trip/api/trip_api/itinerary/42/".
     */
    @RequiredExtra
    int itinerary;
    /**
     * When present, the screen edits this stay: fields are prefilled, the title changes and
     * createTask sends a PUT to its resource URI.
     */
    @OptionalExtra
    Itinerary.HotelStay old;

    @InjectView
    EditText form_hotel_name;
    @InjectView
    EditText form_hotel_checkin_date;
    @InjectView
    EditText form_hotel_checkin_time;
    @InjectView
    EditText form_hotel_checkout_date;
    @InjectView
    EditText form_hotel_checkout_time;
    @InjectView
    EditText form_hotel_room_type;
    @InjectView
    EditTextSuffix form_hotel_room_count;
    @InjectView
    EditText form_reservation;

    /**
     * Set by the picker result, by saved state or by copying from old; createTask reads its
     * fields, so it must be set before a save.
     */
    AutoCompleteHotel selectedHotel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When loadItinerariesFailed() returns true, the activity closes before any layout or
        // injection happens.
        if (loadItinerariesFailed()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_edit_hotel);
        ViewInjector.injectActivity(this);
        setSupportActionBar(toolbar);

        populateOldValues();
        // A hotel picked before the activity was recreated comes back from the saved state.
        if (savedInstanceState != null) {
            // The "hotel" key must match the one written in onSaveInstanceState.
            selectedHotel = savedInstanceState.getParcelable("hotel");
        }
        if (selectedHotel != null) {
            form_hotel_name.setText(selectedHotel.name);
        }

        form_hotel_name.setOnClickListener(this);
        form_hotel_room_count.setSuffix(getString(R.string.form_hotel_room_count_suffix));

        // These values are applied after the restored hotel; the name field gets back the restored
        // hotel's name with the saved view state.
        if (old != null) {
            setTitle(R.string.title_activity_edit_hotel);

            form_hotel_name.setText(old.hotel_name.hotel_name);
            form_hotel_checkin_date.setText(dateFormat.format(old.checkinDate));
            form_hotel_checkin_time.setText(timeFormat.format(old.checkinDate));
            form_hotel_checkout_date.setText(dateFormat.format(old.checkoutDate));
            form_hotel_checkout_time.setText(timeFormat.format(old.checkoutDate));
            form_hotel_room_type.setText(old.room_type);
            form_hotel_room_count.setString(String.valueOf(old.number_of_rooms));
            form_reservation.setText(old.reservation);

            // Rebuilding the hotel from old lets createTask run without reopening the picker. The
            // copied id keeps the edit pointing at the same hotel record. A restored pick stays.
            if (selectedHotel == null) {
                selectedHotel = new AutoCompleteHotel();
                selectedHotel.name = old.hotel_name.hotel_name;
                selectedHotel.addr = old.hotel_name.hotel_addr;
                selectedHotel.phone = old.hotel_name.hotel_phone;
                selectedHotel.id = old.hotel_name.id;
                selectedHotel.lat = old.hotel_name.hotel_lat;
                selectedHotel.lng = old.hotel_name.hotel_lng;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written even when null, so a recreated screen without a pick reads back null.
        outState.putParcelable("hotel", selectedHotel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_hotel_name:
                // Request code 0 is the one onActivityResult checks; the field's current text goes
                // along as the picker's starting text.
                startActivityForResult(new Intent(this, HotelPickerActivity.class).putExtra("defaultText", ((TextView) v).getText().toString()), 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or other result leaves both the selection and the name text unchanged.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            selectedHotel = data.getParcelableExtra("result");
            form_hotel_name.setText(selectedHotel.name);
        }
    }

    @Override
    boolean validate() {
        // The && chain stops at the first check that fails, so later fields are not checked; room
        // type and reservation are optional.
        return checkNotEmpty(form_hotel_name) &&
            checkNotEmpty(form_hotel_checkin_date) &&
            checkNotEmpty(form_hotel_checkin_time) &&
            checkNotEmpty(form_hotel_checkout_date) &&
            checkNotEmpty(form_hotel_checkout_time) &&
            checkNotEmpty(form_hotel_room_count) &&
            checkRangeOrder(form_hotel_checkin_date, form_hotel_checkin_time, form_hotel_checkout_date, form_hotel_checkout_time);
    }

    @Override
    CreateItineraryTask createTask() throws ParseException {
        // Date and time fields are joined with "T" and parsed by the base class's dateTimeFormat;
        // a mismatch throws ParseException to the caller.
        Date checkinDate = dateTimeFormat.parse(form_hotel_checkin_date.getText().toString() + "T" + form_hotel_checkin_time.getText().toString());
        Date checkoutDate = dateTimeFormat.parse(form_hotel_checkout_date.getText().toString() + "T" + form_hotel_checkout_time.getText().toString());
        CreateHotel form = new CreateHotel();
        form.checkin_date = checkinDate;
        form.checkout_date = checkoutDate;
        // Earliest and latest check-in both get the single check-in instant, and latest checkout
        // gets the checkout instant.
        form.earliest_checkin_time = checkinDate;
        form.latest_checkin_time = checkinDate;
        form.latest_checkout_time = checkoutDate;
        form.itinerary = String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
        form.reservation = form_reservation.getText().toString();
        // Read with getString, the counterpart of the setString used when prefilling.
        form.number_of_rooms = form_hotel_room_count.getString();
        form.room_type = form_hotel_room_type.getText().toString();
        // A known hotel is referenced by id; otherwise its details are sent inline
        if(selectedHotel.id != null) {
            form.hotel_name = String.format("/info/api/place_api/hotel/%d/", selectedHotel.id);
        } else {
            form.hotel_name = selectedHotel.name;
            form.hotel_lat = selectedHotel.lat;
            form.hotel_lng = selectedHotel.lng;
            form.hotel_phone = selectedHotel.phone;
            form.hotel_addr = selectedHotel.addr;
        }
        // The update URL is old's resource URI with the version and platform query appended; the
        // response is read as a HotelStay.
        return new CreateItineraryTask(old != null ? "PUT" : "POST", old != null ? ApiHelper.buildUrl(old.resource_uri) + "?version=1.4.1&platform=android" : "https://trips.example/trip/api/trip_api/hotelstay/?version=1.4.1&platform=android", form, apiKey, username, Itinerary.HotelStay.class);
    }

}
