/*
 * Stand-in for an NFC tag's NDEF I/O: a Robolectric shadow of Ndef, registered in
 * robolectric.properties. Robolectric gives tags no I/O; this keeps one NdefMessage per tag in
 * memory, starting from the message the tag was discovered with, for getNdefMessage and
 * writeNdefMessage. connect and close stay Robolectric's own.
 */
package org.nornelix.stubs;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

@Implements(Ndef.class)
public class NdefTagStandIn extends ShadowBasicTagTechnology {
    private static final Map<Tag, NdefMessage> held = new WeakHashMap<>();
    @RealObject private Ndef real;

    @Implementation
    protected NdefMessage getNdefMessage() {
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        synchronized (held) {
            if (!held.containsKey(real.getTag())) held.put(real.getTag(), real.getCachedNdefMessage());
            return held.get(real.getTag());
        }
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) {
        if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        synchronized (held) { held.put(real.getTag(), message); }
    }
}
