/*
 * Base activity that gives its subclasses stored credentials, analytics hooks, a shared progress
 * dialog and the click handlers wired from layouts. onCreate reads the default preferences into
 * preferences, username and apiKey, and subclasses use these after calling super.onCreate. A
 * ProgressTask shows the dialog before it runs and dismisses it afterwards. currentTask marks that
 * a dialog is up, so a dismiss with no dialog showing does nothing. onResume starts the sync
 * service each time an activity comes to the front, and openInMapApp builds a chooser over every
 * installed app that handles geo links.
 */
package cc.ixraria.android_app.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cc.ixraria.android_app.app.task.ItineraryListTask;
import cc.ixraria.android_app.app.util.ApiHelper;

public class SuperActivity extends ActionBarActivity {

    /**
     * Default shared preferences, loaded in onCreate; subclasses read it and may reassign it.
     */
    SharedPreferences preferences;
    /**
     * Read once in onCreate; either is null when its key was never stored.
     */
    String username, apiKey;
    /**
     * Last dialog built by showProgressDialog; it is closed through dismissProgressDialog only
     * while currentTask is set.
     */
    MaterialDialog progressDialog;
    /**
     * Task that owns the open progress dialog, or null when none is showing.
     */
    AsyncTask currentTask;
    String pleaseWaitText;

    /**
     * Loads the cached itineraries when they are not loaded yet.
     *
     * @return true if they could not be loaded, false otherwise.
     */
    protected boolean loadItinerariesFailed() {
        // A cached list is reused, so the disk is read only until a load succeeds.
        if (IxrariaApp.cachedItineraries != null)
            return false;

        // A null result is stored as well, so the next call tries the disk again.
        IxrariaApp.cachedItineraries = ItineraryListTask.loadFromDisk();
        return IxrariaApp.cachedItineraries == null;
    }

