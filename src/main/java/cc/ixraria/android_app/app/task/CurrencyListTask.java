package cc.ixraria.android_app.app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.json.CurrencyList;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.CacheDirs;

import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Seeds its result from the disk cache or the bundled list, read while it is being built and
 * handed to onPostExecute when the task is executed; the network fetch only refreshes the cache.
 */
public class CurrencyListTask extends AsyncTask<Void, Void, CurrencyList> {
    public File cacheFile;
    CurrencyList seed;

    public CurrencyListTask(Context context) {
        super();

        cacheFile = CacheDirs.getCurrencyDir(context);
        try {
            FileReader reader = new FileReader(cacheFile);
            // Kept for onPreExecute, which hands it to onPostExecute before any fetch: a
            // subclass's own fields are not set yet while this constructor runs.
            seed = JsonTypedObject.fromJson(CharStreams.toString(reader), CurrencyList.class);
            reader.close();
            // A cache written within the last 24 hours cancels the task, so no fetch
            // is wanted.
            if(cacheFile.lastModified() > (new Date().getTime() - DateUtils.DAY_IN_MILLIS))
                cancel(true);
        } catch(Exception e) {
            try {
                // With no readable cache, the bundled list is delivered and the task stays
                // uncancelled, so a fetch follows.
                InputStreamReader in = new InputStreamReader(context.getAssets().open("defaultCurrencyList.json"));
                seed = JsonTypedObject.fromJson(CharStreams.toString(in), CurrencyList.class);
                in.close();
            } catch(Exception inner) {
                // If neither source can be read, the constructor fails.
                throw new RuntimeException(inner);
            }
        }
    }

    protected CurrencyList fetchCurrencyList(Void... args) {
        HttpURLConnection connection = null;
        try {
            long now = new Date().getTime();
            URL url = new URL(ApiHelper.rewrite("https://ixraria.cc/currency/api/v1/current/"));
            connection = (HttpURLConnection)url.openConnection();
            // Only 4xx and 5xx statuses count as failure here.
            if(connection.getResponseCode() >= 400)
                throw new RuntimeException("http status " + connection.getResponseCode());
            CurrencyList cl = JsonTypedObject.fromJson(CharStreams.toString(new InputStreamReader(connection.getInputStream())), CurrencyList.class);
            // Stamped with the time taken before the request was sent.
            cl.last_update_time = now;
            FileWriter out = new FileWriter(cacheFile);
            // Writes the parsed list back out, so the cache holds the form fromJson reads.
            out.write(cl.toString());
            out.close();
            return cl;
        } catch(Exception ex) {
            IxrariaApp.reportError(this, ex);
            return null;
        } finally {
            if(connection != null)
                connection.disconnect();
        }
    }

    /**
     * Runs on execute(), even for a task the constructor cancelled.
     */
    @Override
    protected void onPreExecute() {
        onPostExecute(seed);
    }

    @Override
    protected CurrencyList doInBackground(Void... args) {
        return fetchCurrencyList(args);
    }
}
