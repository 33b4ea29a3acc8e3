/*
 * Handles the three buttons of the phone dialog built by PhoneDialogClickListener. Neutral copies
 * the number and shows a toast, negative does nothing, and positive starts the prepared call
 * intent. Copy and call each log an analytics event first.
 */
package cc.ixraria.android_app.app;

import android.widget.Toast;

import cc.ixraria.android_app.app.util.ClipboardHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

class PhoneDialogCallback extends MaterialDialog.ButtonCallback {

    final PhoneDialogClickListener owner;

    PhoneDialogCallback(PhoneDialogClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onNeutral(MaterialDialog dialog) {
        MobclickAgent.onEvent(owner.activity, "PhoneNumberCopy");
        ClipboardHelper.copyToClipboard(owner.activity, "phone number", owner.phone);
        Toast.makeText(IxrariaApp.instance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        MobclickAgent.onEvent(owner.activity, "PhoneCall");
        // Reachable only when the positive button exists, which PhoneDialogClickListener adds just
        // for a non-empty phoneNumbers list.
        owner.activity.startActivity(owner.callIntent);
    }
}
