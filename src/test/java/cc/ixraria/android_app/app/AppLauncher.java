/*
 * Drives the app through an AppHost that records every screen it reaches while a local server
 * answers its requests. The server's address goes into a system property before launch, so the
 * app's very first request already reaches it. The intro is handled only when it is the top
 * activity and its pager is on screen.
 */
package cc.ixraria.android_app.app;

import android.support.v4.view.ViewPager;

import cc.ixraria.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app from its launcher under Robolectric (README: "Start"), against the replacement
 * backend started here on a free loopback port (ixraria.server): each screen it opens is printed
 * and saved as a PNG under target/screens. On the intro it turns the pages and taps Close, as a
 * first-time user does; then it follows the app to the screen that waits for the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; url() reports the port actually bound.
        Server server = Server.start(0);
        System.setProperty("ixraria.server", server.url());
        AppHost host = new AppHost(new File("target/screens"), System.out);
        host.launch();
        if (host.top() instanceof IntroActivity) {
            IntroActivity intro = (IntroActivity) host.top();
            ViewPager pager = intro.pager;
            if (pager.isShown()) {
                // Page 0 is the one open after launch, so turning starts at 1; passing false for
                // smooth scroll sets each page at once, before show() captures it.
                for (int page = 1; page < pager.getAdapter().getCount(); page++) {
                    pager.setCurrentItem(page, false);
                    host.show();
                }
                intro.close.performClick();
                // follow() lets the app carry on from the intro to wherever the Close tap leads.
                host.follow();
            }
        }
        server.stop();
    }
}
