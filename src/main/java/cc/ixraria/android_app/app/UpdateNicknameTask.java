/*
 * Sends a new nickname to the server in the background and shows the returned profile in
 * UserCenterActivity. The profile URI comes from the user_uri preference or, when that is missing,
 * from a GET of the user's profile list; a JSON PUT then writes the nickname. Any failure is
 * reported and yields null, and completion updates the avatar, nickname view and screen_name
 * preference.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.UserProfile;
import cc.ixraria.android_app.app.json.UserProfileList;
import cc.ixraria.android_app.app.util.ApiHelper;

import org.json.JSONObject;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

class UpdateNicknameTask extends SuperActivity.ProgressTask<UserProfile> {

    final NicknameDialogListener outer;
    final String nickname;
    /**
     * Kept as a field so the finally block can disconnect the connection that was opened last.
     */
    HttpURLConnection connection = null;

    UpdateNicknameTask(NicknameDialogListener outer, String nickname) {
        // Qualified superclass constructor call: ProgressTask is an inner class of SuperActivity,
        // so it needs the enclosing activity instance.
        outer.activity.super();
        this.outer = outer;
        this.nickname = nickname;
    }

    @Override
    protected UserProfile doInBackground(Void... params) {
        try {
            String userUri = outer.activity.preferences.getString("user_uri", null);
            // Without a stored URI, the first object's resource_uri from the user's profile list
            // is used; it is not saved back, so every such run makes this extra request.
            if (userUri == null) {
                connection = (HttpURLConnection) new URL(ApiHelper.rewrite("https://travel.example/useraccount/api/useraccount_api/userprofile/?version=1.4.1&platform=android")
                        + String.format("&api_key=%s&username=%s",
                                outer.activity.apiKey, ApiHelper.encodeParam(outer.activity.username))).openConnection();
                // Any status but 200 throws, and an empty list throws on objects[0]; both end in
                // the catch with a null result.
                if (connection.getResponseCode() == 200) {
                    userUri = JsonTypedObject.fromJson(
                            com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream())),
                            UserProfileList.class).objects[0].resource_uri;
                    // The lookup connection is closed here because the field is reassigned below
                    // and the finally block closes only the last one.
                    connection.disconnect();
                } else {
                    throw new RuntimeException("http status" + connection.getResponseCode());
                }
            }

            // The credentials are appended with '&' after the URL built from the resource URI, the
            // same way as in the lookup URL.
            connection = (HttpURLConnection) new URL(ApiHelper.buildUrl(userUri)
                    + String.format("&api_key=%s&username=%s", outer.activity.apiKey, ApiHelper.encodeParam(outer.activity.username))).openConnection();
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("PUT");
            // Output must be enabled before getOutputStream can be used for the PUT body.
            connection.setDoOutput(true);
            OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());

            // the nickname is quoted and escaped as a JSON string
            writer.write(String.format("{\"nickname\":%s}", JSONObject.quote(nickname)));
            // Closing the writer flushes the JSON body before the response code is requested.
            writer.close();
            int status = connection.getResponseCode();
            // Only 200 counts as success; the body is parsed as a single UserProfile.
            if (status == 200) {
                String result = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream()));
                return JsonTypedObject.fromJson(result, UserProfile.class);
            } else {
                throw new RuntimeException("http status " + status);
            }
        } catch (Exception e) {
            // Every exception, including the RuntimeExceptions thrown above, is reported and
            // turned into a null result.
            IxrariaApp.reportError(this, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(UserProfile profile) {
        applyProfile(profile);
    }

    protected void applyProfile(UserProfile profile) {
        // The base onPostExecute runs first, also for a null profile.
        super.onPostExecute(profile);
        if (profile != null) {
            if (profile.avatar != null) {
                IxrariaApp.instance.loadImage(profile.avatar, outer.activity.usericon, R.drawable.portrait_statistics);
            }
            // Only a non-null returned nickname is shown and stored as screen_name.
            if (profile.nickname != null) {
                outer.activity.nickname.setText(profile.nickname);
                outer.activity.preferences.edit().putString("screen_name",
                        profile.nickname).apply();
            }
        }
    }
}
