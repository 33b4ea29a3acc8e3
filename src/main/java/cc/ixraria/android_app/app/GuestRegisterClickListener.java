/*
 * Starts registering the current guest user: it removes the app's account and asks the account
 * manager to add a new one with guest_register set in the options.
 */
package cc.ixraria.android_app.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.view.View;

class GuestRegisterClickListener implements View.OnClickListener {

    final UserCenterActivity activity;

    GuestRegisterClickListener(UserCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Account account = IxrariaApp.instance.getAccount();
        Bundle options = new Bundle();
        options.putBoolean("guest_register", true);
        AccountManager.get(activity.getApplicationContext())
            .removeAccount(account, null, null);
        // With an activity given and no callback, the account manager starts the authenticator's
        // screen itself, and nothing here runs afterwards.
        AccountManager.get(activity.getApplicationContext())
            .addAccount("ixraria.cc", null, null, options, activity, null, null);
    }
}
