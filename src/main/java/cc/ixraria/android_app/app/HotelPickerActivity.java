/*
 * Hotel search screen built on AutoCompleteActivity, which calls these hooks: the search URL has
 * one %s slot for the query, results are parsed as AutoCompleteHotel, and a raw query becomes a
 * hotel with only its name set.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.AutoCompleteHotel;
import cc.ixraria.android_app.app.json.JsonTypedObject;

public class HotelPickerActivity extends AutoCompleteActivity {
    AutoCompleteHotel toHotel(String name) {
        AutoCompleteHotel h = new AutoCompleteHotel();
        h.name = name;
        return h;
    }

    @Override
    int getHintResId() {
        return R.string.form_hotel_name;
    }

    @Override
    Class<AutoCompleteHotel> getItemClass() {
        return AutoCompleteHotel.class;
    }

    @Override
    String getSearchUrl() {
        return "https://travel.example/trip/autocomplete_hotel/?query=%s&version=1.4.1&platform=android";
    }

    @Override
    JsonTypedObject createItem(String query) {
        return toHotel(query);
    }

    @Override
    boolean matchesQuery(Object i, String query) {
        // Exact, case-sensitive name match: "Harbor View" does not match "harbor view".
        return ((AutoCompleteHotel) i).name.equals(query);
    }

    @Override
    void bindView(boolean isResult, Object object, View view) {
        // A hotel made by toHotel has no address, so its row's addr text is left empty.
        AutoCompleteHotel hotel = (AutoCompleteHotel) object;
        ((TextView) view.findViewById(R.id.name)).setText(hotel.name);
        ((TextView) view.findViewById(R.id.addr)).setText(hotel.addr);
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_hotel_picker_item;
    }
}
