/*
 * Click listener holding the AskBindMailDialogFragment it belongs to. Each click only dismisses
 * that dialog, and nothing is recorded.
 */
package cc.ixraria.android_app.app.dialog;

import android.view.View;

/**
 * The "later" button of AskBindMailDialogFragment: closes the dialog.
 */
class CancelClickListener implements View.OnClickListener {

    final AskBindMailDialogFragment fragment;

    CancelClickListener(AskBindMailDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
