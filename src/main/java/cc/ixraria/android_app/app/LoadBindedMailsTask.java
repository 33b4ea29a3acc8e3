/*
 * Reads the mail list saved in activity.mailsFile on a background thread, then shows it on the UI
 * thread and applies any pending entry. It starts a network LoadMailsTask while
 * BindedMailsActivity.mailsLoaded is false.
 */
package cc.ixraria.android_app.app;

import android.os.AsyncTask;

import cc.ixraria.android_app.app.json.BindedEmail;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;

import java.io.FileReader;

class LoadBindedMailsTask extends AsyncTask {
    final BindedMailsActivity activity;

    LoadBindedMailsTask(BindedMailsActivity bindedMailsActivity) {
        activity = bindedMailsActivity;
    }

    /**
     * Returns null when the file is absent or cannot be read or parsed. A failure is reported, and
     * the reader is closed on every path.
     */
    protected BindedEmail loadEmail(Void... params) {
        if (activity.mailsFile.exists()) {
            FileReader reader = null;
            try {
                reader = new FileReader(activity.mailsFile);
                return JsonTypedObject.fromJson(CharStreams.toString(reader), BindedEmail.class);
            } catch (Exception e) {
                IxrariaApp.reportError(this, e);
            } finally {
                Closeables.closeQuietly(reader);
            }
        }
        return null;
    }

    protected void applyEmail(BindedEmail email) {
        if (email != null) {
            activity.showEntries(email.objects);
            // applyPendingEntry runs only after the entries are shown, and only when a pending
            // entry or a pending OAuth mail is set.
            if (!(activity.pendingEntry == null && activity.pendingOAuthMail == null)) {
                activity.applyPendingEntry();
            }
        }
        // This check is outside the null test, so an absent or broken file still leads to a
        // network load.
        if (!BindedMailsActivity.mailsLoaded) {
            activity.new LoadMailsTask(activity.username, activity.apiKey).execute();
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadEmail();
    }

    @Override
    protected void onPostExecute(Object obj) {
        applyEmail((BindedEmail) obj);
    }
}
