/*
 * Keeps one random 32-byte secret per credential store id, sealed with AES-GCM under an Android
 * Keystore key and saved in an atomically written no-backup file. The key alias and the file name
 * both come from the SHA-256 of the id. get unwraps an existing file, or with create set mints
 * key, secret and file together, while forgetCredentialPepper deletes key and file. Both are
 * synchronized on the class, so creation and deletion never interleave within a process.
 */
package org.nornelix.chat;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Per-credential device keys: a random 32-byte pepper wrapped with an
 *  Android-Keystore AES-GCM key (alias
 *  org.nornelix.device.v1.<sha256(storeId)>) and stored in a no-backup
 *  wrapped file. */
public final class DeviceKeys {
    private DeviceKeys() {}

    /**
     * Refuses ids outside the local-credentials/ prefix; true only when the file is gone
     * afterwards, and a Keystore failure returns false before the file is touched.
     */
    public static synchronized boolean forgetCredentialPepper(
            Context context, String credentialStoreId) {
        if (credentialStoreId == null
                || !credentialStoreId.startsWith("local-credentials/")) return false;
        try {
            byte[] sha = MessageDigest.getInstance("SHA-256")
                    .digest(credentialStoreId.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(64);
            // Hex-encodes the 32-byte digest into 64 lowercase characters.
            for (byte b : sha) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            String alias = "org.nornelix.device.v1." + sb;
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(alias);
            AtomicFile file = new AtomicFile(
                    new File(context.getNoBackupFilesDir(), alias + ".wrapped"));
            file.delete();
            return !file.getBaseFile().exists();
        } catch (GeneralSecurityException | IOException unavailable) {
            return false;
        }
    }

    public static synchronized byte[] get(Context context,
                                          String credentialStoreId, boolean create) {
        byte[] pepper = null;
        try {
            byte[] sha = MessageDigest.getInstance("SHA-256")
                    .digest(credentialStoreId.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : sha) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            String alias = "org.nornelix.device.v1." + sb;
            AtomicFile file = new AtomicFile(
                    new File(context.getNoBackupFilesDir(), alias + ".wrapped"));

            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

            if (file.getBaseFile().exists()) {
                if (!ks.containsAlias(alias)) {
                    return null; // no wrapping key: never mint a new one over a blob
                }
                byte[] in = file.readFully(); // iv(12) + ciphertext/tag
                // 60 bytes is 12 of IV, 32 of secret and 16 of tag; a failed tag check throws from
                // doFinal and the outer catch returns null.
                if (in.length != 60) return null;
                cipher.init(Cipher.DECRYPT_MODE, ks.getKey(alias, null),
                        new GCMParameterSpec(128, in, 0, 12));
                cipher.updateAAD(sha); // bound to this store id
                return cipher.doFinal(in, 12, in.length - 12);
            }
            // Without create, or when the alias exists with no file, nothing is made, so a key is
            // only ever generated together with its first file.
            if (!create || ks.containsAlias(alias)) return null;

            KeyGenerator kg = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // This key has no user-authentication requirement, so unwrapping never prompts.
            kg.init(new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            SecretKey wrapKey = kg.generateKey();

            FileOutputStream fos = null;
            try {
                pepper = new byte[32];
                new SecureRandom().nextBytes(pepper);
                cipher.init(Cipher.ENCRYPT_MODE, wrapKey);
                cipher.updateAAD(sha); // blob ↔ store id binding
                byte[] sealed = cipher.doFinal(pepper);
                byte[] iv = cipher.getIV(); // 12
                if (iv.length != 12) throw new GeneralSecurityException("IV length");
                // AtomicFile replaces the base file only in finishWrite, so a failure leaves no
                // half-written blob; failWrite discards the partial write.
                fos = file.startWrite();
                fos.write(iv);
                fos.write(sealed);
                file.finishWrite(fos);
            } catch (GeneralSecurityException | IOException e) {
                if (fos != null) file.failWrite(fos);
                // No wrapping key may survive a failed first save, or a later
                // "create missing" would be unable to mint a new key.
                ks.deleteEntry(alias);
                return null;
            }
            // The caller gets a copy, and the finally block zeroes the local array on every path;
            // secrets unwrapped from an existing file are returned directly and never pass through
            // it.
            return pepper.clone();
        } catch (GeneralSecurityException | IOException e) {
            return null;
        } finally {
            if (pepper != null) Arrays.fill(pepper, (byte) 0);
        }
    }
}
