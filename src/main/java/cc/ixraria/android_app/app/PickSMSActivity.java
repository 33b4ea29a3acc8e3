/*
 * Lists the SMS inbox newest first, narrows it by search words, and turns a chosen message into
 * trip data on the server. A loader fills the list: a plain CursorLoader when the query is empty,
 * otherwise SmsSearchLoader with a built selection. SmsProcessTask posts the message text. If no
 * train stations come back, ItineraryFetchTask loads the itinerary and refreshes the cache.
 * Otherwise the user picks an arrival station from a dialog. ArrivalUpdateTask writes the trip and
 * itinerary updates. Each path ends in showResultDialog, and any dialog that fails to show is held
 * in dialog until onResume.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.SmsProcessResult;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PickSMSActivity extends SuperActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Content resolver for the SMS provider; SmsSearchLoader keeps its own copy for the contacts
     * lookup.
     */
    ContentResolver resolver;
    Uri uri;
    /**
     * Columns read from the inbox; "_id" is included because SimpleCursorAdapter needs that column
     * even though no row view shows it.
     */
    String[] projection;

    /**
     * A dialog builder whose show() threw, kept so onResume can show it once and clear it.
     */
    MaterialDialog.Builder dialog;

    /**
     * Itinerary id passed in by the caller, or null. When set, it is sent with the message and
     * showResultDialog finishes the activity instead of asking what to do next.
     */
    @OptionalExtra
    Integer itinerary;

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The callbacks use the raw LoaderCallbacks type, so the loaded object arrives as Object
        // and is cast back to the Cursor every loader here produces.
        showCursor(loader, (Cursor) cursor);
    }

    @InjectView
    EditText textView;

    @InjectView
    ListView auto_complete;

    @InjectView
    Toolbar toolbar;

    SimpleCursorAdapter adapter;

    /**
     * Current search text read by onCreateLoader; the empty string selects the unfiltered loader.
     */
    String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_complete);
        // Stops before view injection and loader setup when loading itineraries fails, so none of
        // the fields below get initialised.
        if (loadItinerariesFailed()) {
            finish();
            return;
        }
        ViewInjector.injectActivity(this);

        setupToolbar(toolbar);

        resolver = getContentResolver();
        textView.setHint(getString(R.string.search_sms_hint));

        projection = new String[]{
                "body", "address", "date", "_id",
        };
        uri = Uri.parse("content://sms/inbox");

        // The cursor starts null and is supplied by onLoadFinished; the three columns map in order
        // to the text, sender and date views of each row.
        adapter = new SimpleCursorAdapter(this, R.layout.activity_sms_picker_item, null,
                new String[]{"body", "address", "date"},
                new int[]{R.id.text,R.id.from,R.id.date},0);
        // One cache per activity instance, shared by every row the view binder draws.
        // Lookup tasks add to it on their own threads while the list reads it.
        Map cache = Collections.synchronizedMap(new HashMap());
        adapter.setViewBinder(new SmsCursorViewBinder(this, cache));
        auto_complete.setAdapter(adapter);

        textView.addTextChangedListener(new SearchTextWatcher(this));

        // Cancelled stays the result unless a later step replaces it, so backing out returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        auto_complete.setOnItemClickListener(new PickSmsItemClickListener(this));
        // Loader id 0 is the only loader; onCreateLoader chooses its type from query at creation
        // time.
        getSupportLoaderManager().initLoader(0,null,this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Both branches sort by date descending, so search results keep the same newest-first
        // order as the full inbox.
        return TextUtils.isEmpty(query) ?
                 new CursorLoader(this, uri, projection, null, null, "date DESC"):
                 new SmsSearchLoader(this, uri, projection, null, null, "date DESC", query);
    }

    public void showCursor(Loader<Cursor> loader, Cursor cursor){
        try {
            adapter.swapCursor(cursor);
        } catch(Exception e){
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the adapter's cursor when the loader resets, so the list does not read a cursor
        // the loader is closing.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // show a dialog that could not be shown while the activity was in the background
        if (dialog != null) {
            dialog.show();
            dialog = null;
        }
        // Pairs with onPageEnd in onPause, so the analytics agent times each visible stretch of
        // this screen.
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }

    class SmsProcessTask extends SuperActivity.ProgressTask<SmsProcessResult> {
        final PickSMSActivity pickActivity = PickSMSActivity.this;
        String content;
        Exception error;

        SmsProcessTask(String content) {
            this.content = content;
        }

        /**
         * Posts the SMS text for processing. Any failure, including an HTTP status of 400 or more,
         * is reported, stored in error, and yields null; onPostExecute checks error first.
         */
        @Override
        protected SmsProcessResult doInBackground(Void... p) {
            HttpURLConnection connection = null;
            OutputStreamWriter writer;
            SmsProcessResult processResult;
            try {
                connection = (HttpURLConnection) new URL(ApiHelper.rewrite("https://tripapp.example/sms/process/?version=1.4.1&platform=android")).openConnection();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                writer = new OutputStreamWriter(connection.getOutputStream());
                // The body is form-encoded to match the Content-Type header; username and message
                // text are URL-encoded as UTF-8.
                writer.write(String.format("username=%s&api_key=%s&content=%s",
                        URLEncoder.encode(username, "utf-8"), apiKey,
                        URLEncoder.encode(content, "utf-8")));
                if (itinerary != null)
                    writer.write("&itinerary=" + itinerary);
                // Closing the writer sends the buffered body before getResponseCode triggers the
                // request.
                writer.close();
                // An HTTP status of 400 or above becomes an exception, so it takes the same catch
                // path as network and parse failures.
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                processResult = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream())),
                        SmsProcessResult.class);
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
                processResult = null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return processResult;
        }

        @Override
        protected void onPostExecute(SmsProcessResult result) {
            super.onPostExecute(result);
            // A failed request or a result flag of false both end in the generic failure toast.
            if (error != null || !result.result) {
                Toast.makeText(PickSMSActivity.this, R.string.sms_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(PickSMSActivity.this, result.message,Toast.LENGTH_SHORT).show();
            // With no station list there is nothing to pick, so the itinerary is fetched directly
            // and shown with the server message.
            if (result.trainstation == null || result.trainstation.length == 0) {
                new ItineraryFetchTask(result.itinerary, result.message).execute();
                return;
            }

            Arrays.sort(result.trainstation, new StationTrainIdComparator(this));

            // If no station matches depart_station, depart_idx stays 0, so every station after the
            // first is offered.
            int depart_idx = 0;
            for (int i = 0; i < result.trainstation.length; ++i) {
                if (result.trainstation[i].station_name.equals(result.depart_station)) {
                    depart_idx = i;
                    break;
                }
            }
            // Keeps only the stations after the departure one. For example, 5 stations with
            // departure at index 1 give an array of 5 - 1 - 1 = 3 holding indices 2, 3 and 4.
            // Departure at the last index gives an empty list.
            SmsProcessResult.Station[] stations = new SmsProcessResult.Station[result.trainstation.length - depart_idx - 1];
            for (int i = depart_idx + 1; i < result.trainstation.length; ++i)
                stations[i - depart_idx - 1] = result.trainstation[i];

            String[] station_names = new String[stations.length];
            int j = 0;
            for (SmsProcessResult.Station s : stations)
                station_names[j ++] = s.station_name;

            com.umeng.analytics.MobclickAgent.onEvent(PickSMSActivity.this, "PickTrainDestinationDialog");
            MaterialDialog.Builder builder = new MaterialDialog.Builder(PickSMSActivity.this)
                    .title(getString(R.string.select_arrival_station, result.train_number))
                    .items(station_names)
                    .itemsCallback(new TrainDestinationDialogCallback(this, result, stations));
            // show() can throw when the activity cannot display a window at that moment; the
            // builder is then kept for onResume.
            try {
                builder.show();
            } catch (Exception e){
                dialog = builder;
            }
        }
    }

    class ItineraryFetchTask extends SuperActivity.ProgressTask<Itinerary> {
        String path;
        String message;

        ItineraryFetchTask(int itinerary, String message) {
            this.message = message;
            // The id is formatted into the itinerary resource path; the host and query part come
            // from ApiHelper.buildUrl.
            this.path = String.format("/trip/api/trip_api/itinerary/%d/", itinerary);
        }

        @Override
        protected Itinerary doInBackground(Void... p) {
            HttpURLConnection connection = null;
            Itinerary itinerary;
            try {
                connection = (HttpURLConnection)
                        new URL(ApiHelper.buildUrl(path) + String.format("&api_key=%s&username=%s", apiKey, URLEncoder.encode(username, "utf-8")))
                        .openConnection();
                // This request uses the default method, and reading the response code is what
                // sends it.
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                itinerary = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream())),
                        Itinerary.class);
                // Deletes the cached entry with this id before saving the fresh copy, so the cache
                // holds one current version per itinerary.
                IxrariaApp.cachedItineraries.edit().deleteId(itinerary.id).saveItinerary(itinerary).commit();
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                // On failure the task returns null, and showResultDialog still runs with that null
                // result.
                itinerary = null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return itinerary;
        }

        @Override
        protected void onPostExecute(Itinerary result) {
            super.onPostExecute(result);
            showResultDialog(result, message);
        }
    }

    /**
     * Without an itinerary extra, the user chooses between going to the itinerary and picking more
     * messages. With the extra, the caller already owns an itinerary and the activity simply
     * closes.
     */
    void showResultDialog(Itinerary result, String message) {
        if (itinerary == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .content(message)
                    .positiveText(R.string.pick_sms_result_go_itinerary)
                    .negativeText(R.string.pick_sms_result_pick_more)
                    .callback(new ItineraryDetailDialogCallback(this, result));
            try {
                builder.show();
            } catch (Exception e) {
                dialog = builder;
            }
        } else {
            finish();
        }
    }

    class ArrivalUpdateTask extends SuperActivity.ProgressTask<Itinerary> {
        SmsProcessResult result;
        SmsProcessResult.Station station;

        /**
         * result supplies the trip and itinerary ids and the message; station is the arrival the
         * user picked.
         */
        ArrivalUpdateTask(SmsProcessResult result, SmsProcessResult.Station station) {
            this.result = result;
            this.station = station;
        }

        @Override
        protected Itinerary doInBackground(Void... p) {
            HttpURLConnection connection = null;
            OutputStreamWriter writer;
            Itinerary itinerary;
            try {
                // First request: a PUT of the chosen arrival station name to the train trip
                // resource.
                connection = (HttpURLConnection)
                        new URL(ApiHelper.buildUrl(String.format("/trip/api/trip_api/traintrip/%d/", result.traintrip)) +
                                String.format("&username=%s&api_key=%s",
                                        URLEncoder.encode(username, "utf-8"), apiKey))
                        .openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                writer = new OutputStreamWriter(connection.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("arrival_station", station.station_name);
                writer.write(json.toString());
                writer.close();
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
            } catch (Exception e) {
                // A failure here is only reported, and the itinerary update below still runs.
                IxrariaApp.reportError(this, e);
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // Second request: a PUT that sets the itinerary's description and destination city
            // from the chosen station. Its response body is parsed as the updated itinerary.
            try {
                connection = (HttpURLConnection)
                        new URL(ApiHelper.buildUrl(String.format("/trip/api/trip_api/itinerary/%d/", result.itinerary)) +
                                String.format("&username=%s&api_key=%s",
                                        URLEncoder.encode(username, "utf-8"), apiKey))
                        .openConnection();
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                writer = new OutputStreamWriter(connection.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("description", "前往 " + station.city_name);
                // The destination city is sent as a resource path built from the station's city
                // id, not as a bare number.
                json.put("dest_city", String.format("/info/api/place_api/city/%d/", station.city_id));
                writer.write(json.toString());
                writer.close();
                if (connection.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + connection.getResponseCode());
                }
                itinerary = JsonTypedObject.fromJson(com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream())),
                        Itinerary.class);
                IxrariaApp.cachedItineraries.edit().deleteId(itinerary.id).saveItinerary(itinerary).commit();
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                // Any failure in the second request makes the task return null, which
                // showResultDialog then receives.
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return itinerary;
        }

        @Override
        protected void onPostExecute(Itinerary result) {
            super.onPostExecute(result);
            // this.result is the SMS processing result held by the task, not the itinerary
            // parameter, so its message is the text shown.
            showResultDialog(result, this.result.message);
        }
    }

    /**
     * A CursorLoader that builds its selection from the keyword just before querying, so the base
     * query runs with that filter.
     */
    static class SmsSearchLoader extends CursorLoader {

        String keyword;
        ContentResolver resolver;

        public SmsSearchLoader(Context context, Uri uri,
                               String[] projection, String selection, String[] selectionArgs,
                               String sortOrder, String keyword) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
            this.keyword = keyword;
            resolver = context.getContentResolver();
        }

        @Override
        public Cursor loadInBackground() {
            // "1" is an always-true start, so every later clause can begin with " AND". Each
            // space-separated word must match, because the words are joined by AND.
            StringBuilder selection = new StringBuilder("1");
            for (String s : com.google.common.base.Splitter.on(" ").split(keyword)) {
                // Consecutive spaces make the splitter yield empty pieces, which are skipped here
                // instead of adding a match-everything clause.
                if (TextUtils.isEmpty(s))
                    continue;
                // Opens two parentheses and closes one, so the group stays open for the contact
                // clauses and is closed after the lookup. For the word "bob" with one contact
                // number 5551234, the clause is " AND ((body LIKE '%bob%') OR (address LIKE
                // '%bob%') OR (address LIKE '%5551234'))".
                selection
                        .append(" AND ((")
                        .append("body")
                        .append(" LIKE ")
                        .append(DatabaseUtils.sqlEscapeString("%" + s + "%"))
                        .append(") OR (")
                        .append("address")
                        .append(" LIKE ")
                        .append(DatabaseUtils.sqlEscapeString("%" + s + "%"))
                        .append(")");
                // also match messages from contacts whose name contains the keyword
                Cursor cursor = null;
                try {
                    // Finds phone numbers (column "data1") of contacts whose display name contains
                    // the word.
                    cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            new String[] {"data1"},
                            "display_name LIKE ?", new String[] {"%" + s + "%"},
                            null);
                    if (cursor.getCount() != 0) {
                        while (cursor.moveToNext()) {
                            String number = cursor.getString(0);
                            if (number == null)
                                continue;
                            // One leading zero is dropped, and the pattern below matches addresses
                            // that end with the rest of the number.
                            if (number.startsWith("0"))
                                number = number.substring(1);
                            selection.append(" OR (")
                                    .append("address")
                                    .append(" LIKE ")
                                    .append(DatabaseUtils.sqlEscapeString("%" + number))
                                    .append(")");
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Any error in the contacts lookup is ignored, so the word still matches on
                    // body and address alone.
                    if (cursor != null)
                        cursor.close();
                }
                // Closes the group opened by " AND ((", whether or not contact clauses were added.
                selection.append(")");
            }
            // The selection must be set before super.loadInBackground, which runs the query with
            // it.
            setSelection(selection.toString());
            return super.loadInBackground();
        }
    }
}
