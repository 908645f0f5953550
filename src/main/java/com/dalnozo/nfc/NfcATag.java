package com.dalnozo.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcA;

import com.dalnozo.logger.Logger;

import java.io.IOException;

/**
 * Runs one command and answer exchange over NfcA for a stored tag.
 */
public class NfcATag implements INFCTag {
    Tag m_tag = null;
    NfcATag(Tag tag)
    {
        m_tag = tag;
    }


    // Single attempt; returns a one-byte zero array on failure.
    @Override
    public byte[] Transceive(byte[] buffer) {
        byte[] receivedData = new byte[1];
        receivedData[0] = 0;
        boolean error_answer = true;
        NfcA nfcATag = NfcA.get(m_tag);

        while(error_answer) {
            try {
                // Closing first resets any connection left open by an earlier exchange before
                // reconnecting.
                nfcATag.close();
                nfcATag.connect();
                if(nfcATag.isConnected())  {
                    Logger.str("transceive");
                    receivedData = nfcATag.transceive(buffer);
                }
                else {
                    // A failed connect still ends the loop, so the caller gets the one-byte zero
                    // answer.
                    Logger.str("connect fail");
                }
                error_answer = false;
            } catch (IOException e) {
                // An IOException leaves the one-byte zero answer in place, and NFCTransport
                // reports it as an error package.
                Logger.str("Error");
                Logger.str( "Reason = " + e.getMessage());

            }
            if(receivedData != null)
                break;
        }
        return receivedData;
    }
}
