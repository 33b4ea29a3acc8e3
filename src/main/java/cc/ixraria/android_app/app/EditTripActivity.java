package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.json.CreateTrip;
import cc.ixraria.android_app.app.json.Currency;
import cc.ixraria.android_app.app.json.CurrencyList;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.doomonafireball.betterpickers.calendardatepicker.CalendarDatePickerDialog;
import com.google.common.collect.Iterables;
import com.google.common.io.CharStreams;
import com.google.common.primitives.Ints;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the forms that create or edit one entry of an itinerary. A subclass sets its layout,
 * injects its views, checks its fields in validate() and builds the request in createTask(). The
 * base adds the cost fields (event_cost and event_cost_currency), the date picker, the field
 * checks and the OK action, which runs submit().
 * <p>
 * Dates are typed as dateFormat text and times as "HH:mm"; both are read in GMT+8, and a date and
 * a time joined with "T" are read with dateTimeFormat.
 */
public abstract class EditTripActivity extends SuperActivity {

    /**
     * The id of the itinerary the entry belongs to. Every form that posts a new entry is started
     * with it; EditHotelPhoneActivity is started without it.
     */
    @OptionalExtra
    int itinerary;

    /**
     * The chosen currency. The choice listener also puts it into the intent, so it comes back
     * after the activity is recreated.
     */
    @OptionalExtra
    Currency currency;

    /**
     * Set when the form is opened on some sections only (the event page's "edit reservation"):
     * the other parts of the form are hidden.
     */
    @OptionalExtra
    int[] edit_section;

    @InjectView
    TextView event_cost;

    @InjectView
    TextView event_cost_currency;

