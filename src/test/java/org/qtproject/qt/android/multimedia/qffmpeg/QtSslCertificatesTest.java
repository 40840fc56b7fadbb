package org.qtproject.qt.android.multimedia.qffmpeg;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QtSslCertificatesTest {
    @Test public void givesThePlatformCaCertificatesAsDer() throws Exception {
        byte[][] certificates = QtSslCertificates.getCertificates();
        assertTrue(certificates.length > 0);
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        for (byte[] der : certificates)
            assertNotNull(x509.generateCertificate(new ByteArrayInputStream(der)));
    }
}
