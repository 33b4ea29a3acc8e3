/*
 * Closes AskBindMailDialogFragment and opens BindedMailsActivity from the activity the dialog was
 * shown over.
 */
package cc.ixraria.android_app.app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cc.ixraria.android_app.app.BindedMailsActivity;

/**
 * The "bind mail" button of AskBindMailDialogFragment: closes the dialog and opens the bound
 * mailboxes screen, as SuperActivity.bindMail does.
 */
class OkClickListener implements View.OnClickListener {

    final AskBindMailDialogFragment fragment;

    OkClickListener(AskBindMailDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Taken before dismiss, which detaches the fragment from its activity.
        Activity activity = fragment.getActivity();
        fragment.dismiss();
        // The held activity serves as both context and caller, so the new screen opens on top of
        // it.
        activity.startActivity(new Intent(activity, BindedMailsActivity.class));
    }
}
