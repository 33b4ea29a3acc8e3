/*
 * Checks how name-to-count maps and date-keyed maps become ordered arrays when JsonTypedObject
 * parses statistics and weather.
 */
package cc.ixraria.android_app.app.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonSortingTest {
    @Test
    public void statisticsListsAreSortedLargestFirstButTrainLinesKeepTheirOrder() throws Exception {
        // airport_count_new becomes an array sorted largest count first: SHA 5, CAN 3, PEK 2.
        // Station counts are sorted the same way, but train_lines_new keeps G1 first even though
        // G2 has 9.
        UserStatistics.Status status = JsonTypedObject.fromJson("{'train_rank':1,'flight_rank':2,'hotel_rank':3,'flighttrip_count':4,"
                + "'flight_distance':'5','flight_time':'6','hotelstay_count':7,'hotel_count':'8','hotel_days':'9','max_stay':'10',"
                + "'train_count':'11','train_time':'12','airport_count_new':{'PEK':2,'SHA':5,'CAN':3},'carriers_new':{'CA':1},"
                + "'hotel_cities':{},'station_count_new':{'北京南':1,'上海虹桥':4},'train_lines_new':{'G1':1,'G2':9}}", UserStatistics.Status.class);
        assertEquals("SHA", status.airport_count_new[0].name);
        assertEquals("CAN", status.airport_count_new[1].name);
        assertEquals("PEK", status.airport_count_new[2].name);
        assertEquals("上海虹桥", status.station_count_new[0].name);
        assertEquals("G1", status.train_lines_new[0].name);
    }

    @Test
    public void weatherDaysComeFromTheKeysInDateOrder() throws Exception {
        // The keys arrive with 12/21 first, yet the array comes out in date order, one entry per
        // key.
        DailyWeather weather = JsonTypedObject.fromJson("{"
                + "'2026/12/21':[{'weather':2,'temp':[1,8],'wind':'北风','windlevel':'3级','weather_string':['多云','多云']}],"
                + "'2026/12/20':[{'weather':1,'temp':[0,6],'wind':'北风','windlevel':'2级','weather_string':['晴','雨']}]}", DailyWeather.class);
        assertEquals(2, weather.weather.length);
        // weatherText joins two different weather_string values with 转, and gives just one when
        // both are the same.
        assertEquals("晴转雨", weather.weather[0].weatherText());
        assertEquals("多云", weather.weather[1].weatherText());
        // Consecutive days are exactly 24 hours apart.
        assertEquals(24L * 3600 * 1000, weather.weather[1].date.getTime() - weather.weather[0].date.getTime());
    }
}
