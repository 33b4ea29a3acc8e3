package cc.ixraria.android_app.app.view;

class OffsetAnimatorListener implements com.nineoldandroids.animation.Animator.AnimatorListener {

    final PullToLoadMoreListView listView;
    final int offset;

    OffsetAnimatorListener(PullToLoadMoreListView listView, int offset) {
        this.listView = listView;
        this.offset = offset;
    }

    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

    }

    /**
     * Only onAnimationEnd acts: it fixes pullOffset at the offset given when constructed and
     * redraws. The other callbacks do nothing.
     */
    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
        listView.pullOffset = offset;
        listView.invalidate();
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

    }
}
