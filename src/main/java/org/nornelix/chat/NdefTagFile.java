/*
 * Answers reader commands for two readable files: a fixed capability file and a message file
 * holding a two-byte big-endian length followed by the message. A reader must select the
 * application, then a file, then read; selected and file keep that progress. Reads of the message
 * file are tracked so completedMessage can report a full transfer.
 */
package org.nornelix.chat;

import java.util.Arrays;

/** Emulates an NFC Forum Type 4 tag that serves a single NDEF message. */
final class NdefTagFile {
    private static final int CAPABILITY_FILE = 0xE103;
    private static final int MESSAGE_FILE = 0xE104;
    private static final byte[] NDEF_AID = new byte[] {
        (byte) 0xD2, (byte) 0x76, 0, 0, (byte) 0x85, 1, 1
    };
    private static final byte[] CAPABILITIES = new byte[] {
        0, 15, 32, 0, (byte) 0xF0, 0, (byte) 0xF0, 4, 6,
        (byte) 0xE1, 4, 16, 0, 0, (byte) 0xFF
    };

    private boolean selected;
    private int file;
    /**
     * End of the gap-free prefix of the message file read so far, counting the length field.
     */
    private int readThrough;
    private byte[] payload;

    private static byte[] status(int word) {
        return new byte[] { (byte) (word >>> 8), (byte) word };
    }

    void reset() {
        selected = false;
        file = 0;
        readThrough = 0;
        payload = null;
    }

    /**
     * Example for a 10-byte message: a read at offset 0 for 2 bytes, then one at offset 2 for 10
     * bytes, reaches 12 and completes; a read starting past readThrough adds nothing.
     */
    byte[] completedMessage() {
        return payload != null && readThrough >= payload.length + 2 ? payload : null;
    }

    byte[] respond(byte[] command, byte[] message) {
        // Compared by reference: a different message array restarts the session, so reads of an
        // older message never count toward a newer one.
        if (payload != message) {
            reset();
            payload = message;
        }
        if (message == null || command == null || command.length < 5 || command[0] != 0)
            return status(0x6A82);
        int instruction = command[1] & 255;
        if (instruction == 0xA4) return select(command);
        if (!selected || instruction != 0xB0 || (file != CAPABILITY_FILE && file != MESSAGE_FILE))
            return status(0x6986);
        int offset = ((command[2] & 255) << 8) | (command[3] & 255);
        // The message file is prefixed with a two-byte length field.
        int length = file == MESSAGE_FILE ? message.length + 2 : CAPABILITIES.length;
        if (offset >= length) return status(0x6B00);
        // A length byte of 0 asks for 256 bytes, and the count is clipped at file end. Example: a
        // 10-byte message makes a 12-byte file, so a read at offset 8 with length 0 returns 4
        // bytes then 0x90 0x00.
        int count = Math.min(command[4] == 0 ? 256 : command[4] & 255, length - offset);
        byte[] response = new byte[count + 2];
        for (int i = 0; i < count; i++) {
            int position = offset + i;
            if (file == CAPABILITY_FILE) response[i] = CAPABILITIES[position];
            else if (position == 0) response[i] = (byte) (message.length >>> 8);
            else if (position == 1) response[i] = (byte) message.length;
            else response[i] = message[position - 2];
        }
        // Track contiguous reads so a complete transfer can be detected.
        if (file == MESSAGE_FILE && offset <= readThrough)
            readThrough = Math.max(readThrough, offset + count);
        response[count] = (byte) 0x90;
        response[count + 1] = 0;
        return response;
    }

    private byte[] select(byte[] command) {
        int length = command[4] & 255;
        if (command.length < 5 + length) return status(0x6700);
        if (command[2] == 4) {
            // Selecting by name resets the chosen file, so a new file select must follow.
            selected = Arrays.equals(Arrays.copyOfRange(command, 5, 5 + length), NDEF_AID);
            file = 0;
            return status(selected ? 0x9000 : 0x6A82);
        }
        if (!selected || command[2] != 0 || length != 2)
            return status(0x6A82);
        // An unknown id is still stored; later reads are refused because file matches neither
        // file.
        file = ((command[5] & 255) << 8) | (command[6] & 255);
        return status(file == CAPABILITY_FILE || file == MESSAGE_FILE
            ? 0x9000 : 0x6A82);
    }
}
