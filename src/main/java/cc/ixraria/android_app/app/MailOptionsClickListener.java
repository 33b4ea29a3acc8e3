/*
 * Row click handler offering three actions on a bound mail: it logs an analytics event and shows a
 * dialog whose selection goes to MailOptionsDialogListener, which uses this object's adapter and
 * position.
 */
package cc.ixraria.android_app.app;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

class MailOptionsClickListener implements View.OnClickListener {

    final BindedMailsActivity.EmailAdapter owner;
    final int position;

    MailOptionsClickListener(BindedMailsActivity.EmailAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        MobclickAgent.onEvent(owner.activity, "BindedMailClick");

        // These items map to indexes 0 scan, 1 edit and 2 delete in the dialog listener, so their
        // order must stay in step with its switch.
        new MaterialDialog.Builder(owner.activity)
                .items(new String[] {
                        owner.activity.getString(R.string.check_now),
                        owner.activity.getString(R.string.edit_mail_address),
                        owner.activity.getString(R.string.delete_mail_address),
                })
                .itemsCallback(new MailOptionsDialogListener(this))
                .show();
    }
}
