/*
 * Lets the user type an email address with suggestions drawn from the email rows of contacts.
 * Every text change restarts loader 0, whose CursorLoader matches the typed text as a substring of
 * the display name or address, and each loaded cursor is swapped into the list adapter. A click in
 * the list goes to a separate listener. The OK menu item returns the typed text under "email" with
 * RESULT_OK, and every other exit keeps RESULT_CANCELED.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;

public class PickEmailActivity extends SuperActivity implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher {
    @InjectView
    Toolbar toolbar;

    @InjectView
    EditText email;
    @InjectView
    ListView auto_complete;

    String[] projection;
    Uri contentUri;

    SimpleCursorAdapter suggestionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_email);

        ViewInjector.injectActivity(this);
        setupToolbar(toolbar);

        // _ID is included because a cursor adapter needs an "_id" column, even though the list
        // never shows it.
        projection = new String[] {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email._ID};
        contentUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        // Starts without a cursor and maps the name and address columns, in that order, to the two
        // text views.
        suggestionAdapter = new SimpleCursorAdapter(this, R.layout.activity_contact_email_picker_item, null, new String[] {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA}, new int[] {R.id.name, R.id.address}, 0);
        auto_complete.setAdapter(suggestionAdapter);

        email.addTextChangedListener(this);

        setResult(RESULT_CANCELED);

        auto_complete.setOnItemClickListener(new PickEmailItemClickListener(this));
        // Called after the adapter is set, so the first load has somewhere to go; the field is
        // still empty then, so it runs the unfiltered query.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_ok, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            case R.id.action_ok:
                // Returns the raw field text, which may be empty.
                setResult(RESULT_OK, new Intent().putExtra("email", email.getText().toString()));
                finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String constraint = email.getText().toString();
        // Empty text means no filter clause and every email row sorted by name. Otherwise both
        // columns are matched with "%text%" bound as arguments, so "ann" matches a name like
        // "Joanne", and a typed "%" or "_" acts as a wildcard.
        return TextUtils.isEmpty(constraint) ?
                new CursorLoader(this, contentUri, projection, "", null, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME) :
                new CursorLoader(this, contentUri, projection, "(" + ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " LIKE ?) OR (" + ContactsContract.CommonDataKinds.Email.DATA + " LIKE ?)", new String[] {"%" + constraint + "%", "%" + constraint + "%"}, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns it and closes it itself.
        suggestionAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's reference before the loader closes its cursor.
        suggestionAdapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart(getLocalClassName());
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd(getLocalClassName());
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable charSequence) {
        // Restarting makes onCreateLoader run again and read the current text, so the suggestions
        // follow every edit.
        getSupportLoaderManager().restartLoader(0, null, this);
    }
}
