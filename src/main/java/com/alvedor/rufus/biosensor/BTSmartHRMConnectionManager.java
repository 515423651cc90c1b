/*
 * Finds a Bluetooth Low Energy heart-rate sensor, connects to it and feeds its readings to the
 * listeners of BioSensorService. onCreate starts a 10-second scan, and found devices collect in a
 * shared list. Either the configured default address is connected as soon as it is seen, or at the
 * timeout a dialog lets the user pick a device. The GATT callback then discovers services, enables
 * heart-rate notifications and stores the chosen address as the new default. Each notified or read
 * value passes through broadcastUpdate, which decodes heart rate or battery level and may start a
 * thread polling signal strength.
 */
package com.alvedor.rufus.biosensor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alvedor.roadrunner.MainActivity;
import com.alvedor.roadrunner.R;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BTSmartHRMConnectionManager extends BioSensorService {
	
	private static final String TAG = BTSmartHRMConnectionManager.class.getSimpleName();
	
    /**
     * Context from RufusRegistry; it is cast to MainActivity to run work on the UI thread, so it
     * has to be that activity.
     */
    private static Context mCurrentContext;
  
    /**
     * Standard Bluetooth GATT UUIDs for the heart-rate service and its measurement characteristic;
     * the battery pair below is used to read the charge level.
     */
    private static final String HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    private static final UUID UUID_HEART_RATE_SERVICE =UUID.fromString(HEART_RATE_SERVICE);
    private static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    private static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(HEART_RATE_MEASUREMENT);
    private static final UUID UUID_BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * makes the sensor push heart-rate measurements.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    
    
    /**
     * Address to auto-connect; onCreate loads it from configuration and onServicesDiscovered
     * compares it with the connected device's address.
     */
    private static String mDefaultDeviceId = null;
    
    /**
     * Used as 1000/mRssiFrequency milliseconds of sleep between RSSI requests: 1000/3 gives 333
     * ms, about three reads per second; zero would throw on the division.
     */
    private int mRssiFrequency = 3; //RSSI (signal strength) reading frequency per second
   
    private static BluetoothAdapter mBluetoothAdapter = null;
    
    private static final long SCAN_PERIOD = 10000; // Stops scanning after 10 seconds
    private static Handler mScanHandler;
    /**
     * True while a scan runs; the timeout runnable checks it, so a scan already stopped by
     * auto-connect or onDestroy is not stopped again and opens no dialog.
     */
    private static boolean mScanning;
    
    private BluetoothDevice mDevice; //bluetooth device object obtained from bluetooth adapter
    private BluetoothGatt mBluetoothGatt; //Bluetooth Smart specific Gatt object
    private List<BluetoothDevice> mHeartRateDevices; // Devices found during the scan, filled off the UI thread

    private boolean mDeviceConnected = false;
    private boolean mAutoConnect = false; //if true, the default device be tried to connect on startup   
    /**
     * Volatile because the RSSI thread reads it while GATT callbacks set and clear it.
     */
    private volatile boolean mRssiReadingActive = false;

    /**
     * Only passed to broadcastUpdate, which branches on the characteristic UUID and never reads
     * the action.
     */
    private static final String ACTION_DATA_AVAILABLE = "com.alvedor.bluetooth.le.ACTION_DATA_AVAILABLE";

    @Override
    public void onCreate() {
    	super.onCreate();
    	// The default address is taken from the configured per-connection-type array at the
    	// ordinal of the current connection type.
    	mDefaultDeviceId = ConfigurationParameters.defaultHeartMonitorDevices[ConfigurationParameters.connectionType.ordinal()];
    	mCurrentContext = RufusRegistry.getContext();
        
    	// Without Bluetooth LE support the service stays idle: no adapter is fetched and no scan
    	// starts.
    	if (!mCurrentContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.e(TAG, "Device not compatible with bluetooth smart.");
            Toast.makeText(RufusRegistry.getContext(), "Device not compatible with Bluetooth smart!", Toast.LENGTH_LONG).show();
            return;
        }

    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        //Checks if bluetooth is enabled
        if (!mBluetoothAdapter.isEnabled()) {
            // With Bluetooth off nothing more is set up, so no scan runs and nothing connects.
            Log.e(TAG, "Bluetooth is not enabled");
        } 
        else { 
        	Log.i(TAG, "Bluetooth enabled");
        	// Auto-connect needs both a stored default address and the configuration flag;
        	// otherwise the user chooses from the dialog after the scan.
        	if (mDefaultDeviceId!= null){
        		if(ConfigurationParameters.autoConnectHRMonitor){
        			mAutoConnect = true;
        		}
        	}
        	
        	// Synchronized because scan callbacks add to it while the timeout runnable reads it.
        	mHeartRateDevices = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
        	// A Handler created here binds to the looper of the thread running onCreate, so the
        	// scan timeout runs on that thread.
        	mScanHandler = new Handler();
           
        	//Start scanning for around 10 seconds
			scanLeDevice(true);        	
        }  
    }
    
    /**
     * Does nothing: this service starts connecting from its own scan in onCreate, so
     * BioSensorBinder.connect has no effect on it.
     */
    @Override
    protected void connect() {
    	
    }
	
	//Method for scanning bluetooth devices
    private void scanLeDevice(final boolean enable) {
        if (enable) {
        	setProgressVisible(true);        	
            // The timeout is posted before the scan starts; after SCAN_PERIOD (10000 ms) it stops
            // a still-running scan and either logs that nothing was found or offers the collected
            // devices.
            mScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                	
                	if (mScanning){
                	
                		setProgressVisible(false);
                		mScanning = false;
	                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
	                    
	                    //If no devices were found send warning
	                    if (mHeartRateDevices.size() == 0){
	                    	// SCAN_PERIOD/1000 renders 10000 ms as 10 s.
	                    	Log.w(TAG, "No Bluetooth smart devices found within the "+SCAN_PERIOD/1000+"s scan time!" );
	                    }
	                    else {
	                    	//if devices were found in the scan open a device selection dialog
	                    	String[] deviceNameArray;
	                    	// Iterating a synchronized list needs its lock held, so the names are
	                    	// copied under it; the array keeps the list's order, which the
	                    	// dialog's index depends on.
	                    	synchronized (mHeartRateDevices) {
	                    		deviceNameArray = new String[mHeartRateDevices.size()];
	                    		int i=0;
	                    		for (BluetoothDevice device: mHeartRateDevices){
	                    			deviceNameArray[i++] = device.getName();
	                    		}
	                    	}
	                        displayDeviceSelectionDialog(deviceNameArray);
	                    }
                	}
					
                }
            }, SCAN_PERIOD);

	        mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } 
        else {
        	mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);          
            setProgressVisible(false);
        }

    }
    
    /**
     * Called for every advertisement seen, so the same device can arrive many times; contains()
     * keeps the list free of duplicates.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
    	
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {  	
        	//Auto connect to the default device when it is found
        	if (mAutoConnect && device.getAddress().equals(mDefaultDeviceId)){
				// connect once, however often the device is seen before the scan stops
				mAutoConnect = false;
				((MainActivity) mCurrentContext).runOnUiThread(new Runnable() {
		            public void run() {
		            	// The device is looked up by the stored address, and the scan is stopped
		            	// before the GATT connection starts.
		            	mDevice = mBluetoothAdapter.getRemoteDevice(mDefaultDeviceId);
		            	Log.i(TAG, "Device set: " + mDevice.getName() + " " + mDevice.getAddress());
		            	BTSmartHRMConnectionManager.this.scanLeDevice(false);
		    			BTSmartHRMConnectionManager.this.connectBTSmartDevice();
		            }
				});
    		} //Collect devices within range
            else if (!mHeartRateDevices.contains(device))  {
            	mHeartRateDevices.add(device);
            }   
        }
    };
    
    /**
     * Shows device names in scan order; tapping entry i selects mHeartRateDevices.get(i) and
     * starts the GATT connection.
     */
    private void displayDeviceSelectionDialog(String[] pDeviceNameArray) {
        AlertDialog.Builder builder;
        AlertDialog dialog;
        builder = new AlertDialog.Builder(mCurrentContext);

        // Add the device list
        builder.setTitle(builder.getContext().getResources().getString(R.string.selectDeviceInfoText))

        .setItems(pDeviceNameArray, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

              setDevice(which);
              BTSmartHRMConnectionManager.this.connectBTSmartDevice();
                       
                
            }
        });
        dialog = builder.create();
        dialog.show();

    }
    
    @Override
	public void onDestroy() {
    	// A running scan is stopped, which also turns its timeout into a no-op, and a pending
    	// connection is closed as well as an established one.
    	if (mScanning && mBluetoothAdapter != null){
    		scanLeDevice(false);
    	}
    	if (isConnected() || mBluetoothGatt != null){
			disconnectDevice();
		}
	    Log.i(TAG, "Shutdown(), Receiver unregistered");
	    super.onDestroy();
	}
    
    @Override
    public boolean isConnected() {
        // True only between a STATE_CONNECTED callback and the next CONNECTING or DISCONNECTED
        // one.
        return mDeviceConnected;
    }
    
   
    /**
     * Returns false when no device has been chosen; otherwise true as soon as connectGatt is
     * called, before any link exists. Passing false for autoConnect asks for a direct connection,
     * and the outcome arrives in mGattCallback.
     */
    private boolean connectBTSmartDevice() {
        if (mDevice == null) {
        	Log.e(TAG, "Unable to connect device!");
        	return false;
        }

        // For a new connection, set the connection listener.
        mBluetoothGatt = mDevice.connectGatt(mCurrentContext, false, mGattCallback);
        return true;
    }

    private void disconnectDevice() {
       // Clearing the flag ends the RSSI thread's loop after its current sleep; a read it attempts
       // after that is skipped once mBluetoothGatt is null.
       mRssiReadingActive = false;
        
        if (mBluetoothGatt != null){
        	mBluetoothGatt.disconnect();
            // close releases the GATT client; nulling the field lets onDestroy and the RSSI thread
            // see that nothing is left to use.
            mBluetoothGatt.close();
        	mBluetoothGatt = null;   
        }
        Log.i(TAG, "Device disconnected!");
    }

    // Implements callback methods for GATT events such as
    // device connection and reading values from services etc.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    	
    	@Override
    	public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status){  
    		// Answers each readRemoteRssi request made by the RSSI thread in broadcastUpdate.
    		sendBioSensorRSSIData(rssi);
    	};
    	
        @Override
        public void onConnectionStateChange(BluetoothGatt pGatt, int pStatus, int pNewState) {
            switch (pNewState) {

                case BluetoothProfile.STATE_DISCONNECTED:
                	Log.i(TAG, "Bluetooth smart device disconnected");
                	// out of range or turned off: the RSSI readings end and the GATT client closes
                	mDeviceConnected = false;
                	disconnectDevice();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                	Log.i(TAG, "Device not connected STATE_CONNECTING");
                  	mDeviceConnected = false;
                    break;
                // The status is reported before service discovery; the heart-rate setup continues
                // in onServicesDiscovered.
                case BluetoothProfile.STATE_CONNECTED:
                	Log.i(TAG, "Bluetooth smart device connected!");
                	
                	RufusRegistry.getInstance().getRufusHandle().sendRufusBiosensorStatus(IRufus.NO_ERROR);
                    Log.i(TAG, "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    Log.i(TAG,
                            "Attempting to start service discovery:"
                                    + mBluetoothGatt.discoverServices());
                    
                    mDeviceConnected = true;
                    
                    break;
                default:
                    break;
            }

        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt pGatt, int pStatus) {
        	
        	Log.i(TAG, "onServicesDiscovered");
        	
            // On failure only the status is logged, so no notifications are enabled and no
            // readings arrive.
            if (pStatus == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Found heart rate");

                // obtain the Heart Rate Service
                BluetoothGattService heartRateService = pGatt.getService(UUID_HEART_RATE_SERVICE);
                // A device without the heart-rate service stays connected but delivers no
                // readings.
                if (heartRateService == null) {
                	Log.e(TAG, "The device has no heart rate service.");
                	return;
                }

                // obtain the Heart Rate Measurement Characteristic
                BluetoothGattCharacteristic heartRateMeasurement = heartRateService.getCharacteristic(UUID_HEART_RATE_MEASUREMENT);
                // enable heart rate measurement notifications
                mBluetoothGatt.setCharacteristicNotification(heartRateMeasurement, true);
                // Exceptions in here, such as a characteristic without the configuration
                // descriptor, are only logged, which leaves notifications off.
                try {
                	//Enables notification of heart rate
                	if (UUID_HEART_RATE_MEASUREMENT.equals(heartRateMeasurement.getUuid())){
                		
	                    BluetoothGattDescriptor descriptor = heartRateMeasurement.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
	                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);    
	                    mBluetoothGatt.writeDescriptor(descriptor);
	                    
	                    //Store this device as the default device if it differs from the current default
	                    if (!(mDefaultDeviceId != null && mDefaultDeviceId.equals(mDevice.getAddress()))){
	                    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCurrentContext);
	            			SharedPreferences.Editor editor = prefs.edit();        			
	            			editor.putString("prefDefaultBTSmartDevice", mDevice.getAddress());
	            			// commit writes synchronously on the callback thread; the toast is
	            			// posted to the UI thread because it shows UI.
	            			editor.commit();
	            			final String deviceName = mDevice.getName();
	            			((MainActivity) mCurrentContext).runOnUiThread(new Runnable() {
	            				public void run() {
	            					Toast.makeText(mCurrentContext, "Default bluetooth device set to: " + deviceName, Toast.LENGTH_LONG).show();
	            				}
	            			});
	                    }
                	}
                } catch (Exception e) {
                	Log.d(TAG, "Exception while setting up notification for heartrate.", e);
                }//End of Exception catching block
            } else {
            	Log.d(TAG, "onServicesDiscovered received: " + pStatus);
            }//End of if block

        }//End of onServiceDiscovered
        
        
        
        // Battery reads requested in broadcastUpdate come back here.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
            	BTSmartHRMConnectionManager.this.broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }
        
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each heart-rate notification lands here, so broadcastUpdate runs once per
            // measurement.
            BTSmartHRMConnectionManager.this.broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
        
    };

    private void setDevice(int i){
    	// The index comes from the dialog, whose names were built from this list in the same
    	// order.
    	mDevice =  mHeartRateDevices.get(i);
    	Log.i(TAG, "Device set: " + mDevice.getName() + " " + mDevice.getAddress());
    }
    
    /**
     * Decodes one characteristic by UUID: heart-rate measurements are parsed and forwarded,
     * battery level is forwarded, and anything else is logged.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
    	
    	//Thread to query signal strength
    	final Thread rssiThread = new Thread(){ 
			public void run() { 
				// Sleeps 1000/mRssiFrequency ms, then asks for RSSI; an interruption is only
				// logged and the loop goes on.
				while (mRssiReadingActive){
					try
				    {
				        Thread.sleep(1000/mRssiFrequency);  	        
				        
				    } catch (InterruptedException e) {
				    	Log.e(TAG, "Error in thread requesting RSSI!", e);
						e.printStackTrace();
					}
					if (mBluetoothGatt != null)	mBluetoothGatt.readRemoteRssi();
				}
			}
    	};

    	// A new Thread object is built on every call, but it is started only when no RSSI loop is
    	// running.
    	if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
    		
    		//Start rssi reading thread
    		// The flag is set before the start, so one thread runs and a stopped one stays stopped
    		if(ConfigurationParameters.enableRSSIFeature && !mRssiReadingActive) {
    			mRssiReadingActive = true;
    			rssiThread.start();
    		}
    		
    		//Read battery level for Heart rate receiving device, if it has a battery service
    		BluetoothGattService batteryService = mBluetoothGatt.getService(UUID_BATTERY_SERVICE);
    		// Each measurement also requests a battery read, whose result returns through
    		// onCharacteristicRead.
    		if (batteryService != null)
    			mBluetoothGatt.readCharacteristic(batteryService.getCharacteristic(UUID_BATTERY_LEVEL));
    		
            // Bit 0 of the flags byte selects the value width: flags 0x00 with byte 1 = 0x48 gives
            // UINT8 72, and flags 0x01 with bytes 0x48 0x00 gives UINT16 72, read little-endian
            // from offset 1.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d(TAG, "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d(TAG, "Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            sendBioSensorHeartRateData(heartRate);         
            
            
    	
    	}//Ends Heart rate measurement flag reading
    	else if (UUID_BATTERY_LEVEL.equals(characteristic.getUuid())){
    	
    		// Battery level is one unsigned byte at offset 0, forwarded as the percentage.
    		int batteryInfo = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    		sendBioSensorBatteryData(batteryInfo);
    	}
    	else { //Unknown Bluetooth Smart Device data, logged as text and HEX

	        byte[] data = characteristic.getValue();
	        if (data != null && data.length > 0) {
	            // Each byte becomes two hex digits and a space: bytes 0x0A 0xFF log as "0A FF ".
	            final StringBuilder stringBuilder = new StringBuilder(data.length);
	            for(byte byteChar : data)
	                stringBuilder.append(String.format("%02X ", byteChar));
	            Log.d(TAG, "Other received BTSmart data: " + new String(data)  + "\n" +stringBuilder.toString());
	           
	        }
    	}
    }
    

}
