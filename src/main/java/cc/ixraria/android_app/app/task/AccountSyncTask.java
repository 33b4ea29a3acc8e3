/*
 * Registers this device for push notifications. On a background thread it reads the Umeng
 * registration id and sends it, with the API key and username, as query parameters to the
 * device-add endpoint. On HTTP 200 it sets enable_push in the default shared preferences. Failures
 * go to IxrariaApp.reportError, and the task result is null on every path.
 */
package cc.ixraria.android_app.app.task;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.umeng.message.UmengRegistrar;

import java.net.HttpURLConnection;
import java.net.URL;

public class AccountSyncTask extends AsyncTask<Void, Void, Void> {
    private Activity activity;
    String apiKey;
    SharedPreferences preferences;
    String username;

    @Override
    protected Void doInBackground(Void... params) {
        return registerDevice(params);
    }

    public AccountSyncTask(Activity activity, String username, String apiKey) {
        this.activity = activity;
        this.username = username;
        this.apiKey = apiKey;
        // The preferences are obtained at construction, on the caller's thread, so the background
        // step only writes to them.
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    protected Void registerDevice(Void... params) {
        HttpURLConnection httpURLConnection = null;
        try {
            String registrationId = UmengRegistrar.getRegistrationId(this.activity);
            // Without a push registration id there is nothing to bind
            if (registrationId != null) {
                // Only the username passes through ApiHelper.encodeParam. The API key and the
                // registration id are appended as given.
                httpURLConnection = (HttpURLConnection) new URL(ApiHelper.rewrite("https://travel.example/notifications/android/deviceadd/?version=1.4.1&platform=android") + String.format("&api_key=%s&username=%s&token=%s", this.apiKey, ApiHelper.encodeParam(this.username), registrationId)).openConnection();
                int responseCode = httpURLConnection.getResponseCode();
                // Any status other than 200 jumps to the catch block, so enable_push is left
                // unchanged.
                if (responseCode != 200) {
                    throw new Exception("bind device result in " + responseCode);
                }
                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                this.preferences.edit().putBoolean("enable_push", true).apply();
            }
            return null;
        } catch (Exception e) {
            IxrariaApp.reportError(this, e);
            return null;
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }
}
