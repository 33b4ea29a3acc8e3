/*
 * Builds a Material-style dialog around the bind-mail layout and wires its cancel and OK views to
 * listener objects, each of which receives this fragment so it can act on the dialog.
 */
package cc.ixraria.android_app.app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import cc.ixraria.android_app.app.R;

public class AskBindMailDialogFragment extends DialogFragment {

    View contentView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout parameters are dropped; the
        // dialog builder attaches the view afterwards.
        contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_ask_bind_mail, null);

        contentView.findViewById(R.id.dialog_bind_mail_cancel).setOnClickListener(new CancelClickListener(this));
        contentView.findViewById(R.id.dialog_bind_mail_ok).setOnClickListener(new OkClickListener(this));

        return new MaterialDialog.Builder(getActivity()).customView(contentView, false).build();
    }
}
