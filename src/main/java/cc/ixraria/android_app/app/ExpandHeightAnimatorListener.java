package cc.ixraria.android_app.app;

class ExpandHeightAnimatorListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final EventDetailActivity.TrainlineLoadTask holder;
    final int startHeight;

    ExpandHeightAnimatorListener(EventDetailActivity.TrainlineLoadTask holder, int startHeight) {
        this.holder = holder;
        this.startHeight = startHeight;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // At a fraction of 0 the height stays startHeight and at 1 it reaches graphHeight. The
        // layout has to be requested again on every step.
        int height = (int) (startHeight + (holder.graphHeight - startHeight) * animation.getAnimatedFraction());
        holder.trainlineView.getLayoutParams().height = height;
        holder.trainlineView.requestLayout();
    }
}
