package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import com.dalnozo.logger.Logger;

import java.lang.reflect.Method;

/**
 * Listens for RFCOMM connections on one fixed channel, a port that an earlier connection came in
 * on (BtMan.getPorts).
 */
class PortAcceptor extends Acceptor
{
    public PortAcceptor(BtServer owner, int port)
    {
        super(owner);
        m_port = port;
    }

    @Override
    protected BluetoothServerSocket initSocket(BluetoothAdapter btAdapter)
    {
        try
        {
            // listenUsingRfcommOn is not public API, so it is looked up by reflection.
            Method m = btAdapter.getClass().getMethod("listenUsingRfcommOn", int.class);
            return (BluetoothServerSocket) m.invoke(btAdapter, m_port);
        }
        catch (Exception e)
        {
            Logger.err("PortAcceptor.initSocket: cannot listen on port " + m_port, e);
            return null;
        }
    }

    private final int m_port;
}
