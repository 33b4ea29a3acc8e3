/*
 * A square-crop picker for an image. The user pans the image with one finger and zooms it with a
 * pinch, and both edit one display matrix. Each draw darkens everything outside a centred square
 * and outlines that square. createCroppedBitmap then renders the drawable through the same matrix
 * and the crop square last drawn into a new bitmap. So it needs at least one draw with a drawable
 * first.
 */
package cc.ixraria.android_app.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class AvatarPickerView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {

    /**
     * The crop square's offset and side in pixels, relative to the clip bounds. They are
     * recomputed on every draw and read later by createCroppedBitmap.
     */
    int cropLeft;
    int cropTop;
    int cropSize;

    /**
     * Thickness of the outline drawn just outside the crop square. It is set once in initialize.
     */
    int borderWidth;

    Paint maskPaint = new Paint();
    Paint borderPaint;

    Rect clipBounds;

    ScaleGestureDetector scaleDetector;

    /**
     * Pointer position at the previous event. Each one-finger move pans by the difference from it.
     */
    float lastX;
    float lastY;

    /**
     * Set when a pinch begins and cleared only by the next one-finger ACTION_DOWN, so a finger
     * left down after a pinch does not pan.
     */
    boolean scaling;

    /**
     * Null until the first draw that has a drawable. The touch and scale handlers do nothing to
     * the image before then.
     */
    Matrix displayMatrix;

    /**
     * Snapshot of displayMatrix at the start of a pinch. Each scale step starts again from it.
     */
    Matrix savedMatrix;

    public AvatarPickerView(Context context) {
        super(context);
        maskPaint.setColor(0xaf000000);

        borderPaint = new Paint();
        borderPaint.setColor(0xafffffff);

        clipBounds = new Rect();
        scaling = false;

        savedMatrix = new Matrix();
        initialize(context);
    }

    public AvatarPickerView(Context context, AttributeSet attr) {
        super(context, attr);
        maskPaint.setColor(0xaf000000);

        borderPaint = new Paint();
        borderPaint.setColor(0xafffffff);

        clipBounds = new Rect();
        scaling = false;

        savedMatrix = new Matrix();
        initialize(context);
    }

    public AvatarPickerView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        maskPaint.setColor(0xaf000000);

        borderPaint = new Paint();
        borderPaint.setColor(0xafffffff);

        clipBounds = new Rect();
        scaling = false;

        savedMatrix = new Matrix();
        initialize(context);
    }

    /**
     * Only used on API 21 and later, where this four-argument super constructor exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarPickerView(Context context, AttributeSet attr, int defStyle, int defRes) {
        super(context, attr, defStyle, defRes);
        maskPaint.setColor(0xaf000000);

        borderPaint = new Paint();
        borderPaint.setColor(0xafffffff);

        clipBounds = new Rect();
        scaling = false;

        savedMatrix = new Matrix();
        initialize(context);
    }

    void initialize(Context context) {
        scaleDetector = new ScaleGestureDetector(context, this);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Converts 1 dp to pixels, and the int cast truncates. At density 1.5 this gives 1.5,
        // stored as 1.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false here makes the detector ignore the pinch, since there is no matrix to
        // scale yet.
        if (displayMatrix == null) return false;
        savedMatrix.set(displayMatrix);
        scaling = true;
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, so a pinch can start while the pan logic
        // below still runs.
        scaleDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            scaling = false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
            // During or after a pinch, moves only track the pointer, so the image does not jump
            // when a finger is lifted.
            if (scaling) {
                lastX = event.getX();
                lastY = event.getY();
            } else if (displayMatrix != null) {
                displayMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);

                lastX = event.getX();
                lastY = event.getY();

                setImageMatrix(displayMatrix);
            }
        } else {
            // Down and other events only record the position. That way the first move pans from
            // where the finger landed.
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        canvas.getClipBounds(clipBounds);
        // crop square: three quarters of the width, centered
        cropSize = clipBounds.width() * 3 / 4;
        cropLeft = (clipBounds.width() - cropSize) / 2;
        cropTop = (clipBounds.height() - cropSize) / 2;

        // matrix init
        if (displayMatrix == null) {
            RectF drawableRect = new RectF(getDrawable().getBounds());
            RectF viewRect = new RectF(clipBounds);
            displayMatrix = new Matrix();
            // On the first draw the whole drawable is fitted and centred inside the view. Later
            // draws keep whatever panning and zooming changed.
            displayMatrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);
            setImageMatrix(displayMatrix);
        }
        super.onDraw(canvas);

        // fill black
        // top
        canvas.drawRect(clipBounds.left + cropLeft, clipBounds.top, clipBounds.left + cropLeft + cropSize, clipBounds.top + cropTop, maskPaint);
        //bottom
        canvas.drawRect(clipBounds.left + cropLeft, clipBounds.top + cropTop + cropSize, clipBounds.left + cropLeft + cropSize, clipBounds.bottom, maskPaint);
        // left
        canvas.drawRect(clipBounds.left, clipBounds.top, clipBounds.left + cropLeft, clipBounds.bottom, maskPaint);
        // right
        canvas.drawRect(clipBounds.left + cropLeft + cropSize, clipBounds.top, clipBounds.right, clipBounds.bottom, maskPaint);
        // border
        // top
        canvas.drawRect(clipBounds.left + cropLeft - borderWidth, clipBounds.top + cropTop - borderWidth,
                clipBounds.left + cropLeft + cropSize + borderWidth, clipBounds.top + cropTop, borderPaint);
        // bottom
        canvas.drawRect(clipBounds.left + cropLeft - borderWidth, clipBounds.top + cropTop + cropSize,
                clipBounds.left + cropLeft + cropSize + borderWidth, clipBounds.top + cropTop + cropSize + borderWidth, borderPaint);
        // left
        canvas.drawRect(clipBounds.left + cropLeft - borderWidth, clipBounds.top + cropTop,
                clipBounds.left + cropLeft, clipBounds.top + cropTop + cropSize, borderPaint);
        // right
        canvas.drawRect(clipBounds.left + cropLeft + cropSize, clipBounds.top + cropTop,
                clipBounds.left + cropLeft + cropSize + borderWidth, clipBounds.top + cropTop + cropSize, borderPaint);
    }

    public Bitmap createCroppedBitmap(int width, int height) {
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(newBitmap);
        // Canvas calls pre-concatenate, so a drawable point goes through displayMatrix, then the
        // scale about the crop corner, then the translate. That puts the crop corner at 0,0 and
        // stretches cropSize to width by height. Example: cropSize 300 and width 200 give a scale
        // of 2/3.
        c.translate(-cropLeft, -cropTop);
        c.scale((float) width / cropSize, (float) height / cropSize, cropLeft, cropTop);
        c.concat(displayMatrix);
        getDrawable().draw(c);
        return newBitmap;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (displayMatrix != null) {
            // The detector's factor is not reset, because onScale returns false. So it measures
            // the zoom since the pinch began, and applying it to the saved matrix gives the total
            // zoom. Example: factors 1.2 then 1.5 give 1.5, not 1.8.
            displayMatrix.set(savedMatrix);
            displayMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX()
                    , detector.getFocusY());
            setImageMatrix(displayMatrix);
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
