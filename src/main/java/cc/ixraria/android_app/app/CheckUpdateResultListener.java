/*
 * Receives the result of the manual update check started by CheckUpdateClickListener and tells the
 * user the outcome, through the update agent's dialog or a short toast.
 */
package cc.ixraria.android_app.app;

import android.widget.Toast;

class CheckUpdateResultListener implements com.umeng.update.UmengUpdateListener {

    final CheckUpdateClickListener outer;
    final SuperActivity activity;

    CheckUpdateResultListener(CheckUpdateClickListener outer,
            SuperActivity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onUpdateReturned(int updateStatus, com.umeng.update.UpdateResponse updateInfo) {
        // Unset first so this listener handles only the one check it was registered for.
        com.umeng.update.UmengUpdateAgent.setUpdateListener(null);
        // Code 0 shows the update dialog with the returned info; codes 2 and 3 share the timeout
        // toast; any other code shows nothing.
        switch (updateStatus) {
            case 0:
                com.umeng.update.UmengUpdateAgent.showUpdateDialog(activity, updateInfo);
                break;
            case 1: // has no update
                Toast.makeText(IxrariaApp.instance, R.string.check_update_no_update,
                        Toast.LENGTH_SHORT).show();
                break;
            case 2:
            case 3: // time out
                Toast.makeText(IxrariaApp.instance, R.string.check_update_timeout,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
