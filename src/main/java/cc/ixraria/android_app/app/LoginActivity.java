/*
 * Turns an e-mail and password into a stored session. submit starts a LoginTask, which posts the
 * form off the main thread. A zero answer leads to persistSession, which writes the key and name
 * to the shared preferences and chains a LoginProfileTask. Only that profile task's saveProfile
 * closes the screen, so the progress dialog opened in persistSession stays up through the profile
 * request. isRegister and guestRegister arrive as optional intent extras and choose the endpoint
 * and the extra query parameters.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.task.UserProfileTask;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * E-mail login and registration, started by AuthenticatorActivity with request code 0. On success
 * the session is stored the way a guest login stores it, the profile is fetched, and the screen
 * closes with result code 1 and the "accountName".
 */
public class LoginActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;
    @InjectView
    EditText email;
    @InjectView
    EditText password;
    @InjectView
    Button login_submit;

    /**
     * Switches the title, the button text and the endpoint between logging in and registering; it
     * is false unless the caller sets it.
     */
    @OptionalExtra
    boolean isRegister = false;
    /**
     * A guest registering to keep its itineraries: the guest session still stored is sent with the
     * registration.
     */
    @OptionalExtra
    boolean guestRegister = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Fills the annotated view fields, so it follows setContentView and comes before
        // setupToolbar, which uses toolbar.
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        getSupportActionBar().setTitle(isRegister ? "注册" : "登录");
        login_submit.setText(isRegister ? "注册" : "登录");
    }

    /**
     * The e-mail is trimmed but the password is sent as typed. With either one empty nothing
     * happens and no message is shown.
     */
    public void submit(View view) {
        String name = email.getText().toString().trim();
        String pass = password.getText().toString();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(pass)) {
            new LoginTask(name, pass).execute();
        }
    }

    /**
     * POSTs the form to mobile_login or mobile_register; the answer is in the Auth-Response (0 =
     * ok) and API-Key headers.
     */
    class LoginTask extends ProgressTask<Integer> {
        final String username;
        final String password;
        /**
         * Filled from the API-Key header on the background thread and read by persistSession on
         * the main thread.
         */
        String apiKey;
        /**
         * Any failure in doInBackground lands here, including a missing or non-numeric
         * Auth-Response header, and onPostExecute checks it before the result.
         */
        Exception exception = null;

        LoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            HttpURLConnection connection = null;
            try {
                String url = ApiHelper.buildUrl(isRegister ? "/useraccount/mobile_register/" : "/useraccount/mobile_login/");
                // The guest's own credentials name the account whose itineraries the new one takes
                // over.
                if (guestRegister)
                    url += String.format("&api_key=%s&username=%s",
                            LoginActivity.this.apiKey, ApiHelper.encodeParam(LoginActivity.this.username));
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
                // Both fields are UTF-8 URL-encoded, so an '&' or '=' in a password stays inside
                // its own field.
                osw.write(String.format("username=%s&password=%s",
                        URLEncoder.encode(username, "utf-8"),
                        URLEncoder.encode(password, "utf-8")));
                osw.close();
                // Reading a response header sends the request and waits for the answer. A missing
                // header makes Integer.valueOf throw NumberFormatException, which is then reported
                // as a network error.
                Integer result = Integer.valueOf(connection.getHeaderField("Auth-Response"));
                apiKey = connection.getHeaderField("API-Key");
                return result;
            } catch (Exception e) {
                exception = e;
            } finally {
                if (connection != null) connection.disconnect();
            }
            // Reached only after an exception, so a null result always comes with a non-null
            // exception.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (exception != null) {
                IxrariaApp.reportError(this, exception);
                Toast.makeText(LoginActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            } else if (result != 0) {
                Toast.makeText(LoginActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
            } else {
                persistSession();
            }
        }

        void persistSession() {
            // sync_calendar and oauth_login are cleared so that a calendar sync or OAuth flag left
            // from an earlier session does not apply to this one. The login name is also stored as
            // accountName.
            preferences.edit()
                    .remove("sync_calendar")
                    .putString("api_key", apiKey)
                    .putString("username", username)
                    .putString("accountName", username)
                    .remove("oauth_login")
                    .apply();
            // The progress stays up until the profile task closes the screen.
            showProgressDialog(this);
            new LoginProfileTask(username, apiKey).execute();
        }
    }

    /**
     * Profile fetch after the login; when it completes, the screen closes with result code 1.
     */
    class LoginProfileTask extends UserProfileTask {
        final String accountName;

        LoginProfileTask(String username, String apiKey) {
            super(username, apiKey, preferences);
            accountName = username;
        }

        @Override
        protected void saveProfile(UserProfile profile) {
            // The base class handles the profile first; only after that does the screen close.
            super.saveProfile(profile);
            dismissProgressDialog();
            setResult(1, new Intent().putExtra("accountName", accountName));
            finish();
        }
    }
}