    /**
     * Builds a chooser with one labelled intent per app that handles geo: URIs, each pointing at
     * lat/lng with label as the marker title, or shows a toast when no app matches.
     */
    public void openInMapApp(double lat, double lng, String label) {
        PackageManager pm = getPackageManager();
        // The placeholder geo:0,0 URI only finds which activities handle geo links; the real
        // coordinates go into each per-app intent below.
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0")), 0);

        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        Intent chooserIntent = null;
        for (int i = 0; i < resolveInfos.size(); i++) {
            ResolveInfo ri = resolveInfos.get(i);
            String packageName = ri.activityInfo.packageName;

            Intent intent;
            // A com.baidu package gets a bdapp marker URI with coord_type=gcj02 instead of a geo:
            // URI, and becomes the chooser's primary intent; if several match, the last one wins.
            if (packageName.startsWith("com.baidu")) {
                // 百度地图
                intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(String
                                .format(Locale.US, "bdapp://map/marker?location=%f,%f&coord_type=gcj02&title=%s",
                                        lat, lng, label)));
                intent.setComponent(new ComponentName(packageName,
                        ri.activityInfo.name));
                chooserIntent = intent;

            } else {
                // Locale.US keeps a dot as decimal separator; e.g. lat 31.2, lng 121.5, label
                // Hotel gives geo:31.200000,121.500000?q=31.200000,121.500000(Hotel).
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String
                        .format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", lat, lng, lat, lng,
                                label)));
                intent.setComponent(new ComponentName(packageName,
                        ri.activityInfo.name));
            }

            // Each entry is shown in the chooser under the resolver's label and icon resource.
            intentList.add(new LabeledIntent(intent, packageName, ri
                    .loadLabel(pm), ri.icon));

        }

        // Checked after the loop, so with no resolvers the toast shows and intentList.get below
        // never runs on an empty list.
        if (resolveInfos.size() == 0) {
            Toast.makeText(this, R.string.map_app_not_found, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent openInIntent;
            if (chooserIntent != null) {
                openInIntent = chooserIntent;
            } else {
                // With no com.baidu app the last resolved app becomes primary; e.g. resolvers A,
                // B, C give C, with A and B offered as initial intents.
                openInIntent = intentList.get(intentList.size() - 1);
            }

            // remove the open intent from the other intents
            Iterable intentsWithoutSelf = com.google.common.collect.Iterables.filter(intentList,
                    new ExcludeIntentFilter(this, openInIntent));

            // createChooser wraps the primary intent; the extras below go on the wrapper, not on
            // the inner intent.
            openInIntent = Intent.createChooser(openInIntent,
                    getString(R.string.choose_map_app));
            // add the rest of the intents to the open intent
            openInIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) com.google.common.collect.Iterables.toArray(intentsWithoutSelf, LabeledIntent.class));

            startActivity(openInIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses need these fields set before their own onCreate body runs, so they must call
        // super.onCreate first.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        apiKey = preferences.getString("api_key", null);
        username = preferences.getString("username", null);
        pleaseWaitText = getString(R.string.please_wait);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled by setupToolbar arrives as android.R.id.home and acts like the back
        // key; other items go to the framework.
        boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Runs on every resume, so the service gets a start request each time one of these
        // activities comes back to the foreground.
        startService(new Intent(this, IxrariaSyncService.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    void showProgressDialog(AsyncTask task) {
        // Indeterminate dialog with the generic please-wait text and no cancel button.
        showProgressDialog(task, 0, pleaseWaitText);
    }

    void showProgressDialog(AsyncTask task, int style, String msg) {
        // a style of 0 shows an indeterminate progress without a cancel button
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this).progress(
                style == 0, style).content(msg);
        if (style != 0) {
            builder.negativeText(R.string.dialog_cancel);
            builder.callback(new CancelTaskListener(this));
        }
        progressDialog = builder.build();
        // The back key can cancel the dialog, but a touch outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new SuperActivityCancelListener(this));
        progressDialog.show();
        // Set last, so dismissProgressDialog acts only once the dialog has been shown.
        this.currentTask = task;
    }

    /**
     * Makes the layout's toolbar the action bar, with the up arrow that onOptionsItemSelected
     * turns into a back press.
     */
    void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    void dismissProgressDialog() {
        // Clearing currentTask makes a second call do nothing, even though progressDialog still
        // refers to the old dialog.
        if (this.currentTask != null) {
            this.progressDialog.dismiss();
            this.currentTask = null;
        }
    }

    /**
     * Non-static inner class, so each task holds its activity; subclasses that override
     * onPostExecute must call super or the dialog stays up.
     */
    public abstract class ProgressTask<T> extends
            AsyncTask<Void, Void, T> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is showing while the work
            // runs.
            showProgressDialog(this);
        }

        @Override
        protected void onPostExecute(T result) {
            dismissProgressDialog();
        }
    }

    public void createNewItinerary(View v) {
        // NEW_TASK with CLEAR_TASK empties the back stack so MainActivity is left on its own, with
        // the createTrip extra set to true.
        startActivity(
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("createTrip", true));
    }

    public void goSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void gotoUserCenter(View v) {
        startActivity(new Intent(this, UserCenterActivity.class));
    }

    public void bindMail(View v) {
        startActivity(new Intent(this, BindedMailsActivity.class));
    }

    public void howToUse(View v) {
        startActivity(new Intent(this, HowToUseActivity.class));
    }

    /**
     * Opens the system insert-contact screen filled with the app's contact name and the stored
     * forward address, or the built-in address when none is stored.
     */
    public void saveForwardAddressToContacts(View v) {
        MobclickAgent.onEvent(this, "SaveForwardAddressFromHTU");
        Intent intent = new Intent(
                ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

        intent.putExtra(
                ContactsContract.Intents.Insert.NAME,
                getString(R.string.ixraria_contact_entry));
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL,
                preferences.getString("forward_addr", "inbox@travelapp.example"));
        startActivity(intent);
    }

    public void pickSMS(View v) {
        startActivity(new Intent(this, PickSMSActivity.class));
    }

    public void viewHelp(View v) {
        // Implicit action naming the web view screen; the help page is loaded from the APK's
        // assets.
        startActivity(new Intent("cc.ixraria.android_app.app.WebViewActivity.WEB_VIEW", Uri.parse(
                "file:///android_asset/help.html")));
    }

    public void feedback(View v) {
        // If username was never stored, String.format writes the text null into the user
        // parameter; the formatted URL goes through ApiHelper.rewrite before use.
        startActivity(new Intent("cc.ixraria.android_app.app.WebViewActivity.WEB_VIEW", Uri.parse(ApiHelper.rewrite(String
                .format("https://travelapp.example/trip/ios_report/?user=%s&version=1.4.1&platform=android",
                        username)))));
    }

    public void changeAvatar(View v) {
        startActivity(new Intent(this, AvatarPickerActivity.class));
    }

    public void goInvitationList(View v) {
        startActivity(new Intent(this, MessageBoxActivity.class));
    }

    public void goStatistics(View v) {
        startActivity(new Intent(this, UserStatisticsActivity.class));
    }

    public void goUserInfo(View v) {
        startActivity(new Intent(this, UserInfoActivity.class));
    }

}
