/*
 * Card emulation service that answers each reader command from the message Nearby is serving, and
 * when the reader leaves, reports a full read and resets.
 */
package org.nornelix.chat;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

public final class NearbyCard extends HostApduService {
    private final NdefTagFile tag = new NdefTagFile();

    @Override public byte[] processCommandApdu(byte[] command, Bundle extras) {
        return tag.respond(command, Nearby.bytes());
    }

    @Override public void onDeactivated(int reason) {
        Nearby.readComplete(tag.completedMessage());
        tag.reset();
    }
}
