/*
 * Exposes a Capacitor plugin that lets the web layer check for strong biometrics, get an ECDSA
 * signature from a hardware-backed key, and delete that key. sign creates a P-256 key under one
 * fixed alias on first use and prepares a SHA256withECDSA signer. It then hands the signer to a
 * BiometricPrompt on the UI thread, and the call resolves asynchronously only after authentication
 * succeeds. reset, or a key invalidated by new biometric enrolment, removes the alias, so the next
 * sign generates a new key pair.
 */
package land.avis.app;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

@CapacitorPlugin(name = "AvisDeviceKey")
public class AvisDeviceKeyPlugin extends Plugin {
    private static final String ALIAS = "land.avis.app.admin-device-key";
    /**
     * Only strong (class 3) biometrics count; device PIN or pattern is not allowed, which is why
     * the prompt has a Cancel button.
     */
    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    @PluginMethod
    public void available(PluginCall call) {
        JSObject out = new JSObject();
        // The biometry value is the same fixed string whatever sensor the device has.
        out.put("available", BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS);
        out.put("biometry", "biometric");
        call.resolve(out);
    }

    @PluginMethod
    public void sign(final PluginCall call) {
        final String message = call.getString("message");
        // Only messages carrying this exact prefix are signed, so the key cannot be used on
        // arbitrary data; a missing message is rejected the same way.
        if (message == null || !message.startsWith("Example Portal admin device|")) {
            call.reject("Invalid request");
            return;
        }
        final String reason = call.getString("reason", "Open Example Portal administration");
        if (BiometricManager.from(getContext()).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            call.reject("Fingerprint or face unlock is not set up on this device");
            return;
        }

        final PrivateKey privateKey;
        final PublicKey publicKey;
        final Signature signature;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(ALIAS)) {
                // Key generation runs inside the try, so a generation failure is rejected with the
                // generic "could not be used" message.
                createKey();
            }
            privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
            // The public key comes from the certificate the keystore stores with the pair, and it
            // is returned with every signature.
            publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
            signature = Signature.getInstance("SHA256withECDSA");
            // initSign throws KeyPermanentlyInvalidatedException after biometric enrolment
            // changes, because the key is created invalidated by enrolment.
            signature.initSign(privateKey);
        } catch (KeyPermanentlyInvalidatedException e) {
            // The old key is dropped so the next sign builds a fresh pair, whose public key must
            // be registered again.
            deleteKey();
            call.reject("Fingerprint or face changed on this device - register the device again");
            return;
        } catch (Exception e) {
            call.reject("The device key could not be used: " + e.getMessage());
            return;
        }

        // BiometricPrompt is created and shown on the main thread; the outer method has already
        // returned by then.
        getActivity().runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(
                getActivity(),
                ContextCompat.getMainExecutor(getContext()),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        try {
                            BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                            // A success without the bound Signature cannot produce a valid
                            // signature, so it is rejected.
                            if (crypto == null || crypto.getSignature() == null) {
                                call.reject("Fingerprint or face unlock was not accepted");
                                return;
                            }
                            Signature unlocked = crypto.getSignature();
                            // The full message, prefix included, is signed as UTF-8; NO_WRAP keeps
                            // both Base64 values free of line breaks.
                            unlocked.update(message.getBytes(StandardCharsets.UTF_8));
                            JSObject out = new JSObject();
                            out.put("publicKey", Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP));
                            out.put("signature", Base64.encodeToString(unlocked.sign(), Base64.NO_WRAP));
                            call.resolve(out);
                        } catch (Exception e) {
                            call.reject("Signing failed: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Every error code, lockout included, yields the same message. A single
                        // unmatched attempt goes to onAuthenticationFailed, which is not
                        // overridden, so the prompt stays open.
                        call.reject("Fingerprint or face unlock was cancelled");
                    }
                }
            );
            BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Example Portal administration")
                .setSubtitle(reason)
                .setAllowedAuthenticators(AUTHENTICATORS)
                .setNegativeButtonText("Cancel")
                .build();
            // Wrapping the Signature in a CryptoObject ties this one authentication to this one
            // signing operation.
            prompt.authenticate(info, new BiometricPrompt.CryptoObject(signature));
        });
    }

    @PluginMethod
    public void reset(PluginCall call) {
        // Always resolves reset true, even if deletion failed, since deleteKey ignores errors.
        deleteKey();
        JSObject out = new JSObject();
        out.put("reset", true);
        call.resolve(out);
    }

    private void createKey() throws Exception {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(true);
        // Enrolment-based invalidation is only available from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 means each signature needs its own strong-biometric authentication.
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG
            );
        } else {
            // Before API 30, -1 is the way to require authentication for every use.
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
        generator.initialize(builder.build());
        generator.generateKeyPair();
    }

    private void deleteKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }
}
