/*
 * Opens ScanMailActivity for one bound mail, passing its address and last check time as extras.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import cc.ixraria.android_app.app.json.BindedEmail;

class ScanMailClickListener implements View.OnClickListener {

    final BindedMailsActivity.EmailAdapter owner;
    /**
     * Unlike the dialog listeners, this holds the entry object rather than a position, so no
     * adapter lookup happens on click.
     */
    final BindedEmail.EmailEntry entry;

    ScanMailClickListener(BindedMailsActivity.EmailAdapter owner, BindedEmail.EmailEntry entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        owner.activity.startActivity(
                new Intent(owner.activity, ScanMailActivity.class)
                        .putExtra("email", entry.emailAddr).putExtra("last_check_time", entry.last_check_time));
    }
}
