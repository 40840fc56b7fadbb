package org.nornelix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.util.Base64;

import java.security.KeyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornelix.stubs.AndroidKeyStoreStandIn;
import org.nornelix.stubs.BiometricPromptStandIn;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class CredentialAuthTest {
    private static final String ALIAS = "org.nornelix.credential.01234567-89ab-cdef-0123-456789abcdef";
    private Activity activity;

    @Before public void device() {
        AndroidKeyStoreStandIn.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    private static String answer(String id, Runnable prompt) {
        assertEquals("", CredentialAuth.take(id));
        prompt.run();
        shadowOf(Looper.getMainLooper()).idle();
        return CredentialAuth.take(id);
    }

    private static boolean keyExists() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store.containsAlias(ALIAS);
    }

    @Test public void enrolWrapsAndUnlockUnwrapsBehindThePrompt() {
        assertTrue(CredentialAuth.available(activity));
        byte[] secret = new byte[32];
        for (int i = 0; i < secret.length; i++) secret[i] = (byte) (i * 7);
        CredentialAuth.begin(activity, "enrol", ALIAS, true, Base64.encodeToString(secret, Base64.NO_WRAP), "Save");
        String wrapped = answer("enrol", BiometricPromptStandIn::succeed);
        assertTrue(wrapped.startsWith("ok:"));
        assertEquals(60, Base64.decode(wrapped.substring(3), Base64.NO_WRAP).length);

        CredentialAuth.begin(activity, "unlock", ALIAS, false, wrapped.substring(3), "Open");
        String opened = answer("unlock", BiometricPromptStandIn::succeed);
        assertArrayEquals(secret, Base64.decode(opened.substring(3), Base64.NO_WRAP));
    }

    @Test public void badInputOrAliasFailsAndAUserCancelIsCancel() {
        String short16 = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
        CredentialAuth.begin(activity, "a", ALIAS, true, short16, "Save");
        assertEquals("failed", CredentialAuth.take("a"));
        String secret = Base64.encodeToString(new byte[32], Base64.NO_WRAP);
        CredentialAuth.begin(activity, "b", "org.other.credential.01234567-89ab-cdef-0123-456789abcdef",
            true, secret, "Save");
        assertEquals("failed", CredentialAuth.take("b"));

        CredentialAuth.begin(activity, "c", ALIAS, true, secret, "Save");
        assertEquals("cancel", answer("c",
            () -> BiometricPromptStandIn.fail(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)));
    }

    @Test public void cancelDuringEnrolmentErasesTheMintedKey() throws Exception {
        CredentialAuth.begin(activity, "d", ALIAS, true,
            Base64.encodeToString(new byte[32], Base64.NO_WRAP), "Save");
        assertTrue(keyExists());
        CredentialAuth.cancel("d");
        assertFalse(keyExists());
        assertEquals("", answer("d", BiometricPromptStandIn::succeed));
    }
}
