package land.avis.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    private static final String APP_ORIGIN = "https://portal.example";

    // Keeps navigation inside the app: links with a target (and window.open)
    // pointing at the app's own host open in the same webview instead of a
    // new window.
    static final String KEEP_IN_APP = "(function(){if(window.__avisKeepInApp)return;window.__avisKeepInApp=true;" +
        "var same=function(u){try{var h=new URL(u,location.href).hostname;" +
        "return h===\"portal.example\"||/\\.portal\\.example$/.test(h)}catch(e){return false}};" +
        "var open=window.open;window.open=function(u){if(u&&same(u)){" +
        "location.href=new URL(u,location.href).href;return null}" +
        "return open.apply(window,arguments)};" +
        "document.addEventListener(\"click\",function(e){var a=e.target&&e.target.closest&&" +
        "e.target.closest(\"a[target]\");if(a&&a.target!==\"_self\"&&same(a.href)&&" +
        "!a.hasAttribute(\"download\")){e.preventDefault();location.href=a.href}},true)})();";

    /**
     * Only 20 to 200 URL-safe characters are allowed. Because of that, the token can go into the
     * query string without escaping.
     */
    private static final Pattern TOKEN = Pattern.compile("^[A-Za-z0-9_-]{20,200}$");

    /**
     * Turns an avisland:// deep link into the web URL the app should open, or
     * null if it's not a link we recognise. The token must match TOKEN before
     * it is put into the URL.
     */
    static String activationUrl(Uri uri) {
        if (uri == null || !"avisland".equals(uri.getScheme())) return null;
        if ("join".equals(uri.getHost())) {
            // Query parameters on a join link are ignored.
            return "https://portal.example/marketplace/join?via=app";
        } else if ("activate".equals(uri.getHost())) {
            String token = uri.getQueryParameter("token");
            if (token == null || !TOKEN.matcher(token).matches()) return null;
            return "https://portal.example/activate?token=" + token + "&via=app";
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the Capacitor bridge.
        registerPlugin(AvisDeviceKeyPlugin.class);

        super.onCreate(savedInstanceState);

        // Older WebViews lack document-start scripts. There, links with a target keep their
        // default behaviour.
        if (getBridge() != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Injected on the app origin and any subdomain of it, matching the hostnames that the
            // script treats as its own.
            WebViewCompat.addDocumentStartJavaScript(
                getBridge().getWebView(),
                KEEP_IN_APP,
                new HashSet<>(Arrays.asList(APP_ORIGIN, APP_ORIGIN.replace("://", "://*."))));
        }
    }

    // A deep link arriving while the app is already running.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent == null ? null : activationUrl(intent.getData());
        if (url == null || getBridge() == null) return;
        WebView webView = getBridge().getWebView();
        // Posted so the load runs on the WebView's thread after intent handling finishes.
        webView.post(() -> webView.loadUrl(url));
    }
}
