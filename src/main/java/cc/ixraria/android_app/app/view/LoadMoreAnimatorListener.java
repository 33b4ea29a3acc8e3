/*
 * Starts loading more once an animation finishes. It calls the list view's load-more listener and
 * passes it the same list view.
 */
package cc.ixraria.android_app.app.view;

class LoadMoreAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

    /**
     * Both the view and its listener are read when the animation ends, not when this object is
     * built.
     */
    final PullToLoadMoreListView listView;

    LoadMoreAnimatorListener(PullToLoadMoreListView listView) {
        this.listView = listView;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        // Only onAnimationEnd acts. loadMoreListener is used without a null check, so it must be
        // set first.
        listView.loadMoreListener.onLoadMore(listView);
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

    }
}
