package cc.ixraria.android_app.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class PickSmsItemClickListener implements AdapterView.OnItemClickListener {
    final PickSMSActivity activity;

    PickSmsItemClickListener(PickSMSActivity activity) {
        this.activity = activity;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        String message = ((TextView) view.findViewById(R.id.text)).getText().toString();
        // Nothing is imported until the user confirms; the message text is captured for the
        // callback.
        new com.a.a.c_2.a_2(this.activity).a(R.string.confirm_import_sms).b(message).d(R.string.dialog_ok).f(R.string.dialog_cancel).a(new PickSmsConfirmCallback(this, message)).b();
    }
}
