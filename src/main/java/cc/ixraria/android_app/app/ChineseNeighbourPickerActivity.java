/*
 * Nearby-place picker that searches the Baidu place API around the latLng extra. It parses the
 * results and converts each location with GeoUtils.offsetCoordinate. Each row shows the place's
 * distance from the search point, and the pick goes back to the caller with the whole result list
 * and the typed query.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.json.BaiduPlace;
import cc.ixraria.android_app.app.json.BaiduPlaceResponse;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.util.GeoUtils;

import org.json.JSONException;

public class ChineseNeighbourPickerActivity extends BaseNeighbourPickerActivity {

	@RequiredExtra
	Point latLng;

	@Override
	BaiduPlace createItem(String place_name) {
		return createPlace(place_name);
	}

	@Override
	protected BaiduPlace[] parseItems(String raw_json) throws JSONException {
		return parsePlaces(raw_json);
	}

	@Override
	boolean isQueryUnmatched() {
		// The query is never treated as unmatched.
		return false;
	}

	@Override
	boolean matchesQuery(Object data, String query) {
		// No result is ever matched to the typed text.
		return false;
	}

	@Override
	int getHintResId() {
		return R.string.neighbour_picker_hint;
	}

	@Override
	Class<BaiduPlace> getItemClass() {
		return BaiduPlace.class;
	}

	BaiduPlace createPlace(String place_name) {
		return null;
	}

	/**
	 * Each result's location is converted in place, and the returned array is the one held by the
	 * parsed response.
	 */
	protected BaiduPlace[] parsePlaces(String raw_json) throws JSONException {
		BaiduPlaceResponse response = JsonTypedObject.fromJson(raw_json, BaiduPlaceResponse.class);
		for (BaiduPlace place : response.results) {
			Pair<Double, Double> new_coordinate = GeoUtils.offsetCoordinate(
					place.location.lng, place.location.lat);
			// The pair's first value is the longitude and the second the latitude, matching the
			// order of the arguments.
			place.location.lng = new_coordinate.first;
			place.location.lat = new_coordinate.second;
		}
		return response.results;
	}

	@Override
	void bindView(boolean isResult, Object data, View view) {
		// The distance is measured from the latLng passed in, using each place's converted
		// location.
		BaiduPlace place = (BaiduPlace) data;
		((TextView) view.findViewById(R.id.name)).setText(place.name);
		((TextView) view.findViewById(R.id.address)).setText(place.address);
		((TextView) view.findViewById(R.id.distance)).setText(getString(
				R.string.distance_label,
				GeoUtils.distanceKm(latLng.lat, latLng.lng, place.location.lat,
						place.location.lng)));
	}

	@Override
	int getLayoutResId() {
		return R.layout.activity_neighbour_picker_item;
	}

	@Override
	String getSearchUrl() {
		// The location is written as "lat,lng" with a radius of 2000. %%s leaves a %s for the
		// query.
		return String
				.format("http://api.map.baidu.com/place/v2/search?&query=%%s&location=%s&radius=2000&output=json&ak=YOUR_BAIDU_API_KEY",
						latLng.lat + "," + latLng.lng);
	}

	@Override
	void returnResult(JsonTypedObject result) {
		// The caller receives the chosen place, the full current item list and the text in the
		// search box.
		setResult(Activity.RESULT_OK, new Intent().putExtra("result", result)
				.putExtra("list", adapter.items)
				.putExtra("query", textView.getText().toString()));
		finish();
	}
}
