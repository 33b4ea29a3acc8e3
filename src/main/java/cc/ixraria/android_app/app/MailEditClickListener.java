/*
 * Row click handler for the bound-mail list: it logs an analytics event and opens a dialog whose
 * selection is handled by MailEditDialogListener, which reads the adapter and row position back
 * from this object.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

class MailEditClickListener implements View.OnClickListener {

    final BindedMailsActivity.EmailAdapter owner;
    final int position;

    MailEditClickListener(BindedMailsActivity.EmailAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        MobclickAgent.onEvent(owner.activity, "BindedMailClick");

        // Item order sets the indexes the dialog listener switches on: 0 edits, 1 deletes.
        new MaterialDialog.Builder(owner.activity)
                .items(new String[] {
                        owner.activity.getString(R.string.edit_mail_address),
                        owner.activity.getString(R.string.delete_mail_address),
                })
                .itemsCallback(new MailEditDialogListener(this))
                .show();
    }
}
