/*
 * Train-line picker built on AutoCompleteActivity, supplying the item type, row layout, hint and
 * search URL. A typed query becomes a line whose value and label are both the query. Matching
 * compares label exactly, while rows display value.
 */
package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.TextView;

import cc.ixraria.android_app.app.json.AutoCompleteTrainline;
import cc.ixraria.android_app.app.json.JsonTypedObject;

public class TrainlinePickerActivity extends AutoCompleteActivity {

    @Override
    JsonTypedObject createItem(String query) {
        return newTrainline(query);
    }

    @Override
    int getHintResId() {
        return R.string.trainline_picker_hint;
    }

    @Override
    Class<AutoCompleteTrainline> getItemClass() {
        return AutoCompleteTrainline.class;
    }

    AutoCompleteTrainline newTrainline(String query) {
        AutoCompleteTrainline item = new AutoCompleteTrainline();
        // Setting both fields keeps a typed entry consistent, because matchesQuery reads label and
        // bindView shows value.
        item.value = query;
        item.label = query;
        return item;
    }

    @Override
    boolean matchesQuery(Object item, String query) {
        AutoCompleteTrainline trainline = (AutoCompleteTrainline) item;
        // Case-sensitive equals on label only.
        return trainline.label.equals(query);
    }

    @Override
    void bindView(boolean isResult, Object item, View view) {
        AutoCompleteTrainline trainline = (AutoCompleteTrainline) item;
        TextView valueView = (TextView) view.findViewById(R.id.value);
        valueView.setText(trainline.value);
    }

    @Override
    int getLayoutResId() {
        return R.layout.activity_trainline_picker_item;
    }

    @Override
    String getSearchUrl() {
        // The %s slot takes the query; version and platform are fixed.
        return
            "https://travelapp.example/trip/autocomplete_trainline/?query=%s"
                + "&version=1.4.1"
                + "&platform=android"
            ;
    }

}
