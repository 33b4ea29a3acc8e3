/*
 * A WeatherTask built with force set, so fetchWeather skips the cache and downloads. It then
 * passes the fresh result to the callback task's refreshIfStale instead of its own.
 */
package cc.ixraria.android_app.app.task;

import cc.ixraria.android_app.app.json.DailyWeather;

class WeatherRefreshTask extends WeatherTask {
    final WeatherTask parent;
    final WeatherTask callback;
    WeatherRefreshTask(WeatherTask _parent, int id, boolean force, WeatherTask _callback) {
        super(id, force);
        parent = _parent;
        callback = _callback;
    }

    @Override
    protected DailyWeather doInBackground(Void... args) {
        return super.fetchWeather(args);
    }

    @Override
    protected void onPostExecute(DailyWeather result) {
        refreshIfStale(result);
    }

    @Override
    protected void refreshIfStale(DailyWeather result) {
        // This task's own stale flag is never set, since a forced fetch never reads the cache.
        callback.refreshIfStale(result);
    }
}
