package cc.ixraria.android_app.app;

import android.content.Intent;
import android.content.pm.LabeledIntent;

class ExcludeIntentFilter implements com.google.common.base.Predicate<LabeledIntent> {

    final SuperActivity activity;
    final Intent intent;

    ExcludeIntentFilter(SuperActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public boolean apply(LabeledIntent input) {
        // The labeled copy of the open intent has the same action, data and component.
        return !input.filterEquals(intent);
    }
}
