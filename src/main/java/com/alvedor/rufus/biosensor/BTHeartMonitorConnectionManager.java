package com.alvedor.rufus.biosensor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alvedor.roadrunner.R;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusRegistry;

import java.util.ArrayList;
import java.util.Set;

public class BTHeartMonitorConnectionManager extends BioSensorService {
	private static final String TAG = BTHeartMonitorConnectionManager.class.getSimpleName();
	private static Context mCurrentContext;
	private static String mDefaultDeviceId = null;
	
	private ArrayList<BluetoothDevice> mCompatiblePairedDevices;

	private static BluetoothAdapter mBluetoothAdapter = null; // Local Bluetooth adapter
	private BluetoothDevice mDevice;  // Selected heart rate monitor
	private ZephyrHxmService mHxmService = null; // Member object for the HXM service
	private PolariWLService mPolariWLService = null; // Member object for the PolariWL service
	
	private boolean deviceConnected = false;
	
// Methods inherited from Service base class

	@Override
    public void onCreate() {
		super.onCreate();
		mCurrentContext = RufusRegistry.getContext();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		// The default device id is looked up by the connection type's ordinal, so the array needs
		// an entry for every connection type value.
		mDefaultDeviceId = ConfigurationParameters.defaultHeartMonitorDevices[ConfigurationParameters.connectionType.ordinal()];
		// With Bluetooth off, no device list is built and no connection is attempted.
		if (!mBluetoothAdapter.isEnabled()) {
			Log.e(TAG, "Bluetooth is not enabled");
		} else {
			Log.i(TAG, "Bluetooth enabled");
			setProgressVisible(true);
			createCompatiblePairedDevicesList();			
			setProgressVisible(false);
			
			// If stored sensor device id (e.g. MAC address) is available AND is paired with the Android device ->
			// automatically connect to that HR monitor
			if (mDefaultDeviceId != null && ConfigurationParameters.autoConnectHRMonitor == true) {
				for (BluetoothDevice btDevice : mCompatiblePairedDevices) {
					if (btDevice.getAddress().equals(mDefaultDeviceId)) {
						mDevice = btDevice;

						if (mDevice.getName().startsWith("HXM")) {
							// Zephyr HXM/Bioharness device as default
							connectZephyrHXMDevice();
							// Returning here skips the selection dialog when the stored default
							// device is auto-connected.
							return;
						} else if (mDevice.getName().startsWith("Polar iWL")) {
							// PolariWL device as default
							connectPolariWLMDevice();
							return;
						}
					}
				}
            	// This is reached when no compatible paired device has the stored address, or when
            	// one does but its name has neither prefix. The stored default is cleared, and the
            	// selection dialog below is still shown.
            	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mCurrentContext).edit();
              	prefs.putString("prefDefaultBluetoothDevice", null);
              	prefs.commit();
              	Toast.makeText(mCurrentContext, "Default bluetooth device not in the paired list", Toast.LENGTH_LONG).show();
			}
			if (mCompatiblePairedDevices.size() > 0) {
				// The names are filled in list order, so the index the dialog reports maps back to
				// the same device through setDevice.
				String[] compatibleDeviceNames = new String[mCompatiblePairedDevices.size()];
				int l = 0;
				for (BluetoothDevice btDevice : mCompatiblePairedDevices) {
					compatibleDeviceNames[l++] = btDevice.getName();
				}
				displayDeviceSelectionDialog(compatibleDeviceNames);
			} else {
				Toast.makeText(mCurrentContext, "No Paired bluetooth devices found", Toast.LENGTH_LONG).show();
				Log.i(TAG, "No paired Bluetooth devices found");
			}
		}
	}

	/**
	 * Connection is started from onCreate and the dialog instead, so this override does nothing.
	 */
	@Override
	protected void connect() {
		// dummy override of base class
	}

	/**
	 * Checks for paired devices, keeps those whose names start with a known HR monitor prefix
	 * and saves them to mCompatiblePairedDevices
	 */
	private void createCompatiblePairedDevicesList () {
		// The list is rebuilt from the currently bonded devices on every call.
		mCompatiblePairedDevices = new ArrayList<BluetoothDevice>();
		
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		BluetoothDevice[] btDevices = pairedDevices.toArray(new BluetoothDevice[0]);
		if (btDevices.length > 0) {
			for (BluetoothDevice btDevice : btDevices) {
				// a device whose name is not known is left out
				if (btDevice.getName() == null) {
					continue;
				} else if (btDevice.getName().startsWith("HXM")) {
					// Zephyr HXM/Bioharness device
					mCompatiblePairedDevices.add(btDevice);
				} else if (btDevice.getName().startsWith("Polar iWL")) {
					// PolariWL device
					mCompatiblePairedDevices.add(btDevice);
				}
			}
		}
	}

	/**
	 * Build contextual popup for user to choose from the remaining candidates for suitable HR monitors
	 */
	private void displayDeviceSelectionDialog(final String[] deviceNames) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentContext);
		builder.setTitle (builder.getContext().getResources().getString(R.string.selectDeviceInfoText))
			.setItems(deviceNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The value of which is an index into deviceNames, which has the same order as
				// mCompatiblePairedDevices.
				setDevice(which);
				if (mDevice.getName().startsWith("HXM")) {
					// Zephyr HXM/Bioharness device
					connectZephyrHXMDevice();
				} else if (mDevice.getName().startsWith("Polar iWL")) {
					// PolariWL device
					connectPolariWLMDevice();
				} else {
					Log.e(TAG, "Device not compatible. Only compatible with HXM or Polar iWL. Aborting connection!");
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Clean-up, e.g. disconnect the device
	 */
	@Override
	public void onDestroy () {
		// The services are stopped also while a connection is still being made or after the
		// device reported resting.
		disconnectDevice();
		Log.i(TAG, "Shutdown(), Receiver unregistered");
		super.onDestroy();
	}
	
	/**
	 * Returns the connection state of this sensor (or sensor service)
	 */
	@Override
	public boolean isConnected () {
		return deviceConnected;
	}

	private void disconnectDevice() {
		if (mHxmService != null) {
			mHxmService.stop();
			mHxmService = null;
		}
		if (mPolariWLService != null) {
			mPolariWLService.stop();
			mPolariWLService = null;
		}
		Log.i(TAG, "Device disconnected!");
	}

	/**
	 * The Handler that gets information back from the Zephyr or Polar services
	 */
	private final Handler mProtocolHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {		
			switch (msg.what) {
			case R.string.HXM_SERVICE_MSG_TOAST:
				// Toast from service	
				Log.e(TAG, "Connection Failed");
				// A toast message from a service is treated as a connection failure. Both services
				// are stopped and HARNESS_NO_CONNECTION is reported.
				deviceConnected = false;
				disconnectDevice();
				RufusRegistry.getInstance().getRufusHandle().sendRufusBiosensorStatus(IRufus.HARNESS_NO_CONNECTION);
				break;
			case R.string.HXM_SERVICE_MSG_READ:
				// Message"read" received
				Log.i(TAG, "Reading Active");
				byte[] buffer = (byte[]) msg.obj;
				int batteryLevel = 0;
				int heartRate = 0;
				// If the name matches neither prefix, 0 is sent for both heart rate and battery.
				if (mDevice.getName().startsWith("HXM")) {
					// Zephyr HXM/Bioharness device
					// bytes [0..10] precede the values used here and are skipped
					batteryLevel = buffer[11] & 0xFF; // [11] battery level
					// Masking with 0xFF reads the signed byte as 0..255. For example, byte -106
					// gives 150.
					heartRate = buffer[12] & 0xFF;    // [12] heart rate
					Log.i("ZephyrHrmReading", "... heartRate " + heartRate);
				} else if (mDevice.getName().startsWith("Polar")) {
					// Polar iWL
					batteryLevel = buffer[4] & 0xFF; // [4] battery level
					heartRate = buffer[5] & 0xFF;    // [5] current heart rate
					Log.i("PolarHrmReading", "... heartRate " + heartRate);					
				}

				sendBioSensorHeartRateData(heartRate);
				sendBioSensorBatteryData(batteryLevel);
				break;
			case R.string.HXM_SERVICE_MSG_STATE:
				// Message"state" received
				Log.d(TAG, "handleMessage():  MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case R.string.HXM_SERVICE_CONNECTED:
					Log.i(TAG,"Device Connected HXM_SERVICE_CONNECTED");
					// NO_ERROR is reported on connect, and HARNESS_NO_CONNECTION on failure or resting.
					RufusRegistry.getInstance().getRufusHandle().sendRufusBiosensorStatus(IRufus.NO_ERROR);
					
	            	// check if this device is the default device and store as default if not
	            	if (mDefaultDeviceId == null || !mDefaultDeviceId.equals(mDevice.getAddress())) {		            	
		            	// The address is saved only after a successful connection, so the next
		            	// onCreate can auto-connect to it.
		            	SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mCurrentContext).edit();
		              	prefs.putString("prefDefaultBluetoothDevice", mDevice.getAddress());
		              	prefs.commit();
		              	Log.e(TAG, "Set preference default Bluetooth device id: " + mDevice.getAddress());
	            	} 
	              	deviceConnected = true;
					break;
				case R.string.HXM_SERVICE_CONNECTING:
					Log.i(TAG, "Device not connected HXM_SERVICE_CONNECTING" );
					deviceConnected = false;
					break;
				case R.string.HXM_SERVICE_RESTING:
					Log.i(TAG, "Device not connected HXM_SERVICE_RESTING" );
					RufusRegistry.getInstance().getRufusHandle().sendRufusBiosensorStatus(IRufus.HARNESS_NO_CONNECTION);
					deviceConnected = false;
					break;
				}
				break;
			}
		}
	};
	
	private void setDevice (int deviceNdx) {
		mDevice = mCompatiblePairedDevices.get(deviceNdx);
		Log.i(TAG, "Device set: " + mDevice.getName() + " " + mDevice.getAddress());
	}

	/**
	 * Connects to Zephyr HXM device
	 */
	private boolean connectZephyrHXMDevice() {
		if (mDevice == null) {
			Log.e(TAG,"Unable to connect device!");
		} else {
			if (mHxmService == null) {
				// The service is created once with mProtocolHandler and then reused.
				// disconnectDevice nulls it, so the next connect builds a new one.
				mHxmService = new ZephyrHxmService(mCurrentContext, mProtocolHandler);
			}
			if (mHxmService != null) {
				if (mDevice != null) {
					mHxmService.connect(mDevice);
					Log.i(TAG, "Connected to Device");
				} else {
					Log.e(TAG, "Unable to connect to a device");
				}
			}
			// This returns true once a connect has been requested, not once the link is up. The
			// connected state is only set later, when HXM_SERVICE_CONNECTED arrives in the
			// handler.
			return true;
		}
		return false;
	}	

	/**
	 * Connects to Polar iWL device
	 */
	private boolean connectPolariWLMDevice() {
		if (mDevice == null) {
			Log.e(TAG,"Unable to connect device!");
		} else {
			if (mPolariWLService == null) {
				mPolariWLService = new PolariWLService(mCurrentContext, mProtocolHandler);
			}
			if (mPolariWLService != null) {
				if (mDevice != null) {
					mPolariWLService.connect(mDevice);
					Log.i(TAG, "Connected to Device");
				} else {
					Log.e(TAG, "Unable to connect to a device");
				}
			}
			return true;
		}
		return false;
	}	
}
