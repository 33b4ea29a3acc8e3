/*
 * Relabels the bind button whenever the mail adapter's data changes. With zero bound mailboxes it
 * offers to bind a mailbox, otherwise to bind another one.
 */
package cc.ixraria.android_app.app;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Button;

class BindedMailsObserver extends DataSetObserver {

    final BindedMailsActivity activity;
    /**
     * Layout holding the bind_another_mailbox button, which is looked up again on each change.
     */
    final View view;

    BindedMailsObserver(BindedMailsActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onChanged() {
        ((Button) view.findViewById(R.id.bind_another_mailbox)).setText(activity.adapter.getCount() == 0 ? R.string.bind_a_mailbox : R.string.bind_another_mailbox);
    }
}
