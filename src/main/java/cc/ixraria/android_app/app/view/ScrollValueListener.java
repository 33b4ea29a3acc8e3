package cc.ixraria.android_app.app.view;

import com.c.a.ad;

class ScrollValueListener implements ad.b_2 {

    final PullToLoadMoreListView listView;

    ScrollValueListener(PullToLoadMoreListView listView) {
        this.listView = listView;
    }

    /**
     * Stores the Integer from l() as pullOffset, redraws, then tells the offset listener when one
     * is set.
     */
    @Override
    public void a(ad animation) {
        listView.pullOffset = (Integer) animation.l();
        listView.invalidate();
        if (listView.offsetListener != null)
            listView.offsetListener.onOffsetChanged(listView.pullOffset);
    }
}
