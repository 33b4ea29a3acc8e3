/*
 * Acts on the choice from the two-item dialog built by MailEditClickListener, for the row position
 * that listener holds. Index 0 opens BindOtherMailActivity for a result, passing the entry and its
 * position; index 1 runs the activity's DeleteMailTask on the entry. Other indexes do nothing.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import cc.ixraria.android_app.app.json.BindedEmail;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

class MailEditDialogListener implements MaterialDialog.ListCallback {
        final MailEditClickListener parent;

        MailEditDialogListener(MailEditClickListener parent) {
            this.parent = parent;
        }

        @Override
        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
            // The entry is fetched from the adapter when an item is chosen, using the position
            // captured at click time.
            BindedEmail.EmailEntry entry = parent.owner.activity.adapter.getEntry(parent.position);

            switch (which) {
                case 0: // change password
                    MobclickAgent.onEvent(parent.owner.activity, "BindedMailChangePW");
                    parent.owner.activity.startActivityForResult(new Intent(parent.owner.activity, BindOtherMailActivity.class)
                                    .putExtra("entry", entry).putExtra("position", parent.position),
                            0);
                    break;
                case 1: // 删除
                    MobclickAgent.onEvent(parent.owner.activity, "BindedMailDelete");
                    // DeleteMailTask is an inner class of the activity, so it is created on that
                    // instance, with the activity's username and api key and the entry's
                    // resource_uri.
                    parent.owner.activity.new DeleteMailTask(parent.owner.activity.username, parent.owner.activity.apiKey, parent.position, entry.resource_uri).execute();
                    break;
            }
        }
    }
