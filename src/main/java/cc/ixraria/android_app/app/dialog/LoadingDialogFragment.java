package cc.ixraria.android_app.app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import cc.ixraria.android_app.app.R;

import com.c.a.l;

public class LoadingDialogFragment extends DialogFragment {

    private DialogInterface.OnCancelListener cancelListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_loading, null);
        View loadingIcon = contentView.findViewById(R.id.loading_icon);

        com.c.a.c_2 animator = new com.c.a.c_2();
        animator.b(l.a(loadingIcon, "rotation", 0f, 360f).b(1700), l.a(loadingIcon, "rotation", 0f, 60f).b(500),
                l.a(loadingIcon, "rotation", 60f, -60f).b(1000), l.a(loadingIcon, "rotation", -60f, 0f).b(500));
        animator.a(new LoadingAnimationListener(this, animator));
        animator.a();

        Dialog dialog = new com.a.a.c_2.a_2(getActivity()).a(contentView, false).a();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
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
