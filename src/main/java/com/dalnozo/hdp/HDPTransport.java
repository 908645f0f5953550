/*
 * Acts as a Bluetooth Health Device Profile sink that receives data from one remote source and
 * passes it to native code. Connect requests the health profile proxy, whose listener registers a
 * sink app configuration. When the ACL link to the chosen device comes up, this receiver asks for
 * a channel. When that channel opens, a ReadThread forwards each chunk through onRead. The proxy,
 * configuration, channel id and device are shared by the profile callbacks, the broadcast receiver
 * and the read thread. Native callbacks are made only after setListener stores a nonzero handle.
 */
package com.dalnozo.hdp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothHealthAppConfiguration;
import android.bluetooth.BluetoothHealthCallback;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.dalnozo.bluetooth.BtMan;
import com.dalnozo.logger.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class HDPTransport extends BroadcastReceiver{
	
	@SuppressWarnings("unused")
	private Context mContext       = null;

	/**
	 * Data type given to every sink registration, the first one and each retry after a failure.
	 */
	private static final int HEALTH_PROFILE_SOURCE_DATA_TYPE = 4103;

	private BluetoothAdapter m_bluetoothAdapter = null;
	/**
	 * Native listener handle; while it is zero, events are only logged.
	 */
	private long        	 m_nListenerPtr     = 0;
	private BluetoothDevice  m_device           = null;
	
	/**
	 * Volatile because disconnect is reached from the app and from the read thread; while it is
	 * set, another disconnect returns at once.
	 */
	private volatile boolean m_bDisconnecting   = false;

	BluetoothHealth BtHealth                      = null;
	BluetoothHealthAppConfiguration mHealthAppConfig   = null;
	/**
	 * Zero means no open channel, and onDisconnected then skips closing one.
	 */
	private int m_dChannelID;
	
	/**
	 * Set once a channel request is sent, which blocks another request. It is cleared by a
	 * matching ACL broadcast or by a connecting-to-disconnected transition.
	 */
	private boolean isConnecting = false;
	
	private ParcelFileDescriptor mFileDescriptor = null;

	/**
	 * True from API level 19 on.
	 */
	public static boolean isHDPAvailable() {
		
	      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
	
	}
	  
	 /**
	  * Returns null below that level, so callers must check the result.
	  */
	 public static HDPTransport create(Context ctx) {
	      return isHDPAvailable() ? new HDPTransport(ctx) : null;
	 }
	 
	 @SuppressWarnings("unused")
	private HDPTransport(Context ctx) {
		super();
		mContext = ctx;
		m_nListenerPtr = 0;
		m_device = null;

		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (m_bluetoothAdapter == null) {
			Logger.str("No BluetoothAdapter");
		}		
	}
	
	public void setListener(long nListenerPtr) {
		m_nListenerPtr = nListenerPtr;
	}

	/**
	 * The receiver and the BtMan registration come first, so each early failure goes through
	 * onDisconnected, which undoes both. The proxy arrives later in profileListener.
	 */
	public void connect(String mac) {
		Logger.str("HDP connect to device:"+mac);

		BtMan.registerBtActivity(this);
		mContext.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
		if (m_bluetoothAdapter==null)
		{
			onDisconnected();
			return;
		}
		
		m_device = m_bluetoothAdapter.getRemoteDevice(mac);
		if (m_device==null) {
			onDisconnected();
			return;
		}

		try {
			if (m_bluetoothAdapter != null)
			{
				// Get the Health Profile service connection
				if(m_bluetoothAdapter.getProfileProxy(mContext, profileListener, BluetoothProfile.HEALTH) == false)
				{
					onDisconnected();
					return;
				}
				Logger.str("HDP GetProxyCallback registered");
			}
		}
		catch (NullPointerException ex)
		{
			Logger.str(ex.getMessage());
		}
	}
	
	/**
	 * Returns when no device is set. Clearing m_device afterwards makes later calls, including the
	 * read thread's closing call, do nothing.
	 */
	public void disconnect() {
		if (m_bDisconnecting || m_device==null)
		{
			return;
		}
		m_bDisconnecting = true;
		Logger.str("HDP disconnect begin");
		onDisconnected();
		Logger.str("HDP disconnect end");
		m_device = null;
		m_bDisconnecting = false;
	}
	
	/**
	 * Expects an open channel, because mFileDescriptor is set only when it connects. Each call
	 * blocks for the write plus 100 ms, and an IOException is only logged.
	 */
	public void write(byte[] buffer){
		FileOutputStream mOutputStream = new FileOutputStream(mFileDescriptor.getFileDescriptor());
		
		try {
			mOutputStream.write(buffer);
			SystemClock.sleep(100);
		} catch (IOException e) {
			Logger.str("I/O Error");
		}
	}
	
	private void onConnected()
	{
		Logger.str("HDP onConnected: listener = "+m_nListenerPtr);
		if (m_nListenerPtr!=0) onConnected(m_nListenerPtr);		
	}

	/**
	 * Teardown runs in a set order: close any open channel, unregister the app configuration, drop
	 * the proxy, notify native code, then unregister from BtMan and as a receiver.
	 */
	private void onDisconnected()
	{
		Logger.str("HDP onDisconnected: listener = "+m_nListenerPtr);			
		
		if(BtHealth != null){			
			if (m_dChannelID != 0){
				BtHealth.disconnectChannel(m_device, mHealthAppConfig, m_dChannelID);
				m_dChannelID = 0;
			}
			
			unregisterApp();
			BtHealth = null;
		}
		
		if (m_nListenerPtr!=0) onDisconnected(m_nListenerPtr);
		BtMan.unregisterBtActivity(this);	
		// Throws when not registered, as on a repeated call.
		try { mContext.unregisterReceiver(this); } catch (IllegalArgumentException e) {}
	}
	
	/**
	 * The hex log shows the whole buffer, including the zero fill past nSize.
	 */
	private void onRead(byte[] data, int nSize)
	{
		Logger.str("HDP onRead: data = " + bytesToHex(data));
		if (m_nListenerPtr!=0) onRead(m_nListenerPtr, data, nSize);		
	}	
	
	// BluetoothProfile profile proxy object to use to connect to the device
	BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		
		// This arrives some time after getProfileProxy in connect. Registering here leads to
		// onHealthAppConfigurationStatusChange.
		@Override
		 public void onServiceConnected(int profile, BluetoothProfile proxy) {
		  
		  if (profile == BluetoothProfile.HEALTH) {
		    BtHealth = (BluetoothHealth) proxy;

		    // The proxy object is connected. Now register the app.
		    registerApp(HEALTH_PROFILE_SOURCE_DATA_TYPE);
		  }
		  
		  Logger.str("onServiceConnected to profile: " + profile);
		 }

		 // Losing the health service is handled as a full disconnect.
		 public void onServiceDisconnected(int profile) {
			 if (profile == BluetoothProfile.HEALTH)
			 {
				 onDisconnected();
			 }
		 }
	};
	
	// Register the BluetoothHealthCallback
	BluetoothHealthCallback mHealthCallback = new BluetoothHealthCallback()
	{	
		  // After a failure, the configuration is cleared and registration is tried again with no
		  // limit. After a success, it is stored; onReceive needs it before it asks for a channel.
		  @Override public void onHealthAppConfigurationStatusChange(BluetoothHealthAppConfiguration config, int status) {
		  
			Logger.str("BluetoothHealthCallback::onHealthAppConfigurationStatusChange");
			
			if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_FAILURE)
		    {
				Logger.str("Fail");
				mHealthAppConfig = null;
				
				registerApp(HEALTH_PROFILE_SOURCE_DATA_TYPE);
			}			
		    else if (status == BluetoothHealth.APP_CONFIG_REGISTRATION_SUCCESS)
		    {
		    	Logger.str("Success");
		    	mHealthAppConfig = config;		  
		    }
			else if (status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_FAILURE || 
					status == BluetoothHealth.APP_CONFIG_UNREGISTRATION_SUCCESS)
			{
				Logger.str("BluetoothHealthCallback::unregistration");
			}		  		 
		 }
		
		 // Only a disconnected-to-connected change for the registered configuration opens the
		 // link. The descriptor and channel id are stored before onConnected, so native code can
		 // write from that callback.
		 public void onHealthChannelStateChange(BluetoothHealthAppConfiguration config, 
		          BluetoothDevice device, int prevState, 
		          int newState, ParcelFileDescriptor fd, int channelId) 
		 { 		  
			Logger.str("BluetoothHealthCallback::onHealthChannelStateChange");
			
			Logger.str(String.format("prevState\t%d ----------> newState\t%d",
					prevState, newState));
			
			if (prevState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED && newState == BluetoothHealth.STATE_CHANNEL_CONNECTED) {
				if (config.equals(mHealthAppConfig)) {
					mFileDescriptor = fd;

					m_dChannelID = channelId;
					onConnected();

					ReadThread mReadThread = new ReadThread(fd);
					mReadThread.start();
							
				} 
				else
					Logger.str("Wrong config");

			} 
			else if (prevState == BluetoothHealth.STATE_CHANNEL_CONNECTING && newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {
				// Clearing the flag lets the next matching ACL broadcast ask for a channel again.
				Logger.str("disconnect in connecting");
				
				isConnecting = false;
				
			} 
			else if (newState == BluetoothHealth.STATE_CHANNEL_DISCONNECTED) {
				
				// Only the channel id is reset here; the device and proxy are kept.
				if (config.equals(mHealthAppConfig)) {
					Logger.str("channel destroyed");
					m_dChannelID = 0;
				} 
				else
					Logger.str("Channel not destroyed");
			}
		 }
		 
	};	
	
	/**
	 * One thread runs per connected channel; it reads until the stream ends and then closes the
	 * descriptor.
	 */
	private class ReadThread extends Thread{
			
			private ParcelFileDescriptor mFd;
			
			public ReadThread(ParcelFileDescriptor fd){
				super("HDPReadThread");
				
				mFd = fd;
			}
			
			@Override
			public void run()
			{
				FileInputStream mInputStream = new FileInputStream(mFd.getFileDescriptor());

				// Each read returns at most 200 bytes.
				byte[] buffer = new byte[200];

				try {
					// Reading runs until end of stream or an IOException. onRead receives the
					// number of bytes read. The zero fill makes bytes past a short read zero rather
					// than left over from the previous chunk.
					int nRead;
					while((nRead = mInputStream.read(buffer)) > -1)
					{        		            		            			
						onRead(buffer, nRead);

						for(int i = 0; i < buffer.length; i++){
							buffer[i] = 0; 
						}				
					}
				} catch (IOException e) {
				}
			
				if(mFd != null)
				{
					try
					{
						mFd.close();
					} catch (IOException e) 
					{
					}
				}

				// The link is gone, so it is reported down; after the app's own disconnect this is
				// a no-op.
				HDPTransport.this.disconnect();
				Logger.str("HDP End of data");
			}
		}

	/**
	 * Only the ACL-connected action leads to action. The address must match the requested device,
	 * and registration must already have succeeded; otherwise the event is only logged.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		 
		Logger.str("BroadcastReceiver::onReceive : " + action);
		 
		if (action == null) return;
		 
		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
		{
			Logger.str("ACL_CONNECTED");
			
			BluetoothDevice scannedDevice = 
						intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			if (scannedDevice != null && m_device != null && mHealthAppConfig != null
					&& scannedDevice.getAddress().equals(m_device.getAddress())) {
				
				Logger.str("Right device");
				
				isConnecting = false;
				
				connectChannel();
				
			}else {
				Logger.str("Wrong device or too fast connection");
			}
		}
		else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
		{
			Logger.str("ACL_DISCONNECTED");
		}
	}
	
	/**
	 * The configuration is registered as a sink, so this side receives the data.
	 */
	private void registerApp(int dataType) {
		 BtHealth.registerSinkAppConfiguration("SwissMed Mobile", dataType, mHealthCallback);
	}

	// Unregister the application configuration
	private void unregisterApp()
	{	 
		 BtHealth.unregisterAppConfiguration(mHealthAppConfig);
	}
	
	
	/**
	 * A request is sent only when the device and proxy exist and no request is pending; the result
	 * arrives in onHealthChannelStateChange.
	 */
	private void connectChannel() {
		Logger.str("connectChannel()");
		
		if ((m_device != null) && (BtHealth != null) 
			&& (isConnecting != true)) {
			
				Logger.str("device:"+m_device.getName());

			    // Connect the channel
			    BtHealth.connectChannelToSource(m_device, mHealthAppConfig);
			    
			    isConnecting = true;
		}
	}
	
	private void disconnectChannel(BluetoothDevice device, int channelId){	
		Logger.str("disconnectChannel()");		
		BtHealth.disconnectChannel(device, mHealthAppConfig, channelId);
	}

	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Masking with 0xFF stops sign extension. For bytes 0x0A and (byte)0xF3, v is 10 and then 243,
	 * which gives "0A" and "F3", so the result is "0AF3".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}	
		
	// Native part
	private static native void onConnected   (long nListenerPtr);
	private static native void onDisconnected(long nListenerPtr);
	private static native void onRead(long nListenerPtr, byte[] data, int nSize);
}
