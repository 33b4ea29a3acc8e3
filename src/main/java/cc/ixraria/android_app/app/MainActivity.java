/*
 * Hosts the signed-in main screen: a toolbar, a side drawer of entries and one fragment container
 * whose page follows the selected drawer entry. switchFragment is the one path for changing pages:
 * it builds the fragment for the clicked entry, moves the highlight from the entry in
 * currentViewId to the new one, and replaces the container's content. currentViewId is saved in
 * onSaveInstanceState and read back in onCreate, so a recreated activity reopens the same page.
 * The back key returns to the main page before leaving. onResume rereads preferences each time the
 * screen comes back, refreshes the nickname, avatar and message badge, and starts the account,
 * profile and message-count tasks when their preference checks call for them.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cc.ixraria.android_app.app.ui.CircleBitmapDrawable;
import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.task.AccountSyncTask;

public class MainActivity extends SuperActivity {
    
    @InjectView
    Toolbar toolbar;
    
    @InjectView
    DrawerLayout drawer_layout;
    
    @InjectView
    View left_drawer;
    
    @InjectView
    ImageView usericon;
    
    @InjectView
    TextView nickname;
    
    @InjectView
    TextView message_count;
    
    ActionBarDrawerToggle drawerToggle;
    
    /**
     * Id of the drawer entry whose page is shown; 0 means no entry is selected yet, which lets the
     * first switchFragment call through its same-entry check and skips the unhighlight step.
     */
    int currentViewId;
    
    /**
     * Does nothing when the given entry is already selected, and returns before touching any
     * highlight when the id is not one of the four drawer entries.
     */
    public void switchFragment(View view) {
        if (currentViewId != view.getId()) {
            SuperFragment fragment = null;
            switch (view.getId()) {
            case R.id.sidebar_mainpage:
                getWindow().setBackgroundDrawableResource(R.color.detail_background);
                Bundle args = new Bundle();
                args.putBoolean("view_history", false);
                args.putBoolean("main_page", true);
                // The createTrip extra is handed to the main page once and then removed from the
                // intent, so later returns to the main page do not repeat it.
                args.putBoolean("createTrip", getIntent().getBooleanExtra("createTrip", false));
                getIntent().removeExtra("createTrip");
                getSupportActionBar().setTitle(R.string.title_fragment_itineray_detail);
                fragment = ItineraryDetailFragment.newInstance(args);
                break;
            case R.id.sidebar_notification:
                getWindow().setBackgroundDrawableResource(R.color.background);
                fragment = MessageBoxFragment.newInstance();
                getSupportActionBar().setTitle(R.string.title_message);
                break;
            case R.id.sidebar_help:
                getWindow().setBackgroundDrawableResource(R.color.background);
                fragment = HowToUseFragment.newInstance();
                getSupportActionBar().setTitle(R.string.title_help);
                break;
            case R.id.sidebar_setting:
                getWindow().setBackgroundDrawableResource(R.color.background);
                fragment = SettingsFragment.newInstance();
                getSupportActionBar().setTitle(R.string.title_setting);
                break;
            default:
                return;
            }
            // Restores the plain look of the previously selected entry; that entry must still be
            // found by id and have both icon children.
            if (currentViewId != 0) {
                View previousView = findViewById(currentViewId);
                previousView.setBackgroundResource(R.drawable.entry_background);
                View entry_icon = previousView.findViewById(R.id.icon);
                View entry_icon_selected = previousView.findViewById(R.id.icon_selected);
                entry_icon.setVisibility(View.VISIBLE);
                entry_icon_selected.setVisibility(View.GONE);
            }
            currentViewId = view.getId();
            view.setBackgroundResource(R.color.entry_selected);
            View entry_icon = view.findViewById(R.id.icon);
            View entry_icon_selected = view.findViewById(R.id.icon_selected);
            entry_icon.setVisibility(View.GONE);
            entry_icon_selected.setVisibility(View.VISIBLE);
            // replace keeps a single fragment in the container, so the previous page is dropped
            // rather than stacked.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
            drawer_layout.closeDrawer(Gravity.START);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reopen this page after the activity is recreated.
        outState.putInt("current_page", currentViewId);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setBackgroundDrawableResource(R.color.detail_background);
        setContentView(R.layout.activity_main);
        ViewInjector.injectActivity(this);
        
        setSupportActionBar(toolbar);
        
        // With no inherited username, the intro screen starts in a fresh task that clears this
        // one, and the early return skips all drawer and page setup; overridePendingTransition(0,
        // 0) suppresses the switch animation.
        if (username == null) {
            startActivity(new Intent(this, IntroActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        loadItinerariesFailed();
        
        // The update check is on unless the preference has been explicitly set to false.
        if (preferences.getBoolean("enable_check_update", true)) {
            com.umeng.update.UmengUpdateAgent.update(this);
        }
        
        final String forwardAddr = preferences.getString("forward_addr", null);
        // The notified flag is written before the dialog is shown, so the forward address dialog
        // appears at most once even if it is dismissed without a choice.
        if (!preferences.getBoolean("forward_addr_notified", false) && forwardAddr != null) {
            preferences.edit().putBoolean("forward_addr_notified", true).apply();
            new MaterialDialog.Builder(this).title(R.string.forward_addr_dialog_title)
                .content(Html.fromHtml(getString(R.string.forward_addr_dialog_content, forwardAddr)))
                .positiveText(R.string.forward_addr_dialog_add_to_contacts)
                .negativeText(R.string.forward_addr_dialog_copy)
                .callback(new AddressDialogCallback(this, forwardAddr))
                .show();
        }
        
        drawerToggle = new MainDrawerToggle(this, this, drawer_layout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        // The stock drawer indicator is replaced by the menu icon, and navigation clicks go to
        // AvatarClickListener instead of the toggle's default handling.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu);
        drawerToggle.setToolbarNavigationClickListener(new AvatarClickListener(this));
        drawer_layout.setDrawerListener(drawerToggle);
        
        String avatar = preferences.getString("avatar", null);
        if (avatar != null) {
            IxrariaApp.instance.loadImage(avatar, usericon, R.drawable.portrait_statistics);
        }
        
        // Posted so the width update runs later on the UI thread, after onCreate has returned.
        left_drawer.post(new DrawerWidthUpdater(this));
        
        // A saved page id is restored, falling back to the main page when the key is absent;
        // without saved state the main page is shown.
        if (savedInstanceState != null) {
            switchFragment(findViewById(savedInstanceState.getInt("current_page", R.id.sidebar_mainpage)));
        } else {
            switchFragment(findViewById(R.id.sidebar_mainpage));
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Preferences and username are reloaded on every resume, so values changed while another
        // screen was in front show up here.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        username = preferences.getString("username", null);
        String name = preferences.getString("screen_name", null);
        // The display name falls back to a guest label for @guest.travel.example accounts, then to
        // the username, then to an empty string.
        if (TextUtils.isEmpty(name)) {
            if (username == null) {
                name = "";
            } else if (username.endsWith("@guest.travel.example")) {
                name = getString(R.string.guest);
            } else {
                name = username;
            }
        }
        nickname.setText(name);
        
        String avatar = preferences.getString("avatar", null);
        if (avatar != null) {
            IxrariaApp.instance.loadImage(avatar, usericon, R.drawable.portrait_statistics);
        } else {
            usericon.setImageDrawable(new CircleBitmapDrawable(
                    (BitmapDrawable) getResources().getDrawable(R.drawable.portrait_statistics)));
        }
        
        // The account sync runs only while the enable_push preference has never been written.
        if (!preferences.contains("enable_push")) {
            new AccountSyncTask(this, username, apiKey).execute();
        }
        
        // A missing userprofile_ver counts as 0, so the profile loads until version 1 or higher
        // has been stored.
        if (preferences.getInt("userprofile_ver", 0) < 1) {
            new UserProfileLoadTask(this, username, apiKey, preferences).execute();
        }
        
        // The badge is first drawn from the stored counts, then MessageCountTask is started for a
        // fresh count.
        updateMessageCount();
        new MessageCountTask(this, preferences, username, apiKey).execute();
    }
    
    /**
     * Shows new minus old when that is positive, for example new 7 and old 4 gives a badge of 3;
     * an old count of -1 or a difference of zero or less hides the badge.
     */
    void updateMessageCount() {
        int newCount = preferences.getInt("newMessageCount", 0);
        int oldCount = preferences.getInt("oldMessageCount", 0);
        if (newCount - oldCount > 0 && oldCount != -1) {
            showMessageCount(newCount - oldCount);
        } else {
            message_count.setVisibility(View.GONE);
        }
    }
    
    void showMessageCount(int count) {
        message_count.setVisibility(View.VISIBLE);
        message_count.setText(String.valueOf(count));
    }
    
    /**
     * The SMS scan may have added trips on the server, so the main page is built again and loads
     * the list from the server once (the one-shot force_refresh preference).
     */
    public void onScanSmsDialogDismissed() {
        preferences.edit().putBoolean("force_refresh", true).apply();
        // Resetting currentViewId to 0 lets switchFragment pass its same-entry check and rebuild
        // the main page it is already on.
        if (currentViewId == R.id.sidebar_mainpage) {
            currentViewId = 0;
            switchFragment(findViewById(R.id.sidebar_mainpage));
        }
    }
    
    @Override
    public void onBackPressed() {
        // From any other page, back returns to the main page; only from the main page does it
        // leave the activity.
        if (currentViewId != R.id.sidebar_mainpage) {
            switchFragment(findViewById(R.id.sidebar_mainpage));
        } else {
            super.onBackPressed();
        }
    }
    
}
