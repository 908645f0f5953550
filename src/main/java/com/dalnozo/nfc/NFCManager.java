package com.dalnozo.nfc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.Tag;

import java.util.UUID;

public class NFCManager 
{
    /**
     * The random UUID suffix makes the action unique per process, so only code using this constant
     * can send or match it.
     */
    public final static String INTENT_TAG_DISCOVERED = "com.swissmedmobel.nfc.action.tag_discovered"+ UUID.randomUUID();


    // Copies the tag ID into an 8-byte buffer; IDs longer than 8 bytes yield all zeros.
    public static byte[] FormTagID(Tag tag) {
        // Shorter IDs are zero-padded at the end. For example, a 4-byte ID {01,02,03,04} becomes
        // {01,02,03,04,00,00,00,00}.
        byte[] IDm = new byte[8];
        byte[] Tag_id = tag.getId();
        if (Tag_id.length <= IDm.length) {
            System.arraycopy(Tag_id, 0, IDm, 0, Tag_id.length);
        }
        return  IDm;
    }


    public static boolean isNFCAvailable(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

}
