/*
 * Comparator that sorts daily weather entries by date, earliest first.
 */
package cc.ixraria.android_app.app.json;

import java.util.Comparator;

class WeatherDateComparator implements Comparator {
    final DailyWeather weather;

    WeatherDateComparator(DailyWeather weather) {
        this.weather = weather;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareWeatherDates((DailyWeather.Weather) lhs, (DailyWeather.Weather) rhs);
    }

    public int compareWeatherDates(DailyWeather.Weather lhs, DailyWeather.Weather rhs) {
        // Delegates to the date's natural ordering; entries with equal dates compare as 0 and keep
        // no defined relative order from this comparator.
        return lhs.date.compareTo(rhs.date);
    }
}
