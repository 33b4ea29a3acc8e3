/*
 * Carries out the option chosen in the dialog from MailOptionsClickListener for that listener's
 * row. Index 0 opens ScanMailActivity with the address and last check time, index 1 opens
 * BindOtherMailActivity for a result with the entry and position, and index 2 runs DeleteMailTask;
 * each first logs its own analytics event.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import cc.ixraria.android_app.app.json.BindedEmail;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

class MailOptionsDialogListener implements MaterialDialog.ListCallback {

    final MailOptionsClickListener parent;

    MailOptionsDialogListener(MailOptionsClickListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        // Looked up at selection time from the position fixed when the row was clicked.
        BindedEmail.EmailEntry entry = parent.owner.activity.adapter.getEntry(parent.position);

        switch (which) {
            case 0: // rescan
                MobclickAgent.onEvent(parent.owner.activity, "BindedMailImport");
                parent.owner.activity.startActivity(
                        new Intent(parent.owner.activity, ScanMailActivity.class)
                                .putExtra("email", entry.emailAddr).putExtra("last_check_time", entry.last_check_time));
                break;
            case 1: // change password
                MobclickAgent.onEvent(parent.owner.activity, "BindedMailChangePW");
                // Request code 0 is the same one MailEditDialogListener uses when it starts this
                // activity.
                parent.owner.activity.startActivityForResult(new Intent(parent.owner.activity, BindOtherMailActivity.class)
                                .putExtra("entry", entry).putExtra("position", parent.position),
                        0);
                break;
            case 2: // delete
                MobclickAgent.onEvent(parent.owner.activity, "BindedMailDelete");
                // Created on the activity instance because DeleteMailTask is its inner class.
                parent.owner.activity.new DeleteMailTask(parent.owner.activity.username, parent.owner.activity.apiKey, parent.position, entry.resource_uri).execute();
                break;
        }
    }
}
