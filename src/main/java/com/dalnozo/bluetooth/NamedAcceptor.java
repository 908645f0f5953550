package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.dalnozo.logger.Logger;

/**
 * Listens for RFCOMM connections under an SDP service record with the given name and the
 * serial-port UUID. The record is secure, like the fixed-channel sockets of PortAcceptor, so a
 * device that pairs here can later reach either.
 */
class NamedAcceptor extends Acceptor
{
    public NamedAcceptor(BtServer owner, String name)
    {
        super(owner);
        m_name = name;
    }

    @Override
    protected BluetoothServerSocket initSocket(BluetoothAdapter btAdapter)
    {
        try
        {
            return btAdapter.listenUsingRfcommWithServiceRecord(m_name, BtRCTransport.RFCOMM_UUID);
        }
        catch (Exception e)
        {
            Logger.err("NamedAcceptor.initSocket: cannot listen as \"" + m_name + "\"", e);
            return null;
        }
    }

    private final String m_name;
}
