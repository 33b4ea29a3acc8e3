/*
 * Lets the user type or edit a contact's name and phone while the list below shows matching phone
 * entries from the device contacts. Each text change restarts loader 0. onCreateLoader builds a
 * CursorLoader filtered by both fields, and the finished cursor is swapped into the list adapter.
 * The OK action returns the typed name and phone plus the original contact, null when creating.
 * Leaving any other way keeps the RESULT_CANCELED set in onCreate.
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
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.Contact;

public class EditContactActivity extends SuperActivity  implements LoaderManager.LoaderCallbacks, TextWatcher {

  @InjectView EditText name, phone;
  @InjectView Toolbar toolbar;
  @InjectView ListView auto_complete;
  /**
   * Null when a new contact is being created, which switches the toolbar title to the create
   * title.
   */
  @OptionalExtra Contact contact;

  SimpleCursorAdapter adapter;
  String[] projection;
  Uri contentUri;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_modify_contact);
    ViewInjector.injectActivity(this);
    setSupportActionBar(toolbar);
    if (contact != null) {
      name.setText(contact.name);
      phone.setText(contact.phone);
    } else {
      getSupportActionBar().setTitle(R.string.title_activity_create_contact);
    }
    // Besides the name and number, the query fetches _ID, the row id column that cursor adapters
    // require.
    projection = new String[] {
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone._ID };
    contentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    // The adapter starts with no cursor and gets rows from onLoadFinished. It maps the name and
    // number columns onto the item layout's name and phone views.
    adapter = new SimpleCursorAdapter(this, R.layout.activity_contact_phone_picker_item, null,
        new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
        new int[] {R.id.name, R.id.phone}, 0);
    auto_complete.setAdapter(adapter);
    name.addTextChangedListener(this);
    phone.addTextChangedListener(this);
    // Default result, so going back or pressing home reports a cancel.
    setResult(RESULT_CANCELED);
    auto_complete.setOnItemClickListener(new EditContactItemClickListener(this));
    // The first load uses whatever the fields hold, which may come from contact.
    getSupportLoaderManager().initLoader(0, null, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.action_ok, menu);
    return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      onBackPressed();
      return true;
    case R.id.action_ok:
      setResult(RESULT_OK, new Intent().putExtra("name", name.getText().toString())
    .putExtra("phone", phone.getText().toString())
    .putExtra("contact", contact));
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String n = name.getText().toString();
    String p = phone.getText().toString();
    // With both fields empty, no filter is applied and every phone row is listed, sorted by
    // display name.
    if (TextUtils.isEmpty(n) && TextUtils.isEmpty(p)) {
      return new CursorLoader(this, contentUri,
          projection,
          "",
          null,
          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
    }
    // Both terms are substring matches joined by AND. For example, typing only the name "An" gives
    // name LIKE %An% and number LIKE %%, which matches any number.
    return new CursorLoader(this, contentUri,
        projection,
        "(" + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?) AND (" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE ?)",
        new String[] {"%" + n + "%", "%" + p + "%"},
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
  }
  public void updateCursor(Loader<Cursor> loader, Cursor data) {
    // swapCursor hands the new cursor to the adapter without closing the old one, which is left to
    // the loader.
    adapter.swapCursor(data);
  }
  @Override
  public void onLoadFinished(Loader loader, Object data) {
    updateCursor(loader, (Cursor) data);
  }
  @Override
  public void onLoaderReset(Loader loader) {
    // Drops the adapter's reference before the loader releases its cursor.
    adapter.swapCursor(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Opens the analytics page record that onPause closes.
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
  public void afterTextChanged(Editable editable) {
    // Any edit in either field re-runs the query with the current text. restartLoader discards the
    // previous query's pending results.
    getSupportLoaderManager().restartLoader(0, null, this);
  }
}
