/*
 * Settings screen for flight and train reminder lead times, push and SMS switches, and the user's
 * phone number. onCreate draws the initial state from shared preferences and wires rows to
 * listener classes. Changes that reach the server run as background tasks. Each task PUTs a small
 * JSON body to the user resource URI, with username and apiKey appended as query parameters. The
 * matching preference and label change only in onPostExecute and only when no error was recorded,
 * so a failed request leaves the stored setting as it was. Two animation helpers expand and
 * collapse option panels by animating their height over 400 ms.
 */
package cc.ixraria.android_app.app;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.animation.ValueAnimator;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.UserProfileList;
import cc.ixraria.android_app.app.util.ApiHelper;


import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NotificationSettingsActivity extends SuperActivity implements View.OnClickListener {
	/**
	 * Sends the SMS notification flag to the server. The local "mobile_notify" preference is
	 * written only after the request succeeds.
	 */
	class MobileNotifyTask extends ProgressTask<Void> {
		MobileNotifyTask(boolean mobileNotify) {
			this.mobileNotify = mobileNotify;
		}

		boolean mobileNotify;
		Exception error;

		@Override
		protected Void doInBackground(Void... args) {
			HttpURLConnection connection = null;
			try {
				// With no stored URI this passes an empty string to buildUrl.
				String resource_uri = preferences.getString("user_uri", "");
				// The credentials are appended with "&", after whatever query string buildUrl
				// produces.
				connection = (HttpURLConnection) new URL(ApiHelper.buildUrl(resource_uri) + String.format("&username=%s&api_key=%s",
						ApiHelper.encodeParam(username), ApiHelper.encodeParam(apiKey))).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				// For true this writes {"mobile_notify":true}.
				writer.write(String.format("{\"mobile_notify\":%s}", String.valueOf(mobileNotify)));
				writer.close();
				int status = connection.getResponseCode();
				// Any status of 200 or below counts as success. A higher one is thrown here so the
				// catch below records it in error, as it does for I/O failures.
				if (status <= 200) {
					return null;
				}

				throw new RuntimeException("http status " + status);
			} catch (Exception e) {
				error = e;
				return null;
			} finally {
				// Runs on both the success and the error path, so the connection is released
				// either way.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (error != null) {
				// Reported on the UI thread after the request finishes, with a toast, and the
				// stored flag is left unchanged.
				IxrariaApp.reportError(this, error);
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				preferences.edit().putBoolean("mobile_notify", mobileNotify).apply();
			}
		}
	}

	@InjectView
	FrameLayout remainder_flight;

	@InjectView
	FrameLayout remainder_train;

	@InjectView
	FrameLayout enable_push;

	@InjectView
	View push_options;

	@InjectView
	FrameLayout enable_sms;

	@InjectView
	View sms_settings;

	@InjectView
	FrameLayout change_phone;

	@InjectView
	TextView phone;

	String noneRemainderText;

	String remainderTextFormat;

	@InjectView
	Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_settings);
		ViewInjector.injectActivity(this);
		setupToolbar(toolbar);

		noneRemainderText = getString(R.string.dialog_select_remainder_item_text_0);
		remainderTextFormat = getString(R.string.dialog_select_remainder_item_text);

		// Both reminders default to 2 hours. A stored 0 shows the "none" text, and any other value
		// is formatted as a number of hours.
		int remainder = preferences.getInt("remainder_flight", 2);
		((TextView) remainder_flight.findViewById(R.id.description)).setText(remainder == 0 ? getString(R.string.dialog_select_remainder_item_text_0) :
				getString(R.string.dialog_select_remainder_item_text, remainder));
		remainder = preferences.getInt("remainder_train", 2);
		((TextView) remainder_train.findViewById(R.id.description)).setText(remainder == 0 ? getString(R.string.dialog_select_remainder_item_text_0) :
				getString(R.string.dialog_select_remainder_item_text, remainder));

		// Push options are shown only when the stored enable_push is true, using the same default
		// as the switch bound below.
		push_options.setVisibility(preferences.getBoolean("enable_push", false) ? View.VISIBLE : View.GONE);
		remainder_flight.setOnClickListener(this);
		remainder_train.setOnClickListener(this);
		bindSwitch(enable_push, preferences.getBoolean("enable_push", false), new PushSwitchListener(this));

		// The SMS settings panel follows the stored mobile_notify flag, which MobileNotifyTask
		// updates only on success.
		boolean enabledSms = preferences.getBoolean("mobile_notify", false);
		sms_settings.setVisibility(enabledSms ? View.VISIBLE : View.GONE);
		bindSwitch(enable_sms, enabledSms, new SmsSwitchListener(this));

		change_phone.setOnClickListener(new ChangePhoneClickListener(this));
	}

	/**
	 * ChangePhoneClickListener's verification screen hands back the number with the code sent to
	 * it; PhoneUpdateTask binds both to the profile.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result intent must carry "phone" and "code" extras; a cancelled result does nothing.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			new PhoneUpdateTask(data.getStringExtra("phone"), data.getStringExtra("code")).execute();
		}
	}

	/**
	 * PUTs the phone and its code to the user resource; the number is stored and shown only once
	 * the server has accepted it (exactly 200).
	 */
	class PhoneUpdateTask extends ProgressTask<Void> {
		/**
		 * Both values are captured at construction and sent together in one JSON body.
		 */
		final String newPhone, code;
		Exception error;

		PhoneUpdateTask(String newPhone, String code) {
			this.newPhone = newPhone;
			this.code = code;
		}

		@Override
		protected Void doInBackground(Void... args) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(ApiHelper.buildUrl(preferences.getString("user_uri", "")) + String.format("&username=%s&api_key=%s",
						ApiHelper.encodeParam(username), ApiHelper.encodeParam(apiKey))).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("PUT");
				connection.setRequestProperty("Content-Type", "application/json");
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(new JSONObject().put("phone", newPhone).put("code", code).toString());
				writer.close();
				// Only an exact 200 passes. Any other status, 204 included, is recorded as an
				// error, and the number is not saved.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new RuntimeException("http status " + connection.getResponseCode());
				}
			} catch (Exception e) {
				error = e;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (error != null) {
				IxrariaApp.reportError(this, error);
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				preferences.edit().putString("phone", newPhone).apply();
				phone.setText(newPhone);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		String mUsername = preferences.getString("username", "");
		// With no stored phone, the username doubles as the number unless it contains "@", in
		// which case the field is left empty.
		phone.setText(preferences.getString("phone", mUsername.contains("@") ? "" : mUsername));
	}

	@Override
	public void onClick(final View v) {
		// If the view matches neither row, the dialog gets title 0 and preselects item 2.
		int remainder_type = 0;
		int remainder = 2;
		switch (v.getId()) {
			case R.id.remainder_flight:
				remainder_type = R.string.pref_remainder_flight;
				remainder = preferences.getInt("remainder_flight", 2);
				break;

			case R.id.remainder_train:
				remainder_type = R.string.pref_remainder_train;
				remainder = preferences.getInt("remainder_train", 2);
				break;
		}
		// Item index equals hours: index 0 is "none" and index n is n hours. This lets the stored
		// hour count serve directly as the preselected index, so a stored 3 preselects the 3-hour
		// item.
		final String[] items = new String[]{
				noneRemainderText,
				String.format(remainderTextFormat, 1),
				String.format(remainderTextFormat, 2),
				String.format(remainderTextFormat, 3),
				String.format(remainderTextFormat, 4),
				String.format(remainderTextFormat, 5),
				String.format(remainderTextFormat, 6)
		};

		// The clicked row is passed to the callback so the chosen value can be applied to the
		// right reminder.
		new MaterialDialog.Builder(this).title(remainder_type).items(items).itemsCallbackSingleChoice(remainder, new RemainderChoiceCallback(this, v)).show();
	}

	/**
	 * Creating this task shows the progress dialog at once, and onPostExecute dismisses it. It
	 * resolves the user resource URI if needed and then PUTs the reminder lead time in minutes.
	 */
	class RemainderUpdateTask extends AsyncTask<Void, Void, Void> {
		int remainderHours;
		Exception error;
		View itemView;
		String userUri;

		RemainderUpdateTask(int remainderHours, View itemView) {
			showProgressDialog(this);
			this.remainderHours = remainderHours;
			this.itemView = itemView;
		}

		protected Void doInBackground(Void... params) {
			HttpURLConnection c = null;
			try {
				// When no URI is stored, the profile list is fetched and the first object's
				// resource_uri is used. That URI is saved to preferences only if the whole update
				// succeeds.
				userUri = preferences.getString("user_uri", null);
				if (userUri == null) {
					c = (HttpURLConnection) new URL(ApiHelper.rewrite("https://appservice.example/useraccount/api/useraccount_api/userprofile/?version=1.5.0&platform=android") +
							String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username))).openConnection();
					if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new RuntimeException("http status" + c.getResponseCode());
					}

					InputStreamReader reader = new InputStreamReader(c.getInputStream());
					String result = com.google.common.io.CharStreams.toString(reader);
					UserProfileList list = JsonTypedObject.fromJson(result, UserProfileList.class);
					// An empty objects array throws here and is caught as an ordinary error.
					userUri = list.objects[0].resource_uri;
					// Closed before c is reused for the PUT, because the finally block only sees
					// the last connection.
					c.disconnect();
				}

				String url = ApiHelper.buildUrl(userUri) +
						String.format("&api_key=%s&username=%s", apiKey, ApiHelper.encodeParam(username));
				c = (HttpURLConnection) new URL(url).openConnection();
				c.setRequestProperty("Content-Type", "application/json");
				c.setRequestMethod("PUT");
				c.setDoOutput(true);
				OutputStreamWriter request = new OutputStreamWriter(c.getOutputStream());
				// The key follows the clicked row, and hours become minutes: choosing 3 on the
				// train row sends {"train_notify_time":180}.
				request.write(String.format("{\"%s\":%d}", itemView.getId() == R.id.remainder_flight ? "flight_notify_time" :
						"train_notify_time", remainderHours * 60));
				request.close();

				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new RuntimeException("http status" + c.getResponseCode());
				}
			} catch (Exception e) {
				// Reported from the background thread here; onPostExecute only shows the toast.
				IxrariaApp.reportError(this, e);
				error = e;
			} finally {
				if (c != null) {
					c.disconnect();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissProgressDialog();
			showResult(result);
		}

		/**
		 * On success it updates the row label and stores both the resolved user_uri and the new
		 * hour count under the row's preference key.
		 */
		protected void showResult(Void result) {
			if (error == null) {
				((TextView) itemView.findViewById(R.id.description)).setText(remainderHours == 0 ? noneRemainderText :
						String.format(remainderTextFormat, remainderHours));
				preferences.edit().putString("user_uri", userUri)
						.putInt(itemView.getId() == R.id.remainder_flight ? "remainder_flight" : "remainder_train", remainderHours).apply();
			} else {
				Toast.makeText(IxrariaApp.instance, R.string.network_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The checked state is set before the listener is attached, so the initial value does not
	 * trigger the listener. Clicks on the whole row are handed to CheckBoxClickListener with this
	 * checkbox.
	 */
	void bindSwitch(FrameLayout item, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		CheckBox checkbox = (CheckBox) item.findViewById(android.R.id.checkbox);
		checkbox.setChecked(checked);
		checkbox.setOnCheckedChangeListener(listener);
		item.setOnClickListener(new CheckBoxClickListener(this, checkbox));
	}

	/**
	 * The view is made visible and measured first, because its measured height is the end value
	 * the animation grows to from 0.
	 */
	void showWithAnimation(View view) {
		view.setVisibility(View.VISIBLE);
		view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ValueAnimator animator = ValueAnimator.ofInt(0, view.getMeasuredHeight());
		animator.addUpdateListener(new ExpandUpdateListener(this, view));
		animator.setDuration(400).start();
	}

	void hideWithAnimation(View view) {
		// Starts from the last measured height and goes to 0; CollapseEndListener receives the
		// animation's end.
		ValueAnimator animator = ValueAnimator.ofInt(view.getMeasuredHeight(), 0);
		animator.addUpdateListener(new CollapseUpdateListener(this, view));
		animator.addListener(new CollapseEndListener(this, view));
		animator.setDuration(400).start();
	}
}
