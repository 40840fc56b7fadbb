/*
 * Collects the platform's default CA certificates as DER-encoded byte arrays, returning an empty
 * array instead of throwing when the trust store cannot be read.
 */
package org.qtproject.qt.android.multimedia.qffmpeg;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class QtSslCertificates {
    private static final String TAG = "QtSslCertificates";

    static byte[][] getCertificates() {
        List<byte[]> sysCerts = new ArrayList<>();
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the system default trust store, whose
            // accepted issuers are its CA certificates.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    X509Certificate[] acceptedCerts = ((X509TrustManager)trustManager)
                            .getAcceptedIssuers();
                    for (X509Certificate sysCert : acceptedCerts) {
                        sysCerts.add(sysCert.getEncoded());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to get system CA certificates", e);
        }

        // A failure partway keeps the certificates already encoded, so the result can be partial;
        // it is never null.
        return sysCerts.toArray(new byte[sysCerts.size()][]);
    }
}
