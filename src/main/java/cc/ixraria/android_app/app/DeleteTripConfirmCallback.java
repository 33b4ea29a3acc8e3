/*
 * Dialog button callback that starts the activity's delete-trip task when the positive button is
 * pressed. Only onPositive is overridden, so the other buttons keep the base class behaviour.
 */
package cc.ixraria.android_app.app;

class DeleteTripConfirmCallback extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final EventDetailActivity activity;

    DeleteTripConfirmCallback(EventDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // Each call builds and starts a new DeleteTripTask.
        activity.new DeleteTripTask().execute();
    }
}
