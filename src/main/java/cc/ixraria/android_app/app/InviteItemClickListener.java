/*
 * On a tap in the invitation list, asks for confirmation naming the chosen user. The positive
 * answer goes to InviteConfirmCallback, which sends the invite.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

class InviteItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * This task supplies the activity used for the dialog, its strings and the invite tasks.
     */
    final InviteActivity.LoadInvitationsTask holder;
    final InviteActivity.InvitationAdapter parent;

    InviteItemClickListener(InviteActivity.LoadInvitationsTask task,
                            InviteActivity.InvitationAdapter adapter) {
        holder = task;
        parent = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        final InviteActivity.Invitation invitation = parent.getInvitation(position);

        // The nickname is shown when present. TextUtils.isEmpty treats a null nickname as empty
        // too, so the username is shown instead.
        new MaterialDialog.Builder(holder.activity)
                .content(holder.activity.
                        getString(R.string.confirm_invite,
                                TextUtils.isEmpty(invitation.nickname) ? invitation.username : invitation.nickname))
                .positiveText(R.string.dialog_ok).negativeText(R.string.dialog_cancel)
                .callback(new InviteConfirmCallback(this, invitation))
                .show();
    }
}
