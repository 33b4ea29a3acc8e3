/*
 * Form for binding a non-Gmail mailbox, or editing one when an existing entry is passed in. An
 * optional entry pre-fills the address and makes BindEmailTask PUT to that entry's resource rather
 * than POST a new one. The task sends the form as JSON in the background. On success it returns
 * the saved entry to the caller with scan_now, plus position when editing, and finishes. On
 * failure it shows the server's message or a generic network error.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.BindOtherEmailError;
import cc.ixraria.android_app.app.json.BindOtherEmailRequest;
import cc.ixraria.android_app.app.json.BindedEmail;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class BindOtherMailActivity extends SuperActivity implements View.OnClickListener {
    @InjectView Toolbar toolbar;
    @InjectView EditText email;
    @InjectView EditText password;
    @InjectView Button bind_other_mail;
    @InjectView TextView bind_other_mail_explain;
    /**
     * Present only when editing; position is passed back only in that case.
     */
    @OptionalExtra BindedEmail.EmailEntry entry;
    @OptionalExtra Integer position;
    BindEmailTask bindTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_other_mail);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        bind_other_mail.setOnClickListener(new BindOtherMailClickListener(this));
        if (entry != null) {
            email.setText(entry.emailAddr);
        }
        bind_other_mail_explain.setMovementMethod(LinkMovementMethod.getInstance());
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bindTask = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bind_gmail:
                startActivityForResult(new Intent(this, BindGmailActivity.class), 0);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful Gmail bind (request 0) finishes this screen, with OK and no data.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * error and errorResponse are written in doInBackground and read in onPostExecute; a null
     * result means one of them may explain why.
     */
    class BindEmailTask extends ProgressTask<BindedEmail.EmailEntry> {
        /**
         * autoScan is sent to the server as auto_scan; scanNow is only passed back to the caller.
         */
        boolean autoScan;
        boolean scanNow;
        String emailAddress;
        String password;
        BindedEmail.EmailEntry existingEntry;
        BindOtherEmailError errorResponse;
        String username;
        String apiKey;
        Exception error;

        BindEmailTask(BindedEmail.EmailEntry existingEntry, String username, String apiKey,
                      String emailAddress, String password, boolean autoScan, boolean scanNow) {
            this.existingEntry = existingEntry;
            this.username = username;
            this.apiKey = apiKey;
            this.emailAddress = emailAddress;
            this.password = password;
            this.autoScan = autoScan;
            this.scanNow = scanNow;
        }

        @Override
        protected BindedEmail.EmailEntry doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                // An existing entry's resource_uri is built into the URL, otherwise the create
                // endpoint is used. The appended "&api_key=...&username=..." assumes the base
                // already has a query string, and only the username is URL-encoded.
                connection = (HttpURLConnection) new URL((existingEntry != null ? ApiHelper.buildUrl(existingEntry.resource_uri) :
                      ApiHelper.rewrite("https://tripplanner.example/useraccount/api/useraccount_api/userbindemail/?version=1.4.1&platform=android")) +
                      String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username))).openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod(existingEntry != null ? "PUT" : "POST");
                connection.setDoOutput(true);
                BindOtherEmailRequest request = new BindOtherEmailRequest();
                request.emailAddr = emailAddress;
                // Password must be non-null; an empty string leaves request.password unset in the
                // JSON.
                if (!this.password.equals("")) {
                    request.password = this.password;
                }
                // Sent as 1 or 0, not as a boolean.
                request.auto_scan = autoScan ? 1 : 0;
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(request.toString());
                writer.close();
                // Only codes above 400 count as failures here and end in the generic error toast;
                // a 400 reaches the read below.
                if (connection.getResponseCode() > 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                try {
                    return JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream())), BindedEmail.EmailEntry.class);
                } catch (IOException e) { // a 400: Android throws FileNotFoundException, the JDK an IOException
                    errorResponse = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getErrorStream())), BindOtherEmailError.class);
                    return null;
                }
            } catch (Exception e) {
                // Any failure is reported and stored, and null goes to onPostExecute, which then
                // shows the network error.
                IxrariaApp.reportError(this, e);
                error = e;
                return null;
            } finally {
                // The connection is closed on every path, including after the error stream has
                // been read.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(BindedEmail.EmailEntry emailEntry) {
            super.onPostExecute(emailEntry);
            // Non-null means the server accepted the bind; the returned entry goes back as
            // "result".
            if (emailEntry != null) {
                Log.d("Result", emailEntry.toString());
                if (existingEntry != null) {
                    BindOtherMailActivity.this.setResult(RESULT_OK, new Intent().putExtra("result", emailEntry).putExtra("position", BindOtherMailActivity.this.position).putExtra("scan_now", scanNow));
                } else {
                    BindOtherMailActivity.this.setResult(RESULT_OK, new Intent().putExtra("result", emailEntry).putExtra("scan_now", scanNow));
                }
                BindOtherMailActivity.this.finish();
            } else {
                // A parsed BindOtherEmailError shows its userbindemail.msg; otherwise the generic
                // network error string is shown. The screen stays open for another try.
                if (errorResponse != null) {
                    Toast.makeText(IxrariaApp.instance, errorResponse.userbindemail.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page analytics are started here and ended in onPause.
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }
}
