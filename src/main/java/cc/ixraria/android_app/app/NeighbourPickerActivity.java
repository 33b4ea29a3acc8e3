/*
 * Supplies the place-search settings for BaseNeighbourPickerActivity around the required point
 * latLng. It builds a Google Places text-search URL, parses the reply into GooglePlace results,
 * shows each result's name, address and distance from latLng, and returns the chosen place to the
 * caller.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.json.GooglePlace;
import cc.ixraria.android_app.app.json.GooglePlaceResponse;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.Point;
import cc.ixraria.android_app.app.util.GeoUtils;

import org.json.JSONException;

public class NeighbourPickerActivity extends BaseNeighbourPickerActivity {

	@RequiredExtra
	Point latLng;
	
	@Override
	String getSearchUrl() {
		// %%s becomes a literal %s in the result, for the query to fill later. With latLng
		// 31.2,121.5 the string contains query=%s&location=31.2,121.5&radius=2000.
		return String.format("https://maps.googleapis.com/maps/api/place/textsearch/json?query=%%s&location=%s&radius=2000&sensor=false&key=YOUR_GOOGLE_API_KEY&language=zh_cn", latLng.lat + "," + latLng.lng);
	}
	
	@Override
	int getHintResId() {
		return R.string.neighbour_picker_hint;
	}
	
	@Override
	int getLayoutResId() {
		return R.layout.activity_neighbour_picker_item;
	}
	
	@Override
	void bindView(boolean isResult, Object item, View convertView) {
		GooglePlace place = (GooglePlace) item;
		
		((TextView)convertView.findViewById(R.id.name)).setText(place.name);
		((TextView)convertView.findViewById(R.id.address)).setText(place.formatted_address);
		((TextView)convertView.findViewById(R.id.distance)).setText(getString(R.string.distance_label, GeoUtils.distanceKm(latLng.lat, latLng.lng, place.geometry.location.lat, place.geometry.location.lng)));
	}

	@Override
	void returnResult(JsonTypedObject item) {
		// The result carries the chosen item, the adapter's current items and the query text as
		// typed.
		setResult(RESULT_OK, new Intent().putExtra("result", item).putExtra("list", adapter.items).putExtra("query", textView.getText().toString()));
		finish();
	}

	@Override
	JsonTypedObject createItem(String query) {
		return createPlace(query);
	}

	@Override
	protected JsonTypedObject[] parseItems(String json) throws JSONException {
		return parseGooglePlaces(json);
	}

	/**
	 * Always returns null, so createItem never builds an item from the typed text.
	 */
	GooglePlace createPlace(String query) {
		return null;
	}
	
	protected GooglePlace[] parseGooglePlaces(String json) throws JSONException {
		// Only the results array of the parsed response is kept.
		return JsonTypedObject.<GooglePlaceResponse>fromJson(json, GooglePlaceResponse.class).results;
	}
	
	@Override
	Class<GooglePlace> getItemClass() {
		return GooglePlace.class;
	}
	
	@Override
	boolean matchesQuery(Object item, String query) {
		// Always false: no item matches a query locally.
		return false;
	}

	@Override
	boolean isQueryUnmatched() {
		return false;
	}
	
}
