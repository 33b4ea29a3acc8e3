/*
 * Runs mailbox scans on the IntentService worker thread, one intent at a time. Each scan sends a
 * scan_mailbox request with the stored api key, the username, the email and the last check time.
 * If that request succeeds, it polls check_scan_status every 500 ms with the returned task_id
 * until a status carries a result or a request fails. Each result and status goes to the resumed
 * ScanMailActivity when activeActivity is set, and to a notification otherwise. The scan state is
 * kept in static fields so the activity and the static notification helpers can read it; the
 * result, error and failed-start paths clear it.
 */
package cc.ixraria.android_app.app;

import cc.ixraria.android_app.app.util.ApiHelper;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import cc.ixraria.android_app.app.json.CheckMailResult;
import cc.ixraria.android_app.app.json.JsonTypedObject;
import cc.ixraria.android_app.app.json.ScanMailStatus;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ScanMailService extends IntentService {
	static String currentEmail;
	static Date lastCheckTime;
	static CheckMailResult checkResult;
	static ScanMailStatus scanStatus;

	static NotificationManager notificationManager;
	/**
	 * successCount counts processed messages, which is success plus fail. totalCount is the
	 * status's count.
	 */
	static int successCount, totalCount;

	String apiKey;
	String username;

	static String progressTitleFormat;
	static String progressDetailFormat;
	static String connectingText;
	static String completedTitleFormat;
	static String completedDetailFormat;

	/**
	 * Set by ScanMailActivity.onResume and cleared by its onPause.
	 */
	static ScanMailActivity activeActivity = null;
	/**
	 * Set when the user leaves the activity early. It is checked after responses and reset to
	 * false once honoured, or when the scan ends on an error.
	 */
	static boolean cancelRequested = false;
	static NotificationCompat.Builder notificationBuilder = null;

	Exception lastError = null;

	public ScanMailService() {
		super("ScanMailService");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Must run after currentEmail is set, because the tap intent carries that email.
	 */
	private void initNotification() {
		// Built once per process; its content intent is set again for each scan's email.
		if (notificationBuilder == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationBuilder = new NotificationCompat
				.Builder(this)
				.setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
				.setAutoCancel(true);
		}
		// With request code 0 and FLAG_UPDATE_CURRENT, the one pending intent is reused and its
		// extras are replaced on each scan.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 
				0,
				new Intent(this, ScanMailActivity.class)
					.putExtra("email", currentEmail).putExtra("fromNotification", true),
				PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
	}

	/**
	 * The static helpers do nothing until initNotification has run in this process. All of them
	 * use id 0, so each one replaces the previous notification.
	 */
	static void updateProgressNotification() {
		if (notificationManager != null) {
			notificationBuilder.setContentTitle(String.format(progressTitleFormat, currentEmail))
				.setContentText(String.format(progressDetailFormat, successCount, totalCount));
			notificationManager.notify(0, notificationBuilder.build());
		}
	}

	static void showConnectingNotification() {
		if (notificationManager != null) {
			notificationBuilder.setContentTitle(String.format(progressTitleFormat, currentEmail))
				.setContentText(String.format(connectingText));
			notificationManager.notify(0, notificationBuilder.build());
		}
	}

	static void showCompletedNotification(int found) {
		if (notificationManager != null) {
			notificationBuilder.setContentTitle(String.format(completedTitleFormat, found))
				.setContentText(String.format(completedDetailFormat, currentEmail));
			notificationManager.notify(0, notificationBuilder.build());
		}
	}

	static void cancelNotification() {
		if (notificationManager != null) {
			notificationManager.cancel(0);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		HttpURLConnection connection = null;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Missing values come back as null. A null username makes URLEncoder.encode throw, and the
		// catch below records that as the scan's error.
		apiKey = preferences.getString("api_key", null);
		username = preferences.getString("username", null);

		// Read on every scan so the static notification helpers use current resources.
		progressTitleFormat = getString(R.string.check_mail_notification_progress);
		progressDetailFormat = getString(R.string.check_mail_progress_detail);
		connectingText = getString(R.string.check_mail_connecting);
		completedTitleFormat = getString(R.string.check_mail_notification_completed);
		completedDetailFormat = getString(R.string.check_mail_notification_completed_source);

		currentEmail = intent.getStringExtra("email");
		// An error of an earlier scan in this instance does not end this one.
		lastError = null;
		// Without this extra, fromdatetime is sent empty.
		lastCheckTime = intent.hasExtra("last_check_time") ? (Date) intent.getSerializableExtra("last_check_time") : null;

		initNotification();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));

		try {
			connection = (HttpURLConnection) new URL(ApiHelper.rewrite("https://service.example/trip/scan_mailbox/"
					+ "?version=1.4.1&platform=android"
					+ String.format("&api_key=%s&username=%s&email=%s&fromdatetime=%s", 
							apiKey, URLEncoder.encode(username, "utf-8"),
							URLEncoder.encode(currentEmail, "utf-8"),
							lastCheckTime != null ? format.format(lastCheckTime) : "")))
							.openConnection();

			// An error response becomes a failed result. That result is still passed to the
			// activity, and then the check below ends the scan.
			if (connection.getResponseCode() >= 400) {
				// On failure the error body is kept in task_id
				String error = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getErrorStream()));
				checkResult = new CheckMailResult();
				checkResult.result = false;
				checkResult.task_id = error;
			} else {
				String checkResultJson = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream()));

				checkResult = JsonTypedObject.fromJson(checkResultJson, CheckMailResult.class);
			}
			// A cancel raised during the request ends the scan before anything is reported. The
			// finally block still disconnects.
			if (cancelRequested) {
				cancelRequested = false;
				stopSelf();
				return;
			}
		} catch (Exception e) {
			IxrariaApp.reportError(this, e);
			// lastError ends the polling loop at its first check, even if checkResult passes the
			// test below.
			lastError = e;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (activeActivity != null) {
			activeActivity.showResult(checkResult);
		} else {
			// With no screen showing, the notification shows the connecting text instead of the
			// result.
			showConnectingNotification();
		}

		BindedMailsActivity.mailsLoaded = false;

		// No start result, or a failed one: clear the shared state and end this scan.
		if (checkResult == null || !checkResult.result) {
			cancelRequested = false;
			currentEmail = null;
			lastCheckTime = null;
			checkResult = null;
			scanStatus = null;
			return;
		}

		String taskId = checkResult.task_id;
		// Poll the scan status until it has a result or a request fails
		for (;;) {
			if (lastError != null) {
				cancelRequested = false;
				currentEmail = null;
				lastCheckTime = null;
				checkResult = null;
				scanStatus = null;
				return;
			}

			try {
				// Waits 500 ms between polls. An interrupt only cuts the wait short, and polling
				// goes on.
				Thread.sleep(500L);
			} catch (InterruptedException e1) {
			}

			try {
				connection = (HttpURLConnection) new URL(
						ApiHelper.rewrite("https://service.example/trip/check_scan_status/"
						+ "?version=1.4.1&platform=android"
						+ String.format("&task_id=%s", taskId)))
						.openConnection();

				if (connection.getResponseCode() >= 400) {
					// Turns an error status into an exception. The catch records it, and the next
					// loop pass clears the state and returns.
					throw new RuntimeException("http status " + connection.getResponseCode());
				}

				String statusJson = com.google.common.io.CharStreams.toString(new InputStreamReader(connection.getInputStream()));
				// Checked before parsing, so a cancelled scan reports no further progress.
				if (cancelRequested) {
					cancelRequested = false;
					stopSelf();
					return;
				}
				scanStatus = JsonTypedObject.fromJson(statusJson, ScanMailStatus.class);
				// For example, success 3, fail 1 and count 10 give 4 of 10 processed in the
				// progress text.
				successCount = scanStatus.success + scanStatus.fail;
				totalCount = scanStatus.count;
				if (activeActivity != null) {
					activeActivity.onStatusUpdate(scanStatus, false);
				} else {
					if (cancelRequested) {
						cancelRequested = false;
						stopSelf();
						return;
					}
					updateProgressNotification();
					// When every message is processed, the completed notification shows the
					// success count. For example, success 9, fail 1 and count 10 report 9 found.
					if (successCount == totalCount) {
						showCompletedNotification(scanStatus.success);
					}
				}
				// A status with a result ends the scan, and the shared state is cleared for the
				// next one.
				if (scanStatus.result != null) {
					currentEmail = null;
					lastCheckTime = null;
					checkResult = null;
					scanStatus = null;
					return;
				}
			} catch (Exception e) {
				IxrariaApp.reportError(this, e);
				// A failed poll does not stop the loop here. The lastError check at the top of the
				// next pass ends it.
				lastError = e;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}
}
