package org.nornelix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornelix.stubs.AndroidKeyStoreStandIn;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeysTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void keystore() { AndroidKeyStoreStandIn.install(); }

    @Test public void mintsOnceThenUnwrapsTheSamePepper() {
        assertNull(DeviceKeys.get(app, "local-credentials/a", false));
        byte[] pepper = DeviceKeys.get(app, "local-credentials/a", true);
        assertEquals(32, pepper.length);
        assertArrayEquals(pepper, DeviceKeys.get(app, "local-credentials/a", false));
    }

    @Test public void forgetDeletesKeyAndFileOnlyForLocalCredentials() {
        DeviceKeys.get(app, "local-credentials/b", true);
        assertFalse(DeviceKeys.forgetCredentialPepper(app, "other/b"));
        assertTrue(DeviceKeys.forgetCredentialPepper(app, "local-credentials/b"));
        assertNull(DeviceKeys.get(app, "local-credentials/b", false));
        assertEquals(0, app.getNoBackupFilesDir().listFiles().length);
    }

    @Test public void aTamperedFileGivesNull() throws Exception {
        DeviceKeys.get(app, "local-credentials/c", true);
        File[] wrapped = app.getNoBackupFilesDir().listFiles();
        assertEquals(1, wrapped.length);
        byte[] blob = Files.readAllBytes(wrapped[0].toPath());
        blob[20] ^= 1;
        Files.write(wrapped[0].toPath(), blob);
        assertNull(DeviceKeys.get(app, "local-credentials/c", false));
    }
}
