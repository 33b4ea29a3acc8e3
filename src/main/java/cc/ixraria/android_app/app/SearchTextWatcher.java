/*
 * Only afterTextChanged does any work; the other two callbacks are required by TextWatcher and
 * left empty.
 */
package cc.ixraria.android_app.app;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps PickSMSActivity's query in step with the search field. The loader picks its query only
 * when it is created, so each change restarts loader 0.
 */
class SearchTextWatcher implements TextWatcher {

    final PickSMSActivity activity;

    SearchTextWatcher(PickSMSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        /* do nothing */
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        /* do nothing */
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The query is set before the restart so the new loader sees the new text; the activity
        // itself serves as the loader callback.
        activity.query = s.toString();
        activity.getSupportLoaderManager().restartLoader(0, null, activity);
    }
}
