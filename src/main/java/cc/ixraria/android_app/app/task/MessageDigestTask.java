/*
 * Fetches the server's message digest for one user on a background thread, then compares its total
 * against counts kept in SharedPreferences on the main thread. doInBackground returns the parsed
 * digest, or null on any failure, and onPostExecute passes it to updateMessageCounts, which
 * records the counts and calls the subclass's onNewMessages when the total has grown.
 */
package cc.ixraria.android_app.app.task;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.MessageDigest;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.google.common.io.CharStreams;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class MessageDigestTask extends AsyncTask<Void, Void, MessageDigest> {
    SharedPreferences preferences;
    String username;
    String apiKey;

    public MessageDigestTask(SharedPreferences prefs, String _username, String _apiKey) {
        super();
        preferences = prefs;
        username = _username;
        apiKey = _apiKey;
    }

    protected MessageDigest fetchDigest(Void... args) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ApiHelper.rewrite("https://ixraria.cc/trip/mobile_itinerary_message_digest/?version=1.4.1&platform=android"
                              + String.format("&username=%s&api_key=%s", ApiHelper.encodeParam(this.username),
                                              ApiHelper.encodeParam(this.apiKey))));
            connection = (HttpURLConnection)url.openConnection();
            // There is no status check here because HttpURLConnection's getInputStream throws for
            // error statuses, and the catch turns that into a null result.
            String json = CharStreams.toString(new InputStreamReader(connection.getInputStream()));
            return JsonTypedObject.fromJson(json, MessageDigest.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if(connection != null)
                connection.disconnect();
        }
    }

    protected abstract void onNewMessages(int count);

    /**
     * A null result changes nothing. Example: with a stored old count of 5, a digest total of 8
     * stores newMessageCount 8 and reports 3; oldMessageCount is not changed here, so a later
     * total of 9 reports 4.
     */
    protected void updateMessageCounts(MessageDigest result) {
        if(result == null)
            return;

        int oldCount = preferences.getInt("oldMessageCount", -1);
        // On the first run both counts are seeded with the current total and no callback fires, so
        // existing messages are not reported as new.
        if(oldCount == -1)
            preferences.edit()
                .putInt("oldMessageCount", result.total)
                .putInt("newMessageCount", result.total)
                .apply();
        if(oldCount != -1 && oldCount < result.total) {
            preferences.edit().putInt("newMessageCount", result.total).apply();
            onNewMessages(result.total - oldCount);
        }
    }

    @Override
    protected MessageDigest doInBackground(Void... args) {
        return fetchDigest(args);
    }
    @Override
    protected void onPostExecute(MessageDigest result) {
        updateMessageCounts(result);
    }
}
