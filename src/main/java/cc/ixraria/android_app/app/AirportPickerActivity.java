/*
 * A concrete autocomplete picker for airports that fills in the abstract hooks of
 * AutoCompleteActivity. It supplies the row layout, the search URL template, the JSON item class
 * and the hint text. Because it never adds the typed text as an extra row, only server results are
 * listed.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.AutoCompleteAirport;
import cc.ixraria.android_app.app.json.JsonTypedObject;

public class AirportPickerActivity extends AutoCompleteActivity {
  @Override
  int getLayoutResId() {
    return R.layout.activity_airport_picker_item;
  }

  @Override
  void bindView(boolean isResult, Object item, View view) {
    final AutoCompleteAirport airport = (AutoCompleteAirport) item;
    ((TextView) view.findViewById(R.id.value)).setHint(airport.value);
  }

  @Override
  String getSearchUrl() {
    return "https://travel.example/trip/autocomplete_airport/?" +
        "query=%s&version=1.4.1&platform=android";
  }

  @Override
  boolean matchesQuery(Object item, String query) {
    // The match is exact and case-sensitive.
    return ((AutoCompleteAirport) item).value.equals(query);
  }

  @Override
  JsonTypedObject createItem(String query) {
    return createAirport(query);
  }

  AutoCompleteAirport createAirport(String code) {
    final AutoCompleteAirport airport = new AutoCompleteAirport();
    airport.value = code;
    return airport;
  }

  @Override
  Class<AutoCompleteAirport> getItemClass() {
    return AutoCompleteAirport.class;
  }

  @Override
  int getHintResId() {
    return R.string.airport_picker_hint;
  }

  @Override
  boolean isQueryUnmatched() {
    // Always false, so the adapter lists only server results and never creates an item from the
    // typed query.
    return false;
  }
}
