/*
 * Handles the two buttons of a dialog showing a forwarding email address. The positive button
 * opens the contacts app's editor for a new contact with that address, and the negative button
 * copies the address to the clipboard and confirms with a short toast.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.Toast;

import cc.ixraria.android_app.app.util.ClipboardHelper;

class AddressDialogCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

	final MainActivity activity;
	final String email;

	AddressDialogCallback(MainActivity act, String addr) {
		activity = act;
		email = addr;
	}

	@Override
	public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
		// Each button first logs its own analytics event name, so the two choices are counted
		// apart.
		com.umeng.analytics.MobclickAgent.onEvent(activity, "SaveForwardAddress");
		// save email address as a contact
		final Intent i = new Intent(Intent.ACTION_INSERT);
		// The raw-contact content type together with ACTION_INSERT opens a new-contact editor with
		// the name and email extras already filled in.
		i.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		i.putExtra(ContactsContract.Intents.Insert.NAME,
				activity.getString(R.string.ixraria_contact_entry));
		i.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		activity.startActivity(i);
	}

	@Override
	public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
		com.umeng.analytics.MobclickAgent.onEvent(activity, "CopyForwardAddress");
		// copy address
		ClipboardHelper.copyToClipboard(activity, "forward address", email);
		Toast.makeText(activity,
				activity.getString(R.string.copied_mail_address_to_clipboard, email),
				Toast.LENGTH_SHORT).show();
	}
}
