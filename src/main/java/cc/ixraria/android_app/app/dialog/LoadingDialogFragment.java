/*
 * Shows a loading dialog whose icon plays a chained rotation animation, and lets a caller hear
 * when the user cancels it. onCreateDialog builds the view and starts the animation. onResume then
 * sets the window width to 200 dp, which can only happen once the dialog window exists. onCancel
 * passes a back-key cancel on to the listener stored by setCancelListener, if one was set.
 */
package cc.ixraria.android_app.app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cc.ixraria.android_app.app.R;


public class LoadingDialogFragment extends DialogFragment {

    /**
     * Set through setCancelListener and may stay null, in which case cancelling only closes the
     * dialog.
     */
    private DialogInterface.OnCancelListener cancelListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_loading, null);
        View loadingIcon = contentView.findViewById(R.id.loading_icon);

        AnimatorSet animator = new AnimatorSet();
        // The four steps run one after another: a full turn over 1700 ms, then a swing to 60°,
        // across to -60° and back to 0°, for 3700 ms in all. The listener is given this same
        // AnimatorSet.
        animator.playSequentially(ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f).setDuration(1700), ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 60f).setDuration(500),
                ObjectAnimator.ofFloat(loadingIcon, "rotation", 60f, -60f).setDuration(1000), ObjectAnimator.ofFloat(loadingIcon, "rotation", -60f, 0f).setDuration(500));
        animator.addListener(new LoadingAnimationListener(this, animator));
        animator.start();

        Dialog dialog = new MaterialDialog.Builder(getActivity()).customView(contentView, false).build();
        dialog.setCancelable(true);
        // The back key cancels the dialog and triggers onCancel, but a touch outside it does
        // nothing.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Converts 200 dp to pixels for this screen's density. For example, at density 2.0 this
        // gives 400 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        getDialog().getWindow().setLayout(px, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }
}
