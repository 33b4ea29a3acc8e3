/*
 * Opens EventNoteActivity with the same extras that started EventDetailActivity, so the note
 * screen works on the same event data as the detail screen.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

class EventDetailNoteClickListener implements View.OnClickListener {

    final EventDetailActivity activity;

    EventDetailNoteClickListener(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivity(new Intent(activity, EventNoteActivity.class).putExtras(activity.getIntent().getExtras()));
    }
}
