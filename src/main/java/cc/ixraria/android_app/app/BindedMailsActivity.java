/*
 * Shows the user's bound mailboxes in a list backed by EmailAdapter, fetching them from the
 * account API in the background and keeping the raw JSON in the itinerary cache directory. Results
 * from other screens are held in the pending fields until the list has entries, then merged in;
 * each one also opens ScanMailActivity for that address. A result can be a newly bound OAuth
 * address, or an added or edited entry with its position. DeleteMailTask removes a mailbox on the
 * server and then from the adapter, after which the file is rewritten on a separate thread. The
 * adapter's entries array is the shared state: loads replace it, while edits and deletes patch it.
 */
package cc.ixraria.android_app.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.BindedEmail;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.util.CacheDirs;
import cc.ixraria.android_app.app.util.ApiHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

public class BindedMailsActivity extends SuperActivity {

	@InjectView
	Toolbar toolbar;

	/**
	 * Static, so every instance of this activity sees the same value; it is set to true only after
	 * a load finishes without error.
	 */
	static boolean mailsLoaded = false;

	@InjectView
	ListView mail_address_list;

	@InjectView
	SwipeRefreshLayout swipe_refresh;

	EmailAdapter adapter;

	File mailsFile;

	/**
	 * Set while a LoadMailsTask is running and cleared in its onPostExecute.
	 */
	boolean loading = false;

	/**
	 * Entry returned by an editor screen, held until the list has entries. A pendingPosition of -1
	 * means the entry is new and gets appended; any other value is the index it replaces.
	 */
	BindedEmail.EmailEntry pendingEntry = null;
	int pendingPosition = -1;

