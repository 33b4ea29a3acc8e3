package cc.ixraria.android_app.app;

class ExpandHeightAnimatorListener implements com.c.a.ad.b_2 {
    final EventDetailActivity.TrainlineLoadTask holder;
    final int startHeight;

    ExpandHeightAnimatorListener(EventDetailActivity.TrainlineLoadTask holder, int startHeight) {
        this.holder = holder;
        this.startHeight = startHeight;
    }

    @Override
    public void a(com.c.a.ad animation) {
        // At n() = 0 the height stays startHeight and at 1 it reaches graphHeight. The layout has
        // to be requested again on every step.
        int height = (int) (startHeight + (holder.graphHeight - startHeight) * animation.n());
        holder.trainlineView.getLayoutParams().height = height;
        holder.trainlineView.requestLayout();
    }
}
