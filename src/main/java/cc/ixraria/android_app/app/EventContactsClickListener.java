/*
 * Opens EventContactsActivity with the same extras that started EventDetailActivity, so the
 * contacts screen gets the event data the detail screen was given.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

class EventContactsClickListener implements View.OnClickListener {

    final EventDetailActivity activity;

    EventContactsClickListener(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, EventContactsActivity.class).putExtras(activity.getIntent().getExtras()));
    }
}
