/*
 * When an SMS row is tapped, reads the message text shown in that row and asks for confirmation in
 * a dialog; only the OK button continues, through PickSmsConfirmCallback, to process the text.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class PickSmsItemClickListener implements AdapterView.OnItemClickListener {
    final PickSMSActivity activity;

    PickSmsItemClickListener(PickSMSActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // The text is whatever the row's R.id.text view shows, not data taken from the cursor.
        String message = ((TextView) view.findViewById(R.id.text)).getText().toString();
        // The same string is shown as the dialog content and passed to the callback, so the
        // message the user confirms is the one that gets processed.
        new MaterialDialog.Builder(this.activity).title(R.string.confirm_import_sms).content(message).positiveText(R.string.dialog_ok).negativeText(R.string.dialog_cancel).callback(new PickSmsConfirmCallback(this, message)).show();
    }
}
