/*
 * Builds the settings page from stored preferences and routes each row to a listener or a task.
 * onCreateView copies the preferences, username and apiKey from the host SuperActivity, shows the
 * two reminder lead times, binds the three switch rows and attaches click listeners to the other
 * rows. SelectItemTask sends a chosen lead time to the server before storing it. DisableSyncTask
 * and LogoutTask both unbind the device through the static removeDevice. Each task opens the
 * host's progress dialog in its constructor and closes it in onPostExecute.
 */
package cc.ixraria.android_app.app;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.message.UmengRegistrar;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.UserProfileList;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Settings page: push notifications with the flight and train reminder lead times, calendar sync,
 * update checks, feedback, sharing the app, about, and logout. Hosted by MainActivity's drawer and
 * by SettingsActivity.
 */
public class SettingsFragment extends SuperFragment implements View.OnClickListener {
    @InjectView
    FrameLayout enable_push;
    @InjectView
    FrameLayout remainder_flight;
    @InjectView
    FrameLayout remainder_train;
    @InjectView
    FrameLayout sync_calendar;
    @InjectView
    FrameLayout enable_check_update;
    @InjectView
    View check_update;
    @InjectView
    View share_app;
    @InjectView
    View about;
    @InjectView
    View logout;

    /**
     * Copied from the host activity in onCreateView and null until then. The key and name are not
     * read again if the session changes while the view exists.
     */
    SharedPreferences preferences;
    String username, apiKey;

    /**
     * Both are loaded for each new view; remainderTextFormat takes the hour count as its only
     * argument.
     */
    String noneRemainderText;
    String remainderTextFormat;

    /**
     * No arguments are set; everything is read from the host activity once the view is created.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ViewInjector.injectFragment(this, view);
        // The host must be a SuperActivity, or these casts throw ClassCastException.
        preferences = ((SuperActivity) getActivity()).preferences;
        username = ((SuperActivity) getActivity()).username;
        apiKey = ((SuperActivity) getActivity()).apiKey;

        noneRemainderText = getString(R.string.dialog_select_remainder_item_text_0);
        remainderTextFormat = getString(R.string.dialog_select_remainder_item_text);
        // Both reminders default to 2 hours when never set; 0 means no reminder.
        showRemainder(remainder_flight, preferences.getInt("remainder_flight", 2));
        showRemainder(remainder_train, preferences.getInt("remainder_train", 2));
        remainder_flight.setOnClickListener(this);
        remainder_train.setOnClickListener(this);

        // Push starts unchecked when it was never stored. The listeners receive the username and
        // the current account once, here.
        bindSwitch(enable_push, preferences.getBoolean("enable_push", false),
                new SyncSwitchCheckedListener(this, username));
        bindSwitch(sync_calendar, preferences.getBoolean("sync_calendar", false),
                new CalendarSyncCheckedListener(this, IxrariaApp.instance.getAccount()));
        // MainActivity checks for updates unless this was turned off.
        bindSwitch(enable_check_update, preferences.getBoolean("enable_check_update", true),
                new EnableCheckUpdateListener(this));

        check_update.setOnClickListener(new CheckUpdateClickListener(this));
        share_app.setOnClickListener(new ShareAppClickListener(this));
        about.setOnClickListener(new AboutClickListener(this));
        logout.setOnClickListener(new LogoutClickListener(this, username));
        return view;
    }

    /**
     * Each switch row is a FrameLayout around a CheckBox with the platform checkbox id. A click
     * anywhere on the row goes to CheckBoxToggleClickListener for that box.
     */
    void bindSwitch(FrameLayout item, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkbox = (CheckBox) item.findViewById(android.R.id.checkbox);
        // The state is set before the listener is attached, so the initial value does not fire it.
        checkbox.setChecked(checked);
        checkbox.setOnCheckedChangeListener(listener);
        item.setOnClickListener(new CheckBoxToggleClickListener(this, checkbox));
    }

