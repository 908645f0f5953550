package com.dalnozo.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;

import com.dalnozo.logger.Logger;

import java.io.IOException;

/**
 * Runs one command and answer exchange over NfcF, retrying connect and transceive up to
 * TRANSCEIVE_ATTEMPTS_LIMIT times before it gives up.
 */
public class NfcFTag implements INFCTag {
    private static int TRANSCEIVE_ATTEMPTS_LIMIT = 5;
    Tag m_tag = null;

    NfcFTag(Tag tag)  {
        m_tag = tag;
    }

    @Override
    public byte[] Transceive(byte[] buffer) {
        byte[] receivedData = new byte[1];
        receivedData[0] = 0;
        boolean error_answer = false;
        int attemptsCount = 0;
        NfcF nfcFTag = NfcF.get(m_tag);
        // For example, four failed rounds followed by a success return the tag's answer, while
        // five failures return the one-byte zero array.
        while( !error_answer )  {
            try {
                 // Closing before each connect resets any connection left by an earlier round or
                 // call.
                 nfcFTag.close();
                 nfcFTag.connect();
                if(nfcFTag.isConnected())  {
                    Logger.str("transceive");
                    receivedData = nfcFTag.transceive(buffer);
                
                    break;
                }
                else
                    Logger.str("transceive fail");
            } catch (IOException e) {
                Logger.str("Error");
                Logger.str( "Reason = " + e.getMessage());

            }
            // An IOException and a failed connect each count as one attempt.
            attemptsCount++;
            if(attemptsCount >= TRANSCEIVE_ATTEMPTS_LIMIT) {
                Logger.str("connect fail");
                error_answer = true;
            }
        }
        return receivedData;
    }
}
