package cc.ixraria.android_app.app.view;

class LoadMoreAnimatorListener implements com.c.a.a_2.a_3 {

    final PullToLoadMoreListView listView;

    LoadMoreAnimatorListener(PullToLoadMoreListView listView) {
        this.listView = listView;
    }

    @Override
    public void a(com.c.a.a_2 animator) {

    }

    @Override
    public void b(com.c.a.a_2 animator) {
        // Only b acts. loadMoreListener is used without a null check, so it must be set first.
        listView.loadMoreListener.onLoadMore(listView);
    }

    @Override
    public void c(com.c.a.a_2 animator) {

    }

    @Override
    public void d(com.c.a.a_2 animator) {

    }
}