    /**
     * 0 gives the none text; any other value fills the format, so 3 is passed as the format's
     * argument.
     */
    void showRemainder(View item, int hours) {
        ((TextView) item.findViewById(R.id.description)).setText(hours == 0 ? noneRemainderText :
                String.format(remainderTextFormat, hours));
    }

    /**
     * The two reminder rows: a list of none and 1 to 6 hours, with the stored hour count as the
     * preselected index.
     */
    @Override
    public void onClick(View v) {
        // Only the two reminder rows use this fragment as their click listener, so any id other
        // than remainder_flight is treated as the train row.
        int title = v.getId() == R.id.remainder_flight ? R.string.pref_remainder_flight : R.string.pref_remainder_train;
        // The stored hours serve directly as the preselected index, which matches the item order:
        // index 0 is none and index n is n hours.
        int remainder = preferences.getInt(v.getId() == R.id.remainder_flight ? "remainder_flight" : "remainder_train", 2);
        String[] items = new String[]{
                noneRemainderText,
                String.format(remainderTextFormat, 1),
                String.format(remainderTextFormat, 2),
                String.format(remainderTextFormat, 3),
                String.format(remainderTextFormat, 4),
                String.format(remainderTextFormat, 5),
                String.format(remainderTextFormat, 6)
        };
        // The clicked row goes along with DialogItemSelectedListener, so the choice can be matched
        // back to flight or train.
        new MaterialDialog.Builder(getActivity()).title(title).items(items)
                .itemsCallbackSingleChoice(remainder, new DialogItemSelectedListener(this, v)).show();
    }

