/*
 * Shows a splash screen. It picks a background image by screen width and scales a too-tall image
 * to the screen width. It then shifts the image up so part of the overflow is cut at the top. The
 * content fades in over 500 ms, and a SplashDelayedTask is posted on the background view to run
 * after 3000 ms. Every finish uses a fade transition, and onResume can finish the activity through
 * finishOnResume.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.ObjectAnimator;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cc.ixraria.android_app.app.util.ClipboardHelper;


public class SplashActivity extends SuperActivity {
	/**
	 * When true, the next onResume finishes the activity after starting the fade-in.
	 */
	boolean finishOnResume = false;

	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		// Returns 0 when the platform has no status_bar_height dimension.
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		ImageView background = (ImageView) findViewById(R.id.background);
		Point screenSize = ClipboardHelper.getScreenSize(this);

		// Widths up to 480 px get the small image, up to 720 px the normal image, and anything
		// wider the large one.
		Drawable bg = getResources().getDrawable(screenSize.x <= 480 ? R.mipmap.yongche_splash_small :
				screenSize.x <= 720 ? R.mipmap.yongche_splash_normal : R.mipmap.yongche_splash_large);
		background.setImageDrawable(bg);

		// The overflow is the image height after scaling to screen width, minus the screen height.
		// With a 720 px wide screen 1280 px high and a 720×1600 image, the overflow is 320. Below
		// KitKat the shift is -320/3 ≈ -106.7 px; from KitKat on, with a 50 px status bar, it is
		// -(320 - 25)/3 ≈ -98.3 px.
		float overflowHeight = (float) screenSize.x * bg.getIntrinsicHeight() / bg.getIntrinsicWidth() - screenSize.y;
		if (overflowHeight > 0) {
			Matrix matrix = background.getImageMatrix();
			float scaleFactor = screenSize.x / (float) bg.getIntrinsicWidth();
			matrix.setScale(scaleFactor, scaleFactor, 0, 0);
			// shift the image up by a third of the part that does not fit on the screen
			matrix.postTranslate(0, (overflowHeight - (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
					getStatusBarHeight() / 2 : 0)) * (-1f / 3));
			background.setImageMatrix(matrix);
		}

		ImageView bottom = (ImageView) findViewById(R.id.bottom);
		bottom.setImageResource(screenSize.x <= 750 ? R.mipmap.yongche_splash_bottom : R.mipmap.yongche_splash_bottom_large);
		bottom.setOnClickListener(new SplashClickListener(this));

		ObjectAnimator.ofFloat(findViewById(R.id.content), "alpha", 0, 1).setDuration(500L).start();
		findViewById(R.id.background).postDelayed(new SplashDelayedTask(this), 3000);
	}

	@Override
	public void finish() {
		super.finish();
		// The fade transition is applied on every finish, including the one triggered from
		// onResume.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onResume() {
		super.onResume();
		View content = findViewById(R.id.content);
		if (content != null) {
			ObjectAnimator.ofFloat(content, "alpha", 0, 1)
					.setDuration(500L).start();

			// Checked only inside the null test, so the activity finishes on resume only when the
			// content view exists.
			if (finishOnResume) {
				finish();
			}
		}
	}
}
