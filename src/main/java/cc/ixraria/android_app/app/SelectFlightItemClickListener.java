/*
 * Returns the tapped flight to the caller: the entry at the clicked position in the activity's
 * flights array is put in the result under "result", and the activity finishes.
 */
package cc.ixraria.android_app.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

class SelectFlightItemClickListener implements AdapterView.OnItemClickListener {

    final SelectFlightActivity activity;

    SelectFlightItemClickListener(SelectFlightActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The position indexes flights directly, so the list must show that array in the same
        // order.
        activity.setResult(Activity.RESULT_OK,
                new Intent().putExtra("result", activity.flights[position]));
        activity.finish();
    }
}
