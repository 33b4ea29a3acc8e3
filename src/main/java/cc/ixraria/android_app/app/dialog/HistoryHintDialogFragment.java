/*
 * Shows a full-window hint overlay in the FadeDialog style. The pulldown view starts its hint
 * animation as soon as the layout is inflated. A tap anywhere on the overlay goes to a listener
 * that holds this fragment.
 */
package cc.ixraria.android_app.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import cc.ixraria.android_app.app.R;

public class HistoryHintDialogFragment extends DialogFragment {

    public static HistoryHintDialogFragment newInstance() {
        return new HistoryHintDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.FadeDialog);
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_history_hint, null);
        contentView.findViewById(R.id.pulldown).startAnimation(
                AnimationUtils.loadAnimation(getActivity(), R.anim.history_hint_anim));
        contentView.setOnClickListener(new DismissClickListener(this));
        // FILL_PARENT on both axes makes the content cover the whole dialog window, so a touch
        // anywhere in it reaches the content view's click listener.
        dialog.addContentView(contentView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        return dialog;
    }
}
