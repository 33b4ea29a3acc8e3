/*
 * Reads recent inbox SMS and uploads the messages that match a travel-brand pattern to a server,
 * which reports whether each one matched, while the dialog shows progress and then a result.
 * onCreateDialog reads the stored username and API key and builds the views. The scan button's
 * listener leads to queryInbox, which closes the dialog if the inbox is empty or unreadable and
 * otherwise calls startScanning and runs SmsScanTask. The task works off the UI thread, reports
 * each row through onProgressUpdate and finishes in showResult. Dismissing the dialog cancels a
 * task that is still running.
 */
package cc.ixraria.android_app.app.dialog;

import cc.ixraria.android_app.app.util.ApiHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.ValueAnimator;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.MainActivity;
import cc.ixraria.android_app.app.R;
import cc.ixraria.android_app.app.util.SmsContentProcessor;
import cc.ixraria.android_app.app.util.TravelBrandFilter;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.SmsProcessResult;


import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;

public class ScanSMSDialogFragment extends DialogFragment {

    View contentView;
    TextView titleView;
    TextView messageView;
    TextView buttonView;
    TextView waitingView;
    ImageView imageView;

    /**
     * Non-null only while a scan runs. showResult and onDismiss reset it, so onDismiss only
     * cancels a task that is still in progress.
     */
    SmsScanTask scanTask;
    /**
     * A format that takes one integer percentage. startScanning fills it with 0, and
     * onProgressUpdate fills it after that.
     */
    String progressFormat;
    /**
     * Holds the repeating scan animation during a scan, then the one-second completion animation.
     * onCancelled and showResult stop whichever one is current.
     */
    ValueAnimator animator;

    /**
     * Read from preferences each time the dialog is built, so either may be null if nothing is
     * stored. Both are sent with every request the scan task makes.
     */
    String username;
    String apiKey;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SharedPreferences prefs = IxrariaApp.instance.getPreferences();
        username = prefs.getString("username", null);
        apiKey = prefs.getString("api_key", null);

        contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_scan_sms, null);
        contentView.findViewById(R.id.dialog_close).setOnClickListener(new CloseClickListener(this));

        // Records an analytics event each time the dialog is created.
        com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "ScanSMSDialogFragment");

        contentView.findViewById(R.id.dialog_scan_sms_button).setOnClickListener(new ScanClickListener(this, prefs));

        titleView = (TextView) contentView.findViewById(R.id.dialog_scan_sms_title);
        messageView = (TextView) contentView.findViewById(R.id.dialog_scan_sms_message);
        buttonView = (TextView) contentView.findViewById(R.id.dialog_scan_sms_button);
        waitingView = (TextView) contentView.findViewById(R.id.dialog_scan_sms_waiting);
        progressFormat = getString(R.string.progress_dialog_ask_scan_sms);

        imageView = (ImageView) contentView.findViewById(R.id.dialog_scan_sms_image);

        return new MaterialDialog.Builder(getActivity()).customView(contentView, false).build();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // getActivity is null once the fragment is detached. Otherwise the host is cast to
        // MainActivity, so this dialog must only be shown from that activity.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).onScanSmsDialogDismissed();
        }
        if (scanTask != null) {
            // cancel(true) interrupts the background thread, and the task's onCancelled then
            // closes the cursor and stops the animation.
            scanTask.cancel(true);
            scanTask = null;
        }
    }

    /**
     * Switches the dialog from its prompt to the in-progress state: the title shows 0%, the button
     * becomes a cancel button, and the message area turns single-line for the latest match.
     */
    void startScanning() {
        imageView.setBackgroundResource(R.drawable.dialog_scan_sms_circle);
        imageView.setImageResource(R.drawable.dialog_scaning_sms);

        titleView.setText(String.format(progressFormat, 0));
        buttonView.setText(R.string.dialog_cancel);
        messageView.setText("");
        messageView.setSingleLine();
        waitingView.setVisibility(View.VISIBLE);
        buttonView.setOnClickListener(new CancelScanClickListener(this));

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // The image width is read once and handed to the update listener. That listener then
        // receives values from 0 to 1 every 2000 ms, repeating until the animation is cancelled.
        final float width = imageView.getLayoutParams().width;
        animator.addUpdateListener(new ScanAnimationListener(this, width));
        animator.setDuration(2000).start();
    }

    void queryInbox() {
        // Column order matters: SmsScanTask reads the body at index 0, the address at 1 and the
        // date at 2.
        String[] projection = new String[] { "body", "address", "date", "_id" };
        Uri inboxUri = Uri.parse("content://sms/inbox");
        // The cutoff is now minus 5,184,000,000 ms. The long literals keep this product from
        // overflowing int.
        try {
            // only messages received in the last 60 days
            Cursor cursor = getActivity().getContentResolver().query(inboxUri, projection,
                    "date >= " + (new Date().getTime() - 60L * 1000L * 60L * 24L * 60L), null, null);
            // An empty result closes the dialog before any animation starts. It also guarantees
            // that total is above zero for the percentage in onProgressUpdate.
            if (cursor == null || cursor.getCount() == 0) {
                if (cursor != null) {
                    cursor.close();
                }
                dismiss();
                return;
            }
            startScanning();
            // The task takes over the cursor from here and closes it in showResult or onCancelled.
            scanTask = new SmsScanTask(getActivity().getContentResolver(), cursor);
            scanTask.execute();
        } catch (SecurityException e) {
            dismiss();
        } catch (Exception e) {
            dismiss();
            IxrariaApp.reportError(this, e);
        }
    }

    class SmsScanTask extends AsyncTask<Void, Object, Void> {

        final ScanSMSDialogFragment fragment = ScanSMSDialogFragment.this;

        Exception exception;
        /**
         * processedCount counts every row read. matchedCount counts only rows the server
         * confirmed. seenMessages holds the processed texts already uploaded.
         */
        int processedCount = 0;
        int matchedCount = 0;
        HashSet<String> seenMessages = new HashSet<String>();

        ContentResolver resolver;
        Cursor cursor;
        int total;
        String resultFormat;
        String emptyResultText;

        SmsScanTask(ContentResolver resolver, Cursor cursor) {
            this.resolver = resolver;
            this.cursor = cursor;
            // The row count taken here is the divisor for every progress percentage.
            total = cursor.getCount();
            resultFormat = getString(R.string.result_dialog_ask_scan_sms);
            emptyResultText = getString(R.string.result_dialog_ask_scan_sms_0);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                if (isCancelled()) {
                    com.umeng.analytics.MobclickAgent.onEvent(IxrariaApp.instance, "ScanSMSDialogFragmentCancel");
                }

                // An initial GET comes first. A status of 400 or above throws before any message
                // is read, so the scan ends with zero matches.
                connection = (HttpURLConnection) new URL(ApiHelper.rewrite("https://travel.example/trip/api/trip_api/itinerary/?version=1.5.0&platform=android"
                        + String.format("&username=%s&api_key=%s",
                        URLEncoder.encode(username, "utf-8"), apiKey))).openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }

                // Cancellation is checked before each row, so a dismissed dialog stops the loop at
                // the next message.
                while (cursor.moveToNext()) {
                    if (isCancelled()) {
                        break;
                    }

                    String text = cursor.getString(0);
                    String matched = null;

                    // Only bodies that match the brand pattern open a POST connection. Other rows
                    // just count toward progress.
                    if (TravelBrandFilter.brandPattern.matcher(text).find()) {
                        connection = (HttpURLConnection) new URL(ApiHelper.rewrite("https://travel.example/sms/process/?version=1.5.0&platform=android&from=firstscan"))
                                .openConnection();
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        connection.setRequestMethod("POST");
                        connection.setDoOutput(true);

                        String address = cursor.getString(1);
                        long date = cursor.getLong(2);
                        // When SmsContentProcessor returns null, the raw body is sent instead.
                        String processed = SmsContentProcessor.process(resolver, address, date, text);
                        if (processed == null) {
                            processed = text;
                        }

                        // upload each distinct message only once
                        if (!seenMessages.contains(processed)) {
                            seenMessages.add(processed);

                            // The message text is URL-encoded as UTF-8, so an & or = inside a
                            // message cannot split the form fields.
                            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                            out.write(String.format("username=%s&api_key=%s&content=%s",
                                    URLEncoder.encode(username, "utf-8"), apiKey, URLEncoder.encode(processed, "utf-8")));
                            out.close();

                            // A server error ends the whole scan, not just this message. The catch
                            // below records it, and onPostExecute still shows the count reached so
                            // far.
                            if (connection.getResponseCode() >= 400) {
                                throw new RuntimeException("http status " + connection.getResponseCode());
                            }

                            SmsProcessResult result = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new InputStreamReader(connection
                                    .getInputStream())), SmsProcessResult.class);
                            // Only a true result counts as a match, and its message becomes the
                            // text shown in the dialog.
                            if (result.result) {
                                matched = result.message;
                                matchedCount++;
                            }
                        }
                    }

                    processedCount++;
                    // Sends the running count and the match text, which is null when the row was
                    // skipped, a duplicate or unmatched.
                    publishProgress(processedCount, matched);
                }
            } catch (Exception e) {
                // The error is reported and kept, and the task still returns normally, so
                // onPostExecute runs.
                IxrariaApp.reportError(this, e);
                exception = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // The percentage uses integer division. After 3 of 8 rows, 3 * 100 / 8 = 37, so the
            // title shows 37%.
            titleView.setText(String.format(progressFormat, (Integer) values[0] * 100 / total));
            // A null or empty match leaves the earlier text on screen, so the message always shows
            // the latest confirmed match.
            if (!TextUtils.isEmpty((String) values[1])) {
                messageView.setText((String) values[1]);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once doInBackground returns, including after it caught an
            // exception.
            showResult(result);
        }

        // A scan cancelled by closing the dialog gets no onPostExecute: its cursor and animation end here.
        @Override
        protected void onCancelled() {
            cursor.close();
            animator.cancel();
        }

        /**
         * Clearing scanTask means a later dismiss won't cancel a task that has already finished.
         * The repeating scan animation is then swapped for a one-second decelerating one handled
         * by CompleteAnimationListener.
         */
        protected void showResult(Void result) {
            cursor.close();
            scanTask = null;

            // For example, three matches fill resultFormat with 3. Zero matches show the fixed
            // empty-result text instead.
            messageView.setText(matchedCount == 0 ? emptyResultText : String.format(resultFormat, matchedCount));

            buttonView.setText(R.string.dialog_bind_mail_close);
            titleView.setText(R.string.dialog_scan_sms_complete);
            waitingView.setVisibility(View.GONE);
            imageView.setImageResource(R.drawable.dialog_scan_sms_complete);

            animator.cancel();
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addListener(new CompleteAnimationListener(this));
            animator.setDuration(1000).start();
        }
    }
}
