/*
 * Downloads the current user's profile on a background thread and copies its fields into
 * SharedPreferences on the main thread. fetchProfile returns the first profile in the server's
 * list, or null after reporting any failure; onPostExecute passes it to saveProfile, which skips
 * null. When the server profile has no nickname but one is stored locally, saveProfile starts a
 * NicknameUpdater thread that reuses this task's credentials, preferences and connection field.
 */
package cc.ixraria.android_app.app.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.json.UserProfileList;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class UserProfileTask extends AsyncTask<Void, Void, UserProfile> {
    /**
     * This field is package-visible and shared, because NicknameUpdater assigns its own connection
     * here.
     */
    HttpURLConnection connection = null;
    String username;
    String apiKey;
    SharedPreferences preferences;

    public UserProfileTask(String username, String apiKey, SharedPreferences prefs) {
        super();
        this.username = username;
        this.apiKey = apiKey;
        this.preferences = prefs;
    }

    protected UserProfile fetchProfile(Void... args) {
        try {
            URL url = new URL(ApiHelper.rewrite("https://ixraria.cc/useraccount/api/useraccount_api/userprofile/?version=1.4.1&platform=android")
                              + String.format("&username=%s&api_key=%s", ApiHelper.encodeParam(this.username), ApiHelper.encodeParam(this.apiKey)));
            connection = (HttpURLConnection)url.openConnection();
            int status = connection.getResponseCode();
            if (status != 200)
                throw new RuntimeException("http status " + status);
            String json = CharStreams.toString(new InputStreamReader(connection.getInputStream()));
            UserProfileList profileList = JsonTypedObject.fromJson(json, UserProfileList.class);
            // An empty objects array throws here and, like a failed request, ends as a reported
            // error and a null result.
            return profileList.objects[0];
        } catch (Exception ex) {
            IxrariaApp.reportError(this, ex);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected UserProfile doInBackground(Void... args) {
        return fetchProfile(args);
    }

    @Override
    protected void onPostExecute(UserProfile result) {
        saveProfile(result);
    }

    protected void saveProfile(UserProfile profile) {
        if(profile == null)
            return;

        // The inner logic is like: normally we use the server stored
        // nickname, but in case there's some data loss then we need to
        // restore from local store.
        if(profile.avatar != null)
            preferences.edit().putString("avatar", profile.avatar).apply();
        if(profile.nickname != null)
            preferences.edit().putString("screen_name", profile.nickname).apply();
        else {
            // If there is no nickname on either side, nothing is written and no update is started.
            String locnick = preferences.getString("screen_name", null);
            if(locnick != null)
                new Thread(new NicknameUpdater(this, profile, locnick)).start();
        }

        // These fields are written for every non-null profile, after the nickname branch. The
        // notify times use integer division by 60, so 1800 is stored as 30 and 90 as 1.
        preferences.edit()
                   .putString("user_uri", profile.resource_uri)
                   .putInt("remainder_flight", profile.flight_notify_time/60)
                   .putInt("remainder_train", profile.train_notify_time/60)
                   .putString("forward_addr", profile.forward_addr)
                   .putInt("userinfo_ver", 1)
                   .apply();
    }
}
