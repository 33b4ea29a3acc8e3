/*
 * Drives the how-to-use pager. While the user scrolls, it resizes the indicator dots between two
 * widths. When a page is first selected, it plays that page's entry animation once: the phone
 * image slides up by offsetY, and pages 1 and 2 then chain extra animations on the page's item
 * view.
 */
package cc.ixraria.android_app.app;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

class HowToUsePageListener implements ViewPager.OnPageChangeListener {
    final HowToUseFragment fragment;
    final float minWidth;
    final float maxWidth;
    /**
     * Starting vertical translation in pixels; the phone, and on page 1 the address view, slide
     * from it back to 0.
     */
    final float offsetY;

    HowToUsePageListener(HowToUseFragment host, float mWidth, float maxWidth, float offsetY) {
        fragment = host;
        this.minWidth = mWidth;
        this.maxWidth = maxWidth;
        this.offsetY = offsetY;
    }

    @Override
    public void onPageScrolled(int position,
                               float positionOffset, int positionOffsetPixels) {
        // The current dot shrinks from maxWidth to minWidth as positionOffset goes from 0 to 1,
        // and the next dot grows in step. With minWidth 10, maxWidth 30 and offset 0.25, the
        // widths become 25 and 15.
        ViewGroup.LayoutParams left = fragment.dots.getChildAt(position).getLayoutParams();
        left.width = (int) (minWidth + (1 - positionOffset) * (maxWidth - minWidth));

        // The next dot is only touched below position 3, so dots needs a child at position + 1 for
        // positions 0 to 2.
        if (position < 3) {
            ViewGroup.LayoutParams right = fragment.dots.getChildAt(position + 1).getLayoutParams();
            right.width = (int) (minWidth + positionOffset * (maxWidth - minWidth));
        }

        // Changing LayoutParams fields does not relayout by itself, so a layout pass is requested.
        fragment.dots.requestLayout();
    }

    @Override
    public void onPageSelected(int position) {
        // The flag is set before the switch, so position 0, which plays nothing, is also marked as
        // done.
        if (fragment.pageAnimated[position]) {
            return;
        }

        fragment.pageAnimated[position] = true;
        // The pager's tag must hold the page views, indexed by position.
        fragment.pageViews = (View[]) fragment.pager.getTag();
        View item = fragment.pageViews[position].findViewById(R.id.item);
        View phone = fragment.pageViews[position].findViewById(R.id.phone);

        AnimatorSet set = new AnimatorSet();
        Animator show = ObjectAnimator.ofFloat(phone, "translationY", new float[]{offsetY, 0});

        View forwardAddr = null;
        if (position == 1) {
            forwardAddr = fragment.pageViews[1].findViewById(R.id.forward_addr);
        }

        // On page 1, the address view moves with the phone as one combined animator.
        if (forwardAddr != null) {
            AnimatorSet together = new AnimatorSet();
            together.playTogether(show,
                    ObjectAnimator.ofFloat(forwardAddr, "translationY", new float[]{offsetY, 0}));
            show = together;
        }

        show.setInterpolator(new DecelerateInterpolator());
        show.addListener(new ShowViewsAnimatorListener(this, phone, forwardAddr));

        switch (position) {
            case 1:
                ObjectAnimator star, ctrip, unionpay, mafengwo;
                LinearLayout pics = (LinearLayout) item;
                // Each logo starts farther left and runs longer than the last. A width of 100
                // gives starts of -100, -125, -150 and -175, since width / 4 * 5 is integer math
                // (25 * 5).
                star = ObjectAnimator.ofFloat(pics.getChildAt(0), "translationX", new float[]{-pics.getChildAt(0).getLayoutParams().width, 0});
                star.setDuration(400L);
                ctrip = ObjectAnimator.ofFloat(pics.getChildAt(1), "translationX", new float[]{-pics.getChildAt(1).getLayoutParams().width / 4 * 5, 0});
                ctrip.setDuration(500L);
                unionpay = ObjectAnimator.ofFloat(pics.getChildAt(2), "translationX", new float[]{-pics.getChildAt(2).getLayoutParams().width / 4 * 6, 0});
                unionpay.setDuration(600L);
                mafengwo = ObjectAnimator.ofFloat(pics.getChildAt(3), "translationX", new float[]{-pics.getChildAt(3).getLayoutParams().width / 4 * 7, 0});
                mafengwo.setDuration(700L);

                AnimatorSet logos = new AnimatorSet();
                logos.setInterpolator(new DecelerateInterpolator());
                logos.playTogether(star, ctrip, unionpay, mafengwo);
                logos.addListener(new ShowViewAnimatorListener(this, item));
                // The logos start only after the 500 ms phone animation ends.
                set.playSequentially(show.setDuration(500L), logos);
                set.start();
                return;
            case 2:
                set.playSequentially(show.setDuration(500L),
                        fragment.createPopInAnimator(item).setDuration(500L));
                set.start();
                return;
            // Page 3 plays only the phone animation below.
            case 3:
                break;
            default:
                return;
        }

        show.setDuration(500L).start();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}
}
