package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.AutoCompleteFlight;
import cc.ixraria.android_app.app.json.JsonTypedObject;

/**
 * Flight autocomplete. Items are AutoCompleteFlight, matched against the typed text by flight
 * number.
 */
public class FlightPickerActivity extends AutoCompleteActivity {
    /**
     * Turns raw typed text into an item. Only number is set, and both airports stay unset.
     */
    AutoCompleteFlight toFlight(String number) {
        AutoCompleteFlight f = new AutoCompleteFlight();
        f.number = number;
        return f;
    }

    @Override
    int getHintResId() {
        return R.string.flight_picker_hint;
    }

    @Override
    Class<AutoCompleteFlight> getItemClass() {
        return AutoCompleteFlight.class;
    }

    @Override
    String getSearchUrl() {
        // Has one %s slot, for the query; the base class supplies no date, so the lookup is for
        // today.
        return "https://travel.example/info/autocomplete/flight/?query=%s&version=1.4.1&platform=android";
    }

    @Override
    JsonTypedObject createItem(String query) {
        return toFlight(query);
    }

    @Override
    boolean matchesQuery(Object i, String query) {
        // The match is exact and case-sensitive.
        return ((AutoCompleteFlight) i).number.equals(query);
    }

    @Override
    void bindView(boolean isResult, Object object, View view) {
        // Airports are read only for a result row (isResult). A flight built by toFlight has no
        // airports.
        AutoCompleteFlight flight = (AutoCompleteFlight) object;
        ((TextView) view.findViewById(R.id.number)).setText(flight.number);
        ((TextView) view.findViewById(R.id.from_to)).setText(
                !isResult ? ""
                : String.format(getString(R.string.flight_picker_from_to),
                        flight.depart_airport.short_name,
                        flight.arrival_airport.short_name));
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_flight_picker_item;
    }
}
