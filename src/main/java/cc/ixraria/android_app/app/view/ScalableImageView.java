/*
 * Shows a drawable that can be dragged with one finger and pinch-zoomed with two by editing an
 * image matrix. onDraw builds displayMatrix on the first draw that has a drawable, fitting and
 * centering it into the canvas clip bounds; until then touches and scale gestures change nothing.
 * onTouchEvent feeds every event to a ScaleGestureDetector that calls back into this view, and
 * applies drag deltas itself. onScaleBegin saves the matrix in startMatrix and sets isScaling,
 * which blocks dragging until a new single-finger ACTION_DOWN.
 */
package cc.ixraria.android_app.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ScalableImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    Matrix displayMatrix;
    Matrix startMatrix;
    Paint paint = new Paint();
    Paint overlayPaint;
    /**
     * Reused on every draw to receive the canvas clip bounds without allocating a new rectangle.
     */
    Rect clipRect;
    ScaleGestureDetector scaleDetector;
    /**
     * Set when a pinch starts and cleared only by a one-finger ACTION_DOWN, so the finger left
     * down after a pinch does not drag the image.
     */
    boolean isScaling;
    float lastX;
    float lastY;

    void initScaleDetector(Context context) {
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public ScalableImageView(Context context) {
        super(context);
        paint.setColor(0xAF000000);
        overlayPaint = new Paint();
        overlayPaint.setColor(0xAFFFFFFF);
        clipRect = new Rect();
        isScaling = false;
        startMatrix = new Matrix();
        initScaleDetector(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xAF000000);
        overlayPaint = new Paint();
        overlayPaint.setColor(0xAFFFFFFF);
        clipRect = new Rect();
        isScaling = false;
        startMatrix = new Matrix();
        initScaleDetector(context);
    }

    public ScalableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(0xAF000000);
        overlayPaint = new Paint();
        overlayPaint.setColor(0xAFFFFFFF);
        clipRect = new Rect();
        isScaling = false;
        startMatrix = new Matrix();
        initScaleDetector(context);
    }

    @TargetApi(21)
    public ScalableImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        paint.setColor(0xAF000000);
        overlayPaint = new Paint();
        overlayPaint.setColor(0xAFFFFFFF);
        clipRect = new Rect();
        isScaling = false;
        startMatrix = new Matrix();
        initScaleDetector(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getPointerCount() == 1) {
                isScaling = false;
            }
        }

        if (displayMatrix != null) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (event.getPointerCount() == 1 && !isScaling) {
                    displayMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(displayMatrix);
                }
            }
        }

        // Stored on every event, so each move translates by the distance since the previous event.
        lastX = event.getX();
        lastY = event.getY();

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }

        canvas.getClipBounds(clipRect);

        if (displayMatrix == null) {
            RectF drawableRect = new RectF(getDrawable().getBounds());
            RectF viewRect = new RectF(clipRect);
            displayMatrix = new Matrix();
            displayMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
            setImageMatrix(displayMatrix);
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (displayMatrix != null) {
            // Because onScale returns false, the detector keeps the span from the start of the
            // pinch, so the factor is the total since the pinch began; a span growing from 100 to
            // 150 pixels gives 1.5, applied to the saved start matrix around the focus point.
            displayMatrix.set(startMatrix);
            displayMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                                    detector.getFocusX(), detector.getFocusY());
            setImageMatrix(displayMatrix);
        }
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (displayMatrix == null) {
            // Refusing the gesture before the first draw means no pinch starts and isScaling stays
            // unchanged while there is no matrix.
            return false;
        } else {
            startMatrix.set(displayMatrix);
            isScaling = true;
            return true;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
