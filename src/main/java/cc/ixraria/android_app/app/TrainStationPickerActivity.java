/*
 * Train-station picker built on AutoCompleteActivity, supplying the item type, row layout, hint
 * and search URL that the base class asks for. A station carries only a label: a typed query
 * becomes a station with that label, rows show the label, and matching is exact.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.AutoCompleteTrainStation;
import cc.ixraria.android_app.app.json.JsonTypedObject;

public class TrainStationPickerActivity extends AutoCompleteActivity {

    @Override
    JsonTypedObject createItem(String query) {
        return newStation(query);
    }

    @Override
    int getHintResId() {
        return R.string.trainstation_picker_hint;
    }

    @Override
    Class<AutoCompleteTrainStation> getItemClass() {
        return AutoCompleteTrainStation.class;
    }

    /**
     * Only label is filled from the query.
     */
    AutoCompleteTrainStation newStation(String query) {
        AutoCompleteTrainStation item = new AutoCompleteTrainStation();
        item.label = query;
        return item;
    }

    @Override
    boolean matchesQuery(Object item, String query) {
        AutoCompleteTrainStation trainStation = (AutoCompleteTrainStation) item;
        // Case-sensitive exact match, so Abc and abc do not match.
        return trainStation.label.equals(query);
    }

    @Override
    void bindView(boolean isResult, Object item, View view) {
        AutoCompleteTrainStation trainStation = (AutoCompleteTrainStation) item;
        TextView labelView = (TextView) view.findViewById(R.id.name);
        labelView.setText(trainStation.label);
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_trainstation_picker_item;
    }

    @Override
    String getSearchUrl() {
        // The %s slot takes the query; the version and platform parameters are fixed.
        return "https://travelapp.example/trip/autocomplete_station/?query=%s"
                + "&version=1.4.1"
                + "&platform=android";
    }

}
