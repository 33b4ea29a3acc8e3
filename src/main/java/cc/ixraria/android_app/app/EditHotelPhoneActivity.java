/*
 * Edits the phone number of a hotel stay. The shared edit-trip base drives the save by calling
 * createTask. createTask builds an address request holding the typed phone, plus the address,
 * coordinates and stay URI passed in as extras, and sends it with PUT to the stay's URI.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.EditHotelAddressRequest;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.text.ParseException;

public class EditHotelPhoneActivity extends EditTripActivity {
    @RequiredExtra
    int itineraryId;

    @RequiredExtra
    String hotel_address;

    @RequiredExtra
    String hotel_stay_uri;

    @RequiredExtra
    String hotel_uri;

    @RequiredExtra
    Point hotel_latlng;

    @RequiredExtra
    String hotel_phone;

    @InjectView
    TextView form_hotel_phone;

    @InjectView
    Toolbar toolbar;

    Itinerary itinerary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the in-memory itinerary cache nothing is set up: the layout is not inflated and
        // no views are injected.
        if (IxrariaApp.cachedItineraries == null) return;
        setContentView(R.layout.activity_edit_hotel_phone);
        ViewInjector.injectActivity(this);
        itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
        if (itinerary == null) {
            finish();
            return;
        }
        setupToolbar(toolbar);
        populateOldValues();
        // append adds the old phone after any text the field already holds, rather than replacing
        // it.
        form_hotel_phone.append(hotel_phone);
    }

    @Override
    CreateItineraryTask createTask() throws ParseException {
        EditHotelAddressRequest request = new EditHotelAddressRequest();
        request.hotel_phone = form_hotel_phone.getText().toString();
        request.hotelstay = hotel_stay_uri;
        request.hotel_addr = hotel_address;
        // Address and coordinates come straight from the extras, so only the phone differs from
        // what was passed in.
        request.hotel_lat = hotel_latlng.lat;
        request.hotel_lng = hotel_latlng.lng;
        // The stay is updated with PUT; the answer replaces it in the cached itinerary, which the
        // task finds by the base's itinerary id.
        super.itinerary = itineraryId;
        return new CreateItineraryTask("PUT", ApiHelper.buildUrl(hotel_stay_uri), request, apiKey, username, Itinerary.HotelStay.class);
    }
}
