package cc.ixraria.android_app.app;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The phone row: asks for the new number, then opens PhoneNumberVerificationActivity, which sends
 * the code to it.
 */
class ChangePhoneClickListener implements View.OnClickListener, MaterialDialog.InputCallback {

    final NotificationSettingsActivity activity;

    ChangePhoneClickListener(NotificationSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        new MaterialDialog.Builder(activity)
                .title("手机号码")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .input(null, activity.phone.getText(), this)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .show();
    }

    @Override
    public void onInput(MaterialDialog dialog, CharSequence input) {
        if (TextUtils.isEmpty(input))
            return;
        activity.startActivityForResult(new Intent(activity, PhoneNumberVerificationActivity.class)
                .putExtra("phone", input.toString())
                .putExtra("action", "change_phone"), 0);
    }
}
