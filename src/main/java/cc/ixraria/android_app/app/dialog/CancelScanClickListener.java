/*
 * Serves one button in both states of ScanSMSDialogFragment. The click only dismisses the dialog,
 * leaving the stopping of any scan to the fragment's onDismiss.
 */
package cc.ixraria.android_app.app.dialog;

import android.view.View;

/**
 * The button while scanning ("cancel") and after it ("close"). Dismissing runs onDismiss, which
 * cancels the scan task if one is still running.
 */
class CancelScanClickListener implements View.OnClickListener {

    final ScanSMSDialogFragment fragment;

    CancelScanClickListener(ScanSMSDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
