/*
 * Handles the buttons of the forward-address dialog. The negative button copies the address to the
 * clipboard and confirms with a toast; the positive button opens the system screen for inserting a
 * contact, prefilled with the address. Each button first logs its own analytics event.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import cc.ixraria.android_app.app.util.ClipboardHelper;

class ForwardAddressActionListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

    final UserInfoActivity activity;
    final String email;

    ForwardAddressActionListener(UserInfoActivity activity, String email) {
        this.activity = activity;
        this.email = email;
    }

    @Override
    public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
        com.umeng.analytics.MobclickAgent.onEvent(activity, "CopyForwardAddressUIA");
        ClipboardHelper.copyToClipboard(activity, "forward address", email);
        // The toast text embeds the copied address as a format argument of the string resource.
        Toast.makeText(activity, activity.getString(
                R.string.copied_mail_address_to_clipboard,
                email),
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        com.umeng.analytics.MobclickAgent.onEvent(activity, "SaveForwardAddressUIA");
        Intent intent = new Intent(Intent.ACTION_INSERT);
        // The insert targets a raw contact with a fixed name from resources and the address as
        // email; the user still confirms saving on the contacts screen.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME,
                activity.getString(R.string.ixraria_contact_entry));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        activity.startActivity(intent);
    }
}
