/*
 * Dialog button callback for a bulk operation. Only the positive button is handled, and it starts
 * the fragment's BulkDeleteTask with the request captured when the dialog was built.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.TripBulkOperationRequest;

class BulkOperationConfirmListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {
    final TripBulkOperationRequest request;
    final ItineraryDetailFragment fragment;

    BulkOperationConfirmListener(ItineraryDetailFragment fragment,
                                 TripBulkOperationRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // The request is passed through unchanged, and cancelling the dialog starts nothing.
        fragment.new BulkDeleteTask(request).execute();
    }
}
