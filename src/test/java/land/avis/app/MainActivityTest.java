/*
 * Checks how MainActivity starts and routes links, using the Start helpers to launch it, hand it
 * new intents and read the URL its WebView loaded last. Links with the avisland scheme lead only
 * to fixed portal pages, with the activation token carried over only when the activity accepts it.
 * Any other link leaves the page as it was.
 */
package land.avis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A token of this form is carried over; "short", or this token followed by an encoded "&x=1",
     * is not.
     */
    private static final String TOKEN = "abcDEF0123456789_-xyz";
    private static final String JOIN = "https://portal.example/marketplace/join?via=app";
    private static final String ACTIVATE = "https://portal.example/activate?token=" + TOKEN + "&via=app";

    @Test
    public void startsFromTheLauncherWithThePluginAndThePortal() {
        assertEquals(MainActivity.class.getName(), Start.launcher().getComponent().getClassName());
        ActivityController<MainActivity> app = Start.launch(Start.launcher());
        assertNotNull(app.get().getBridge().getPlugin("AvisDeviceKey"));
        assertEquals("https://portal.example", Start.loaded(app));
    }

    @Test
    public void deepLinksOpenTheirPortalPageAndNothingElse() {
        ActivityController<MainActivity> app = Start.launch(Start.launcher());
        // The next parameter is dropped; join always opens the fixed join page.
        assertEquals(JOIN, Start.open(app, "avisland://join?next=https://evil.example"));
        assertEquals(ACTIVATE, Start.open(app, "avisland://activate?token=" + TOKEN));
        for (String link : new String[] {"avisland://activate?token=short", "avisland://activate?token=" + TOKEN + "%26x=1",
                "avisland://activate", "avisland://other", "https://join"}) {
            // ACTIVATE is the page loaded by the previous open, so getting it here means nothing
            // new was loaded. The link is the assertion message, naming the one that failed.
            assertEquals(link, ACTIVATE, Start.open(app, link));
        }
    }

    @Test
    public void aLinkThatStartsTheAppOpensItsPage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("avisland://activate?token=" + TOKEN));
        // The manifest's intent filter must resolve avisland links to MainActivity for a link to
        // start the app.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        assertEquals(ACTIVATE, Start.loaded(Start.launch(link)));
    }

    @Test
    public void portalSubdomainsStayInTheWebViewAndOtherHostsLeave() {
        ActivityController<MainActivity> app = Start.launch(Start.launcher());
        assertFalse(app.get().getBridge().launchIntent(Uri.parse("https://shop.portal.example/cart")));
        // The host is matched by domain, so a name that only begins with portal.example is sent
        // out of the WebView.
        assertTrue(app.get().getBridge().launchIntent(Uri.parse("https://portal.example.evil/")));
    }
}
