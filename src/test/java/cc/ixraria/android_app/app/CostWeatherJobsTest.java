/*
 * Tests the cost page and its edit form, the currency list cache, the weather page and fragment,
 * the web page fragment and the splash screen against the local server. Every test starts with one
 * user and a Tokyo itinerary holding a 100 USD hotel stay and a 50 activity with no currency, so
 * RMB totals build on 710.50 + 50. Other costs are kept in the itinerary_cost shared prefs under
 * the itinerary id. Currency and weather data sit in cache files whose modification time the tests
 * set back to check when they expire. Helpers open screens through the host and find list rows and
 * dialog items by their text.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/** Costs and currencies, the weather forecast, and the other version's splash and pages. */
@RunWith(RobolectricTestRunner.class)
public class CostWeatherJobsTest extends JobTest {
    Store.Itinerary trip;

    @Before
    public void addTheTokyoItinerary() {
        user = server.store().createUser("li@example.com", PASSWORD);
        trip = server.store().addItinerary(user, "东京之行", city("东京"));
        // 100 USD counts as 710.50 RMB at the server's rate of 710.5 per 100.
        addTrip("hotelstay", "hotel_name", "东京帝国饭店", "checkin_date", "2025/05/01", "checkout_date", "2025/05/03",
                "total_price", 100, "currency", "USD");
        // Has no currency, so it counts as 50 RMB.
        addTrip("customactivity", "activity_name", "浅草寺", "activity_time", "2025-05-02T10:00:00", "total_price", 50);
    }

    Store.Trip addTrip(String kind, Object... keysAndValues) {
        return server.store().addTrip(user, kind, trip.resourceUri(), fields(keysAndValues));
    }

    /** Signs in from the launcher, opens the itinerary's page and its cost action. */
    ItineraryCostActivity openCosts() throws Exception {
        signIn();
        return openCostsSignedIn();
    }

    ItineraryCostActivity openCostsSignedIn() throws Exception {
        host.start(new Intent(host.app, ItineraryDetailActivity.class).putExtra("id", String.valueOf(trip.id)),
                host.top(), -1);
        // The cost page is reached through a menu item on the itinerary's detail page.
        shadowOf(host.top()).clickMenuItem(R.id.action_cost);
        host.follow();
        return (ItineraryCostActivity) host.top();
    }

