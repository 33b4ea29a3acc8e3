/*
 * Shows weather for a city given by the required city_name and city_id extras, styled with a
 * full-bleed header under a transparent or translucent status bar. WeatherAdapter renders each
 * day's entry as a row with a relative day label, a temperature range and an icon.
 * interpolateByHour turns a low and a high into an estimate for the current hour in GMT+8. Loading
 * runs through a WeatherLoadTask started at the end of onCreate.
 */
package cc.ixraria.android_app.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.DailyWeather;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ItineraryWeatherActivity extends SuperActivity {

    @RequiredExtra
    String city_name;
    @RequiredExtra
    int city_id;

    @InjectView
    TextView temp_current;
    @InjectView
    TextView temp_forecast;
    @InjectView
    TextView air_condition;
    @InjectView
    ListView list;
    @InjectView
    TextView city;
    @InjectView
    TextView weather_description;
    @InjectView
    ImageView weather_icon;
    @InjectView
    View image_frame;

    @InjectView
    View status_bar;

    @InjectView
    LinearLayout toolbar_container;

    @InjectView
    Toolbar toolbar;

    // Weight per hour of day, scaled to 14, used to interpolate between low and high temperature
    float[] hourlyWeights = { 0, 0, 0, 0, 0, 0, 0, 1, 2, 5, 8, 11, 14, 14, 14, 14, 13, 11, 9, 7, 5, 3, 1, 0 };

    /**
     * The header frame grows by the status bar height, the spacer view takes exactly that height
     * and the toolbar moves down by it. If the dimen resource is missing, the height stays 0 and
     * nothing shifts.
     */
    void applyStatusBarInset() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        image_frame.getLayoutParams().height += statusBarHeight;
        status_bar.getLayoutParams().height = statusBarHeight;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbar_container.getLayoutParams();
        params.topMargin += statusBarHeight;
    }

    SimpleDateFormat dateFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_weather);

        ViewInjector.injectActivity(this);

        setupToolbar(toolbar);

        // Dates are formatted in GMT+8, so "today" means the GMT+8 calendar day regardless of the
        // device zone.
        dateFormat = new SimpleDateFormat(getString(R.string.short_date_format));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        // API 21+ draws under a transparent status bar, API 19 and 20 use the translucent flag,
        // and older devices keep the normal bar with no inset.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            applyStatusBarInset();
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            applyStatusBarInset();
        }

        city.setText(city_name);
        // Runs a WeatherLoadTask with the city id and false.
        new WeatherLoadTask(this, city_id, false).execute();
    }

    class WeatherAdapter extends BaseAdapter {
        DailyWeather.Weather[] weathers;

        WeatherAdapter(DailyWeather.Weather[] weathers) {
            this.weathers = weathers;
        }

        @Override
        public int getCount() {
            return weathers.length;
        }

        public DailyWeather.Weather getWeather(int position) {
            return weathers[position];
        }

        @Override
        public Object getItem(int position) {
            return getWeather(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows reuse their view and the holder stored in its tag.
            if (view == null) {
                view = ViewInjector.inflateView(ItineraryWeatherActivity.this, parent,
                        R.layout.activity_itinerary_weather_item, new WeatherViewHolder());
            }

            WeatherViewHolder holder = (WeatherViewHolder) view.getTag();

            DailyWeather.Weather weather = getWeather(position);
            String weatherDay = dateFormat.format(weather.date);
            long currentTime = new Date().getTime();
            // The day is matched by comparing formatted strings against now, now + 86,400,000 ms
            // and now + 172,800,000 ms, giving today, tomorrow and the day after. Any other date
            // keeps its formatted string.
            if (weatherDay.equals(dateFormat.format(new Date(currentTime)))) {
                weatherDay = getString(R.string.today);
            } else if (weatherDay.equals(dateFormat.format(new Date(currentTime + 86400000L)))) {
                weatherDay = getString(R.string.tomorrow);
            } else if (weatherDay.equals(dateFormat.format(new Date(currentTime + 86400000L + 86400000L)))) {
                weatherDay = getString(R.string.after_tomorrow);
            } else {
                weatherDay = dateFormat.format(weather.date);
            }
            holder.weather_date.setText(weatherDay);
            holder.weather_high_low.setText(
                    getString(R.string.weather_temperature_range, weather.temp[1], weather.temp[0]));
            // Weather codes start at 1, so code 1 maps to index 0 of the icon array.
            holder.weather_pic.setImageResource(ApiHelper.weatherIcons[weather.weather - 1]);

            return view;
        }
    }

    static class WeatherViewHolder {
        @InjectView
        TextView weather_date;
        @InjectView
        TextView weather_high_low;
        @InjectView
        ImageView weather_pic;
    }

    int interpolateByHour(int min, int max) {
        Calendar current = Calendar.getInstance();
        current.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        current.setTime(new Date());
        int hour = current.get(Calendar.HOUR_OF_DAY);
        // Adding 0.5 before the int cast rounds to the nearest degree. For example, at hour 12
        // (weight 14), min 20 and max 30 give 30.5, which becomes 30.
        return (int) (min + hourlyWeights[hour] / 14f * (max - min) + 0.5f);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }
}
