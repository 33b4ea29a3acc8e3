/*
 * Shows the outcome of a mail check on the scan screen. A null result counts as a network error, a
 * false result shows its task_id text with the failure image, and a true result changes nothing
 * here.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.CheckMailResult;

class ScanMailResultRunnable implements Runnable {
    final ScanMailActivity activity;
    final CheckMailResult result;

    ScanMailResultRunnable(ScanMailActivity activity, CheckMailResult result) {
        this.activity = activity;
        this.result = result;
    }

    public void run() {
        if (this.result != null) {
            if (!this.result.result) {
                this.activity.progress_indicator_text.setText(this.result.task_id);
                this.activity.progress_indicator_image_frame.setImageResource(R.drawable.bind_mail_progress_failed);
                return;
            }
            // A successful result leaves the indicator text and image as they are.
            return;
        }
        // No result means the request failed
        this.activity.progress_indicator_text.setText(R.string.network_error);
        this.activity.progress_indicator_image_frame.setImageResource(R.drawable.bind_mail_progress_failed);
    }
}
