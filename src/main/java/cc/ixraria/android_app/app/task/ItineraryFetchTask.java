/*
 * Loads one itinerary by id, trying the in-memory list IxrariaApp.cachedItineraries first, then
 * its JSON cache file, and otherwise the trip API. The constructor does both cache lookups. On a
 * hit it keeps the result and cancels the task, and onPreExecute passes that result to
 * onPostExecute. A downloaded itinerary goes into the in-memory list and to
 * IxrariaApp.instance.saveItinerary. onItineraryLoaded shows a toast on error; otherwise it marks
 * the itinerary in the "description" preferences and refreshes its widget. forceRefresh skips both
 * caches.
 */
package cc.ixraria.android_app.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.MainWidget;
import cc.ixraria.android_app.app.R;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.CacheDirs;

import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ItineraryFetchTask extends AsyncTask<Void, Void, Itinerary> {
    String apiKey;
    public Exception error = null;
    protected boolean forceRefresh = false;
    /**
     * This is true only after a download in fetchItinerary has succeeded. Cache hits leave it
     * false.
     */
    protected boolean loaded = false;
    String username;
    SharedPreferences preferences;
    public File cacheFile;
    public String path;
    /**
     * Non-null when the constructor found the itinerary in memory or in the cache file.
     * onPreExecute delivers it.
     */
    Itinerary cachedItinerary;

    public ItineraryFetchTask(Context context, String username, String apiKey, String itineraryId, boolean forceRefresh) {
        this.apiKey = apiKey;
        this.username = username;
        this.forceRefresh = forceRefresh;
        preferences = context.getSharedPreferences("description", Context.MODE_PRIVATE);
        cacheFile = new File(CacheDirs.getItineraryDir(context), itineraryId);
        // itineraryId must be a decimal integer string; otherwise Integer.valueOf throws out of
        // the constructor. For "42" the path is /trip/api/trip_api/itinerary/42/.
        path = String.format("/trip/api/trip_api/itinerary/%d/", Integer.valueOf(itineraryId));
        int id = Integer.valueOf(itineraryId).intValue();
        // Unless a refresh is forced, answer from memory or the cache file and skip the download
        if (!forceRefresh && IxrariaApp.cachedItineraries != null) {
            cachedItinerary = IxrariaApp.cachedItineraries.findItinerary(id);
            if (cachedItinerary != null) {
                // A cache hit is handed to onPostExecute by onPreExecute, once the subclass is
                // built. cancel(true) makes execute() skip doInBackground and the later
                // onPostExecute.
                cancel(true);
                return;
            }
        }
        // Reached when the in-memory list is not loaded or has no entry with this id.
        if (!forceRefresh && cacheFile.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(this.cacheFile);
                cachedItinerary = JsonTypedObject.fromJson(CharStreams.toString(reader), Itinerary.class);
                if (cachedItinerary != null) {
                    cancel(true);
                }
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                // An unreadable or unparsable file is deleted, so the next task built for this id
                // skips it instead of failing again.
                cacheFile.delete();
            } finally {
                Closeables.closeQuietly(reader);
            }
        }
    }

    protected Itinerary fetchItinerary(Void[] params) {
        HttpURLConnection connection = null;
        try {
            // Only the username passes through ApiHelper.encodeParam. The API key is appended as
            // given.
            connection = (HttpURLConnection) new URL(ApiHelper.buildUrl(this.path) + String.format("&api_key=%s&username=%s", this.apiKey, ApiHelper.encodeParam(this.username))).openConnection();
            if (connection.getResponseCode() >= 400) {
                throw new RuntimeException("http status " + connection.getResponseCode());
            }
            Itinerary itinerary = JsonTypedObject.fromJson(CharStreams.toString(new InputStreamReader(connection.getInputStream())), Itinerary.class);
            // The fetched copy replaces the entry with the same id in the in-memory list, when that
            // is loaded, and is also saved to disk.
            if (IxrariaApp.cachedItineraries != null)
                IxrariaApp.cachedItineraries.edit().deleteId(itinerary.id).saveItinerary(itinerary).commit();
            IxrariaApp.instance.saveItinerary(itinerary);
            this.loaded = true;
            return itinerary;
        } catch (Exception e) {
            IxrariaApp.reportError(this, e);
            // onItineraryLoaded checks this field rather than the returned null.
            this.error = e;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    protected void onItineraryLoaded(Itinerary itinerary) {
        // The error check must come first, because a failed fetch passes null and
        // itinerary.resource_uri below would throw.
        if (error != null) {
            Toast.makeText(IxrariaApp.instance, R.string.load_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sets a flag keyed by resource_uri in the "description" preferences. ItineraryListTask
        // clears all of these flags after a full list refresh.
        this.preferences.edit().putBoolean(itinerary.resource_uri, true).apply();
        MainWidget.updateWidgetForItinerary(itinerary.id);
    }

    @Override
    protected void onPreExecute() {
        // This runs on the UI thread inside execute(), so a cache hit is delivered before
        // execute() returns.
        if (cachedItinerary != null) {
            onPostExecute(cachedItinerary);
        }
    }

    @Override
    protected Itinerary doInBackground(Void... params) {
        return fetchItinerary(params);
    }

    @Override
    protected void onPostExecute(Itinerary itinerary) {
        onItineraryLoaded(itinerary);
    }
}
