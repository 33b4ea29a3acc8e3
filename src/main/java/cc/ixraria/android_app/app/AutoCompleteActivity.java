/*
 * A base search-and-pick screen: subclasses supply the URL template, row layout, item class,
 * matching and hint. A SearchTask fills the URL with the URL-encoded query, parses the JSON array
 * reply into typed items and hands them to the adapter. The adapter can place an item built from
 * the typed text ahead of those results. The text watcher and item click listener get the activity
 * itself. returnResult sends the chosen item back as the "result" extra with RESULT_OK.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.util.ApiHelper;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.JsonTypedObject;

import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AutoCompleteActivity extends SuperActivity {
  class AutoCompleteAdapter extends BaseAdapter {
    /**
     * Evaluated when the adapter is built in onCreate, after injection, so it starts with the
     * defaultItems extra.
     */
    JsonTypedObject[] items = defaultItems;

    @Override
    public int getCount() {
      // With the query row, 3 results give 4 rows. No results and empty text give 0 rows, so an
      // empty field shows an empty list.
      final int length = items == null ? 0 : items.length;
      if (isQueryUnmatched()) {
        if (length == 0 && TextUtils.isEmpty(textView.getText().toString())) return 0;
        return length + 1;
      } else {
        return length;
      }
    }

    @Override
    public Object getItem(int position) {
      return getItemAt(position);
    }

    public JsonTypedObject getItemAt(int position) {
      if (isQueryUnmatched()) {
        // Position 0 is built fresh from the current text each time. The others shift down by one,
        // so position 2 reads items[1].
        if (position == 0) return createItem(textView.getText().toString());
        else return items[position - 1];
      } else {
        return items[position];
      }
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
        convertView = getLayoutInflater().inflate(getLayoutResId(), parent, false);
      }
      final Object item = getItemAt(position);
      // The query row is bound with isResult false, and every server row with true.
      boolean isQuery = isQueryUnmatched() && position == 0;
      bindView(!isQuery, item, convertView);
      return convertView;
    }
  }

  class SearchTask extends AsyncTask<String, Void, JsonTypedObject[]> {
    @Override
    protected void onPreExecute() {
      progress.setVisibility(View.VISIBLE);
    }

    protected JsonTypedObject[] searchInBackground(String... strings) {
      HttpURLConnection connection = null;
      try {
        // getSearchUrl must contain exactly one %s, which receives the UTF-8 URL-encoded first
        // argument. The result then goes through ApiHelper.rewrite.
        connection = (HttpURLConnection)
            new URL(
                ApiHelper.rewrite(String.format(getSearchUrl(), URLEncoder.encode(strings[0], "utf-8"))))
                .openConnection();
        final int code = connection.getResponseCode();
        // Status 400 and above is thrown so that it takes the same path as I/O and JSON errors:
        // logged, and null is returned.
        if (code >= 400) {
          throw new RuntimeException("http status " + code);
        } else {
          final String json = CharStreams.toString(
              new BufferedReader(new InputStreamReader(connection.getInputStream())));
          return parseItems(json);
        }
      } catch (Exception e) {
        Log.e("AutoComplete", "error", e);
        return null;
      } finally {
        if (connection != null) connection.disconnect();
      }
    }

    protected void showResults(JsonTypedObject[] result) {
      progress.setVisibility(View.INVISIBLE);
      // A null result clears the list, leaving at most the query row.
      adapter.items = result;
      auto_complete.scrollTo(0, 0);
      adapter.notifyDataSetChanged();
    }

    @Override
    protected JsonTypedObject[] doInBackground(String... query) {
      return searchInBackground(query);
    }

    @Override
    protected void onPostExecute(JsonTypedObject[] result) {
      showResults(result);
    }
  }

  abstract int getLayoutResId();
  abstract void bindView(boolean isResult, Object item, View view);
  abstract String getSearchUrl();
  abstract boolean matchesQuery(Object item, String query);
  abstract JsonTypedObject createItem(String query);
  abstract Class<? extends JsonTypedObject> getItemClass();
  abstract int getHintResId();

  void setUpResultFrame(LinearLayout result_view) {}
  void tearDownResultFrame(LinearLayout result_view) {}

  AutoCompleteAdapter adapter;

  @InjectView
  Toolbar toolbar;
  @InjectView
  EditText textView;
  @InjectView
  ListView auto_complete;
  @InjectView
  LinearLayout result_frame;
  @InjectView
  ProgressBar progress;

  @OptionalExtra
  String defaultText = "";
  @OptionalExtra
  JsonTypedObject[] defaultItems = null;

  SearchTask searchTask = null;

  SearchTask createSearchTask() {
    return new SearchTask();
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_auto_complete);
    ViewInjector.injectActivity(this);
    setupToolbar(toolbar);
    setUpResultFrame(result_frame);
    adapter = new AutoCompleteAdapter();
    auto_complete.setAdapter(adapter);
    // The listener and the text watcher both take the activity, which they use to start searches
    // and pick results.
    auto_complete.setOnItemClickListener(new AutoCompleteItemClickListener(this));
    textView.setHint(getString(getHintResId()));
    textView.addTextChangedListener(new AutoCompleteTextWatcher(this));
    // Only a nonempty default text is placed in the field. Because the watcher is already
    // attached, it sees this change too. The cursor then moves to the end.
    if (defaultText.equals("")) return;
    textView.setText(defaultText);
    textView.setSelection(textView.getText().length());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onDestroy() {
    if (searchTask != null) {
      // Interrupts a running search, so a late result does not reach a destroyed activity.
      searchTask.cancel(true);
      progress.setVisibility(View.INVISIBLE);
    }
    super.onDestroy();
  }

  JsonTypedObject[] parseItems(String json) throws JSONException {
    final JSONArray array = new JSONArray(json);
    // The array is created with the subclass's item class as its runtime type, for example
    // AutoCompleteAirport[] with 2 slots for a two-element reply. That makes the array castable to
    // that concrete type.
    final JsonTypedObject[] items = (JsonTypedObject[]) Array.newInstance(getItemClass(), array.length());
    for (int i = 0; i < items.length; ++i) {
      items[i] = JsonTypedObject.fromJson(array.getJSONObject(i), getItemClass());
    }
    return items;
  }

  // True when the typed text is not the first result and is offered as an extra first item.
  boolean isQueryUnmatched() {
    // Reads the adapter, so this must not be called before onCreate creates it.
    return adapter.items == null || adapter.items.length == 0 ||
           !matchesQuery(adapter.items[0], textView.getText().toString());
  }

  void returnResult(JsonTypedObject item) {
    // The item is put into the intent as an extra, so it must be parcelable or serializable.
    setResult(RESULT_OK, new Intent().putExtra("result", item));
    finish();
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
}
