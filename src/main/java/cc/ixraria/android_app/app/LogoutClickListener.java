package cc.ixraria.android_app.app;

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
        // Guests (no OAuth login and an address on the guest domain) get a confirm dialog first;
        // everyone else logs out at once.
        if (!fragment.preferences.getBoolean("oauth_login", false)
                && (email.endsWith("@guest.travel.example"))) {
            // The button handlers live in GuestLogoutDialogListener.
            new com.a.a.c_2.a_2(fragment.getActivity())
                .a(R.string.guest_logout_alert_title)
                .b(R.string.guest_logout_alert_message)
                .d(R.string.dialog_ok)
                .f(R.string.dialog_cancel)
                .e(R.string.guest_logout_alert_force_quit)
                .a(new GuestLogoutDialogListener(this))
                .b();
        } else {
            fragment.new LogoutTask().execute();
        }
    }
}
