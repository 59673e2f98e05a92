package land.avis.app;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Stand-in for the biometric sensor's answer: the prompt keeps what authenticate was given, and its
 * caller ends the session with a strong match that hands back the CryptoObject ({@link #match}), or
 * with an error through Robolectric's own calls, such as {@code authenticateCurrentSessionWithError}.
 */
@Implements(BiometricPrompt.class)
public class ShadowBiometricPromptStandIn extends ShadowBiometricPrompt {
    private static Runnable match;

    @Implementation
    @Override
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        BiometricPrompt.AuthenticationResult result =
            new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        match = () -> executor.execute(() -> callback.onAuthenticationSucceeded(result));
        super.authenticate(crypto, cancel, executor, callback);
    }

    /** A strong biometric match on the prompt shown last. */
    public static void match() {
        match.run();
    }
}
