package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.TripBulkOperationRequest;

/**
 * Confirm handler that runs BulkDeleteTask with the request captured when the dialog was built.
 */
class BulkOperationConfirmListener extends com.a.a.c_2.b_2 {
    final TripBulkOperationRequest request;
    final ItineraryDetailFragment fragment;

    BulkOperationConfirmListener(ItineraryDetailFragment fragment,
                                 TripBulkOperationRequest request) {
        this.fragment = fragment;
        this.request = request;
    }

    @Override
    public void c(com.a.a.c_2 dialog) {
        fragment.new BulkDeleteTask(request).execute();
    }
}
