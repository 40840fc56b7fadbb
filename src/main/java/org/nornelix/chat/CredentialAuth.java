/*
 * Runs a biometric-gated AES-GCM operation on an Android Keystore key: begin either mints a fresh
 * key and wraps a 32-byte secret, or unwraps a 60-byte blob with an existing key. Each request is
 * an Attempt kept in a shared map under a caller-chosen id. UI-thread callbacks write its result,
 * and the caller polls take until it is non-empty, or abandons it with cancel. The key operation
 * only runs after a strong biometric succeeds, because the cipher is handed to the prompt as its
 * CryptoObject.
 */
package org.nornelix.chat;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/** Biometric-gated device keys. One Keystore alias per credential; a
 *  biometric prompt authorizes use of the key for the current operation —
 *  the authenticated CryptoObject binds the AES-GCM cipher. Results are
 *  reported as "ok:<base64>", "cancel" or "failed" and collected via take().
 *  Refuses any alias outside the exact nornelix credential namespace. */
public final class CredentialAuth {
    /**
     * Shared between the caller's thread and UI-thread callbacks; an entry stays until take hands
     * out its result or cancel removes it.
     */
    private static final ConcurrentHashMap<String, Attempt> attempts = new ConcurrentHashMap<>();

    private CredentialAuth() {}

    private static final class Attempt {
        final String alias;
        final boolean enrolling;
        final CancellationSignal signal = new CancellationSignal();
        /**
         * Empty means pending; volatile because main-thread callbacks set it while take reads it
         * from whatever thread polls.
         */
        volatile String result = "";

        Attempt(String alias, boolean enrolling) {
            this.alias = alias;
            this.enrolling = enrolling;
        }
    }

    private static boolean aliasValid(String a) {
        // matches() anchors the whole string, so only the exact prefix followed by 36 lowercase
        // hex digits or hyphens passes.
        return a != null && a.matches("org\\.nornelix\\.credential\\.[0-9a-f-]{36}");
    }

