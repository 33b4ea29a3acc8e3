package cc.ixraria.android_app.app;

class ItemImageRevealListener implements com.c.a.ad.b_2 {
    final ItineraryDetailFragment.BaseViewHolder holder;
    final int iconResId;
    boolean revealed;

    ItemImageRevealListener(ItineraryDetailFragment.BaseViewHolder baseViewHolder, int iconResId) {
        holder = baseViewHolder;
        this.iconResId = iconResId;
        revealed = false;
    }

    // Swaps the icon once, when the animation passes its halfway point
    @Override
    public void a(com.c.a.ad animation) {
        if (!revealed && (animation.n() > 0.5)) {
            // The flag stops repeat swaps on later updates that still pass the 0.5 check.
            revealed = true;
            holder.icon.setImageResource(iconResId);
        }
    }
}
