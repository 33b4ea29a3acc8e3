/*
 * Shows a static usage guide under a toolbar; views are injected before setupToolbar because it
 * reads the injected toolbar field.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;

public class HowToUseActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
    }
}
