/*
 * Decides how logging out proceeds from settings: non-OAuth accounts whose email ends with the
 * guest domain get a three-button warning dialog handled by GuestLogoutDialogListener, and all
 * others log out at once through the fragment's LogoutTask.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.view.View;

class LogoutClickListener implements View.OnClickListener {

    final SettingsFragment fragment;
    final String email;

    LogoutClickListener(SettingsFragment fragment, String email) {
        this.fragment = fragment;
        this.email = email;
    }

    @Override
    public void onClick(View v) {
        // oauth_login defaults to false, so a missing flag counts as a non-OAuth login and the
        // email suffix alone decides.
        if (!fragment.preferences.getBoolean("oauth_login", false)
                && (email.endsWith("@guest.travel.example"))) {
            new MaterialDialog.Builder(fragment.getActivity())
                .title(R.string.guest_logout_alert_title)
                .content(R.string.guest_logout_alert_message)
                .positiveText(R.string.dialog_ok)
                .negativeText(R.string.dialog_cancel)
                .neutralText(R.string.guest_logout_alert_force_quit)
                .callback(new GuestLogoutDialogListener(this))
                .show();
        } else {
            fragment.new LogoutTask().execute();
        }
    }
}
