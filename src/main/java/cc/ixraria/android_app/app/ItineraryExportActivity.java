/*
 * Collects email addresses and asks the server to send an export of the itinerary to them. invite
 * opens PickEmailActivity, and onActivityResult stores the pick. onResume then turns the pick into
 * a row of email_list, because onResume runs after onActivityResult. Each row's
 * TravellerViewHolder keeps its address, and the OK menu item starts ExportTask, which reads every
 * row, posts them as a form and reports the HTTP outcome with a toast.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ItineraryExportActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;
    @InjectView
    LinearLayout email_list;
    @RequiredExtra
    int itineraryId;
    /**
     * Both are set by onActivityResult and read by onResume. selectedEmail is cleared after use so
     * a later resume doesn't add the same row again; selectedName is overwritten by the next pick.
     */
    String selectedEmail, selectedName;

    static class TravellerViewHolder {
        /**
         * This is the address sent in the export request, whatever the row's text views show.
         */
        String emailAddress;
        @InjectView
        TextView name, email;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinerary_export);
        ViewInjector.injectActivity(this);
        setSupportActionBar(toolbar);
    }

    public void invite(View view) {
        startActivityForResult(new Intent(this, PickEmailActivity.class), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // A cancelled pick leaves both fields as they were; since selectedEmail was
                // already cleared, no row is added.
                if (resultCode == RESULT_OK) {
                    selectedName = data.getStringExtra("name");
                    selectedEmail = data.getStringExtra("email");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
        // Add the address picked in PickEmailActivity to the list
        if (selectedEmail != null) {
            View view = ViewInjector.inflateView(this, email_list, R.layout.activity_itinerary_travellers_item, new TravellerViewHolder());
            email_list.addView(view);
            TravellerViewHolder viewHolder = (TravellerViewHolder) view.getTag();
            // Without a name, the address fills the name line and the email line is hidden, so the
            // address appears only once.
            if (selectedName != null) {
                viewHolder.name.setText(selectedName);
                viewHolder.email.setText(selectedEmail);
            } else {
                viewHolder.name.setText(selectedEmail);
                viewHolder.email.setVisibility(View.GONE);
            }
            viewHolder.emailAddress = selectedEmail;
            selectedEmail = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }

    class ExportTask extends ProgressTask<Integer> {
        ArrayList<String> emails = new ArrayList<String>();
        Exception error;

        /**
         * Addresses are copied from the rows when the task is created, in list order, so the
         * background request doesn't touch views.
         */
        ExportTask() {
            super();
            for (int i = 0; i < email_list.getChildCount(); i++)
                emails.add(((TravellerViewHolder) email_list.getChildAt(i).getTag()).emailAddress);
        }

        @Override
        protected Integer doInBackground(Void... voidParams) {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(ApiHelper.rewrite("https://api.example/trip/itinerary_export/?version=1.4.1&platform=android"));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Addresses are joined with single spaces and form-encoded, the id is sent as its
                // decimal value, and the export type is fixed to xls.
                String postData = String.format("username=%s&api_key=%s&id=%s&emails=%s&types=xls",
                        URLEncoder.encode(username, "utf-8"), apiKey, itineraryId,
                        URLEncoder.encode(com.google.common.base.Joiner.on(' ').join(emails), "utf-8"));
                OutputStreamWriter streamWriter = new OutputStreamWriter(conn.getOutputStream());
                streamWriter.write(postData);
                streamWriter.close();
                // The status code is returned as it is, including error statuses. Only an
                // exception sets error and makes the result null.
                return conn.getResponseCode();
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer returnCode) {
            super.onPostExecute(returnCode);

            Toast toast = null;
            // Toasts use the application instance rather than the activity, which is finished on
            // 200. Any status other than 200, 400 or 404 shows nothing and leaves the screen open.
            if (error != null)
                toast = Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT);
            else if (returnCode == 400)
                toast = Toast.makeText(IxrariaApp.instance, R.string.itinerary_export_parameter_error, Toast.LENGTH_SHORT);
            else if (returnCode == 404)
                toast = Toast.makeText(IxrariaApp.instance, R.string.itinerary_export_itinerary_not_exist, Toast.LENGTH_SHORT);
            else if (returnCode == 200) {
                toast = Toast.makeText(IxrariaApp.instance, R.string.itinerary_export_success, Toast.LENGTH_SHORT);
                finish();
            } else
                return;

            toast.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_ok) {
            // Each tap starts a new ExportTask built from the rows present at that moment.
            new ExportTask().execute();
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

}
