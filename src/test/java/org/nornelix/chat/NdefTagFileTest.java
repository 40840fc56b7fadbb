package org.nornelix.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NdefTagFileTest {
    private static final byte[] SELECT_APP = {0, (byte) 0xA4, 4, 0, 7, (byte) 0xD2, 0x76, 0, 0, (byte) 0x85, 1, 1, 0};
    private static final byte[] SELECT_MESSAGE = {0, (byte) 0xA4, 0, 0x0C, 2, (byte) 0xE1, 4};

    private static byte[] read(int offset, int length) {
        return new byte[] {0, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) length};
    }

    private static NdefTagFile selected(byte[] message) {
        NdefTagFile file = new NdefTagFile();
        file.respond(SELECT_APP, message);
        file.respond(SELECT_MESSAGE, message);
        return file;
    }

    @Test public void readRules() {
        byte[] message = new byte[300];
        assertArrayEquals(new byte[] {0x69, (byte) 0x86}, new NdefTagFile().respond(read(0, 2), message));

        NdefTagFile file = selected(message);
        assertArrayEquals(new byte[] {0x6B, 0}, file.respond(read(302, 1), message));
        assertEquals(256 + 2, file.respond(read(0, 0), message).length);
        byte[] tail = file.respond(read(290, 0), message);
        assertEquals(12 + 2, tail.length);
        assertEquals((byte) 0x90, tail[12]);
    }

    @Test public void onlyAGapFreeReadCompletesTheMessage() {
        byte[] message = new byte[10];
        NdefTagFile file = selected(message);
        file.respond(read(0, 2), message);
        file.respond(read(5, 7), message);
        assertNull(file.completedMessage());
        file.respond(read(2, 10), message);
        assertSame(message, file.completedMessage());

        byte[] next = new byte[10];
        assertArrayEquals(new byte[] {0x69, (byte) 0x86}, file.respond(read(0, 2), next));
        assertNull(file.completedMessage());
    }
}
