package land.avis.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The host's part: starts the app as the launcher does and hands it each link of -Dlinks=. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("land.avis.app");
    }

    /** Starts MainActivity on a device with a current system WebView and its key store. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Security.addProvider(new StubKeyStore());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** Hands a link to the running app, as Android does to a singleTask activity. */
    static String open(ActivityController<MainActivity> app, String link) {
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        shadowOf(Looper.getMainLooper()).idle();
        return loaded(app);
    }

    static String loaded(ActivityController<MainActivity> app) {
        return shadowOf(app.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void start() {
        Intent launcher = launcher();
        ActivityController<MainActivity> app = launch(launcher);
        System.out.println("started " + launcher.getComponent().getClassName() + ", loaded " + loaded(app));
        for (String link : System.getProperty("links", "").split("\\s+")) {
            if (link.isEmpty()) continue;
            String before = loaded(app), now = open(app, link);
            System.out.println(link + ": " + (now.equals(before) ? "nothing new loaded" : "loaded " + now));
        }
    }
}
