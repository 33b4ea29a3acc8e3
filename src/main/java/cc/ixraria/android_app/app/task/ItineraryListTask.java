/*
 * Loads the itinerary list off the UI thread, trying memory first, then the disk cache, then the
 * server. A fresh server copy replaces the cache files and clears the "description" preferences.
 * The entry point is execute(): onPreExecute short-circuits to the in-memory list, doInBackground
 * goes through fetchItineraryList, and onPostExecute hands the result to onListLoaded. Callers set
 * forceRefresh before execute and can read error afterwards.
 */
package cc.ixraria.android_app.app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.ItineraryList;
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
import java.util.ArrayList;

/**
 * Fills IxrariaApp.cachedItineraries from memory, else the disk cache, else the API. A load
 * without error also requests a calendar sync.
 */
public class ItineraryListTask extends AsyncTask<Void, Void, ItineraryList> {
    /**
     * The itinerary cache directory from CacheDirs. The server path deletes its plain files before
     * a new list is saved there.
     */
    File directory;
    /**
     * Set only when the server path throws. It stays null on the memory and disk paths, which
     * still lets onListLoaded request a sync.
     */
    public Exception error = null;
    /**
     * When true, both the in-memory list and the disk cache are skipped, and the server is always
     * asked.
     */
    public boolean forceRefresh = false;
    String apiKey;
    SharedPreferences preferences;
    String username;

    @Override
    protected ItineraryList doInBackground(Void... params) {
        return fetchItineraryList(params);
    }

    @Override
    protected void onPostExecute(ItineraryList itineraryList) {
        onListLoaded(itineraryList);
    }

    public ItineraryListTask(Context context, String username, String apiKey) {
        directory = CacheDirs.getItineraryDir(context);
        this.username = username;
        this.apiKey = apiKey;
        // The same "description" preferences that a successful server load clears.
        preferences = context.getSharedPreferences("description", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPreExecute() {
        // forceRefresh must be set before execute(). If a list is already in memory, the task is
        // cancelled before doInBackground and that list goes straight to onPostExecute.
        if (!forceRefresh && IxrariaApp.cachedItineraries != null) {
            cancel(true);
            onPostExecute(IxrariaApp.cachedItineraries);
        }
    }

    /**
     * Returns null if there is no meta file or if any listed file fails to read. A partly read
     * list is never returned.
     */
    public static ItineraryList loadFromDisk() {
        // Uses the application instance rather than a task's context, so this can be called
        // without a task.
        File itineraryDir = CacheDirs.getItineraryDir(IxrariaApp.instance);
        File file = new File(itineraryDir, "meta");
        if (file.exists()) {
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                // The meta file holds the list's metadata, including objectFileNames, which names
                // the files to read next.
                ItineraryList.Meta meta = JsonTypedObject.fromJson(CharStreams.toString(fileReader), ItineraryList.Meta.class);
                ItineraryList itineraryList = new ItineraryList();
                itineraryList.meta = meta;
                ArrayList<Itinerary> itineraries = new ArrayList<Itinerary>();
                // Each itinerary is stored in its own file, listed in the meta file
                for (String fileName : itineraryList.meta.objectFileNames) {
                    // The first pass closes the meta reader, and later passes close the previous
                    // itinerary's reader. At most one file is open at a time, and the finally
                    // block closes the last one.
                    Closeables.closeQuietly(fileReader);
                    fileReader = new FileReader(new File(itineraryDir, fileName));
                    itineraries.add(JsonTypedObject.fromJson(CharStreams.toString(fileReader), Itinerary.class));
                }
                // With an empty objectFileNames, an empty but non-null list is returned.
                itineraryList.objects = itineraries.toArray(new Itinerary[itineraries.size()]);
                return itineraryList;
            } catch (Exception e) {
                // Reported and swallowed. The method then falls through to return null, and
                // fetchItineraryList goes on to the server.
                IxrariaApp.reportError("loadFromDisk", e);
            } finally {
                Closeables.closeQuietly(fileReader);
            }
        }
        return null;
    }

    protected ItineraryList fetchItineraryList(Void[] params) {
        HttpURLConnection httpURLConnection = null;
        ItineraryList itineraryList;
        // Only reached when memory held nothing. A readable disk copy is returned without
        // contacting the server.
        if (!this.forceRefresh) {
            itineraryList = loadFromDisk();
            if (itineraryList != null) {
                return itineraryList;
            }
        }
        try {
            // The api_key is appended as it is, while the username is URL-encoded. rewrite changes
            // only the scheme and host, so adding the query after it gives the same result.
            httpURLConnection = (HttpURLConnection) new URL(ApiHelper.rewrite("https://travel.example/trip/api/trip_api/itinerary/?version=1.4.1&platform=android") + String.format("&api_key=%s&username=%s", this.apiKey, ApiHelper.encodeParam(this.username))).openConnection();
            // Any status of 400 or above becomes an exception, so it takes the same path as a
            // network failure and sets error.
            if (httpURLConnection.getResponseCode() >= 400) {
                throw new RuntimeException("http status " + httpURLConnection.getResponseCode());
            }
            // The response is read before the cache directory is emptied, so a failed request or
            // read leaves the old files in place.
            String response = CharStreams.toString(new InputStreamReader(httpURLConnection.getInputStream()));
            if (this.directory.exists()) {
                // Only plain files are removed; subdirectories stay.
                for (File file : this.directory.listFiles()) {
                    if (file.isFile()) {
                        // Deleted before the new files are written, so files of itineraries no
                        // longer in the list do not stay behind.
                        file.delete();
                    }
                }
            }
            // Creates the directory if it was missing; does nothing when it already exists.
            this.directory.mkdirs();
            // If parsing fails at this point, the cache files are already gone and the task
            // returns null.
            itineraryList = JsonTypedObject.fromJson(response, ItineraryList.class);
            itineraryList.sortAndUpdateFileNames();
            IxrariaApp.instance.saveItineraries(itineraryList);
            // Drops every per-itinerary flag that ItineraryFetchTask wrote to the "description"
            // preferences.
            this.preferences.edit().clear().apply();
            return itineraryList;
        } catch (Exception e) {
            // Every failure, from connecting through parsing to saving, ends here with a null
            // result and error set.
            IxrariaApp.reportError(this, e);
            this.error = e;
            return null;
        } finally {
            if (httpURLConnection != null) {
                // Runs on success and failure alike, whenever a connection was opened.
                httpURLConnection.disconnect();
            }
        }
    }

    protected void onListLoaded(ItineraryList itineraryList) {
        // A failed fetch keeps the list already in memory: the screens still show its rows.
        if (itineraryList != null)
            IxrariaApp.cachedItineraries = itineraryList;
        if (this.error == null) {
            // Reached after any load without error, including when the memory or disk copy was
            // used.
            IxrariaApp.instance.requestCalendarSync(new Bundle());
        }
    }
}
