/*
 * Fragment base that reports each resume and pause to MobclickAgent as a page start and end, named
 * after the runtime subclass.
 */
package cc.ixraria.android_app.app;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public class SuperFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
    }

}
