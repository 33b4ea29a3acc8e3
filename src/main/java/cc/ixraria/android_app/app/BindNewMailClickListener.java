/*
 * Opens BindNewMailAddressActivity for a result with request code 0, so BindedMailsActivity
 * receives the outcome in its result callback.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

class BindNewMailClickListener implements View.OnClickListener {

    final BindedMailsActivity activity;

    BindNewMailClickListener(BindedMailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.startActivityForResult(new Intent(activity, BindNewMailAddressActivity.class), 0);
    }
}
