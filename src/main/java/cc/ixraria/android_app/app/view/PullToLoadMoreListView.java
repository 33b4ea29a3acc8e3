/*
 * Handles touch, drawing and animation for pulling a list down from its top. dispatchTouchEvent
 * takes over a gesture once the finger moves down past the touch slop with the list at its top,
 * and from then on only pullOffset changes. dispatchDraw shifts the rows by that offset and paints
 * the pull view in the gap. On release, animateOffset moves the offset to the pull view's height
 * or back to 0, and the caller must end each load with onLoadMoreComplete.
 */
package cc.ixraria.android_app.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A list that can be pulled down past its top. The rows are drawn moved down by pullOffset pixels
 * and the pull view is drawn in the gap above them; it is no child of the list. A release past the
 * pull view's height asks the load-more listener for more rows, a shorter one springs back.
 */
public class PullToLoadMoreListView extends ListView {

    public interface PullListener {
        void onPull(float percentage);

        void onPullEnd();
    }

    public interface OnLoadMoreListener {
        void onLoadMore(PullToLoadMoreListView listView);
    }

    public interface OnOffsetChangedListener {
        void onOffsetChanged(int offset);
    }

    // Pixels the rows are moved down by
    int pullOffset;
    OnLoadMoreListener loadMoreListener;
    /**
     * Set only by setOnPullListener; onLoadMoreComplete reports the reset offset through it.
     */
    OnOffsetChangedListener offsetListener;
    PullListener pullListener;
    View pullView;
    boolean pullEnabled;

    /**
     * True from the move that takes over the gesture until the finger lifts or the gesture is
     * cancelled.
     */
    boolean pulling;
    /**
     * downY is where the gesture began, used for the slop test; lastY is the previous move's
     * position, used for the per-move delta.
     */
    float downY, lastY;
    int touchSlop;
    /**
     * Kept so that no new pull can start while an offset animation is running.
     */
    com.nineoldandroids.animation.ValueAnimator animator;

    public PullToLoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The pull view is drawn, never added: it gets the layout parameters a list child would have.
     */
    public void setPullView(View header) {
        pullView = header;
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        // Measures at once with the current width; before the first layout that width is 0, and
        // onSizeChanged measures again.
        layoutPullView();
    }

    /**
     * The listener gets the pull as the offset in pixels, both while dragging and while the rows
     * spring back.
     */
    public void setOnPullListener(PullListener listener) {
        pullListener = listener;
        offsetListener = new PullOffsetListener();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setPullEnabled(boolean enabled) {
        pullEnabled = enabled;
    }

    /**
     * Called once the load-more listener has put addedCount rows in front of the old ones. With
     * rows added, the old first row stays where it is drawn now and the new rows fill the gap;
     * otherwise the rows spring back to the top.
     */
    public void onLoadMoreComplete(int addedCount) {
        if (addedCount > 0 && getChildCount() > 0) {
            // Example: first visible row 0 at top 0, pullOffset 120 and 5 rows added; row 5, the
            // old first row, is placed at y 120, and rows 0 to 4 fill the space above it.
            setSelectionFromTop(getFirstVisiblePosition() + addedCount, getChildAt(0).getTop() + pullOffset);
            // The rows now fill the gap themselves, so the drawn shift is dropped in the same
            // frame.
            pullOffset = 0;
            invalidate();
            if (offsetListener != null)
                offsetListener.onOffsetChanged(pullOffset);
        } else {
            animateOffset(0);
        }
    }

    void animateOffset(int target) {
        // Starts from the current offset, so a release animates from wherever the finger left the
        // rows; each call replaces the field.
        animator = com.nineoldandroids.animation.ValueAnimator.ofInt(pullOffset, target);
        animator.addUpdateListener(new ScrollValueListener(this));
        animator.addListener(new OffsetAnimatorListener(this, target));
        // Only a move to a positive target, which is the pull view's height, gets
        // LoadMoreAnimatorListener; springing back to 0 does not.
        if (target > 0) {
            animator.addListener(new LoadMoreAnimatorListener(this));
        }
        animator.setDuration(200).start();
    }

    boolean isAtTop() {
        // An empty list counts as at the top; otherwise the first row must be position 0 and lie
        // at or below the top padding.
        return getChildCount() == 0
                || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    int getPullThreshold() {
        // Needs setPullView first; it uses the height from the last measure.
        return pullView.getMeasuredHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = ev.getY();
                // Each gesture decides afresh whether it becomes a pull.
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull starts only when enabled, with no offset animation running, after moving
                // down more than the touch slop and with the list at its top.
                if (!pulling && pullEnabled && (animator == null || !animator.isRunning())
                        && ev.getY() - downY > touchSlop && isAtTop()) {
                    pulling = true;
                    lastY = ev.getY();
                    // The rows and the list's own scrolling stop following this gesture
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                if (pulling) {
                    // The rows follow the finger at half its speed
                    pullOffset = Math.max(0, pullOffset + (int) ((ev.getY() - lastY) / 2));
                    lastY = ev.getY();
                    invalidate();
                    if (pullListener != null)
                        pullListener.onPull(pullOffset);
                    // Consumed, so the list never sees the moves of a pull.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    // Example: with a pull view 120 px high, a 300 px drag gives an offset of 150,
                    // which settles at 120 and loads more. A drag of 200 px gives 100, which
                    // springs back to 0. Without a load-more listener, every release springs back.
                    if (pullOffset >= getPullThreshold() && loadMoreListener != null) {
                        animateOffset(getPullThreshold());
                    } else {
                        animateOffset(0);
                        if (pullListener != null)
                            pullListener.onPullEnd();
                    }
                    return true;
                }
                break;
        }
        // Touches outside a pull reach the list unchanged.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The pull view is as wide as the list and as high as it wants to be.
     */
    void layoutPullView() {
        if (pullView != null) {
            // Width is fixed to the list's width, and height is left unbounded so the view takes
            // its wanted height.
            pullView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pullView.layout(0, 0, getWidth(), pullView.getMeasuredHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Measures again for the new width, so the threshold follows the pull view's height.
        layoutPullView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (pullOffset > 0 && pullView != null) {
            // The pull view's text may have changed since it was last measured
            if (pullView.isLayoutRequested()) {
                layoutPullView();
            }
            canvas.save();
            // Example: a pull view 120 px high and an offset of 50 px. The clip keeps the top 50
            // px of the list, and the translate of -70 shows the bottom 50 px of the pull view,
            // its bottom edge meeting the first row.
            canvas.clipRect(0, 0, getWidth(), pullOffset);
            canvas.translate(0, pullOffset - pullView.getHeight());
            pullView.draw(canvas);
            canvas.restore();
        }
        canvas.save();
        // The rows, and anything else the list draws through dispatchDraw, move down by the
        // offset; touch positions on the rows are not shifted.
        canvas.translate(0, pullOffset);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    class PullOffsetListener implements OnOffsetChangedListener {
        @Override
        public void onOffsetChanged(int offset) {
            // Forwards the offset in pixels as the pull amount, for every animation step reported
            // through the offset listener.
            pullListener.onPull(offset);
        }
    }
}
