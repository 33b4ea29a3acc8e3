/*
 * Loads one city's daily weather on a background thread, preferring a per-city cache file and
 * otherwise downloading the data and rewriting that file. A cache older than an hour is still
 * returned but marks the task stale, and onPostExecute then starts a forced WeatherRefreshTask
 * that downloads afresh. findTodayIndex locates today's entry in a loaded forecast.
 */
package cc.ixraria.android_app.app.task;

import android.os.AsyncTask;
import android.text.format.DateUtils;

import cc.ixraria.android_app.app.IxrariaApp;
import cc.ixraria.android_app.app.json.DailyWeather;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.CacheDirs;

import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class WeatherTask extends AsyncTask<Void, Void, DailyWeather> {
    private int cityId;
    private boolean forceRefresh = false;
    File cacheFile;
    /**
     * fetchWeather sets this on the background thread, and refreshIfStale reads and clears it on
     * the main thread.
     */
    private boolean needsRefresh = false;
    public WeatherTask(int _cityId, boolean force) {
        super();
        cityId = _cityId;
        forceRefresh = force;
        // There is one file per city, named by its id, in the "weather" cache directory.
        cacheFile = new File(CacheDirs.getDir(IxrariaApp.instance, "weather"), String.valueOf(cityId));
    }

    protected DailyWeather fetchWeather(Void... args) {
        HttpURLConnection connection = null;

        // Load on-disk cache if any
        if(!forceRefresh && cacheFile.exists()) {
            FileReader in = null;
            try {
                in = new FileReader(cacheFile);
                String json = CharStreams.toString(in);
                // Example: a file written 90 minutes ago is older than one hour, so its data is
                // returned now and a refresh follows.
                if(cacheFile.lastModified() < (new Date().getTime() - DateUtils.HOUR_IN_MILLIS)) {
                    needsRefresh = true;
                }
                return JsonTypedObject.fromJson(json, DailyWeather.class);
            } catch(Exception ex) {
                IxrariaApp.reportError(this, ex);
            } finally {
                if(in != null)
                    Closeables.closeQuietly(in);
            }
        }

        // Fetch from URL and refresh the on-disk cache
        try {
            String url = String.format(
                    "https://ixraria.cc/trip/destcity_weather/?id=%d&version=1.4.1&platform=android", cityId);
            connection = (HttpURLConnection)new URL(ApiHelper.rewrite(url)).openConnection();

            String json = CharStreams.toString(new InputStreamReader(connection.getInputStream()));
            // The raw response becomes the new cache, and its new modification time keeps the next
            // load from being marked stale for an hour.
            FileWriter out = new FileWriter(cacheFile);
            out.write(json);
            out.close();
            return JsonTypedObject.fromJson(json, DailyWeather.class);
        } catch(Exception ex) {
            IxrariaApp.reportError(this, ex);
            return null;
        } finally {
            if(connection != null)
                connection.disconnect();
        }
    }
    @Override
    protected DailyWeather doInBackground(Void... args) {
        return fetchWeather(args);
    }
    /**
     * Compares the day of the year in GMT+8 and ignores the year. Example: entries dated
     * yesterday, today and tomorrow give 1. With no match, the result equals the number of
     * entries.
     */
    public int findTodayIndex(DailyWeather weather) {
        Calendar today = Calendar.getInstance();
        today.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        today.setTime(new Date());
        int doy = today.get(Calendar.DAY_OF_YEAR);

        int idx = 0;
        for(DailyWeather.Weather nw:weather.weather) {
            today.setTime(nw.date);
            if(today.get(Calendar.DAY_OF_YEAR) == doy)
                break;
            ++idx;
        }
        return idx;
    }

    @Override
    protected void onPostExecute(DailyWeather result) {
        refreshIfStale(result);
    }

    protected void refreshIfStale(DailyWeather result) {
        if(needsRefresh) {
            // The flag is cleared before the refresh starts because the refresh task calls back
            // into this method, and with the flag still set it would start another refresh.
            needsRefresh = false;
            // The cache was stale: fetch a fresh copy and hand the result back to this task
            new WeatherRefreshTask(this, cityId, true, this).execute();
        }
    }
}
