/*
 * Click listener for the hint view of HistoryHintDialogFragment. Every tap dismisses the dialog,
 * and the listener keeps no state of its own.
 */
package cc.ixraria.android_app.app.dialog;

import android.view.View;

/**
 * A tap anywhere on the history hint closes it.
 */
class DismissClickListener implements View.OnClickListener {

    final HistoryHintDialogFragment fragment;

    DismissClickListener(HistoryHintDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.dismiss();
    }
}
