/*
 * Drives the AvisDeviceKey plugin end to end under Robolectric. Each test launches MainActivity
 * and posts JSON messages into the WebView's androidBridge interface, as the page would. It then
 * runs the bridge's plugin thread and the main looper, and reads the reply from the JavaScript the
 * bridge evaluated last. Strong biometrics are switched on or off through the shadow
 * BiometricManager, and a sign call waits until a prompt shadow delivers a match or an error.
 * Signatures are verified with the returned public key, and key reuse and reset are checked by
 * comparing public keys across calls.
 */
package land.avis.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AvisDeviceKeyPluginTest {
    /**
     * Sign accepts this exact text; another message such as "admin device|x" gets "Invalid
     * request".
     */
    private static final String MESSAGE = "Example Portal admin device|challenge-1";
    /**
     * MESSAGE holds no quotes or backslashes, so plain concatenation yields valid JSON.
     */
    private static final String SIGN = "{\"message\":\"" + MESSAGE + "\"}";
    private Bridge bridge;
    /**
     * Incremented before every post, so each call has a new id and answer can reject a reply left
     * over from an earlier call.
     */
    private int callbackId;

    @Before
    public void start() {
        // Each test gets a fresh app, and strong biometrics are reset to enrolled because some
        // tests switch them off.
        bridge = Start.launch(Start.launcher()).get().getBridge();
        strongBiometrics(true);
    }

    /**
     * The plugin sees this through BiometricManager.canAuthenticate.
     */
    private static void strongBiometrics(boolean enrolled) {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
            .setCanAuthenticate(enrolled);
    }

    /** Calls the plugin as the portal's page does, through the bridge on the plugins' thread. */
    private void post(String method, String options) {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
            + ++callbackId + "\",\"pluginId\":\"AvisDeviceKey\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The bridge handles the message on its private handlerThread, read here by reflection, so
        // that looper must run first. Its reply is then posted to the main looper, which runs for
        // one simulated second.
        shadowOf(ReflectionHelpers.<HandlerThread>getField(bridge, "handlerThread").getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The answer to the last call, as it reaches the page. */
    private JSONObject answer() throws Exception {
        // For sign, the reply is queued only after a match or error is fired following post, so
        // the main looper is run again here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The reply JSON is the argument of the evaluated call: in f({"callbackId":"3"}), the text
        // between the first '(' and the last ')' is {"callbackId":"3"}.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals(String.valueOf(callbackId), answer.getString("callbackId"));
        return answer;
    }

    private JSONObject call(String method, String options) throws Exception {
        post(method, options);
        return answer();
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * Sign shows the prompt and waits; match fires the success callback with the CryptoObject the
     * plugin passed, and answer then collects the signed reply.
     */
    private JSONObject signWithMatch() throws Exception {
        post("sign", SIGN);
        ShadowBiometricPromptStandIn.match();
        return answer().getJSONObject("data");
    }

    @Test
    public void availableFollowsTheStrongBiometricState() throws Exception {
        // The comparison is on exact text, so it depends on the reply's key order.
        assertEquals("{\"available\":true,\"biometry\":\"biometric\"}", call("available", "{}").getJSONObject("data").toString());
        strongBiometrics(false);
        assertFalse(call("available", "{}").getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void signRejectsOtherMessagesAndDevicesWithoutStrongBiometrics() throws Exception {
        assertEquals("Invalid request", error(call("sign", "{\"message\":\"admin device|x\"}")));
        assertEquals("Invalid request", error(call("sign", "{}")));
        strongBiometrics(false);
        assertEquals("Fingerprint or face unlock is not set up on this device", error(call("sign", SIGN)));
    }

    @Test
    public void signAfterAMatchReturnsASignatureThatVerifiesWithTheKey() throws Exception {
        JSONObject data = signWithMatch();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // publicKey is Base64 of an X.509 SubjectPublicKeyInfo encoding; flag 0 is Base64.DEFAULT.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(data.getString("publicKey"), 0))));
        verifier.update(MESSAGE.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(data.getString("signature"), 0)));
        // A second sign reuses the stored key, so its public key is unchanged.
        assertEquals(data.getString("publicKey"), signWithMatch().getString("publicKey"));
    }

    @Test
    public void aCancelledPromptRejects() throws Exception {
        post("sign", SIGN);
        // A user-cancelled error code maps to this cancelled message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        assertEquals("Fingerprint or face unlock was cancelled", error(answer()));
    }

    @Test
    public void resetDeletesTheKeySoTheNextSignMakesAnother() throws Exception {
        String before = signWithMatch().getString("publicKey");
        assertTrue(call("reset", "{}").getJSONObject("data").getBoolean("reset"));
        // Reset deletes the key, so the next sign creates a new pair with a different public key.
        assertNotEquals(before, signWithMatch().getString("publicKey"));
    }
}
