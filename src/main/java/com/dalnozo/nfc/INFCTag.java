package com.dalnozo.nfc;

/**
 * One NFC technology's exchange with a tag. Failures are not thrown: an implementation returns a
 * one-byte zero array instead, which NFCTransport treats as an error answer.
 */
public interface INFCTag {
    byte[] Transceive(byte[] buffer);
}
