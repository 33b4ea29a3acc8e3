package cc.ixraria.android_app.app;

import android.content.Intent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

class PhoneDialogClickListener implements View.OnClickListener {

    final EventDetailActivity activity;
    final String name;
    final String phone;
    final List phoneNumbers;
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
        c_2.a_2 dialog = new c_2.a_2(activity).a(name).b(activity.getString(R.string.phone_label, phone))
                .e(R.string.copy_to_clipboard).f(R.string.dialog_close);
        if (!phoneNumbers.isEmpty())
            dialog.d(R.string.call_label);
        dialog.a(new PhoneDialogCallback(this)).b();
    }
}
