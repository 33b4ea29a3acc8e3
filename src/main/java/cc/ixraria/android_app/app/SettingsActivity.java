/*
 * Does no settings work itself: it inflates activity_settings, injects the toolbar and titles the
 * action bar with title_setting.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;

/**
 * Screen that shows SettingsFragment under a toolbar.
 */
public class SettingsActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Fills toolbar, which setupToolbar uses on the next line.
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
        getSupportActionBar().setTitle(R.string.title_setting);
    }
}
