/*
 * Runs when the SMS import confirmation is accepted, and starts an SmsProcessTask on the picker
 * activity with the message text that was confirmed.
 */
package cc.ixraria.android_app.app;

class PickSmsConfirmCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final PickSmsItemClickListener parent;
    final String text;

    PickSmsConfirmCallback(PickSmsItemClickListener parent, String text) {
        this.parent = parent;
        this.text = text;
    }

    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // SmsProcessTask is an inner class of PickSMSActivity, so it is created through the
        // activity instance.
        this.parent.activity.new SmsProcessTask(this.text).execute();
    }
}
