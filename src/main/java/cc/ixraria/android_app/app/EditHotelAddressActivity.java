package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.json.AutoCompletePlace;
import cc.ixraria.android_app.app.json.EditHotelAddressRequest;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonObject;
import cc.ixraria.android_app.app.json.Point;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Picks a hotel address through autocomplete and submits it together with the hotel phone passed
 * in.
 */
public class EditHotelAddressActivity extends AutoCompleteActivity {
    @RequiredExtra
    int itineraryId;

    @RequiredExtra
    String hotel_uri;

    @RequiredExtra
    String hotel_stay_uri;

    @RequiredExtra
    Point hotel_latlng;

    @OptionalExtra
    String dest_city;

    @OptionalExtra
    String hotel_phone;

    Itinerary itinerary;

    @Override
    JsonObject[] parsePlaces(String query) throws JSONException {
        return parsePlaceArray(query);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
        // A missing itinerary closes the screen.
        if (itinerary == null) finish();
    }

    @Override
    int getHintResId() {
        return R.string.place_picker_hint;
    }

    @Override
    Class<AutoCompletePlace> getItemClass() {
        return AutoCompletePlace.class;
    }


    @Override
    boolean matchesQuery(Object o, String query) {
        AutoCompletePlace place = (AutoCompletePlace) o;
        // Exact, case-sensitive name equality.
        return place.name.equals(query);
    }

    @Override
    void bindPlaceView(boolean value, Object o, View view) {
        AutoCompletePlace place = (AutoCompletePlace) o;
        ((TextView) view.findViewById(R.id.name)).setText(place.name);
        ((TextView) view.findViewById(R.id.address)).setText(place.address != null ? place.address : "");
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_auto_complete;
    }

    @Override
    int getItemLayoutResId() {
        return R.layout.activity_place_picker_item;
    }

    @Override
    String buildSearchUrl() {
        String url = null;
        // Without a destination city, the first URL is used. With one, the second URL is scoped to
        // that city.
        if (dest_city == null) {
            url = "https://trips.example/trip/autocomplete_customactivity/?query=%s&source=google&version=1.5.0&platform=android";
        } else {
            try {
                // The query slot is written as %%s, so this format leaves a literal %s for the
                // query. Each % from URL-encoding the city is doubled so a later format turns it
                // back into a single %.
                url = "https://trips.example/trip/autocomplete_customactivity/?query=%%s&source=baidu&city=%s&version=1.5.0&platform=android";
                url = String.format(url, URLEncoder.encode(dest_city, "UTF-8").replace("%", "%%"));
            } catch (Exception e) {
                // Only the checked exception from URLEncoder.encode is wrapped here.
                throw new RuntimeException(e);
            }
        }
        return url;
    }

    @Override
    void submitPlace(JsonObject obj) {
        AutoCompletePlace place = (AutoCompletePlace) obj;
        EditHotelAddressRequest request = new EditHotelAddressRequest();
        String name = place.name;
        // Without an address, the place name is sent as the address.
        request.hotel_addr = place.address != null ? place.address : name;
        request.hotelstay = hotel_stay_uri;
        request.hotel_lat = place.lat;
        request.hotel_lng = place.lng;
        request.hotel_phone = hotel_phone;
        // Coordinates from the pick are sent when both are present. Otherwise they stay null
        // unless the fallback below applies.
        if (place.lat == null || place.lng == null) {
            // unchanged address text keeps the known coordinates
            if (request.hotel_addr != null && request.hotel_addr.equals(defaultText)) {
                request.hotel_lat = hotel_latlng.lat;
                request.hotel_lng = hotel_latlng.lng;
            }
        }
        new SubmitPlaceTask(this, request).execute();
    }

    @Override
    JsonObject toJsonObject(String name) {
        // Typed text with no pick becomes a name-only place with null lat and lng, which is the
        // case submitPlace falls back on.
        return createPlace(name);
    }

    AutoCompletePlace createPlace(String name) {
        AutoCompletePlace place = new AutoCompletePlace();
        place.name = name;
        return place;
    }

    AutoCompletePlace[] parsePlaceArray(String query) throws JSONException {
        JSONArray arr = new JSONArray(query);
        // The result is sized to the JSON array, so an empty array gives an empty result.
        AutoCompletePlace[] v = new AutoCompletePlace[arr.length()];
        for (int i = 0; i < arr.length(); i++)
            v[i] = JsonObject.fromJson(arr.getJSONObject(i), AutoCompletePlace.class);
        return v;
    }
}
