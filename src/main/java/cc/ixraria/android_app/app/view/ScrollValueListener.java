package cc.ixraria.android_app.app.view;


class ScrollValueListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final PullToLoadMoreListView listView;

    ScrollValueListener(PullToLoadMoreListView listView) {
        this.listView = listView;
    }

    /**
     * Stores the animated Integer as pullOffset, redraws, then tells the offset listener when one
     * is set.
     */
    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        listView.pullOffset = (Integer) animation.getAnimatedValue();
        listView.invalidate();
        if (listView.offsetListener != null)
            listView.offsetListener.onOffsetChanged(listView.pullOffset);
    }
}