    /**
     * The reverse of AccountSyncTask's deviceadd, so the server stops pushing to this device. Runs
     * off the main thread; only exactly 200 counts as success.
     */
    static void removeDevice(String apiKey, String username) throws Exception {
        // The push SDK's registration id for this device is also the token sent to the server.
        String registrationId = UmengRegistrar.getRegistrationId(IxrariaApp.instance);
        // Without a push registration id nothing was bound
        if (registrationId == null)
            return;
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiHelper.buildUrl("/notifications/android/deviceremove/")
                + String.format("&api_key=%s&username=%s&token=%s", apiKey, ApiHelper.encodeParam(username), registrationId)).openConnection();
        try {
            // getResponseCode sends the request, a GET with no body by default, and blocks until
            // the status arrives.
            int status = connection.getResponseCode();
            if (status != 200)
                throw new RuntimeException("unbind device result in " + status);
        } finally {
            // Also runs when the status check throws, so the connection is released either way.
            connection.disconnect();
        }
    }

    /**
     * Turns push off: unbinds the device, then stores enable_push=false. The progress dialog is
     * shown from construction until the task finishes. NotificationSettingsActivity's push switch
     * runs it too.
     */
    static class DisableSyncTask extends AsyncTask<Void, Void, Void> {
        final SuperActivity activity;
        Exception error = null;

        DisableSyncTask(SuperActivity activity) {
            this.activity = activity;
            activity.showProgressDialog(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The key and name are read from the activity when the task runs, not when it is
                // built.
                removeDevice(activity.apiKey, activity.username);
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.dismissProgressDialog();
            // A failed unbind leaves enable_push as it was, so push stays marked on.
            if (error == null) {
                activity.preferences.edit().putBoolean("enable_push", false).apply();
            } else {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the reminder lead time to the user resource, first fetching the resource URI when none
     * is stored. The server field takes minutes.
     */
    class SelectItemTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured when the task is constructed. The constructor dereferences it at once, so the
         * fragment must be attached at that point.
         */
        SuperActivity activity = (SuperActivity) getActivity();
        /**
         * The dialog index, which is also the hour count.
         */
        int remainderHours;
        View itemView;
        /**
         * Kept so that onPostExecute can store a URI fetched here, letting later runs skip the
         * lookup.
         */
        String userUri;
        Exception error;

        SelectItemTask(int which, View itemView) {
            activity.showProgressDialog(this);
            this.remainderHours = which;
            this.itemView = itemView;
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection c = null;
            try {
                // A stored user_uri makes the profile lookup unnecessary.
                userUri = preferences.getString("user_uri", null);
                if (userUri == null) {
                    c = (HttpURLConnection) new URL(ApiHelper.buildUrl("/useraccount/api/useraccount_api/userprofile/")
                            + String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username))).openConnection();
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new RuntimeException("http status " + c.getResponseCode());
                    }
                    String result = com.google.common.io.CharStreams.toString(new InputStreamReader(c.getInputStream()));
                    // The first profile in the list is taken. An empty list throws, and that
                    // counts as a failure.
                    userUri = JsonTypedObject.fromJson(result, UserProfileList.class).objects[0].resource_uri;
                    // Closed here because c is reassigned below, and the finally block disconnects
                    // only the last connection.
                    c.disconnect();
                }

                // The resource URI goes to buildUrl as the path, with the same key and name query.
                c = (HttpURLConnection) new URL(ApiHelper.buildUrl(userUri)
                        + String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username))).openConnection();
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestMethod("PUT");
                c.setDoOutput(true);
                OutputStreamWriter request = new OutputStreamWriter(c.getOutputStream());
                // Hours become minutes: choice 3 on the flight row sends
                // {"flight_notify_time":180}.
                request.write(String.format("{\"%s\":%d}", itemView.getId() == R.id.remainder_flight ? "flight_notify_time" :
                        "train_notify_time", remainderHours * 60));
                request.close();

                // Only 200 counts as success; any other status, including other 2xx codes, is a
                // failure.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new RuntimeException("http status " + c.getResponseCode());
                }
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
                error = e;
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.dismissProgressDialog();
            if (error == null) {
                // The row text and the stored hours change only after the server has accepted the
                // value, and a fetched user_uri is saved with them.
                showRemainder(itemView, remainderHours);
                preferences.edit().putString("user_uri", userUri)
                        .putInt(itemView.getId() == R.id.remainder_flight ? "remainder_flight" : "remainder_train", remainderHours).apply();
            } else {
                Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Unbinds the push device (a failure there does not stop the logout), removes the account,
     * forgets the session and the cached data, and starts over at the launcher.
     */
    class LogoutTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured at construction, as in SelectItemTask.
         */
        SuperActivity activity = (SuperActivity) getActivity();

        LogoutTask() {
            activity.showProgressDialog(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                removeDevice(apiKey, username);
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.dismissProgressDialog();
            // The account is named by the stored accountName, so it goes before the preferences.
            AccountManager.get(activity.getApplicationContext())
                    .removeAccount(IxrariaApp.instance.getAccount(), null, null);
            // commit writes synchronously, so these keys are gone before IntroActivity starts.
            preferences.edit()
                    .remove("api_key")
                    .remove("username")
                    .remove("accountName")
                    .remove("screen_name")
                    .remove("avatar")
                    .remove("forward_addr")
                    .remove("forward_addr_notified")
                    .remove("user_uri")
                    .remove("userinfo_ver")
                    .remove("remainder_flight")
                    .remove("remainder_train")
                    .remove("enable_push")
                    .remove("mobile_notify")
                    .remove("phone")
                    .remove("sync_calendar")
                    .remove("oauth_login")
                    .remove("oauth_provider")
                    .remove("newMessageCount")
                    .remove("oldMessageCount")
                    .remove("last_viewed_itinerary")
                    .commit();
            // The in-memory itineraries and the app cache are dropped too, so none of this user's
            // data stays in the process.
            IxrariaApp.cachedItineraries = null;
            IxrariaApp.instance.clearCache();
            // MessageBoxFragment's cached message list
            new File(activity.getCacheDir(), "msgs").delete();
            // NEW_TASK together with CLEAR_TASK ends every activity in the task and makes
            // IntroActivity the new root, so Back cannot return to a signed-in screen.
            activity.startActivity(new Intent(activity, IntroActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }
}
