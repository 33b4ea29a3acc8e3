/*
 * Handles the warning dialog shown when a guest account logs out. Neutral force-quits by running
 * the fragment's LogoutTask, negative only closes the dialog, and positive replaces the guest
 * account with a new registration whose completion is handled by AccountAddCallback.
 */
package cc.ixraria.android_app.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

class GuestLogoutDialogListener extends com.afollestad.materialdialogs.MaterialDialog.ButtonCallback {

    final LogoutClickListener outer;

    GuestLogoutDialogListener(LogoutClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onNeutral(com.afollestad.materialdialogs.MaterialDialog dialog) {
        outer.fragment.new LogoutTask().execute();
    }

    @Override
    public void onNegative(com.afollestad.materialdialogs.MaterialDialog dialog) {
    }

    @Override
    public void onPositive(com.afollestad.materialdialogs.MaterialDialog dialog) {
        Account account = IxrariaApp.instance.getAccount();
        Bundle options = new Bundle();
        // guest_register is passed through the options bundle to the authenticator that adds the
        // new account.
        options.putBoolean("guest_register", true);
        // The removal is started without waiting for its result; the add request follows at once.
        AccountManager.get(outer.fragment.getActivity().getApplicationContext())
            .removeAccount(account, null, null);
        AccountManager.get(outer.fragment.getActivity().getApplicationContext())
            .addAccount("ixraria.cc", null, null, options, outer.fragment.getActivity(),
                    new AccountAddCallback(this), null);
    }
}
