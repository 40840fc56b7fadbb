package org.nornelix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCardEmulation;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    private static final String LINK = "nornelix://invite/4f2a";

    private static Activity nfcDevice() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        var packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setSystemFeature(PackageManager.FEATURE_NFC, true);
        packages.setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        return activity;
    }

    private static Tag tag(NdefMessage held) {
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        if (held != null) ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, held);
        return Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF},
            new Bundle[] {ndef}, 1);
    }

    private static NdefMessage onTag(Tag tag) throws Exception {
        try (Ndef ndef = Ndef.get(tag)) {
            ndef.connect();
            return ndef.getNdefMessage();
        }
    }

    private static void touch(Activity activity, Tag tag) {
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
    }

    @Test public void withoutAnAdapterThereIsNothingToDo() {
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(0, Nearby.capabilities(plain));
        Nearby.begin(plain, 0, null);
        assertEquals("unavailable", Nearby.result());
    }

    private static byte[] apdu(NearbyCard card, int... bytes) {
        byte[] command = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) command[i] = (byte) bytes[i];
        return card.processCommandApdu(command, null);
    }

    @Test public void servesTheLinkAsAType4TagToAReader() {
        Activity activity = nfcDevice();
        assertEquals(3, Nearby.capabilities(activity));
        Nearby.begin(activity, 1, LINK);
        assertEquals(new ComponentName(activity, NearbyCard.class), ShadowCardEmulation.getPreferredService());
        byte[] message = new NdefMessage(NdefRecord.createUri(LINK)).toByteArray();
        byte[] ok = {(byte) 0x90, 0};

        NearbyCard card = Robolectric.buildService(NearbyCard.class).create().get();
        assertArrayEquals(ok, apdu(card, 0, 0xA4, 4, 0, 7, 0xD2, 0x76, 0, 0, 0x85, 1, 1, 0));
        assertArrayEquals(ok, apdu(card, 0, 0xA4, 0, 0x0C, 2, 0xE1, 0x03));
        byte[] capabilities = apdu(card, 0, 0xB0, 0, 0, 15);
        assertEquals(17, capabilities.length);
        assertEquals((byte) 0xE1, capabilities[9]);
        assertEquals(4, capabilities[10]);
        assertArrayEquals(ok, apdu(card, 0, 0xA4, 0, 0x0C, 2, 0xE1, 0x04));
        assertArrayEquals(new byte[] {0, (byte) message.length, (byte) 0x90, 0}, apdu(card, 0, 0xB0, 0, 0, 2));
        byte[] body = apdu(card, 0, 0xB0, 0, 2, message.length);
        byte[] expected = new byte[message.length + 2];
        System.arraycopy(message, 0, expected, 0, message.length);
        expected[message.length] = (byte) 0x90;
        assertArrayEquals(expected, body);
        assertEquals("", Nearby.result());
        card.onDeactivated(NearbyCard.DEACTIVATION_LINK_LOSS);
        assertEquals("ok", Nearby.result());

        Nearby.begin(activity, 1, "https://example.org/");
        assertEquals("invalid", Nearby.result());
    }

    @Test public void readsTheLinkFromATag() {
        Activity activity = nfcDevice();
        Nearby.begin(activity, 0, null);
        touch(activity, tag(new NdefMessage(NdefRecord.createTextRecord("en", "hello"),
            NdefRecord.createUri("https://example.org/"), NdefRecord.createUri(LINK))));
        assertEquals(LINK, Nearby.result());
    }

    @Test public void writesOnlyToAnEmptyTagAndCancelResets() throws Exception {
        Activity activity = nfcDevice();
        Nearby.begin(activity, 2, LINK);
        Tag empty = tag(null);
        touch(activity, empty);
        assertEquals("ok", Nearby.result());
        assertEquals(LINK, onTag(empty).getRecords()[0].toUri().toString());

        NdefMessage other = new NdefMessage(NdefRecord.createUri("https://example.org/"));
        Nearby.begin(activity, 2, LINK);
        Tag used = tag(other);
        touch(activity, used);
        assertEquals("occupied", Nearby.result());
        assertEquals(other, onTag(used));

        Nearby.cancel();
        assertEquals("", Nearby.result());
    }
}
