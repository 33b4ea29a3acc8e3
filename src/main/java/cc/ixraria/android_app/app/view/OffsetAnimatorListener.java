package cc.ixraria.android_app.app.view;

class OffsetAnimatorListener implements com.c.a.a_2.a_3 {

    final PullToLoadMoreListView listView;
    final int offset;

    OffsetAnimatorListener(PullToLoadMoreListView listView, int offset) {
        this.listView = listView;
        this.offset = offset;
    }

    @Override
    public void a(com.c.a.a_2 animator) {

    }

    /**
     * Only b acts: it fixes pullOffset at the offset given when constructed and redraws. a, c and
     * d do nothing.
     */
    @Override
    public void b(com.c.a.a_2 animator) {
        listView.pullOffset = offset;
        listView.invalidate();
    }

    @Override
    public void c(com.c.a.a_2 animator) {

    }

    @Override
    public void d(com.c.a.a_2 animator) {

    }
}
