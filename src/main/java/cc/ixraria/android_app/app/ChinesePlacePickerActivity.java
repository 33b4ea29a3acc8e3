/*
 * Autocomplete picker for custom-activity places in the destination city given as a required
 * extra. The server's JSON array of places is parsed into AutoCompletePlace items, and each row
 * shows a name and an optional address.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.json.AutoCompletePlace;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class ChinesePlacePickerActivity extends AutoCompleteActivity {

	@RequiredExtra
	String dest_city;

	@Override
	AutoCompletePlace createItem(String place_name) {
		return createPlace(place_name);
	}

	@Override
	JsonTypedObject[] parseItems(String raw_json) throws JSONException {
		return parsePlaces(raw_json);
	}

	@Override
	int getHintResId() {
		return R.string.place_picker_hint;
	}

	@Override
	Class<AutoCompletePlace> getItemClass() {
		return AutoCompletePlace.class;
	}

	AutoCompletePlace createPlace(String place_name) {
		AutoCompletePlace place = new AutoCompletePlace();
		// Only the name is set. The address stays null, which bindView shows as empty text.
		place.name = place_name;
		return place;
	}

	@Override
	boolean matchesQuery(Object data, String query) {
		// Exact, case-sensitive comparison on the place name.
		return ((AutoCompletePlace) data).name.equals(query);
	}

	@Override
	void bindView(boolean isResult, Object data, View view) {
		AutoCompletePlace place = (AutoCompletePlace) data;
		((TextView) view.findViewById(R.id.name)).setText(place.name);
		((TextView) view.findViewById(R.id.address))
				.setText(place.address != null ? place.address : "");
	}

	@Override
	int getLayoutResId() {
		return R.layout.activity_place_picker_item;
	}

	@Override
	String getSearchUrl() {
		try {
			// "%" is doubled so the result can be formatted again with the query
			return String
					.format("https://app.example/trip/autocomplete_customactivity/?query=%%s&source=baidu&city=%s&version=1.4.1&platform=android",
							URLEncoder.encode(dest_city, "UTF-8").replace("%", "%%"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Expects a top-level JSON array; an empty array gives an empty result, and a non-array body
	 * throws JSONException.
	 */
	AutoCompletePlace[] parsePlaces(String raw_json) throws JSONException {
		JSONArray array = new JSONArray(raw_json);
		AutoCompletePlace[] places = new AutoCompletePlace[array.length()];
		for (int i = 0; i < array.length(); i++) {
			places[i] = JsonTypedObject.fromJson(array.getJSONObject(i),
					AutoCompletePlace.class);
		}
		return places;
	}
}
