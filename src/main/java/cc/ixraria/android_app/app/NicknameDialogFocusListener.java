/*
 * Listens for focus on a text field inside a MaterialDialog opened from UserCenterActivity, so
 * that the soft keyboard comes up as soon as the field is focused.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;
import android.view.WindowManager;

class NicknameDialogFocusListener implements View.OnFocusChangeListener {

    final UserCenterActivity activity;
    final MaterialDialog dialog;

    NicknameDialogFocusListener(UserCenterActivity activity, MaterialDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // When the field gains focus, the dialog window asks for the keyboard to stay shown;
        // losing focus changes nothing.
        if (hasFocus) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