    public static boolean available(Context c) {
        // The prompt and key parameters used in begin need API 30; only enrolled strong-class
        // biometrics count.
        if (Build.VERSION.SDK_INT < 30 || c == null) return false;
        try {
            BiometricManager bm = c.getSystemService(BiometricManager.class);
            return bm != null
                    && bm.canAuthenticate(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG)
                            == BiometricManager.BIOMETRIC_SUCCESS;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Destroy just this credential's key. */
    public static void erase(String alias) {
        if (!aliasValid(alias)) return;
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(alias);
        } catch (Exception ignored) {}
    }

    public static String take(String id) {
        Attempt a = attempts.get(id);
        // An unknown id and a pending attempt both give the empty string, so the caller keeps
        // polling.
        if (a == null || a.result.isEmpty()) return "";
        // Remove only the exact attempt we captured: a cancel + rapid retry under
        // the same id can never have its new pending result swallowed.
        return attempts.remove(id, a) ? a.result : "";
    }

    public static void cancel(String id) {
        // Once removed, any later callback for this attempt finds itself unmapped and its result
        // is never taken; the signal dismisses a showing prompt and makes a still-queued UI
        // runnable return early.
        Attempt a = attempts.remove(id);
        if (a != null) {
            a.signal.cancel();
            // Exact-alias rollback: only erase a key this attempt itself minted.
            if (a.enrolling) erase(a.alias);
        }
    }

    /** Encrypt: mint the alias (auth-per-use, 0 s validity) and wrap a 32-byte
     *  input as [iv(12)][ct+tag]. Decrypt: fixed wrap input [iv(12)][ct+tag]
     *  → load the EXISTING alias. If the prompt can't be shown the attempt
     *  is marked "failed". */
    public static void begin(Context c, String id, String alias, boolean enroll,
                             String input, String title) {
        Attempt attempt = new Attempt(alias, enroll);
        // Registered before validation so every begin leaves a result for take, even for a bad
        // context or alias; put replaces any earlier attempt under this id.
        attempts.put(id, attempt);
        if (!(c instanceof Activity) || !aliasValid(alias) || !available(c)) {
            attempt.result = "failed";
            return;
        }
        Activity act = (Activity) c;
        act.runOnUiThread(() -> {
            if (attempt.signal.isCanceled()) return;
            try {
                byte[] in = android.util.Base64.decode(input, android.util.Base64.NO_WRAP);
                // Enrolling takes a 32-byte secret, which GCM turns into 32 bytes of ciphertext
                // plus a 16-byte tag; with the 12-byte IV a wrapped value is 12 + 32 + 16 = 60
                // bytes, the only length unwrap accepts.
                if (enroll ? in.length != 32 : in.length != 60) {
                    attempt.result = "failed";
                    return;
                }
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                if (enroll) {
                    // Mint the new alias; the prompt-bound CryptoObject proves
                    // it works before a result is reported.
                    KeyGenerator kg = KeyGenerator.getInstance(
                            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                    kg.init(new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .setKeySize(256)
                            .setUserAuthenticationRequired(true)
                            // auth-per-use (timeout 0): every key op re-prompts
                            .setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                            // enrolling a new biometric invalidates the key
                            .setInvalidatedByBiometricEnrollment(true)
                            .build());
                    // No IV is supplied, so the Keystore provider picks one; getIV reads it back
                    // after doFinal.
                    cipher.init(Cipher.ENCRYPT_MODE, kg.generateKey());
                } else {
                    // A missing alias yields a null key and init throws, so the outer catch
                    // reports failed without erasing anything, since this is not enrollment.
                    cipher.init(Cipher.DECRYPT_MODE, ks.getKey(alias, null),
                            new GCMParameterSpec(128, in, 0, 12));
                }
                // Bind the GCM associated data to the alias so a wrapped value
                // can never be replayed across aliases.
                byte[] aad = alias.getBytes(StandardCharsets.US_ASCII);
                BiometricPrompt bp = new BiometricPrompt.Builder(act)
                        .setTitle("NorneLix")
                        .setSubtitle(title)
                        .setAllowedAuthenticators(
                                BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .setNegativeButton(act.getString(android.R.string.cancel), act.getMainExecutor(),
                                (d, w) -> attempt.result = "cancel")
                        .build();
                // The auth-per-use key stays locked until this prompt succeeds, and the same
                // cipher instance comes back in the result.
                bp.authenticate(new BiometricPrompt.CryptoObject(cipher), attempt.signal,
                        act.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                            @Override
                            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                                try {
                                    // A success arriving after cancel, or after a newer begin
                                    // replaced this attempt, is dropped; the finally block still
                                    // wipes the input.
                                    if (attempt.signal.isCanceled()
                                            || attempts.get(id) != attempt) return;
                                    Cipher used = r.getCryptoObject().getCipher();
                                    if (used != cipher) throw new GeneralSecurityException("wrong operation");
                                    // The associated data must be fed before doFinal and must
                                    // match on both sides, so a blob wrapped under one alias fails
                                    // its tag check under any other.
                                    used.updateAAD(aad);
                                    byte[] out = enroll
                                            ? used.doFinal(in)
                                            : used.doFinal(in, 12, in.length - 12);
                                    if (enroll) {
                                        byte[] iv = used.getIV(); // 12
                                        if (iv.length != 12) throw new GeneralSecurityException("IV");
                                        // Lays out the 60-byte wrap as IV then ciphertext and tag,
                                        // the split unwrap relies on.
                                        byte[] wrapped = new byte[iv.length + out.length];
                                        System.arraycopy(iv, 0, wrapped, 0, iv.length);
                                        System.arraycopy(out, 0, wrapped, iv.length, out.length);
                                        Arrays.fill(out, (byte) 0);
                                        out = wrapped;
                                    }
                                    attempt.result = "ok:"
                                            + android.util.Base64.encodeToString(out,
                                                    android.util.Base64.NO_WRAP);
                                    Arrays.fill(out, (byte) 0);
                                } catch (Exception e) {
                                    attempt.result = "failed";
                                } finally {
                                    Arrays.fill(in, (byte) 0);
                                }
                            }

                            @Override
                            public void onAuthenticationError(int code, CharSequence s) {
                                Arrays.fill(in, (byte) 0);
                                // A user cancel and a programmatic cancel both map to cancel; any
                                // other error reports failed.
                                attempt.result = (code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                        || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED)
                                        ? "cancel" : "failed";
                            }
                        });
            } catch (Exception e) {
                // A failed enrollment removes the freshly minted alias.
                if (enroll) erase(alias);
                attempt.result = "failed";
            }
        });
    }
}
