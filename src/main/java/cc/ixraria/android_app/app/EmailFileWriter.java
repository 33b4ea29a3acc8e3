/*
 * Writes the adapter's current mail entries, wrapped in a BindedEmail, to the activity's mails
 * file, reaching both through the DeleteMailTask it was given. If writing or closing fails, the
 * file is deleted rather than left half written.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.json.BindedEmail;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

class EmailFileWriter implements Runnable {

    final BindedMailsActivity.DeleteMailTask owner;

    EmailFileWriter(BindedMailsActivity.DeleteMailTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Writer store = null;
        try {
            store = new FileWriter(owner.activity.mailsFile);

            BindedEmail entries = new BindedEmail();
            // The adapter's list is assigned by reference, so the file gets the entries as they
            // stand when run() executes.
            entries.objects = owner.activity.adapter.entries;

            store.write(entries.toString());
        } catch (IOException e) {
            owner.activity.mailsFile.delete();
        } finally {
            try {
                // Closing writes what is still buffered; if that fails, the file is deleted too.
                if (store != null)
                    store.close();
            } catch (Exception e) {
                owner.activity.mailsFile.delete();
            }
        }
    }
}
