/*
 * Builds a new BindEmailTask from BindOtherMailActivity's email and password fields and stores it
 * in bindTask before executing it, so the activity keeps a reference to the running task.
 */
package cc.ixraria.android_app.app;

import android.view.View;

class BindOtherMailClickListener implements View.OnClickListener {

    final BindOtherMailActivity activity;

    BindOtherMailClickListener(BindOtherMailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.bindTask = activity.new BindEmailTask(activity.entry, activity.username, activity.apiKey, activity.email.getText().toString(), activity.password.getText().toString(), true, true);
        activity.bindTask.execute();
    }
}
