/*
 * Robolectric tests of the first launch: the intro pager always comes first, and its close button
 * leads to the account screen or, once an API key and itineraries are stored, to the main screen.
 */
package cc.ixraria.android_app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;

import cc.ixraria.android_app.app.json.ItineraryListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The host's printed output goes into an in-memory buffer that the tests never read.
     */
    final AppHost host = new AppHost(null, new PrintStream(new ByteArrayOutputStream()));

    @Test
    public void firstLaunchShowsTheIntroThenAsksForAnAccount() throws Exception {
        IntroActivity intro = (IntroActivity) host.launch();
        assertTrue(intro.pager.isShown());
        assertEquals(3, intro.pager.getAdapter().getCount());

        // Following the click brings up whatever activity the close button started, so that top()
        // can see it.
        intro.close.performClick();
        host.follow();
        assertTrue(host.top() instanceof AuthenticatorActivity);
    }

    @Test
    public void withAnApiKeyAndCachedItinerariesCloseOpensTheMainScreen() throws Exception {
        // Saving the key and username plus cached itineraries is what sends close to the main
        // screen with an itinerary detail instead of sign-in.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("api_key", "key").putString("username", "user").apply();
        IxrariaApp.instance.saveItineraries(ItineraryListTest.list());

        IntroActivity intro = (IntroActivity) host.launch();
        intro.close.performClick();
        host.follow();

        MainActivity main = (MainActivity) host.top();
        assertTrue(main.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ItineraryDetailFragment);
    }
}
