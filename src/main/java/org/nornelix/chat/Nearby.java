/*
 * Runs one NFC session at a time: mode 1 serves a nornelix link as an emulated tag through
 * NearbyCard, mode 0 reads such a link from a tag, and mode 2 writes the link to an empty tag.
 * begin starts a session on the UI thread, result is polled for its outcome, and cancel ends it.
 * Each cancel bumps epoch, and callbacks captured under an older epoch drop their work, so late
 * events never overwrite the current status.
 */
package org.nornelix.chat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.tech.Ndef;
import android.os.SystemClock;

import java.io.IOException;

public final class Nearby {
    /**
     * Empty while idle or running; otherwise "ok", "invalid", "occupied" or "unavailable".
     */
    private static volatile String status = "";
    private static volatile byte[] current;
    private static volatile long expires;
    private static volatile int epoch;
    private static Activity activity;
    private Nearby() {}

    /**
     * Returns 0 without an enabled adapter, 3 when host card emulation is also present, else 1.
     */
    public static int capabilities(Context context) {
        if (context == null) return 0;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        if (adapter == null || !adapter.isEnabled()) return 0;
        PackageManager packages = context.getPackageManager();
        return packages.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION) ? 3 : 1;
    }

    public static String result() { return status; }

    static byte[] bytes() {
        // Called from the card service thread; after the 60-second window it gives null, which
        // NdefTagFile answers with an error.
        return SystemClock.elapsedRealtime() < expires ? current : null;
    }

    static synchronized void readComplete(byte[] message) {
        // Reference comparison: only a full read of the message still being served counts, not one
        // of an expired or replaced message.
        if (message != null && message == bytes()) status = "ok";
    }

    public static void begin(Context context, int mode, String uri) {
        cancel();
        if (!(context instanceof Activity) || capabilities(context) == 0) {
            status = "unavailable";
            return;
        }
        Activity target = (Activity) context;
        int run = epoch; activity = target;
        target.runOnUiThread(() -> { synchronized (Nearby.class) {
            if (run != epoch) return;
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(target);
            try {
                if (mode == 1) {
                    if (!valid(uri)) { status = "invalid"; return; }
                    current = new NdefMessage(NdefRecord.createUri(uri)).toByteArray();
                    expires = SystemClock.elapsedRealtime() + 60000;
                    // If NearbyCard cannot be made the preferred service for this activity,
                    // nothing is served and the session reports unavailable.
                    if (!CardEmulation.getInstance(adapter)
                        .setPreferredService(target, new ComponentName(target, NearbyCard.class))) {
                        current = null;
                        status = "unavailable";
                    }
                } else {
                    int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                        | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
                    // Reader mode stays on after a result; later tags are ignored because status
                    // is no longer empty.
                    adapter.enableReaderMode(target, tag -> exchange(run, tag, mode, uri), flags, null);
                }
            } catch (RuntimeException failed) {
                if (run == epoch) status = "unavailable";
            }
        }});
    }

    static boolean valid(String value) {
        if (value == null || value.length() > 2048) return false;
        Uri uri = Uri.parse(value);
        return "nornelix".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;

    }

    private static void exchange(int run, Tag tag, int mode, String linked) {
        // Only the first tag of a session sets the result.
        if (run != epoch || !status.isEmpty()) return;
        Ndef handle = Ndef.get(tag);
        String outcome = "invalid";
        if (handle != null) try (handle) {
            handle.connect();
            NdefMessage payload = handle.getNdefMessage();
            if (mode == 0 && payload != null) {
                for (NdefRecord record : payload.getRecords()) {
                    Uri parsed = record.toUri();
                    if (parsed != null && valid(parsed.toString())) { outcome = parsed.toString(); break; }
                }
            } else if (mode == 2 && valid(linked)) {
                // A tag counts as empty with no message, no records or a single empty record;
                // anything else is reported occupied, never overwritten.
                if (payload == null || payload.getRecords().length == 0
                    || payload.getRecords().length == 1
                    && payload.getRecords()[0].getTnf() == NdefRecord.TNF_EMPTY) {
                    // epoch is checked again just before writing so a cancel during the read
                    // prevents the write.
                    if (run == epoch && handle.isWritable()) {
                        NdefMessage write = new NdefMessage(NdefRecord.createUri(linked));
                        // A link too large for the tag leaves outcome as invalid.
                        if (write.toByteArray().length <= handle.getMaxSize()) {
                            handle.writeNdefMessage(write); outcome = "ok";
                        }
                    }
                } else outcome = "occupied";
            }
        } catch (IOException | FormatException | RuntimeException failed) {
            outcome = "unavailable";
        }
        synchronized (Nearby.class) { if (run == epoch) status = outcome; }
    }

    /**
     * Shares the class lock with readComplete, begin's UI-thread work and the end of exchange, so
     * no success or failure of a cancelled session can land after this reset. Reader mode and the
     * preferred service are released on the UI thread for the activity begin stored; clearing that
     * field makes a repeated cancel leave the adapter alone.
     */
    public static synchronized void cancel() {
        epoch++; current = null; expires = 0; status = "";
        Activity target = activity; activity = null;
        if (target == null) return;
        target.runOnUiThread(() -> {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(target);
            if (adapter == null) return;
            try { adapter.disableReaderMode(target); } catch (RuntimeException ignored) {}
            if (target.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION))
                try { CardEmulation.getInstance(adapter).unsetPreferredService(target); }
                catch (RuntimeException ignored) {}
        });
    }
}
