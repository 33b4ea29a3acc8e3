/*
 * Autocomplete picker for the car-rental stations of one company, passed in as a required extra.
 * It supplies AutoCompleteActivity with the search URL, item type, row layout and binding, and how
 * typed text becomes an item.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.json.AutoCompleteCarStation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CarStationPickerActivity extends AutoCompleteActivity {

	@RequiredExtra
	String company;

	@Override
	AutoCompleteCarStation createItem(String place_name) {
		return createStation(place_name);
	}

	@Override
	int getHintResId() {
		return R.string.car_station_picker_hint;
	}

	@Override
	Class<AutoCompleteCarStation> getItemClass() {
		return AutoCompleteCarStation.class;
	}

	AutoCompleteCarStation createStation(String station_name) {
		AutoCompleteCarStation place = new AutoCompleteCarStation();
		// Typed text becomes the station value. The label is empty, so the row shows no company.
		place.value = station_name;
		place.label = "";
		return place;
	}

	@Override
	boolean matchesQuery(Object data, String query) {
		// Exact, case-sensitive comparison against the station value.
		return ((AutoCompleteCarStation) data).value.equals(query);
	}

	@Override
	void bindView(boolean isResult, Object data, View view) {
		AutoCompleteCarStation place = (AutoCompleteCarStation) data;
		((TextView) view.findViewById(R.id.station)).setText(place.value);
		((TextView) view.findViewById(R.id.company)).setText(place.label);
	}

	@Override
	int getLayoutResId() {
		return R.layout.activity_car_station_picker_item;
	}

	@Override
	String getSearchUrl() {
		// After this format the URL still holds one %s, filled in later with the query; the
		// company is URL-encoded.
		try {
			// "%" is doubled so the result can be formatted again with the query
			return String.format(
					"https://app.example/trip/autocomplete_carstation/?query=%%s&company=%s&version=1.4.1&platform=android",
					URLEncoder.encode(company, "utf-8").replace("%", "%%"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this wrap is not expected to
			// run.
			throw new RuntimeException(e);
		}
	}
}
