/*
 * Lets the user edit the note (description) of one sub-itinerary. onCreate finds the itinerary in
 * the in-memory cache by itineraryId, picks the sub-itinerary through NoteUriFilter, and pre-fills
 * the text box. The OK menu item starts UpdateNoteTask only when the text changed. The task PUTs
 * the new description as JSON and parses the reply into the same sub-itinerary class. On success
 * it swaps that reply into the cached itinerary, starts a sync thread and closes the screen; on
 * failure the screen stays open and a network-error toast is shown.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.ApiHelper;

import com.google.common.collect.Iterables;
import com.google.common.io.CharStreams;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class EventNoteActivity extends SuperActivity {
    class UpdateNoteTask extends ProgressTask<Itinerary.SubItinerary> {
        final EventNoteActivity activity = EventNoteActivity.this;
        String note;
        /**
         * Set only in doInBackground and read in onPostExecute, so a failed request leaves the
         * result null and this field non-null.
         */
        Exception exception;

        UpdateNoteTask(String note) {
            super();
            this.note = note;
        }

        @Override
        protected Itinerary.SubItinerary doInBackground(Void... voids) {
            Itinerary.SubItinerary sub = null;
            try {
                URL url = new URL(ApiHelper.buildUrl(subItinerary.resource_uri) +
                        String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username)));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);

                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                JSONObject json = new JSONObject();
                json.put("description", note);

                writer.write(json.toString());
                // Closing the writer flushes the body, which must be complete before
                // getResponseCode finishes the request and reads the status.
                writer.close();

                // Any status of 400 or above, such as 404, becomes an exception so it takes the
                // same catch path as a network failure.
                if (conn.getResponseCode() >= 400) {
                    throw new RuntimeException("http status " + conn.getResponseCode());
                }

                // Parsing with subItinerary.getClass() yields the same concrete subtype as the
                // cached entry that replaceItinerary swaps out.
                sub = JsonTypedObject.fromJson(CharStreams.toString(new InputStreamReader(conn.getInputStream())),
                        subItinerary.getClass());
            } catch (Exception e) {
                exception = e;
                IxrariaApp.reportError(this, e);
            }
            return sub;
        }

        @Override
        protected void onPostExecute(Itinerary.SubItinerary subItinerary) {
            super.onPostExecute(subItinerary);
            // Only a parsed result closes the screen; after a failure the user's text stays in the
            // box for another try.
            if (subItinerary != null) {
                itinerary.replaceItinerary(subItinerary);
                new Thread(new EventNoteSyncRunnable(this)).start();
                finish();
            }
            if (exception != null) {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @RequiredExtra
    int itineraryId;

    @RequiredExtra
    String resource_uri;

    @InjectView
    Toolbar toolbar;

    @InjectView
    EditText form_note;

    Itinerary itinerary;
    Itinerary.SubItinerary subItinerary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_note);
        // Injection fills the annotated view and extra fields, so it must come before setupToolbar
        // and the itineraryId lookup.
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);

        itinerary = IxrariaApp.cachedItineraries.findItinerary(itineraryId);
        if (itinerary == null) {
            finish();
            return;
        }
        // Iterables.find throws NoSuchElementException if no sub-itinerary passes the filter.
        subItinerary = Iterables.find(itinerary.getAllSubItineraries(), new NoteUriFilter(this));
        if (!TextUtils.isEmpty(subItinerary.description)) {
            form_note.setText(subItinerary.description);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.action_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_ok) {
            String note = form_note.getText().toString();
            // Unchanged text sends nothing and the screen stays open. An empty box compared with a
            // null description still differs, so an empty note is sent.
            if (!note.equals(subItinerary.description)) {
                new UpdateNoteTask(note).execute();
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so each visit is counted once.
        MobclickAgent.onPageStart("EventNoteActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("EventNoteActivity");
    }
}
