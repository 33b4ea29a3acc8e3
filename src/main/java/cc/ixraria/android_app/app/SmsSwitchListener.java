/*
 * Reacts to the SMS notification switch on NotificationSettingsActivity. It animates the
 * activity's sms_settings row in or out, then sends the new state to the server through the
 * activity's MobileNotifyTask.
 */
package cc.ixraria.android_app.app;

import android.widget.CompoundButton;

/**
 * The SMS notification switch: the phone row opens or closes with it, and MobileNotifyTask sends
 * the new mobile_notify value.
 */
class SmsSwitchListener implements CompoundButton.OnCheckedChangeListener {

    final NotificationSettingsActivity activity;

    SmsSwitchListener(NotificationSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            activity.showWithAnimation(activity.sms_settings);
        } else {
            activity.hideWithAnimation(activity.sms_settings);
        }
        // A new task starts on every change, so quick toggling sends one request per flip, each
        // carrying its own isChecked.
        activity.new MobileNotifyTask(isChecked).execute();
    }
}
