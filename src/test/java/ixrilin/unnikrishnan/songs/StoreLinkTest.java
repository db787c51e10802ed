/*
 * Checks which URI Googleplay_1593062371_fbba35e415.runIntent opens. Tests register fake viewer
 * activities for URI schemes in Robolectric's package manager, then read the data of the activity
 * that was started. Because unresolved intents throw, the installed schemes decide the outcome:
 * the store app's scheme when it is present, otherwise a web page, and null with a toast when
 * nothing is started. The manufacturer and the custom market URI are static, so tearDown restores
 * them after each test.
 */
package ixrilin.unnikrishnan.songs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.os.Build;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    /**
     * MAKER keeps the real manufacturer so that tearDown can undo the Amazon test; ID is the
     * package id expected in every link.
     */
    static final String MAKER = Build.MANUFACTURER, ID = "ixrilin.unnikrishnan.songs";
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).checkActivities(true); // unresolved intents throw
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", MAKER);
        // Resets the static custom store prefix so that one test's value does not carry into the
        // next.
        MarketLinks.customMarketUri = "";
    }

    /**
     * Registers an activity named after the scheme that accepts VIEW intents in the DEFAULT
     * category for that scheme, so links with that scheme resolve; a second install of another
     * scheme adds another activity.
     */
    private void install(String scheme) throws Exception {
        ComponentName viewer = new ComponentName(scheme, "View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    /** The app, with another sublink. */
    private Context sublink(String sublink) {
        Resources r = app.getResources();
        Resources res = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public String getString(int id) {
                return id == R.string.Googleplay_1593062371_fbba35e415_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public Resources getResources() { return res; }
        };
    }

    /**
     * Returns the data of the next activity started after the link is run, or null when none was
     * started.
     */
    private String opens(Context context) {
        new Googleplay_1593062371_fbba35e415().runIntent(context);
        // Without FLAG_ACTIVITY_NEW_TASK, Robolectric (as Android) throws here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void playStoreOpensStoreAppElseWebPage() throws Exception {
        install("http");
        // With only http installed the web page opens; once market is installed, the store app's
        // URI wins.
        assertEquals("http://play.google.com/store/apps/details?id=" + ID, opens(app));
        install("market");
        assertEquals("market://details?id=" + ID, opens(app));
    }

    @Test
    public void playWebPageDependsOnSublink() throws Exception {
        install("http");
        install("https");
        // The sublink picks the page: "developer?id=D" gives the http developer page, "dev?id=7"
        // gives https, and "search?q=s" gives the http search page.
        assertEquals("http://play.google.com/store/apps/developer?id=D", opens(sublink("developer?id=D")));
        assertEquals("https://play.google.com/store/apps/dev?id=7", opens(sublink("dev?id=7")));
        assertEquals("http://play.google.com/store/search?q=s", opens(sublink("search?q=s")));
    }

    @Test
    public void amazonDeviceOpensAmazonAppElseWebPage() throws Exception {
        // An Amazon manufacturer switches the links to Amazon's app and web page.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        install("http");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + ID, opens(app));
        install("amzn");
        assertEquals("amzn://apps/android?p=" + ID, opens(app));
        // Neither sublink yields an app id, so no activity starts and a toast appears; resetting
        // the toasts each round makes the latest toast this round's.
        for (String sublink : new String[] {"search?q=s", "details?id="}) { // no app id
            ShadowToast.reset();
            assertNull(opens(sublink(sublink)));
            assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void customMarketOpensJoinedUri() throws Exception {
        // No activity handles "store" yet, so nothing opens; after install, the URI is the custom
        // prefix followed by details?id=ID.
        MarketLinks.customMarketUri = "store://apps/";
        assertNull(opens(app));
        install("store");
        assertEquals("store://apps/details?id=" + ID, opens(app));
    }
}
