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
        // Intent does not override equals, so only that exact object is dropped.
        return !input.equals(intent);
    }
}
