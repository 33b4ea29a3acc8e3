/*
 * Edits one cost entry of an itinerary. onCreate fills the injected form from intent extras, and
 * the OK menu item either saves the entry on the server or hands it back to the caller. When
 * resource_uri is present, the title and note are locked and UpdateCostTask sends a PUT with the
 * price and currency. Otherwise the date can be picked and the filled form is returned as the
 * activity result. The result stays RESULT_CANCELED until a save succeeds, and dates are shown and
 * parsed in GMT+8 through the shared dateFormat.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Currency;
import cc.ixraria.android_app.app.json.CurrencyList;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class ItineraryCostDetailActivity extends SuperActivity implements View.OnClickListener, CalendarDatePickerDialog.OnDateSetListener {
    @InjectView
    Toolbar toolbar;
    @InjectView
    TextView form_title, form_note, form_price, form_time, form_currency;
    @RequiredExtra
    Date time;
    @RequiredExtra
    int color, itinerary_id;
    @OptionalExtra
    String title, description, resource_uri;
    @OptionalExtra
    double cost;
    /**
     * If the caller passes no currency, onCreate substitutes ApiHelper.defaultCurrency, so the
     * form always shows a name.
     */
    @OptionalExtra
    Currency currency;
    /**
     * Stays -1 when the caller gives no localId; it is passed back unchanged in the result of a
     * new entry.
     */
    @OptionalExtra
    int localId = -1;
    SimpleDateFormat dateFormat;
    @InjectView
    View status_bar;
    /**
     * onClick builds the currency dialog from its objects array, so the list has to be loaded
     * before the currency field is tapped.
     */
    CurrencyList currencies;

    // Makes room for the status bar so the toolbar can be drawn beneath it
    void adjustStatusBar() {
        // The height comes from the platform's status_bar_height dimension; if the lookup finds
        // nothing, the inset stays 0 and no size changes.
        int inset = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            inset = getResources().getDimensionPixelSize(resourceId);
        }

        status_bar.getLayoutParams().height = inset;
        // The toolbar grows by the inset and pads its top by the same amount, so its content keeps
        // its height below the status bar. For example, a 24px inset on a 56px toolbar gives 80px
        // with 24px of top padding.
        toolbar.getLayoutParams().height += inset;
        toolbar.setPadding(0, inset, 0, 0);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_itinerary_cost_detail);
        ViewInjector.injectActivity(this);

        setSupportActionBar(toolbar);
        // color holds a colour resource id from the extras, not a colour value, so it is resolved
        // through getResources.
        toolbar.setBackgroundColor(getResources().getColor(color));
        // When loadItinerariesFailed returns true, the activity closes before the currency list is
        // requested.
        if (loadItinerariesFailed()) {
            finish();
            return;
        }
        new CurrencyLoadTask(this, this).execute();

        // On API 21 and up the status bar becomes transparent and the layout draws under it. On 19
        // and 20 a translucent status bar has the same effect. In both cases adjustStatusBar
        // offsets the toolbar, and below 19 nothing changes.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            adjustStatusBar();
        } else if (Build.VERSION.SDK_INT >= 19) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            adjustStatusBar();
        }
        // An entry that exists on the server keeps its title and note read-only and gets no date
        // click listener. Only a new entry can open the date picker.
        if (resource_uri != null) {
            form_title.setFocusable(false);
            form_note.setFocusable(false);
        } else {
            form_time.setOnClickListener(this);
        }
        // The price uses two decimals in the US locale, so the separator is always a dot. For
        // example, cost 12.5 shows as 12.50, which Double.valueOf can read back on OK.
        if (title != null) {
            form_title.setText(title);
            form_note.setText(description);
            form_price.setText(String.format(Locale.US, "%.2f", cost));
        }
        // The same GMT+8 format is parsed again on OK to recover the time, so display and parsing
        // must keep using this one instance.
        dateFormat = new SimpleDateFormat(getString(R.string.event_date_format));
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        form_time.setText(dateFormat.format(time));
        // The date text is not focusable, so it can't be typed over; it changes only through the
        // picker.
        form_time.setFocusable(false);

        form_currency.setFocusable(false);
        form_currency.setOnClickListener(this);
        if (currency == null)
            currency = ApiHelper.defaultCurrency;
        form_currency.setText(currency.name_cn);
        // This default means that leaving by back navigation tells the caller nothing was saved.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_ok:
                // An empty price shows a toast that names the field by its hint and passes the
                // item to the base handler instead of saving.
                if (TextUtils.isEmpty(form_price.getText())) {
                    Toast.makeText(this, getString(R.string.field_missing_label, form_price.getHint()), Toast.LENGTH_SHORT).show();
                    handled = super.onOptionsItemSelected(item);
                } else {
                    // cost is set before either branch, so the PUT body and the returned extras
                    // both carry the typed price.
                    cost = Double.valueOf(form_price.getText().toString());
                    // An existing entry is saved with a PUT and closes only after the request
                    // succeeds. A new entry is returned at once as extras, with time as epoch
                    // milliseconds parsed back from the shown date.
                    if (resource_uri != null) {
                        new UpdateCostTask().execute();
                    } else {
                        try {
                            setResult(RESULT_OK, new Intent().putExtra("cost", cost).putExtra("currency", currency).
                                    putExtra("title", form_title.getText().toString()).putExtra("note", form_note.getText().toString()).
                                    putExtra("time", dateFormat.parse(form_time.getText().toString()).getTime()).putExtra("localId", localId).
                                    putExtra("itinerary_id", itinerary_id));
                        } catch (ParseException e) {
                            // If the shown date can't be parsed, the error is reported and
                            // RESULT_OK is never set, so finish still reports RESULT_CANCELED.
                            IxrariaApp.reportError(this, e);
                        }
                        finish();
                    }
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_ok, menu);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.form_time:
                // The picker starts from the time extra read in GMT+8; Calendar months are 0-based
                // and are passed through as they are.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                calendar.setTime(time);
                CalendarDatePickerDialog.newInstance(this,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        .show(getSupportFragmentManager(), "datePicker");
                break;
            case R.id.form_currency:
                // Each entry of currencies.objects becomes a dialog item through
                // CurrencyToStringFunction, in array order. CurrencyChooseCallback receives the
                // choice.
                new MaterialDialog.Builder(this).title(R.string.choose_currency)
                        .items(com.google.common.collect.Iterables.toArray(com.google.common.collect.Iterables.transform(Arrays.asList(currencies.objects), new CurrencyToStringFunction(this)), String.class))
                        .itemsCallback(new CurrencyChooseCallback(this))
                        .negativeText(R.string.cancel).show();
                break;
        }
    }

    @Override
    public void onDateSet(com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog calendarDatePickerDialog, int year, int month, int day) {
        // Only year, month and day are set, so the hour and minutes keep the current time of day.
        // The formatted text is what OK parses later.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        calendar.set(year, month, day);
        form_time.setText(dateFormat.format(calendar.getTime()));
    }

    public static class ItineraryPrice extends JsonTypedObject {
    }

    /**
     * Saves the price and currency of an existing entry to its resource_uri. error is written on
     * the background thread and read in showResult after the request ends.
     */
    class UpdateCostTask extends ProgressTask<Void> {
        Exception error;

        protected void showResult(Void result) {
            // This runs ProgressTask's own post-execute step, which the overriding onPostExecute
            // reaches only through this method.
            super.onPostExecute(result);

            // Only a successful PUT sets RESULT_OK, and it includes resource_uri so the caller can
            // match the entry. On failure a toast appears and the screen stays open for another
            // try.
            if (error == null) {
                setResult(RESULT_OK, new Intent().putExtra("cost", cost).putExtra("currency", currency).
                        putExtra("itinerary_id", itinerary_id).putExtra("resource_uri", resource_uri));
                finish();
            } else
                Toast.makeText(ItineraryCostDetailActivity.this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
        }

        protected Void updateCost(Void... args) {
            HttpURLConnection conn = null;
            try {
                // The credentials are appended with a leading '&' to whatever ApiHelper.buildUrl
                // returns for resource_uri.
                conn = (HttpURLConnection) new URL(ApiHelper.buildUrl(resource_uri) + String.format("&username=%s&api_key=%s",
                        URLEncoder.encode(username, "utf-8"), URLEncoder.encode(apiKey, "utf-8"))).openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setRequestMethod("PUT");
                OutputStreamWriter streamWriter = new OutputStreamWriter(conn.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("total_price", cost);
                // The currency is sent as a path built from its id, and a null currency becomes
                // JSON null.
                json.put("currency", currency == null ? JSONObject.NULL : String.format("/currency/api/v1/current/%d/", currency.id));
                streamWriter.write(json.toString());
                streamWriter.close();
                // Any status other than 200 becomes an exception, so it takes the same reporting
                // and error path as a network failure.
                int status = conn.getResponseCode();
                if (status != 200)
                    throw new RuntimeException("http status " + status);
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            } finally {
                // The connection is released in finally whether the request succeeded or threw.
                if (conn != null)
                    conn.disconnect();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... args) {
            return updateCost(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }
    }
}
