/*
 * On the dialog's positive button, reads the text from its R.id.text view and sends it to the
 * server with UpdateNicknameTask.
 */
package cc.ixraria.android_app.app;

import android.widget.TextView;

class NicknameDialogListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

    final UserCenterActivity activity;

    NicknameDialogListener(UserCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // The text is taken as typed, without trimming; an empty string is sent too.
        String nickname = ((TextView) dialog.findViewById(R.id.text)).getText().toString();
        new UpdateNicknameTask(this, nickname).execute();
    }
}
