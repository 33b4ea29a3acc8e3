/*
 * Opens the message box screen: it inflates the layout, injects the toolbar field and passes it to
 * the shared toolbar setup.
 */
package cc.ixraria.android_app.app;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;

public class MessageBoxActivity extends SuperActivity {
    @InjectView
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_box);
        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);
    }
}
