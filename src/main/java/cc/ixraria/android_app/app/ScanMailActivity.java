/*
 * Shows the progress of a mailbox scan that ScanMailService runs in the background, and starts
 * that service on first creation. While resumed, the screen registers itself as the service's
 * activeActivity. The service then calls showResult and onStatusUpdate from its worker thread, and
 * both post their work to the UI thread. The bar first creeps along a slow decelerating animation,
 * and playProgressAnimation later runs it to its end and moves the circles. Animation steps run
 * one at a time: a non-null handler marks a step in progress, updateProgress queues new steps in
 * pendingTasks meanwhile, and runNextPendingTask hands the queue to ScanMailTaskQueueRunner.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cc.ixraria.android_app.app.inject.InjectView;
import cc.ixraria.android_app.app.inject.OptionalExtra;
import cc.ixraria.android_app.app.inject.RequiredExtra;
import cc.ixraria.android_app.app.inject.ViewInjector;
import cc.ixraria.android_app.app.json.CheckMailResult;
import cc.ixraria.android_app.app.json.ScanMailStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class ScanMailActivity extends SuperActivity implements eu.inmite.android.lib.dialogs.ISimpleDialogListener {
	/**
	 * circle2 shrinks to this fraction of its size, half, during playProgressAnimation.
	 */
	static final float circleScaleTo = .5f;

	@InjectView
	View label2, label3;
	@InjectView 
	TextView mail_address;
	@InjectView
	ProgressBar progress;
	@InjectView
	ImageView progress_indicator_image_frame, progress_indicator_image_center;
	@InjectView
	TextView progress_indicator_text, progress_indicator_detail;
	@InjectView 
	TextView progress_completed_items;
	@InjectView
	TextView percentage, last_checked_time;
	@InjectView 
	ImageView circle1, circle2;
	@InjectView
	View line1, line2;
	@InjectView
	Toolbar toolbar;

	/**
	 * Layout heights as inflated, read in onCreate before any animation changes the views.
	 */
	int line1Height, line2Height, circle1Height, circle2Height, label2Height;

	@RequiredExtra
	String email;
	@OptionalExtra
	Date last_check_time;
	boolean isStarted = false;
	ValueAnimator progressAnimator;

	/**
	 * Steps waiting for the current animation step to finish. runNextPendingTask takes them up.
	 */
	ArrayList<Runnable> pendingTasks = new ArrayList<Runnable>();
	/**
	 * Maps summary keys such as "hotelStay" to their string resources.
	 */
	HashMap<String, Integer> summaryLabels = new HashMap<String, Integer>();
	ScanMailStatus scanStatus;
	int foundCount = 0;
	boolean isReady = false;
	/**
	 * Set by showCompleted. onBackPressed reads it to decide whether leaving should cancel the
	 * scan.
	 */
	boolean finished = false;

	Animator.AnimatorListener animatorListener;

	{
		summaryLabels.put("hotelStay", R.string.check_mail_summary_hotelstay);
		summaryLabels.put("trainTrip", R.string.check_mail_summary_traintrip);
		summaryLabels.put("flightTrip", R.string.check_mail_summary_flighttrip);
		summaryLabels.put("carRental", R.string.check_mail_summary_carrental);
	}

	/**
	 * Non-null while an animation step is running. Null means the next updateProgress call runs
	 * its task at once.
	 */
	Handler handler;

	void runNextPendingTask() {
		new ScanMailTaskQueueRunner(this).run();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan_mail_progress);
		ViewInjector.injectActivity(this);

		setupToolbar(toolbar);

		line1Height = line1.getLayoutParams().height;
		line2Height = line2.getLayoutParams().height;
		circle1Height = circle1.getLayoutParams().height;
		circle2Height = circle2.getLayoutParams().height;
		label2Height = label2.getLayoutParams().height;

		progress_completed_items.setHorizontallyScrolling(true);
		mail_address.setText(email);

		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.event_full_datetime_format));
		// Shown in GMT+8, the same zone the service uses to send the last check time.
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));

		last_checked_time.setText(getString(R.string.check_mail_last_time, last_check_time != null ? 
				format.format(last_check_time) : getString(R.string.check_mail_never)));


		// Started on the first onCreate only: a screen recreated (rotated) follows the scan that
		// is already running, as the service reports to whichever screen is resumed.
		if (savedInstanceState == null) {
			startService(new Intent(this, ScanMailService.class).putExtra("email", email).putExtra("last_check_time", last_check_time));
		}

		animatorListener = new ScanMailAnimatorListener(this);

		// Animates from 0 to 8000 over 10 seconds, slowing down. The later animation runs from the
		// bar's current value up to 10000, so this first pass stops short of that end.
		progressAnimator = ValueAnimator.ofFloat(0.0F, 8000.0F);
		progressAnimator.addUpdateListener(new ScanMailProgressListener(this));

		progressAnimator.setInterpolator(new DecelerateInterpolator());
		progressAnimator.setDuration(10000L).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart(this.getLocalClassName());

		// The service reports to this screen only while this field is set, and uses notifications
		// otherwise. Any notification is removed because the screen is now showing.
		ScanMailService.activeActivity = this;
		ScanMailService.cancelNotification();
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd(this.getLocalClassName());
		ScanMailService.activeActivity = null;

		// Dropping the busy mark means the first updateProgress after resuming runs at once. Tasks
		// already in pendingTasks stay queued.
		handler = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.action_ok, menu);
		return true;
	}

	@Override
	public void onBackPressed() {
		if (!this.finished) {
			// The service checks this flag after its next response and stops without reporting
			// further.
			ScanMailService.cancelRequested = true;
			Toast.makeText(this, R.string.check_mail_leave_alert, Toast.LENGTH_SHORT).show();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_ok:
				// The OK action leaves the screen the same way Back does, including the cancel
				// request.
				onBackPressed();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void showResult(CheckMailResult checkResult) {
		// Called on the service's worker thread, so the update is posted to the UI thread.
		runOnUiThread(new ScanMailResultRunnable(this, checkResult));
	}

	public void updateProgress(boolean resume) {
		final Runnable task = new ScanMailIntroRunnable(this, resume);
		// Run at once if nothing is running, otherwise queue it
		if (handler == null) {
			handler = new Handler();
			task.run();
		} else {
			pendingTasks.add(task);
		}
	}

	/**
	 * Plays three steps in order: the bar runs to 10000, then circle2 moves and shrinks, then a
	 * 500 ms label step runs. With resume, the first two steps take 0 ms so the screen jumps
	 * straight to its end state. animatorListener observes the whole set.
	 */
	void playProgressAnimation(boolean resume) {
		// Marks a step as running, so updateProgress calls made meanwhile are queued.
		handler = new Handler();
		if (progressAnimator != null) {
			progressAnimator.cancel();
		}
		boolean useShortDuration = !resume;
		ValueAnimator progress_animator = ValueAnimator.ofFloat(progress.getProgress(), 10000.0F);
		progress_animator.addUpdateListener(new ScanMailProgressUpdater(this));
		progress_animator.setDuration(useShortDuration ? 200L : 0L);
		progress_animator.addListener(new ScanMailResetListener(this));

		ValueAnimator circle_move_anim = ValueAnimator.ofFloat(0.0F, 1.0F);
		float d1 = getResources().getDimension(R.dimen.scan_mail_progress_circle_top_1);
		float dc = getResources().getDimension(R.dimen.scan_mail_progress_circle_center);
		circle_move_anim.addUpdateListener(new ScanMailLayoutAnimator(this));
		AnimatorSet circle_animator = new AnimatorSet();
		// circle2 moves down by d1 + dc and right by dc, shrinking to circleScaleTo (half
		// size).
		circle_animator.playTogether(circle_move_anim, ObjectAnimator.ofFloat(circle2, "translationY",
				0.0F, d1 + dc), ObjectAnimator.ofFloat(circle2, "translationX", 0.0F, dc),
				ObjectAnimator.ofFloat(circle2, "scaleY", 1.0F, circleScaleTo),
				ObjectAnimator.ofFloat(circle2, "scaleX", 1.0F, circleScaleTo));

		ValueAnimator label_animator = ValueAnimator.ofInt(0, 1);
		label_animator.setDuration(500L);

		circle_animator.setDuration(useShortDuration ? 300L : 0L);

		AnimatorSet progress_animator_set = new AnimatorSet();

		progress_animator_set.playSequentially(progress_animator, circle_animator, label_animator);
		progress_animator_set.addListener(animatorListener);
		progress_animator_set.start();
	}

	public void onStatusUpdate(ScanMailStatus status, boolean resume) {
		this.scanStatus = status;
		// A status with neither a result nor a count is stored but does not change the screen.
		if (status.result != null || status.count != null) {
			runOnUiThread(new ScanMailStatusUpdater(this, status, resume));
		}
	}

	/**
	 * Sets finished, so pressing Back afterwards no longer asks the service to cancel.
	 */
	public void showCompleted() {
		finished = true;
		progress_indicator_detail.setVisibility(View.VISIBLE);
		progress_indicator_detail.setText(foundCount == 0 ? getString(R.string.check_mail_not_found) : 
			getString(R.string.check_mail_found, foundCount));

		progress_indicator_image_center.setVisibility(View.GONE);
		percentage.setVisibility(View.GONE);
		progress_indicator_text.setText(R.string.check_mail_completed);
		progress_indicator_image_frame.setImageResource(R.drawable.bind_mail_progress_ok);
	}

	@Override
	public void onNegativeButtonClicked(int which) {}

	@Override
	public void onPositiveButtonClicked(int which) {
		// Calls the parent's back handling directly, which skips this class's onBackPressed and
		// its cancel request.
		super.onBackPressed();
	}

	@Override
	public void onNeutralButtonClicked(int which) {}
}
