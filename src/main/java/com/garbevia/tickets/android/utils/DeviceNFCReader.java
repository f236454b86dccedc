package com.garbevia.tickets.android.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;

import com.garbevia.tickets.android.commons.Constants;

import java.util.Locale;

/**
 * Reads tag UIDs from the device's own NFC adapter through foreground dispatch. A screen enables
 * dispatch in onResume, disables it in onPause, and passes each intent from onNewIntent to
 * handleIntent.
 */
public class DeviceNFCReader
{
    /**
     * Only static helpers; no instances.
     */
    private DeviceNFCReader()
    {
    }

    /**
     * Sends every tag seen while the activity is in front to that activity, as an
     * ACTION_TAG_DISCOVERED intent delivered to onNewIntent. Must be called from onResume. Does
     * nothing when the device has no NFC adapter.
     *
     * @param activity the resumed activity
     * @param adapter  the device's NFC adapter, may be null
     */
    public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter)
    {
        // Devices without NFC pass a null adapter; the screen then simply gets no tags.
        if (activity == null || adapter == null)
        {
            return;
        }
        // SINGLE_TOP delivers the tag to the running instance instead of starting a new one.
        Intent intent = new Intent(activity, activity.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The system adds the tag extras to this intent, so from Android 12 on it must be mutable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // Same request code and intent on every resume, so the system hands back the same
        // PendingIntent instead of adding new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        // Null filters and tech lists match every tag.
        adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    /**
     * Stops the dispatch started by setupForegroundDispatch. Must be called from onPause. Does
     * nothing when the device has no NFC adapter.
     *
     * @param activity the activity being paused
     * @param adapter  the device's NFC adapter, may be null
     */
    public static void stopForegroundDispatch(Activity activity, NfcAdapter adapter)
    {
        if (activity == null || adapter == null)
        {
            return;
        }
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Returns the UID of the tag in an NFC discovery intent (tag, tech or NDEF discovered) as
     * uppercase hex in the byte order the tag reports, or null for any other intent or an intent
     * that carries no tag.
     *
     * @param intent intent passed to onNewIntent
     * @return the tag UID, e.g. "04A1B2C3", or null
     */
    @SuppressWarnings("deprecation")
    public static String handleIntent(Intent intent)
    {
        if (intent == null)
        {
            return null;
        }
        String action = intent.getAction();
        if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
        {
            return null;
        }
        byte[] id = null;
        // The @SuppressWarnings covers this String-only getParcelableExtra.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null)
        {
            id = tag.getId();
        }
        if (id == null)
        {
            // The discovery intent also carries the UID on its own.
            id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        }
        // An empty id gives null rather than an empty UID string.
        if (id == null || id.length == 0)
        {
            return null;
        }
        // Two hex digits per byte.
        StringBuilder hex = new StringBuilder(id.length * 2);
        for (byte b : id)
        {
            // b & 0xFF makes the byte unsigned, so 0xA1 prints "A1" and not a sign-extended value;
            // Locale.US keeps the digits ASCII. Bytes {0x04, 0xA1} give "04A1".
            hex.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Reverses the byte order of a hex UID while Constants.REVERSE_UID is set, so "04A1B2C3"
     * becomes "C3B2A104". A UID with an odd number of hex digits is not a whole number of bytes
     * and is returned unchanged, as is every UID when the flag is off.
     *
     * @param uid hex UID, may be null
     * @return the UID in the byte order the app uses
     */
    public static String reverseUID(String uid)
    {
        // An odd length is not whole bytes and a null has nothing to reverse; both come back as
        // they are.
        if (!Constants.REVERSE_UID || uid == null || uid.length() % 2 != 0)
        {
            return uid;
        }
        StringBuilder reversed = new StringBuilder(uid.length());
        // Walks the pairs from the end: for "04A1B2C3", i = 6, 4, 2, 0 appends C3, B2, A1, 04.
        for (int i = uid.length() - 2; i >= 0; i -= 2)
        {
            reversed.append(uid, i, i + 2);
        }
        return reversed.toString();
    }
}
