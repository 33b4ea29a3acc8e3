/*
 * Lets the user pick a new address for a hotel stay from place suggestions and sends it to the
 * server. The base autocomplete screen calls the overrides here for the search URL, parsing,
 * matching, row binding and item creation, then hands the chosen place to returnResult.
 * returnResult builds an address request and runs SubmitPlaceTask. That task PUTs the request,
 * updates and saves the cached itinerary, and closes the screen with the stay's URI. The itinerary
 * is looked up in the in-memory cache by itineraryId when the screen is created.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.json.AutoCompletePlace;
import cc.ixraria.android_app.app.json.EditHotelAddressRequest;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class EditHotelAddressActivity extends AutoCompleteActivity {
    @RequiredExtra
    int itineraryId;

    @RequiredExtra
    String hotel_uri;

    @RequiredExtra
    String hotel_stay_uri;

    /**
     * Coordinates already stored for the hotel, reused when the chosen entry has none and its text
     * is unchanged.
     */
    @RequiredExtra
    Point hotel_latlng;

    /**
     * When present, suggestions are searched within this city through the second URL variant; when
     * absent, through the first.
     */
    @OptionalExtra
    String dest_city;

    /**
     * Passed through unchanged into the request alongside the new address.
     */
    @OptionalExtra
    String hotel_phone;

    Itinerary itinerary;

    @Override
    JsonTypedObject[] parseItems(String json) throws JSONException {
        return parsePlaceArray(json);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
        // With no cached itinerary the screen closes; SubmitPlaceTask writes the server's answer
        // into this field.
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
        // Exact, case-sensitive comparison of the whole name with the typed query.
        return place.name.equals(query);
    }

    @Override
    void bindView(boolean isResult, Object o, View view) {
        AutoCompletePlace place = (AutoCompletePlace) o;
        ((TextView) view.findViewById(R.id.name)).setText(place.name);
        ((TextView) view.findViewById(R.id.address)).setText(place.address != null ? place.address : "");
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_place_picker_item;
    }

    @Override
    String getSearchUrl() {
        // Both branches return a URL with one %s left for the query. In the city branch, format
        // turns %%s into %s and inserts the encoded city. Arguments are inserted literally, so the
        // city's escapes stay doubled: an escape %XX appears as %%XX and becomes %XX only when the
        // pattern is formatted again.
        String url = null;
        if (dest_city == null) {
            url = "https://trips.example/trip/autocomplete_customactivity/?query=%s&source=google&version=1.5.0&platform=android";
        } else {
            try {
                url = "https://trips.example/trip/autocomplete_customactivity/?query=%%s&source=baidu&city=%s&version=1.5.0&platform=android";
                url = String.format(url, URLEncoder.encode(dest_city, "UTF-8").replace("%", "%%"));
            } catch (Exception e) {
                // The checked exception URLEncoder declares for the charset name is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        return ApiHelper.rewrite(url);
    }

    @Override
    void returnResult(JsonTypedObject obj) {
        AutoCompletePlace place = (AutoCompletePlace) obj;
        EditHotelAddressRequest request = new EditHotelAddressRequest();
        String name = place.name;
        // A place without an address is sent with its name as the address, for example a free-text
        // entry made by createPlace.
        request.hotel_addr = place.address != null ? place.address : name;
        request.hotelstay = hotel_stay_uri;
        request.hotel_lat = place.lat;
        request.hotel_lng = place.lng;
        request.hotel_phone = hotel_phone;
        if (place.lat == null || place.lng == null) {
            // unchanged address text keeps the known coordinates
            if (request.hotel_addr != null && request.hotel_addr.equals(defaultText)) {
                request.hotel_lat = hotel_latlng.lat;
                request.hotel_lng = hotel_latlng.lng;
            }
        }
        // Runs the PUT off the main thread; the screen stays open until it finishes.
        new SubmitPlaceTask(this, request).execute();
    }

    @Override
    JsonTypedObject createItem(String name) {
        return createPlace(name);
    }

    /**
     * Builds a place from free text with only the name set, so it has no address and no
     * coordinates.
     */
    AutoCompletePlace createPlace(String name) {
        AutoCompletePlace place = new AutoCompletePlace();
        place.name = name;
        return place;
    }

    /**
     * Sends the address with PUT to the hotel stay. The answer replaces the stay in the cached
     * itinerary, which is saved; the screen closes with RESULT_OK and the stay's resource_uri.
     */
    class SubmitPlaceTask extends ProgressTask<Itinerary.HotelStay> {
        final EditHotelAddressActivity activity;
        final EditHotelAddressRequest request;
        Exception error;

        SubmitPlaceTask(EditHotelAddressActivity activity, EditHotelAddressRequest request) {
            this.activity = activity;
            this.request = request;
        }

        @Override
        protected Itinerary.HotelStay doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                // The key and user name are appended with &, so the URL from buildUrl is taken to
                // hold a query string already. Only the user name is URL-encoded.
                conn = (HttpURLConnection) new URL(ApiHelper.buildUrl(hotel_stay_uri) + String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username))).openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
                // The body is the request's toString, written as UTF-8 with a JSON content type.
                writer.write(request.toString());
                writer.close();
                int status = conn.getResponseCode();
                // Only 200 and 201 count as success; any other code becomes an exception and takes
                // the error path below.
                if (status != 200 && status != 201) {
                    throw new RuntimeException("http status " + status);
                }
                Itinerary.HotelStay stay = JsonTypedObject.fromJson(CharStreams.toString(new InputStreamReader(conn.getInputStream(), "utf-8")), Itinerary.HotelStay.class);
                // The cache is updated and saved on the background thread before the stay is
                // returned, so the change is stored even if the screen is gone by then.
                itinerary.replaceItinerary(stay);
                IxrariaApp.instance.saveItinerary(itinerary);
                return stay;
            } catch (Exception e) {
                // Any failure, whether network, status or parsing, is reported, kept in error and
                // turned into a null result. The finally block disconnects in every case.
                IxrariaApp.reportError(this, e);
                error = e;
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Itinerary.HotelStay result) {
            super.onPostExecute(result);
            // On failure only a toast appears and the screen stays open, so the user can pick
            // again.
            if (error != null) {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("resource_uri", result.resource_uri));
            finish();
        }
    }

    AutoCompletePlace[] parsePlaceArray(String json) throws JSONException {
        // Each element must be a JSON object; an empty array gives an empty suggestion list.
        JSONArray arr = new JSONArray(json);
        AutoCompletePlace[] v = new AutoCompletePlace[arr.length()];
        for (int i = 0; i < arr.length(); i++)
            v[i] = JsonTypedObject.fromJson(arr.getJSONObject(i), AutoCompletePlace.class);
        return v;
    }
}
