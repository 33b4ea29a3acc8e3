package cc.ixraria.android_app.app;

/**
 * Animator update listener that sets a list item's icon to the given drawable resource partway
 * through an animation, so the new image appears mid-animation.
 */
class ItemImageRevealListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {
    final ItineraryDetailFragment.BaseViewHolder holder;
    final int iconResId;
    /**
     * Becomes true once the image is set, so later frames of the same animation skip the swap.
     */
    boolean revealed;

    ItemImageRevealListener(ItineraryDetailFragment.BaseViewHolder baseViewHolder, int iconResId) {
        holder = baseViewHolder;
        this.iconResId = iconResId;
        revealed = false;
    }

    // Swaps the icon once, when the animation passes its halfway point
    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // The test is strictly above 0.5, so a frame landing exactly at 0.5 does not trigger it.
        if (!revealed && (animation.getAnimatedFraction() > 0.5)) {
            revealed = true;
            holder.icon.setImageResource(iconResId);
        }
    }
}
