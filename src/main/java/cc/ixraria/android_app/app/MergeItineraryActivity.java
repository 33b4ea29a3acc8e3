/*
 * Lets the user pick itineraries to merge into the one whose id arrives as the required extra
 * toId, then sends the merge to the server. onCreate builds an expandable multi-choice list and
 * gives its child click listener both this activity and the adapter. The OK menu item opens a
 * dialog whose choices come from selectedIds and the cached itinerary list, and whose confirm
 * callback receives the description and destination views. MergeTask posts the merge, then fetches
 * the target itinerary again to patch IxrariaApp.cachedItineraries. The activity finishes with
 * RESULT_OK only when the merge request itself succeeded.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.util.ApiHelper;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Itinerary;
import cc.ixraria.android_app.app.json.ItineraryList;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

public class MergeItineraryActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;
    @InjectView
    ExpandableListView expandable_list;
    @RequiredExtra
    int toId;
    /**
     * Ids of the itineraries chosen for merging; as a set it collapses duplicates and keeps no
     * order, and showMergeDialog only reads it.
     */
    HashSet<Integer> selectedIds = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_itinerary);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        // When loadItinerariesFailed() returns true, the activity finishes before any list or
        // adapter is set up.
        if (loadItinerariesFailed()) {
            finish(); return;
        }
        // Resolved once here and handed to the adapter as the colour for selected entries.
        final int entry_selected = getResources().getColor(R.color.entry_selected);
        final MergeExpandableAdapter adapter = new MergeExpandableAdapter(this, this, 0, entry_selected);
        expandable_list.setAdapter(adapter);
        expandable_list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        expandable_list.setOnChildClickListener(new MergeChildClickListener(this, adapter));
        // Groups 0 and 1 start expanded, so both are visible without a tap.
        expandable_list.expandGroup(0);
        expandable_list.expandGroup(1);
        // Cancelled is the default result, so leaving with back reports no merge; only a
        // successful MergeTask replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ok) {
            showMergeDialog(); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the merge dialog from the cached itineraries: the destination choices are the
     * distinct cities of the selected itineraries, and the fields start with the target
     * itinerary's values.
     */
    void showMergeDialog() {
        HashSet<Integer> destCityIds = new HashSet<>();
        final ArrayList<Integer> destCityIdsArray = new ArrayList<>();
        final ArrayList<String> destCityNames = new ArrayList<>();
        Itinerary toItinerary = null;
        for (Itinerary itinerary : IxrariaApp.cachedItineraries.objects) {
            // The cache is walked in its own order, so choices follow cache order, not selection
            // order; if two selected itineraries both go to city 5, only one entry is added.
            if (selectedIds.contains(itinerary.id) &&
                    !destCityIds.contains(itinerary.dest_city_info.id)) {
                destCityIds.add(itinerary.dest_city_info.id);
                // The id list and name list are appended together, so index i in one always
                // matches index i in the other for the picker.
                destCityIdsArray.add(itinerary.dest_city_info.id);
                destCityNames.add(itinerary.dest_city);
            }
            // The target is found in the same pass, but its city is offered only if the target is
            // also among the selected ids.
            if (itinerary.id == toId) {
                toItinerary = itinerary;
            }
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_merge_itinerary, null);
        TextView itinerary_description = (TextView) view.findViewById(R.id.itinerary_description);
        TextView itinerary_destination = (TextView) view.findViewById(R.id.itinerary_destination);
        // If toId is not in the cache, both fields stay blank and the destination view gets no
        // tag.
        if (toItinerary != null) {
            itinerary_description.setText(toItinerary.description);
            itinerary_destination.setText(toItinerary.dest_city);
            // The tag carries the city id next to the shown name.
            itinerary_destination.setTag(toItinerary.dest_city_info.id);
        }
        itinerary_destination.setOnClickListener(new CompanionPickClickListener(
                this, destCityNames, itinerary_destination, destCityIdsArray));
        // The confirm callback gets the two views rather than their text, so it sees whatever the
        // user edited before pressing OK.
        new MaterialDialog.Builder(this).title(R.string.dialog_edit_merged_itinerary_title).customView(view, false)
                .positiveText(R.string.dialog_ok).negativeText(R.string.dialog_cancel).callback(new MergeConfirmDialogCallback(
                this, itinerary_description, itinerary_destination)).show();
    }

    class MergeTask extends ProgressTask<Void> {
        /**
         * Set only when the merge request fails; a failed cache refresh leaves it null, so the
         * result still counts as success.
         */
        Exception exception;
        /**
         * Iterated twice, once to build the request and once to purge the cache, so it must yield
         * the same ids each time.
         */
        Iterable<Integer> itineraryIds;
        CharSequence description;
        int destCityId;

        MergeTask(Iterable<Integer> itineraryIds, CharSequence description, int destCityId) {
            this.itineraryIds = itineraryIds;
            this.description = description;
            this.destCityId = destCityId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ApiHelper.rewrite("https://travel.example/trip/mobile_merge_itinerary/?version=1.4.1&platform=android"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Username and description are URL-encoded, while apiKey and the numbers go in as
                // they are; merged ids are comma-joined, so ids 3 and 7 give
                // merged_itinerary_id=3,7.
                String postBody = String.format("username=%s&api_key=%s&itinerary_id=%d&merged_itinerary_id=%s&description=%s&dest_city_id=%d",
                        URLEncoder.encode(username, "utf-8"), apiKey, toId,
                        com.google.common.base.Joiner.on(",").join(itineraryIds),
                        URLEncoder.encode(description.toString(), "utf-8"), destCityId);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(postBody);
                writer.close();
                int responseCode = connection.getResponseCode();
                // Any status other than 200, including other 2xx codes, is a failure and skips the
                // cache refresh.
                if (responseCode != 200) {
                    throw new RuntimeException("response code is " + responseCode);
                }
                // The first connection is closed here and the variable nulled, so the finally
                // block closes only the refresh connection.
                connection.disconnect();
                connection = null;

                // Refresh the cached list with the merged itinerary; drop the cache if that fails
                try {
                    url = new URL(ApiHelper.buildUrl(String.format("/trip/api/trip_api/itinerary/%d/", toId)) +
                            String.format("&api_key=%s&username=%s", apiKey, URLEncoder.encode(username, "utf-8")));
                    connection = (HttpURLConnection) url.openConnection();
                    if (connection.getResponseCode() >= 400) {
                        throw new RuntimeException("http status " + connection.getResponseCode());
                    }
                    String itineraryJson = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream()));
                    // Every merged id and toId are deleted before the fetched itinerary is saved,
                    // so the target appears once with its merged content; nothing applies until
                    // commit.
                    ItineraryList.Editor editor = IxrariaApp.cachedItineraries.edit();
                    for (int id: itineraryIds) {
                        editor.deleteId(id);
                    }
                    editor.deleteId(toId);
                    Itinerary itinerary = JsonTypedObject.fromJson(itineraryJson, Itinerary.class);
                    editor.saveItinerary(itinerary);
                    editor.commit();
                } catch (Exception e) {
                    // A failed refresh drops the shared cache and clears the app cache instead of
                    // leaving merged itineraries listed; exception stays null, so the activity
                    // still finishes with RESULT_OK.
                    IxrariaApp.cachedItineraries = null;
                    IxrariaApp.instance.clearCache();
                    IxrariaApp.reportError(this, e);
                }
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                this.exception = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            showResult(voids);
        }

        /**
         * Runs after doInBackground: on success it sets RESULT_OK and closes the activity, and on
         * failure it shows a network error toast and leaves the activity open.
         */
        protected void showResult(Void voids) {
            // The base onPostExecute runs first, because the override above calls only this
            // method.
            super.onPostExecute(voids);
            if (exception == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
