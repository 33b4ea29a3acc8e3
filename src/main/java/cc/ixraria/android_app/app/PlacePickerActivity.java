/*
 * Supplies the place-specific parts of an autocomplete screen: the search URL, parsing of the JSON
 * array of places, row binding, and a fallback place made from the typed text. Matching against
 * the query is by exact name.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.AutoCompletePlace;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePickerActivity extends AutoCompleteActivity {

    @Override
    JsonTypedObject createItem(String query) {
        return createPlace(query);
    }

    @Override
    JsonTypedObject[] parseItems(String json) throws JSONException {
        return parsePlaces(json);
    }

    @Override
    int getHintResId() {
        return R.string.place_picker_hint;
    }

    @Override
    Class<AutoCompletePlace> getItemClass() {
        return AutoCompletePlace.class;
    }

    /**
     * Only the name is set; every other field keeps its default value.
     */
    AutoCompletePlace createPlace(String query) {
        AutoCompletePlace place = new AutoCompletePlace();
        place.name = query;
        return place;
    }

    @Override
    boolean matchesQuery(Object item, String query) {
        AutoCompletePlace place = (AutoCompletePlace) item;
        // An exact, case-sensitive comparison, so a result whose name differs only in case does
        // not count as a match.
        return place.name.equals(query);
    }

    @Override
    void bindView(boolean isResult, Object item, View itemView) {
        AutoCompletePlace place = (AutoCompletePlace) item;
        ((TextView) itemView.findViewById(R.id.name)).setText(place.name);
        ((TextView) itemView.findViewById(R.id.address)).setText(
                place.address != null ? place.address : "");
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_place_picker_item;
    }

    @Override
    String getSearchUrl() {
        // Holds one %s placeholder for the query text.
        return "https://tripapp.example/trip/autocomplete_customactivity/?query=%s&source=google&version=1.4.1&platform=android";
    }

    AutoCompletePlace[] parsePlaces(String json) throws JSONException {
        // Expects a top-level JSON array; an empty array gives zero places.
        JSONArray array = new JSONArray(json);
        AutoCompletePlace[] items = new AutoCompletePlace[array.length()];
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.getJSONObject(i);
            items[i] = JsonTypedObject.fromJson(obj, AutoCompletePlace.class);
        }
        return items;
    }
}
