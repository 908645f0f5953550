/*
 * Runs a thread that accepts incoming Bluetooth connections on a server socket built by a
 * subclass's initSocket, and hands each one to BtServer. init must run before the thread starts;
 * if there is no adapter or initSocket returns null, run exits at once. For each accepted socket,
 * the port read by getPort is pushed to BtMan before BtServer.OnConnection decides whether to keep
 * it. terminate closes the server socket, which ends the loop and makes a blocked accept fail. It
 * then notifies the owning BtServer.
 */
package com.dalnozo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.dalnozo.logger.Logger;

import java.io.IOException;
import java.lang.reflect.Field;

abstract class Acceptor extends Thread
{
    public Acceptor(BtServer owner)
    {
        super("AcceptorThread");
        m_owner = owner;
        Logger.str("Acceptor()");
    }

    abstract protected BluetoothServerSocket initSocket(BluetoothAdapter btAdapter);

    /**
     * Returns -1 when there is no server socket, or when the mSocket or mPort fields are absent or
     * cannot be read.
     */
    int getPort(){
        // reads the RFCOMM port from the hidden socket fields via reflection
        try {
            if( m_serverSocket != null ){
                Field fdtmp = m_serverSocket.getClass().getDeclaredField("mSocket");
                fdtmp.setAccessible(true);
                Object objtmp = fdtmp.get(m_serverSocket);
                fdtmp = objtmp.getClass().getDeclaredField("mPort");
                fdtmp.setAccessible(true);
                return  fdtmp.getInt(objtmp);
            }
        }catch(Exception e){}
        return -1;
    }

    public void init()
    {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null)
            return;

        m_serverSocket = initSocket(btAdapter);

        Logger.str( "created server socket "+m_serverSocket );
    }

    public void run()
    {
        Logger.str("AcceptThread.run on " + getName());
        // The loop keeps accepting until terminate clears the field.
        while (m_serverSocket != null)
        {
            BluetoothSocket sock = null;
            try
            {
                Logger.str("before accept on " + getName());
                if (m_serverSocket != null)
                    sock = m_serverSocket.accept();
                Logger.str("after accept on " + getName());
            }

            catch (IOException e)
            {
                Logger.str("[E]AcceptThread.run(): exception on " + getName() + ": " + e.getMessage());
                // Only these two message texts are reported as a connection error. Any accept
                // failure ends the thread: the server socket no longer listens, so another accept
                // would fail again at once.
                if (e.getMessage().startsWith("[JSR82] accept: Connection is not created") || e.getMessage().contains("socket might closed"))
                {
                    BtServer.OnConnectionError();
                }
                terminate();
            }

            if (sock == null)
            {
                Logger.str("[E]AcceptThread.run(): socket == null on " + getName());
                // After terminate, continue re-tests the loop condition, which is now false, so
                // the thread ends.
                continue;
            }

            BluetoothDevice device = sock.getRemoteDevice();
            if( device != null)
                Logger.str(("got device: name = \"" + device.getName() + "\", address = " + device.getAddress()));
            else
                Logger.str("[E]device is null");


            // The port comes from the listening server socket, not from the accepted connection.
            BtMan.pushPort(getPort());

            // When the device is null or OnConnection returns false, the socket is closed here.
            // Otherwise BtServer is responsible for it.
            if( device == null || !BtServer.OnConnection(sock, device.getName(), device.getAddress()))
            {
                try {sock.close();} catch (Exception e) {}
            }
        }

        Logger.str("[E]AcceptThread.run: exiting due to m_serverSocket == null on " + getName());
    }

    public void terminate()
    {
        Logger.str("Acceptor.terminate() on " + getName());



        if (m_serverSocket != null )
        {
            // The field is copied and cleared before close, so the run loop sees null as soon as
            // its accept fails.
            BluetoothServerSocket sockTmp = m_serverSocket;
            m_serverSocket = null;
            try {sockTmp.close();} catch (Exception e) {}
        }

        m_owner.notifyTerminate(this);
    }

    private BtServer m_owner;
    /**
     * Volatile because terminate may clear it from another thread while run is reading it.
     */
    protected volatile BluetoothServerSocket m_serverSocket = null;
}
