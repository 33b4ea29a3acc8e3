/*
 * Runs when the account manager finishes adding the account started by GuestLogoutDialogListener,
 * then starts an activity for a main/launcher intent.
 */
package cc.ixraria.android_app.app;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

class AccountAddCallback implements AccountManagerCallback<Bundle> {

    final GuestLogoutDialogListener outer;

    AccountAddCallback(GuestLogoutDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        // The future is never read, so this intent is sent whatever the outcome of the add was.
        outer.outer.fragment.startActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
    }
}
