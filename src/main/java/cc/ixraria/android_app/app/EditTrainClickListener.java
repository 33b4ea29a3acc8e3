/*
 * Click handler that opens EditTrainActivity for the train entry the activity shows. It passes the
 * itinerary id, start date, is_china_city flag and destination city as extras, along with the
 * current sub-itinerary itself under "old" and its resource URI under "uri".
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

class EditTrainClickListener implements View.OnClickListener {
    final EventDetailActivity activity;

    EditTrainClickListener(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, EditTrainActivity.class)
                .putExtra("itinerary", activity.itinerary.id)
                .putExtra("old", activity.subItinerary)
                .putExtra("start_date", activity.itinerary.start_date)
                .putExtra("is_china_city", activity.itinerary.is_china_city)
                .putExtra("dest_city", activity.itinerary.dest_city)
                .putExtra("uri", activity.subItinerary.resource_uri));
    }
}
