/*
 * Applies one mail-scan status to ScanMailActivity. A false result marks the scan finished and
 * shows the failure text and image. Otherwise it may start the intro animation, animates the bar
 * from its current value to the share of processed mails, lists found items, and carries state
 * between statuses through the activity's isStarted and foundCount fields.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.ValueAnimator;

import android.view.View;

import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.ScanMailStatus;

import java.util.Arrays;
import java.util.List;

class ScanMailStatusUpdater implements Runnable {

    final ScanMailActivity activity;
    final ScanMailStatus status;
    final boolean resumed;

    ScanMailStatusUpdater(ScanMailActivity activity, ScanMailStatus status,
            boolean resumed) {
        this.activity = activity;
        this.status = status;
        this.resumed = resumed;
    }

    @Override
    public void run() {
        // result is a nullable Boolean; only an explicit false takes this branch, so null and true
        // both take the progress path.
        if (status.result != null && !status.result) {
            activity.finished = true;
            // A null status message falls back to the generic error string.
            activity.progress_indicator_text.setText(status.status != null ? status.status
                    : activity.getString(R.string.scan_mail_error));
            activity.progress_indicator_image_frame
                    .setImageResource(R.drawable.bind_mail_progress_failed);
        } else {
            // The progress animation starts only while label3 is still GONE, so that view's
            // visibility marks whether it has run.
            if (activity.label3.getVisibility() == View.GONE) {
                activity.playProgressAnimation(resumed);
            }
            activity.progress_indicator_text.setText(R.string.check_mail_progress);
            // Needs a nonzero count to divide by and the activity's isReady flag; a null or zero
            // count skips the bar and the item list.
            if (status.count != null && status.count != 0 && activity.isReady) {
                // The running animator is ended first, and the new one starts from the bar's
                // current progress.
                activity.progressAnimator.end();
                // The target is the processed share times 10000: success 15, fail 5 and count 40
                // give 5000, which ScanMailCountUpdater shows as 50%.
                activity.progressAnimator = ValueAnimator.ofFloat(activity.progress.getProgress(),
                        (float) (status.success + status.fail) / status.count * 10000);
                activity.progressAnimator.addUpdateListener(new ScanMailCountUpdater(this));
                activity.progressAnimator.setDuration(1000).start();
                // Only a true result adds ScanMailCompletionListener, so the completed state shows
                // after the bar reaches its target.
                if (status.result != null && status.result) {
                    activity.progressAnimator.addListener(new ScanMailCompletionListener(this));
                }
                activity.progress_indicator_detail.setVisibility(View.VISIBLE);
                if (status.data.length != 0) {
                    List<JsonTypedObject.NamedValue<String>[]> recent =
                            Arrays.asList(status.data);
                    // The loop starts at the number of newly found items, capped to the list size,
                    // and counts down to 0, each pass writing up to five entries from i with "..."
                    // if more follow. For example, 12 entries, success 10 and foundCount 7 give i
                    // from 3 down to 0.
                    for (int i = Math.min(Math.max(0, status.success - activity.foundCount),
                            recent.size()); i >= 0; i--) {
                        int end = Math.min(recent.size(), i + 5);
                        activity.progress_completed_items.setText(com.google.common.base.Joiner
                                .on('\n')
                                .join(com.google.common.collect.Iterables.transform(recent.subList(i, end),
                                        new ScanMailItemFormatter(this)))
                                + (recent.size() - i > 5 ? "\n..." : ""));
                    }
                }
            }
            // updateProgress runs only for the first status that has entries, guarded by
            // isStarted; foundCount then holds this status's success count for the next status's
            // start index.
            if (status.data.length != 0) {
                if (!activity.isStarted) {
                    activity.updateProgress(resumed);
                    activity.isStarted = true;
                }
                if (activity.foundCount == 0)
                    activity.foundCount = status.success;
                activity.foundCount = status.success;
            } else {
                // With no entries, a true result goes straight to the completed view, and the
                // second step's label and line are hidden.
                if (status.result != null && status.result) {
                    activity.showCompleted();
                }
                activity.label2.setVisibility(View.GONE);
                activity.line2.setVisibility(View.GONE);
            }

            // The searching image is set for every status that is not a failure.
            activity.progress_indicator_image_center
                    .setImageResource(R.drawable.bind_mail_searching);
        }
    }
}
