/*
 * Sends a locally stored nickname to the server as a PUT of a one-field JSON body to the profile's
 * resource URI, then saves the nickname the server returns under "screen_name". It runs on its own
 * thread, started by UserProfileTask.saveProfile, and reads that task's username, apiKey and
 * preferences; it also stores its connection in the task's connection field, which fetchProfile
 * has already disconnected by then.
 */
package cc.ixraria.android_app.app.task;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.google.common.io.CharStreams;

import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

// Pushes the locally stored nickname to the server when the fetched profile has none
class NicknameUpdater implements Runnable {
    final UserProfileTask task;
    final UserProfile profile;
    final String nickname;

    NicknameUpdater(UserProfileTask _task, UserProfile _profile, String _nickname) {
        task = _task;
        profile = _profile;
        nickname = _nickname;
    }
    @Override
    public void run() {
        try {
            URL url = new URL(ApiHelper.buildUrl(profile.resource_uri)
                              + String.format("&api_key=%s&username=%s", task.apiKey, ApiHelper.encodeParam(task.username)));
            task.connection = (HttpURLConnection)url.openConnection();
            task.connection.setRequestProperty("Content-Type", "application/json");
            task.connection.setRequestMethod("PUT");
            task.connection.setDoOutput(true);

            OutputStreamWriter writer = new OutputStreamWriter(task.connection.getOutputStream());
            // JSONObject.quote escapes the nickname and adds the surrounding quotes, so any
            // characters still yield valid JSON.
            writer.write(String.format("{\"nickname\":%s}", JSONObject.quote(nickname)));
            writer.close();

            int status = task.connection.getResponseCode();
            // Any status other than 200 ends in the catch, which reports the error and leaves
            // "screen_name" unchanged.
            if (status != 200)
                throw new RuntimeException("http status " + status);
            String json = CharStreams.toString(new InputStreamReader(task.connection.getInputStream()));
            UserProfile newProfile = JsonTypedObject.fromJson(json, UserProfile.class);
            task.preferences.edit().putString("screen_name", newProfile.nickname).apply();
        } catch(Exception ex) {
            IxrariaApp.reportError(this, ex);
        } finally {
            if(task.connection != null)
                task.connection.disconnect();
        }
    }
}
