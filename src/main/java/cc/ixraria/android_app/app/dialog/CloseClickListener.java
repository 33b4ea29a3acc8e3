/*
 * Dismisses ScanSMSDialogFragment when its close icon is tapped, doing the same as
 * CancelScanClickListener from a different view.
 */
package cc.ixraria.android_app.app.dialog;

import android.view.View;

/**
 * The close icon of ScanSMSDialogFragment. onDismiss cancels a running scan.
 */
class CloseClickListener implements View.OnClickListener {

    final ScanSMSDialogFragment fragment;

    CloseClickListener(ScanSMSDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
