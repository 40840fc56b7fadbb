/*
 * Stand-in for the system's biometric prompt: a Robolectric shadow of BiometricPrompt, registered
 * in robolectric.properties. authenticate keeps what it is given and answers nothing itself; a
 * test then lets the user succeed, and the callback gets that same CryptoObject back, or ends the
 * prompt with an error code. The cipher in the CryptoObject does the work.
 */
package org.nornelix.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class BiometricPromptStandIn {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
            Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        BiometricPromptStandIn.crypto = crypto;
        BiometricPromptStandIn.executor = executor;
        BiometricPromptStandIn.callback = callback;
    }

    /** The user passes the prompt. */
    public static void succeed() {
        BiometricPrompt.AuthenticationCallback to = callback;
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(
            crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> to.onAuthenticationSucceeded(result));
    }

    /** The prompt ends with an error, such as BIOMETRIC_ERROR_USER_CANCELED. */
    public static void fail(int code) {
        BiometricPrompt.AuthenticationCallback to = callback;
        executor.execute(() -> to.onAuthenticationError(code, "error " + code));
    }
}