    CurrencyList currencyList;

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        dateFormat.setLenient(false);
        timeFormat.setLenient(false);
        dateTimeFormat.setLenient(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new EditTripCurrencyLoadTask(this, this).execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // By now the subclass has set its layout and injected the views. A subclass that closed
        // before setting its layout, or a layout without cost fields, leaves the field null.
        if (event_cost_currency != null) {
            event_cost_currency.setOnClickListener(new CurrencyClickListener());
            if (currency != null) {
                event_cost_currency.setText(currency.name_cn);
            }
        }
        if (edit_section != null) {
            for (int id : edit_section) {
                View section = findViewById(id);
                if (section != null) {
                    ViewGroup form = (ViewGroup) section.getParent();
                    for (int i = 0; i < form.getChildCount(); i++) {
                        View child = form.getChildAt(i);
                        child.setVisibility(Ints.contains(edit_section, child.getId()) ? View.VISIBLE : View.GONE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fills the cost fields from the "old" entry the form edits. The subclass fills its own
     * fields afterwards.
     */
    void populateOldValues() {
        Itinerary.SubItinerary old = getIntent().getParcelableExtra("old");
        if (old == null) {
            return;
        }
        if (old.total_price != null && event_cost != null) {
            event_cost.setText(String.format(Locale.US, "%.2f", old.total_price));
        }
        // A currency chosen before the activity was recreated wins over the stored one.
        if (currency == null) {
            currency = old.currency;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the form, builds the request, adds the cost and starts the request.
     *
     * @return true when the request was started.
     */
    protected boolean submit() {
        if (validate()) {
            try {
                CreateItineraryTask task = createTask();
                if (task.entity instanceof CreateTrip) {
                    CreateTrip trip = (CreateTrip) task.entity;
                    if (event_cost != null && event_cost.getText().length() > 0) {
                        trip.total_price = Double.valueOf(event_cost.getText().toString());
                    }
                    // The currency goes as its resource path, as the cost screen sends it.
                    if (currency != null) {
                        trip.currency = String.format("/currency/api/v1/current/%d/", currency.id);
                    }
                }
                task.execute();
                return true;
            } catch (ParseException | NumberFormatException e) {
                Toast.makeText(this, "格式不正确，请检查日期、时间（时:分）和费用", Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    boolean validate() {
        return true;
    }

    abstract CreateItineraryTask createTask() throws ParseException;

    /**
     * Shows "please fill in" with the field's hint when the field is empty.
     */
    boolean checkNotEmpty(TextView view) {
        if (TextUtils.isEmpty(view.getText())) {
            Toast.makeText(this, getString(R.string.field_missing_label, view.getHint()), Toast.LENGTH_SHORT).show();
            view.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Two dates (dateFormat): the end may be the same day as the start, but not earlier.
     */
    boolean checkTimeOrder(TextView start, TextView end) {
        try {
            if (dateFormat.parse(end.getText().toString()).before(dateFormat.parse(start.getText().toString()))) {
                Toast.makeText(this, "结束时间需晚于开始时间", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } catch (ParseException e) {
            Toast.makeText(this, "格式不正确，请检查日期", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * A start and an end, each a date field and a "HH:mm" time field: the end must come after the
     * start. An end left empty is not checked.
     */
    boolean checkRangeOrder(TextView startDate, TextView startTime, TextView endDate, TextView endTime) {
        if (TextUtils.isEmpty(endDate.getText()) || TextUtils.isEmpty(endTime.getText())) {
            return true;
        }
        try {
            Date start = dateTimeFormat.parse(startDate.getText().toString() + "T" + startTime.getText().toString());
            Date end = dateTimeFormat.parse(endDate.getText().toString() + "T" + endTime.getText().toString());
            if (!end.after(start)) {
                Toast.makeText(this, "结束时间需晚于开始时间", Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        } catch (ParseException e) {
            Toast.makeText(this, "格式不正确，请检查日期和时间（时:分）", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Opens a date picker on the field's date (today when it is empty) and writes the picked day
     * into the field. Layouts call it through android:onClick.
     */
    public void pickDate(View view) {
        TextView field = (TextView) view;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        try {
            calendar.setTime(dateFormat.parse(field.getText().toString()));
        } catch (ParseException e) {
            // empty or unreadable: start on today
        }
        CalendarDatePickerDialog.newInstance(new DateSetListener(field),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                .show(getSupportFragmentManager(), "datePicker");
    }

    class DateSetListener implements CalendarDatePickerDialog.OnDateSetListener {
        final TextView field;

        DateSetListener(TextView field) {
            this.field = field;
        }

        @Override
        public void onDateSet(CalendarDatePickerDialog dialog, int year, int month, int day) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
            calendar.clear();
            calendar.set(year, month, day);
            field.setText(dateFormat.format(calendar.getTime()));
        }
    }

    class CurrencyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            new MaterialDialog.Builder(EditTripActivity.this).title(R.string.choose_currency)
                    .items(Iterables.toArray(Iterables.transform(Arrays.asList(currencyList.objects), new EditTripCurrencyFormatter(EditTripActivity.this)), String.class))
                    .itemsCallback(new EditTripCurrencyChoiceListener(EditTripActivity.this))
                    .negativeText(R.string.cancel).show();
        }
    }

    /**
     * Sends the entity with POST (new entry) or PUT (existing entry) to url, which already carries
     * a query. The answer, read as resultClass, goes into the cached itinerary, which is then
     * saved; the form closes with RESULT_OK and the entry's resource_uri.
     */
    class CreateItineraryTask extends ProgressTask<Itinerary.SubItinerary> {
        final String method;
        final String url;
        final JsonTypedObject entity;
        final String apiKey;
        final String username;
        final Class<? extends Itinerary.SubItinerary> resultClass;
        Exception error;

        CreateItineraryTask(String method, String url, JsonTypedObject entity, String apiKey, String username,
                            Class<? extends Itinerary.SubItinerary> resultClass) {
            this.method = method;
            this.url = url;
            this.entity = entity;
            this.apiKey = apiKey;
            this.username = username;
            this.resultClass = resultClass;
        }

        @Override
        protected Itinerary.SubItinerary doInBackground(Void... params) {
            HttpURLConnection conn = null;
            try {
                // buildUrl's answers are rewritten already; the forms' own collection URLs are not.
                conn = (HttpURLConnection) new URL(ApiHelper.rewrite(url) + String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username))).openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod(method);
                conn.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
                writer.write(entity.toString());
                writer.close();
                int status = conn.getResponseCode();
                if (status != 200 && status != 201) {
                    throw new RuntimeException("http status " + status);
                }
                return JsonTypedObject.fromJson(CharStreams.toString(new InputStreamReader(conn.getInputStream(), "utf-8")), resultClass);
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Itinerary.SubItinerary result) {
            super.onPostExecute(result);
            if (error != null) {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
                return;
            }
            Itinerary cached = IxrariaApp.cachedItineraries.findItinerary(itinerary);
            if (cached != null) {
                if (method.equals("PUT")) {
                    cached.replaceItinerary(result);
                } else {
                    cached.addItinerary(result);
                }
                new Thread(new EditTripItineraryRunnable(this, cached)).start();
            }
            Bundle extras = new Bundle();
            extras.putInt("itinerary_id", itinerary);
            IxrariaApp.instance.requestCalendarSync(extras);
            MainWidget.updateWidgetForItinerary(itinerary);
            setResult(RESULT_OK, new Intent().putExtra("resource_uri", result.resource_uri));
            finish();
        }
    }
}
