/*
 * Shows a dialog titled with the contact name and showing the phone number, with copy and close
 * buttons, plus a call button when phoneNumbers is non-empty. Button presses go to
 * PhoneDialogCallback, which reads the fields held here.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

class PhoneDialogClickListener implements View.OnClickListener {

    final EventDetailActivity activity;
    final String name;
    final String phone;
    /**
     * Only its emptiness is checked, and it decides whether the call button appears.
     */
    final List phoneNumbers;
    /**
     * PhoneDialogCallback starts this intent as given; it is not rebuilt from phone.
     */
    final Intent callIntent;

    PhoneDialogClickListener(EventDetailActivity activity, String name, String phone, List phoneNumbers, Intent callIntent) {
        this.activity = activity;
        this.name = name;
        this.phone = phone;
        this.phoneNumbers = phoneNumbers;
        this.callIntent = callIntent;
    }

    @Override
    public void onClick(View view) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity).title(name).content(activity.getString(R.string.phone_label, phone))
                .neutralText(R.string.copy_to_clipboard).negativeText(R.string.dialog_close);
        if (!phoneNumbers.isEmpty())
            dialog.positiveText(R.string.call_label);
        dialog.callback(new PhoneDialogCallback(this)).show();
    }
}