    /** The list row showing this text. */
    View row(Activity activity, String text) {
        ListView list = activity.findViewById(R.id.list);
        // ListView children are only the rows laid out on screen, so a row scrolled out of view is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++)
            if (AppHost.find(list.getChildAt(i), text) != null)
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** Taps the item with this text in the dialog shown last. */
    void choose(String item) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling first lets the dialog lay out its items before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View view = AppHost.find(dialog.getWindow().getDecorView(), item);
        assertNotNull("no " + item + " in the dialog", view);
        // The text may sit in a child with no listener; climbing to the first ancestor that has
        // one taps the whole item, as a finger would.
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
        host.follow();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String otherCosts() {
        // Null when no other cost has been stored for this itinerary.
        return host.app.getSharedPreferences("itinerary_cost", 0).getString(String.valueOf(trip.id), null);
    }

    // ---- costs ----

    @Test
    public void theCostPageListsEachPriceAndTheTotalInRmb() throws Exception {
        // The currency is given as a currency-list resource URI, and the row shows it as JPY.
        addTrip("customactivity", "activity_name", "寿司", "activity_time", "2025-05-02T19:00:00",
                "total_price", 2000, "currency", "/currency/api/v1/current/5/");
        host.app.getSharedPreferences("itinerary_cost", 0).edit().putString(String.valueOf(trip.id),
                "{\"objects\":[{\"price\":10,\"note\":\"\",\"time\":0,\"title\":\"地铁卡\",\"currency\":\"EUR\"}]}").apply();

        // The total sums 710.50 + 50 + 95.00 + 77.23 = 932.73.
        ItineraryCostActivity costs = openCosts();

        assertNotNull(row(costs, "100.00 USD"));
        assertNotNull(row(costs, "50.00 CNY"));
        assertNotNull(row(costs, "2000.00 JPY"));
        assertNotNull(row(costs, "10.00 EUR"));
        // 100 USD at 710.5, 50 without a currency as RMB, 2000 JPY at 4.75, 10 EUR at 772.3 (per 100)
        assertEquals("932.73", text(costs, R.id.total_price));
    }

    @Test
    public void editingAnItemsPricePutsItOnTheServer() throws Exception {
        ItineraryCostActivity costs = openCosts();
        row(costs, "100.00 USD").performClick();
        host.follow();
        ItineraryCostDetailActivity detail = (ItineraryCostDetailActivity) host.top();
        // The price is shown with two decimals and the currency by its Chinese name.
        assertEquals("100.00", text(detail, R.id.form_price));
        assertEquals("美元", text(detail, R.id.form_currency));

        detail.form_price.setText("120");
        detail.form_currency.performClick();
        choose("欧元 (EUR)");
        shadowOf(detail).clickMenuItem(R.id.action_ok);
        host.follow();

        Store.Trip hotel = trip.trips.get("hotelstay").get(0);
        // The server keeps the price as a double and the currency as an object whose name_en is
        // EUR.
        assertEquals(120.0, hotel.fields.get("total_price"));
        assertEquals("EUR", ((Map<?, ?>) hotel.fields.get("currency")).get("name_en"));
        assertEquals(costs, host.top());
        assertNotNull(row(costs, "120.00 EUR"));
        // 120 EUR at 772.3 per 100 is 926.76, plus 50 for the activity gives 976.76.
        assertEquals("976.76", text(costs, R.id.total_price));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anUnchangedPriceIsSavedWhereTheDeviceWritesADecimalComma() throws Exception {
        ItineraryCostActivity costs = openCosts();
        row(costs, "东京帝国饭店").performClick();
        host.follow();
        shadowOf(host.top()).clickMenuItem(R.id.action_ok);
        host.follow();

        assertEquals(costs, host.top());
        assertEquals(100.0, trip.trips.get("hotelstay").get(0).fields.get("total_price"));
    }

    @Test
    public void addingAnOtherCostStoresItOnTheDevice() throws Exception {
        ItineraryCostActivity costs = openCosts();
        host.click("添加花费");
        ItineraryCostDetailActivity detail = (ItineraryCostDetailActivity) host.top();
        detail.form_title.setText("地铁卡");
        detail.form_note.setText("西瓜卡");
        detail.form_price.setText("20");
        detail.form_currency.performClick();
        choose("美元 (USD)");
        detail.form_time.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time field opens a date picker tagged datePicker; the test then calls onDateSet
        // directly instead of working the picker.
        assertNotNull(detail.getSupportFragmentManager().findFragmentByTag("datePicker"));
        // Calendar months start at 0, so MAY is the fifth month, matching "5月" below.
        detail.onDateSet(null, 2025, Calendar.MAY, 2);
        assertEquals("2025年5月2日", text(detail, R.id.form_time));
        shadowOf(detail).clickMenuItem(R.id.action_ok);
        host.follow();

        JSONObject stored = new JSONObject(otherCosts()).getJSONArray("objects").getJSONObject(0);
        assertEquals("地铁卡", stored.getString("title"));
        assertEquals("西瓜卡", stored.getString("note"));
        assertEquals("USD", stored.getString("currency"));
        assertEquals(20, stored.getDouble("price"), 0);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        // The stored time is in epoch milliseconds; read in GMT+8 it falls on the chosen day.
        assertEquals("2025-05-02", day.format(new Date(stored.getLong("time"))));
        assertNotNull(row(costs, "20.00 USD"));
        // 20 USD at 710.5 per 100 is 142.10, and 710.50 + 50 + 142.10 = 902.60.
        assertEquals("902.60", text(costs, R.id.total_price));
    }

    @Test
    public void aLongPressEditsOrDeletesAnOtherCost() throws Exception {
        host.app.getSharedPreferences("itinerary_cost", 0).edit().putString(String.valueOf(trip.id),
                "{\"objects\":[{\"price\":10,\"note\":\"\",\"time\":0,\"title\":\"地铁卡\",\"currency\":\"EUR\"},"
                        + "{\"price\":30,\"note\":\"\",\"time\":0,\"title\":\"门票\",\"currency\":\"CNY\"}]}").apply();
        ItineraryCostActivity costs = openCosts();

        row(costs, "地铁卡").performLongClick();
        choose("编辑");
        ItineraryCostDetailActivity detail = (ItineraryCostDetailActivity) host.top();
        assertEquals("欧元", text(detail, R.id.form_currency));
        detail.form_price.setText("12");
        shadowOf(detail).clickMenuItem(R.id.action_ok);
        host.follow();
        // The edited cost keeps its place as the first object.
        assertEquals(12, new JSONObject(otherCosts()).getJSONArray("objects").getJSONObject(0).getDouble("price"), 0);
        assertNotNull(row(costs, "12.00 EUR"));

        row(costs, "地铁卡").performLongClick();
        choose("删除");
        // Without the EUR cost the total is 710.50 + 50 + 30 = 790.50.
        assertEquals("790.50", text(costs, R.id.total_price));

        assertEquals(1, new JSONObject(otherCosts()).getJSONArray("objects").length());
        assertEquals("门票", new JSONObject(otherCosts()).getJSONArray("objects").getJSONObject(0).getString("title"));
        // Three rows remain: the two items and the one other cost left.
        assertEquals(3, ((ListView) costs.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void anItemsPriceIsNotDeletedByALongPress() throws Exception {
        ItineraryCostActivity costs = openCosts();
        row(costs, "100.00 USD").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A server item's long press offers edit but never delete.
        assertNull(AppHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除"));
        choose("编辑");
        assertTrue(host.top() instanceof ItineraryCostDetailActivity);
    }

    @Test
    public void aFailedPriceUpdateKeepsTheFormOpen() throws Exception {
        ItineraryCostActivity costs = openCosts();
        row(costs, "100.00 USD").performClick();
        host.follow();
        ItineraryCostDetailActivity detail = (ItineraryCostDetailActivity) host.top();
        server.store().deleteTrip(trip.trips.get("hotelstay").get(0)); // the PUT now answers 404
        detail.form_price.setText("120");
        shadowOf(detail).clickMenuItem(R.id.action_ok);
        host.follow();

        assertEquals(detail, host.top());
        // The form stays on top and a network-error toast is shown instead.
        assertEquals(host.app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    // ---- the currency list: cached a day, the bundled list without a server ----

    File currencyCache() {
        return CacheDirs.getCurrencyDir(host.app);
    }

    void writeCurrencyCache(double usdRate, long age) throws Exception {
        // Writes a one-currency list with the given USD rate, then ages it by setting the file's
        // modification time back.
        Files.write(currencyCache().toPath(), ("{\"objects\":[{\"id\":2,\"resource_uri\":\"/currency/api/v1/current/2/\","
                + "\"name_en\":\"USD\",\"name_cn\":\"美元\",\"rate_to_rmb\":" + usdRate + "}]}").getBytes(StandardCharsets.UTF_8));
        // setLastModified returns false when it fails, so a failed aging stops the test here.
        assertTrue(currencyCache().setLastModified(System.currentTimeMillis() - age));
    }

    void addUsdCost() {
        host.app.getSharedPreferences("itinerary_cost", 0).edit().putString(String.valueOf(trip.id),
                "{\"objects\":[{\"price\":100,\"note\":\"\",\"time\":0,\"title\":\"门票\",\"currency\":\"USD\"}]}").apply();
    }

    @Test
    public void aCurrencyListYoungerThanADayIsUsedWithoutAsking() throws Exception {
        addUsdCost();
        // 23 hours is still under the one-day limit.
        writeCurrencyCache(800, Duration.ofHours(23).toMillis());
        // 710.5 + 50 for the items, 100 USD at the cached 800
        assertEquals("1560.50", text(openCosts(), R.id.total_price));
    }

    @Test
    public void aCurrencyListOlderThanADayIsFetchedAgain() throws Exception {
        addUsdCost();
        // 25 hours is past the limit, so the list is fetched again: 710.50 + 50 + 710.50 =
        // 1471.00, and the cache now holds the server's 710.5.
        writeCurrencyCache(800, Duration.ofHours(25).toMillis());
        assertEquals("1471.00", text(openCosts(), R.id.total_price));
        assertTrue(new String(Files.readAllBytes(currencyCache().toPath()), StandardCharsets.UTF_8).contains("710.5"));
    }

    @Test
    public void withoutTheServerTheBundledCurrencyListIsUsed() throws Exception {
        addUsdCost();
        signIn();
        // Signing in happens first while the server still answers; only the currency request then
        // fails.
        System.setProperty("ixraria.server", "http://127.0.0.1:1");
        // the items keep the server's rates; 100 USD counts at the bundled list's 720
        assertEquals("1480.50", text(openCostsSignedIn(), R.id.total_price));
        // No list was fetched, so no cache file is written.
        assertFalse(currencyCache().exists());
    }

    // ---- weather ----

    JSONObject serverWeather(int cityId) throws Exception {
        try (InputStream in = new URL(server.url() + "/trip/destcity_weather/?id=" + cityId).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static String day(int fromToday) {
        // The same yyyy/MM/dd key the server's forecast uses, computed in GMT+8 by adding whole
        // days in milliseconds.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    ItineraryWeatherActivity openWeather(Store.City city) throws Exception {
        host.start(new Intent(host.app, ItineraryWeatherActivity.class)
                .putExtra("city_name", city.name()).putExtra("city_id", city.id()), null, -1);
        return (ItineraryWeatherActivity) host.top();
    }

    int iconOf(ImageView view) {
        // The resource id the icon's drawable was created from, compared with
        // ApiHelper.weatherIcons.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theWeatherPageShowsTodayAndTheDaysAhead() throws Exception {
        Store.City city = city("北京");
        JSONObject today = serverWeather(city.id()).getJSONArray(day(0)).getJSONObject(0);
        JSONArray temp = today.getJSONArray("temp");

        ItineraryWeatherActivity weather = openWeather(city);

        assertEquals("北京", text(weather, R.id.city));
        // The page shows low ~ high, the reverse of the temp array's [high, low] order.
        assertEquals(temp.getInt(1) + "°C ~ " + temp.getInt(0) + "°C", text(weather, R.id.temp_forecast));
        assertEquals(ApiHelper.weatherIcons[today.getInt("weather") - 1], iconOf(weather.weather_icon));
        assertTrue(text(weather, R.id.air_condition).startsWith("空气质量：" + today.getString("quality")));
        ListView days = weather.list;
        assertEquals(6, days.getAdapter().getCount()); // yesterday is left out
        assertEquals("今天", ((TextView) days.getChildAt(0).findViewById(R.id.weather_date)).getText().toString());
        assertEquals("明天", ((TextView) days.getChildAt(1).findViewById(R.id.weather_date)).getText().toString());
    }

    /** A forecast for today only, low 10 and high 24, written to the city's cache with this age. */
    File cacheWeather(Store.City city, long age) throws Exception {
        // One cache file per city, named by its id, in the weather cache directory.
        File file = new File(CacheDirs.getDir(host.app, "weather"), String.valueOf(city.id()));
        Files.write(file.toPath(), ("{\"" + day(0) + "\":[{\"weather\":1,\"temp\":[24,10],\"wind\":\"北风\","
                + "\"windlevel\":\"微风\",\"weather_string\":[\"晴\",\"晴\"]}]}").getBytes(StandardCharsets.UTF_8));
        // The modification time carries the age that the one-hour expiry is checked against.
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        return file;
    }

    @Test
    public void theCurrentTemperatureFollowsTheHourBetweenLowAndHigh() throws Exception {
        // One weight per hour of the day, out of 14. At 15:00 the weight is 14, giving 10 + 14 =
        // 24, the high; at night it is 0, giving the low of 10.
        int[] weights = {0, 0, 0, 0, 0, 0, 0, 1, 2, 5, 8, 11, 14, 14, 14, 14, 13, 11, 9, 7, 5, 3, 1, 0};
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        Store.City city = city("上海");
        cacheWeather(city, 0);

        ItineraryWeatherActivity weather = openWeather(city);

        // the span 24 - 10 is 14, so each weight step is one degree
        assertEquals((10 + weights[now.get(Calendar.HOUR_OF_DAY)]) + "°", text(weather, R.id.temp_current));
        assertEquals("晴", text(weather, R.id.weather_description));
    }

    @Test
    public void aWeatherCacheIsUsedForAnHourThenRefreshed() throws Exception {
        Store.City city = city("上海");
        File cache = cacheWeather(city, Duration.ofMinutes(59).toMillis());
        // At 59 minutes the cached 10 ~ 24 is still used.
        assertEquals("10°C ~ 24°C", text(openWeather(city), R.id.temp_forecast));

        // At 61 minutes the cache is too old and the page refreshes it from the server.
        cache.setLastModified(System.currentTimeMillis() - Duration.ofMinutes(61).toMillis());
        JSONArray temp = serverWeather(city.id()).getJSONArray(day(0)).getJSONObject(0).getJSONArray("temp");
        assertEquals(temp.getInt(1) + "°C ~ " + temp.getInt(0) + "°C", text(openWeather(city), R.id.temp_forecast));
        // The refreshed file holds a day five ahead, which the cached today-only forecast lacked.
        assertTrue(new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8)).has(day(5)));
    }

    // ---- the other version's pages ----

    FragmentActivity show(Fragment fragment) {
        // A bare FragmentActivity, set up only to host the fragment under test.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, and idling then runs the loading it
        // posted.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void theWeatherFragmentShowsTodayAndListsTheDaysAfter() throws Exception {
        Store.City city = city("东京");
        JSONArray temp = serverWeather(city.id()).getJSONArray(day(0)).getJSONObject(0).getJSONArray("temp");

        ItineraryWeatherFragment fragment = ItineraryWeatherFragment.newInstance(city.id(), city.name());
        show(fragment);

        assertTrue(fragment.weather_container.isShown());
        assertFalse(fragment.loading_weather.isShown());
        // Unlike the page, the fragment shows the high and the low in separate fields.
        assertEquals(temp.getInt(0) + "°C", fragment.temp_high.getText().toString());
        assertEquals(temp.getInt(1) + "°C", fragment.temp_low.getText().toString());
        assertEquals("", fragment.air_condition.getText().toString()); // no air quality outside China
        assertEquals(5, fragment.list.getAdapter().getCount()); // today is in the header
        assertEquals("明天", ((TextView) fragment.list.getChildAt(0).findViewById(R.id.weather_date)).getText().toString());
    }

    @Test
    public void theYidaoPageLoadsItsPageAndShares() throws Exception {
        YidaoFragment fragment = YidaoFragment.newInstance();
        FragmentActivity activity = show(fragment);

        WebView web = (WebView) fragment.getView();
        // The page URL is built from the server address set in the ixraria.server property.
        assertEquals(server.url() + "/yidao/android.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream page = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            // The served page links to webview:share, the URL the fragment's client intercepts.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("href=\"webview:share\""));
        }
        // Calls the client directly with that link, as a tap on it would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "webview:share");

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/yidao/activity.html"));
    }

    @Test
    public void theSplashLeavesForTheLauncherAfterThreeSeconds() throws Exception {
        SplashActivity splash = (SplashActivity) host.start(new Intent(host.app, SplashActivity.class), null, -1);
        assertNotNull(((ImageView) splash.findViewById(R.id.background)).getDrawable());
        host.follow();
        // Before the delay runs out the splash stays on top.
        assertEquals(splash, host.top());

        // Advancing the main looper by three seconds runs the splash's delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.follow();
        assertTrue(host.top() instanceof IntroActivity);

        host.top().finish(); // back on the splash, it closes
        host.follow();
        assertTrue(host.stack.isEmpty());
    }

    @Test
    public void tappingTheSplashBannerGoesOnAtOnce() throws Exception {
        SplashActivity splash = (SplashActivity) host.start(new Intent(host.app, SplashActivity.class), null, -1);
        // Tapping the bottom banner starts the next screen at once, without waiting for the delay.
        splash.findViewById(R.id.bottom).performClick();
        host.follow();
        assertTrue(host.top() instanceof IntroActivity);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity()); // the delayed start opens no second one
    }
}
