/*
 * Captures the layout's current look as a bitmap, lets the caller swap its content through a
 * callback, then draws the old picture and the new children stacked vertically while an offset
 * counts down. animateSwitch takes the snapshot, runs SnapshotCallback.onBitmapCaptured
 * synchronously, and starts a ValueAnimator from the measured height to zero whose updates go to a
 * FadingSwitchOffsetListener. dispatchDraw reads cachedBitmap and offset on every frame and
 * releases the snapshot once offset is zero.
 */
package cc.ixraria.android_app.app.view;

import com.nineoldandroids.animation.ValueAnimator;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;


public class FadingSwitchLayout extends FrameLayout {
    /**
     * Snapshot of the content before the switch; it stays non-null until a frame is drawn with
     * offset zero.
     */
    Bitmap cachedBitmap;
    /**
     * Vertical shift in pixels read by dispatchDraw; zero means the new content sits in its normal
     * place.
     */
    int offset;
    long duration;
    Interpolator interpolator = new AccelerateDecelerateInterpolator();
    Paint paint = new Paint();

    public interface SnapshotCallback {
        void onBitmapCaptured();
    }

    public FadingSwitchLayout(Context context) {
        super(context);
    }

    public FadingSwitchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingSwitchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public FadingSwitchLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public FadingSwitchLayout setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public void animateSwitch(final SnapshotCallback callback) {
        setDrawingCacheEnabled(true);
        // The cache is copied because turning caching off on the next line releases the cache
        // bitmap.
        this.cachedBitmap = Bitmap.createBitmap(getDrawingCache());
        setDrawingCacheEnabled(false);

        callback.onBitmapCaptured();

        final ValueAnimator animator = ValueAnimator.ofInt(getMeasuredHeight(), 0);
        animator.addUpdateListener(new FadingSwitchOffsetListener(this));
        animator.setDuration(this.duration)
                .start();
        animator.setInterpolator(this.interpolator);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (this.cachedBitmap != null) {
            // Old snapshot is drawn above the new content; both slide down by the animated offset.
            canvas.translate(0, this.offset - getMeasuredHeight());
            canvas.drawBitmap(this.cachedBitmap, 0, 0, paint);
            if (this.offset == 0) {
                this.cachedBitmap.recycle();
                this.cachedBitmap = null;
            }
            canvas.translate(0, getMeasuredHeight());
            super.dispatchDraw(canvas);
            canvas.translate(0, -this.offset);
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
