/*
 * Verifies a phone number with a six-digit code. onCreate sends a request for a code for the phone
 * and action extras on a background task, and a successful reply starts a 60-second countdown
 * whose listeners handle the resend control. On each resume a runnable posted to the handler tries
 * to fill the code from recent inbox messages, and onPause removes every pending handler callback.
 * Submitting returns the phone and code with RESULT_OK; any other exit keeps the RESULT_CANCELED
 * set at creation.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.ValueAnimator;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberVerificationActivity extends SuperActivity {

    @InjectView
    Toolbar toolbar;

    @RequiredExtra
    String phone;
    @RequiredExtra
    String action;

    @InjectView
    EditText form_verification_code;
    @InjectView
    TextView form_verification_resend;

    Handler handler = new Handler();
    String[] smsProjection = {"body"};
    /**
     * Keeps inbox bodies that start with a fixed bracketed prefix and are at most ten minutes old;
     * the stored date is in milliseconds, so dividing by 1000 gives the Unix seconds SQLite's
     * datetime expects.
     */
    String smsSelection = "body LIKE '【示例应用】%' AND " + "datetime(date / 1000, 'unixepoch') > datetime('now', '-10 Minute')";
    /**
     * matches() must cover the whole body, and because "." does not match line breaks, a
     * multi-line body fails. The greedy leading group captures the last six digits, so "code
     * 123456 ref 9876543" yields "876543".
     */
    Pattern codePattern = Pattern.compile(".*(\\d{6}).*");

    String resendFormat;
    int mainThemeColor;
    int grayColor;

    ValueAnimator countdownAnimator;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_verification);

        ViewInjector.injectActivity(this);

        setupToolbar(toolbar);

        // Set up front so leaving by back or any other path without submit reports cancellation.
        setResult(RESULT_CANCELED);

        resendFormat = getResources().getString(R.string.form_verification_resend_format);
        mainThemeColor = getResources().getColor(R.color.main_theme);
        grayColor = getResources().getColor(R.color.text_gray);

        // The animator counts from 60 down to 0; its 60000 ms duration is set only when
        // onPostExecute starts it, so with linear timing the value falls about one per second.
        countdownAnimator = ValueAnimator.ofInt(60, 0);
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.addUpdateListener(new PhoneVerificationCountdownListener(this));
        countdownAnimator.addListener(new PhoneVerificationResendListener(this));

        sendSms(null);
    }


    // Returns true once a code is entered or found in a recent SMS, and also when the inbox cannot be read
    boolean autoFillCode() {
        boolean ok;
        // A field that already holds text ends the check without querying the inbox.
        if (form_verification_code.getText().length() > 0)
            return true;

        Cursor cursor = null;

        try {
            // Sorted newest first, so only the most recent matching message is tried.
            cursor = getContentResolver().query(Uri.parse("content://sms/inbox"), smsProjection, smsSelection, null, "date desc");

            if (cursor.moveToFirst()) {
                String body = cursor.getString(0);
                if (body == null)
                    ok = false;
                else {
                    Matcher matcher = codePattern.matcher(body);
                    ok = matcher.matches();
                    if (ok)
                        form_verification_code.setText(matcher.group(1));
                }
            }
            else
                ok = false;
        } catch (Exception e) {
            ok = true;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return ok;
    }

    public void submit(View view) {
        // An empty code does nothing and gives no feedback.
        if (!TextUtils.isEmpty(form_verification_code.getText().toString())) {
            setResult(RESULT_OK, new Intent()
                    .putExtra("phone", phone)
                    .putExtra("code", form_verification_code.getText().toString()));
            finish();
        }
    }

    public void sendSms(View view) {
        new SendSmsTask().execute();
    }

    class SendSmsTask extends ProgressTask<Void> {
        int responseCode;
        Exception error = null;
        String responseBody = null;

        SendSmsTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            HttpURLConnection connection = null;

            try {
                // Phone and action are formatted into the query string, with action filling the
                // code parameter, and the result goes through ApiHelper.rewrite before use.
                URL url = new URL(ApiHelper.rewrite(String.format("https://travel-app.example/useraccount/send_mobile_code/?phone=%s&code=%s&version=1.4.1&platform=android",
                        phone, action)));
                connection = (HttpURLConnection) url.openConnection();
                responseCode = connection.getResponseCode();

                // A 200 reads the body; a 400 or any status from 450 to 459 reads the error stream
                // as a message; any other status above 200 throws and is kept in error. A status
                // below 200 leaves both responseBody and error null, so onPostExecute shows
                // nothing.
                if (responseCode == 200)
                    responseBody = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream()));
                if (responseCode > 200) {
                    if (responseCode == 400 || (responseCode >= 450 && responseCode < 460))
                        responseBody = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getErrorStream()));
                    else
                        throw new RuntimeException("http status " + responseCode);
                }
            } catch (Exception e) {
                error = e;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A non-null body marks a reply from the server. A 200 shows success, greys the resend
            // text and starts the countdown; any other status shows the body text, and a status
            // from 450 to 459 also closes the screen. With no body, only a recorded error is
            // reported.
            if (responseBody != null) {
                if (responseCode == 200) {
                    Toast.makeText(IxrariaApp.instance, R.string.form_verification_ok, Toast.LENGTH_SHORT).show();

                    form_verification_resend.setTextColor(grayColor);
                    countdownAnimator.setDuration(60000L).start();
                }
                else {
                    Toast.makeText(IxrariaApp.instance, responseBody, Toast.LENGTH_SHORT).show();
                    if (responseCode >= 450 && responseCode < 460) {
                        finish();
                    }
                }
            } else {
                if (error != null) {
                    IxrariaApp.reportError(this, error);
                    Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());

        // Posted on every resume, so a code that arrived while the screen was away can still be
        // picked up.
        handler.post(new PhoneVerificationAutoFillRunnable(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
        handler.removeCallbacksAndMessages(null);
    }
}