	/**
	 * Address returned by an OAuth binding. While it is set, applyPendingEntry handles it instead
	 * of pendingEntry.
	 */
	String pendingOAuthMail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_mail_address);
		ViewInjector.injectActivity(this);
		setupToolbar(toolbar);

		View footer = getLayoutInflater().inflate(
				R.layout.activity_bind_mail_address_footer, mail_address_list,
				false);
		// The footer is added before setAdapter, which older platform versions require for
		// ListView footers.
		mail_address_list.addFooterView(footer);
		footer.findViewById(R.id.bind_another_mailbox).setOnClickListener(
				new BindNewMailClickListener(this));
		adapter = new EmailAdapter();
		adapter.registerDataSetObserver(new BindedMailsObserver(this, footer));
		mail_address_list.setAdapter(adapter);

		// The cached copy is a file named "mails" in the itinerary cache directory, overwritten by
		// every fetch that gets a response.
		mailsFile = new File(CacheDirs.getItineraryDir(this), "mails");
		swipe_refresh.setOnRefreshListener(new BindedMailsRefreshListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreate, so the list is refreshed
		// each time the screen returns.
		new LoadBindedMailsTask(this).execute();
	}

	void showEntries(BindedEmail.EmailEntry[] entries) {
		adapter.entries = entries;
		adapter.notifyDataSetChanged();
	}

	static class ViewHolder {
		@InjectView
		TextView mail_address, last_checked_time;

		@InjectView
		View check_now, auto_scan_disabled;

		@InjectView
		ImageView mail_import_success;
	}

	class EmailAdapter extends BaseAdapter {

		final BindedMailsActivity activity = BindedMailsActivity.this;

		BindedEmail.EmailEntry[] entries;

		SimpleDateFormat dateFormat = new SimpleDateFormat(
				getString(R.string.event_full_datetime_format));

		{
			// Check times are always formatted in the fixed GMT+8 zone, whatever the device zone;
			// a time of 00:30 UTC shows as 08:30.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		}

		@Override
		public int getCount() {
			// Reports zero rows until the first load assigns entries.
			return entries == null ? 0 : entries.length;
		}

		/**
		 * No bounds check; callers pass positions below getCount.
		 */
		public BindedEmail.EmailEntry getEntry(int pos) {
			return entries[pos];
		}

		@Override
		public Object getItem(int i) {
			return getEntry(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A new row gets a fresh ViewHolder. Both new and recycled rows must carry one as
			// their tag, because the cast below relies on it.
			if (view == null) {
				view = ViewInjector.inflateView(BindedMailsActivity.this,
						viewGroup, R.layout.activity_bind_mail_address_item,
						new ViewHolder());
			}
			ViewHolder v = (ViewHolder) view.getTag();

			BindedEmail.EmailEntry entry = getEntry(i);
			v.mail_address.setText(entry.emailAddr);
			v.last_checked_time
					.setText(entry.last_check_time != null ? String.format(
							BindedMailsActivity.this
									.getString(R.string.mail_last_check_time_label),
							dateFormat.format(entry.last_check_time))
							: BindedMailsActivity.this
									.getString(R.string.never_checked));

			// Only success == 1 shows the tick; otherwise it is INVISIBLE, so it still takes up
			// its space in the row.
			v.mail_import_success
					.setVisibility(entry.success == 1 ? View.VISIBLE
							: View.INVISIBLE);
			// auto_scan 1 shows the check-now control, 0 shows the disabled notice, and any other
			// value hides both.
			v.check_now.setVisibility(entry.auto_scan == 1 ? View.VISIBLE
					: View.GONE);
			v.auto_scan_disabled.setVisibility(entry.auto_scan == 0 ? View.VISIBLE
					: View.GONE);

			// Listeners are rebuilt on every bind because a recycled row may now show a different
			// entry.
			v.check_now.setOnClickListener(new ScanMailClickListener(this,
					entry));
			// Tapping a row opens options for auto-scanning mailboxes and the editor for the
			// others.
			if (entry.auto_scan == 1) {
				view.setOnClickListener(new MailOptionsClickListener(this, i));
			} else {
				view.setOnClickListener(new MailEditClickListener(this, i));
			}
			return view;
		}

	}

	class LoadMailsTask extends AsyncTask<Void, Void, BindedEmail> {

		Exception error;
		String username, apiKey;

		LoadMailsTask(String username, String apiKey) {
			this.username = username;
			this.apiKey = apiKey;
		}

		@Override
		protected void onPreExecute() {
			if (!loading) {
				loading = true;
			}
		}

		@Override
		protected BindedEmail doInBackground(Void... voids) {
			HttpURLConnection connection = null;
			try {
				// The username is URL-encoded, while the API key is inserted as it is.
				connection = (HttpURLConnection) new URL(
						ApiHelper.rewrite("https://app.example/useraccount/api/useraccount_api/userbindemail/?version=1.4.1&platform=android"
								+ String.format("&api_key=%s&username=%s",
										apiKey, ApiHelper.encodeParam(username)))).openConnection();
				// Any 4xx or 5xx status becomes an exception, so it takes the same error path as
				// network failures.
				if (connection.getResponseCode() >= 400) {
					throw new RuntimeException("http status "
							+ connection.getResponseCode());
				}
				String json = com.google.common.io.CharStreams
						.toString(new InputStreamReader(connection
								.getInputStream()));
				// keep a local copy of the list
				Writer w = new FileWriter(mailsFile);
				w.write(json);
				w.close();
				// Parsing comes after the write, so the file holds the last response even if
				// parsing fails.
				return JsonTypedObject.fromJson(
						json,
						BindedEmail.class);
			} catch (Exception e) {
				// On any failure the error is reported and kept in error, and null is returned;
				// onPostExecute then leaves the list as it was.
				IxrariaApp.reportError(this, e);
				error = e;
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(BindedEmail response) {
			// The refresh spinner is cleared on success and on failure alike.
			loading = false;
			swipe_refresh.setRefreshing(false);
			if (error == null) {
				mailsLoaded = true;
				showEntries(response.objects);
				// Applies a result that arrived from another screen before any entries existed.
				if (pendingEntry != null || pendingOAuthMail != null) {
					applyPendingEntry();
				}
			}
		}
	}

	/**
	 * Handles the OAuth address first. Otherwise it needs both pendingEntry and adapter.entries to
	 * be non-null. Appending to 3 entries copies them into a 4-slot array, puts the entry at index
	 * 3 and scrolls there.
	 */
	final void applyPendingEntry() {
		if (pendingOAuthMail != null) {
			startActivity(new Intent(this, ScanMailActivity.class).putExtra(
					"email", pendingOAuthMail));
			pendingOAuthMail = null;
		} else {
			startActivity(new Intent(this, ScanMailActivity.class).putExtra(
					"email", pendingEntry.emailAddr));
			if (pendingPosition != -1) {
				// An edited entry replaces the old one at its original index.
				adapter.entries[pendingPosition] = pendingEntry;
				mail_address_list.smoothScrollToPosition(pendingPosition);
			} else {
				adapter.entries = Arrays.copyOf(adapter.entries,
						adapter.entries.length + 1);
				adapter.entries[adapter.entries.length - 1] = pendingEntry;
				mail_address_list.smoothScrollToPosition(adapter.entries.length - 1);
			}
			adapter.notifyDataSetChanged();
			pendingEntry = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 0 with RESULT_OK are handled; cancelled results are
		// ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			if (data != null && data.hasExtra("oauth_mail")) {
				pendingOAuthMail = data.getStringExtra("oauth_mail");
				applyPendingEntry();
			} else if (data != null && data.hasExtra("result")) {
				pendingEntry = data.getParcelableExtra("result");
				pendingPosition = data.getIntExtra("position", -1);
				// If the list has not loaded yet, the entry stays pending and
				// LoadMailsTask.onPostExecute applies it.
				if (adapter.entries != null) {
					applyPendingEntry();
				}
			} else {
				// A result with neither extra triggers a full reload, with the spinner shown while
				// it runs.
				swipe_refresh.setRefreshing(true);
				new LoadMailsTask(username, apiKey).execute();
			}
		}
	}

	class DeleteMailTask extends ProgressTask<Void> {

		final BindedMailsActivity activity = BindedMailsActivity.this;

		String username, apiKey, baseUrl;
		int position;
		Exception deleteError;

		DeleteMailTask(String username, String apiKey, int position,
				String uri) {
			super();
			this.baseUrl = ApiHelper.buildUrl(uri);
			this.username = username;
			this.apiKey = apiKey;
			this.position = position;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			HttpURLConnection connection = null;
			try {
				// The credentials are appended to the built URL with a leading "&".
				connection = (HttpURLConnection) new URL(baseUrl
						+ String.format("&api_key=%s&username=%s", apiKey,
								ApiHelper.encodeParam(username))).openConnection();
				connection.setRequestMethod("DELETE");
				int code = connection.getResponseCode();
				// Both 204 and 404 count as success, so a mailbox already gone on the server is
				// still removed locally.
				if (code != 204 && code != 404) {
					throw new RuntimeException(
							"delete mail task result in " + code);
				}

				return null;
			} catch (Exception e) {
				IxrariaApp.reportError(this, e);
				deleteError = e;
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (deleteError == null) {
				// drop the deleted entry and shift the following ones down
				BindedEmail.EmailEntry[] oldEntries = adapter.entries;
				// For 4 entries and position 1, the new array holds the old 0..2; the arraycopy
				// then moves old[2] and old[3] into slots 1 and 2.
				adapter.entries = Arrays.copyOf(adapter.entries,
						adapter.entries.length - 1);
				System.arraycopy(oldEntries, position + 1, adapter.entries,
						position, adapter.entries.length - position);
				adapter.notifyDataSetChanged();
				// The cache file is rewritten off the main thread to match the shortened list.
				new Thread(new EmailFileWriter(this)).start();
			} else {
				// On failure the list stays as it was and a short network-error toast is shown.
				Toast.makeText(IxrariaApp.instance, R.string.network_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
