/*
 * Runs an ANT+ heart-rate strap as a biosensor service. On creation it parses the preferred device
 * id, then asks the ANT+ plugin for access, either to that device directly or through the plugin's
 * own device selection. The access-result callback keeps the granted PCC, subscribes to heart-rate
 * events (and RSSI events when enabled), and saves the device number in shared preferences;
 * failures show as toasts or a dialog. Each sample goes to the inherited sendBioSensor methods,
 * and connect and onDestroy both release any earlier access first.
 */
package com.alvedor.rufus.biosensor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.api.RufusRegistry;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartMonitorConnectionManager extends BioSensorService {

    private static final String TAG = "AntPlusHeartMonitorConnectionManager";

    /**
     * Taken from RufusRegistry's shared Context in onCreate. It is used for toasts, dialogs,
     * preferences and the search request, so an Activity must have been registered there before
     * this service starts.
     */
    private Activity mActivity;

    // ANT+ PCC handles
    private AntPlusHeartRatePcc mHeartRatePcc = null;
    /**
     * Returned by requestAccess. Closing it in handleReset releases the plugin access so that a
     * new request can be made.
     */
    private PccReleaseHandle<AntPlusHeartRatePcc> mReleaseHandle = null;

    // Default ANT+ device
    private static int mDefaultDeviceId = -1;

    /**
     * Receives the result of the request to access the ANT device
     */
    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> mIPluginAccessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
                @Override
                public void onResultReceived(AntPlusHeartRatePcc result,
                                             RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    // Only SUCCESS stores a PCC; every other code leaves mHeartRatePcc as it was.
                    // USER_CANCELLED and SEARCH_TIMEOUT end silently.
                    switch (resultCode) {
                        case SUCCESS:
                            mHeartRatePcc = result;
                            // Must come after the assignment above, because
                            // subscribeToSensorEvents dereferences mHeartRatePcc.
                            subscribeToSensorEvents();
                            // Set the ANT+ id as the default one in the application preferences
                            // (if not already done)
                            if (ConfigurationParameters.defaultHeartMonitorDevices
                                                       [ConnectionType.ANT.ordinal()] == null
                                || !ConfigurationParameters
                                    .defaultHeartMonitorDevices[ConnectionType.ANT.ordinal()]
                                    .equals(String.valueOf(mHeartRatePcc.getAntDeviceNumber()))) {
                                // Reached only when the ANT slot of the in-memory defaults is null
                                // or holds a different number. For example, a stored "12345" with
                                // granted device 12345 skips the write, while device 54321
                                // overwrites it. commit writes synchronously, before the log line
                                // runs.
                                SharedPreferences prefs = PreferenceManager
                                        .getDefaultSharedPreferences(mActivity);
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("prefDefaultAntDevice", String
                                        .valueOf(mHeartRatePcc.getAntDeviceNumber()));
                                ed.commit();
                                Log.d(TAG, "Set preference default ANT+ device id: "
                                        + mHeartRatePcc.getAntDeviceNumber());
                            }
                            break;
                        case CHANNEL_NOT_AVAILABLE:
                            Toast.makeText(mActivity, "Channel Not Available",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case ADAPTER_NOT_DETECTED:
                            Toast.makeText(mActivity,
                                    "ANT Adapter Not Available. Built-in ANT hardware or external" +
                                            " adapter required.", Toast.LENGTH_SHORT).show();
                            break;
                        case BAD_PARAMS:
                            Toast.makeText(mActivity, "Bad request parameters.",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case OTHER_FAILURE:
                            Toast.makeText(mActivity,
                                    "RequestAccess failed. See logcat for details.",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            // The library names the missing plugin. The positive button opens that
                            // package's store page in a new task, and the negative button just
                            // dismisses the dialog.
                            AlertDialog.Builder adlgBldr = new AlertDialog.Builder(mActivity);
                            adlgBldr.setTitle("Missing Dependency");
                            adlgBldr.setMessage("The required service\n\""
                                    + AntPlusHeartRatePcc.getMissingDependencyName()
                                    + "\"\n was not found. You need to install the ANT+ Plugins " +
                                    "service or you may need to update your existing version if " +
                                    "you already have it. Do you want to launch the Play Store to " +
                                    "get it?");
                            adlgBldr.setCancelable(true);
                            adlgBldr.setPositiveButton("Go to Store",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent startStore = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id="
                                                            + AntPlusHeartRatePcc
                                                                .getMissingDependencyPackageName()));
                                            startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            mActivity.startActivity(startStore);
                                        }
                                    });
                            adlgBldr.setNegativeButton("Cancel",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog waitDialog = adlgBldr.create();
                            waitDialog.show();
                            break;
                        case USER_CANCELLED:
                            break;
                        case UNRECOGNIZED:
                            Toast.makeText(mActivity,
                                    "Failed: UNRECOGNIZED. PluginLib Upgrade Required?",
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case SEARCH_TIMEOUT:
                            break;
                        default:
                            Toast.makeText(mActivity, "Unrecognized result: " + resultCode,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };

    /**
     * Receives state changes and shows them as toasts
     */
    private AntPluginPcc.IDeviceStateChangeReceiver mIDeviceStateChangeReceiver =
            new AntPluginPcc.IDeviceStateChangeReceiver() {
                @Override
                public void onDeviceStateChange(final DeviceState newDeviceState) {

                    // Only the connecting and connection-lost states raise a toast; every other
                    // state is ignored here. isConnected reads the state on demand instead.
                    switch (newDeviceState) {
                        case PROCESSING_REQUEST:
                            Toast.makeText(mActivity, "Connecting to ANT device", Toast
                                    .LENGTH_SHORT).show();
                            break;
                        case DEAD:
                            Toast.makeText(mActivity, "ANT connection lost.", Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        default:
                            break;
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        // The cast throws ClassCastException if the registered Context is not an Activity.
        // mActivity has to be set before connect, whose search path passes it to the plugin.
        mActivity = (Activity)RufusRegistry.getContext();
        // The default id is taken from the array slot that matches the configured connection type.
        setDefaultDevice(ConfigurationParameters
                .defaultHeartMonitorDevices[ConfigurationParameters.connectionType.ordinal()]);
        connect();
    }

    @Override
    public void onDestroy() {
        handleReset();
        super.onDestroy();
    }

    @Override
    public boolean isConnected() {
        // Connected means a PCC was granted and the plugin reports it as TRACKING. A granted PCC
        // in any other state counts as disconnected.
        return (mHeartRatePcc != null)
                && mHeartRatePcc.getCurrentDeviceState().equals(DeviceState.TRACKING);
    }

    /**
     * Releases the PCC connection so that access can be requested again
     */
    private void handleReset() {
        // Before the first connect there is nothing to release.
        if (mReleaseHandle != null) {
            mReleaseHandle.close();
        }
    }

    @Override
    protected void connect() {
        // Release the old heart rate PCC
        handleReset();

        // Request access to ant+ sensor
        if (mDefaultDeviceId > 0 && ConfigurationParameters.autoConnectHRMonitor) {
            // Requests a device by its number. This path is taken only when a positive id was
            // parsed and auto-connect is on; the 0 is the search proximity threshold.
            mReleaseHandle = AntPlusHeartRatePcc
                    .requestAccess(this,
                            mDefaultDeviceId, 0, mIPluginAccessResultReceiver,
                            mIDeviceStateChangeReceiver);
        } else {
            // Otherwise the request goes through the Activity with no fixed device. For example,
            // an id of 0 or -1, or auto-connect turned off, lands here.
            mReleaseHandle = AntPlusHeartRatePcc
                    .requestAccess(mActivity, this, true, -1, mIPluginAccessResultReceiver,
                            mIDeviceStateChangeReceiver);
        }
    }

    public void setDefaultDevice(String deviceId) {
        try {
            // Integer.valueOf throws NumberFormatException for null as well as for non-numeric
            // text, so both fall back to -1. "12345" gives 12345, while "0" parses but then fails
            // the > 0 test in connect.
            mDefaultDeviceId = Integer.valueOf(deviceId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Error while parsing ant+ default device id to integer!", e);
            mDefaultDeviceId = -1;
        }
    }

    /**
     * Subscribes to ant+ data events and RSSI events (if available)
     */
    public void subscribeToSensorEvents() {

        // Only computedHeartRate is forwarded; the other event fields are ignored.
        mHeartRatePcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(final long estTimestamp,
                                           EnumSet<EventFlag> eventFlags,
                                           final int computedHeartRate,
                                           final long heartBeatCount,
                                           final BigDecimal heartBeatEventTime,
                                           final AntPlusHeartRatePcc.DataState dataState) {
                sendBioSensorHeartRateData(computedHeartRate);
            }
        });

        // RSSI is an optional feature on the PCC. Use supportsRssi() to determine if available.
        if (ConfigurationParameters.enableRSSIFeature && mHeartRatePcc.supportsRssi()) {
            // Subscribed only when the configuration flag is set and the plugin reports RSSI
            // support. Otherwise no RSSI samples are ever sent.
            mHeartRatePcc.subscribeRssiEvent(new AntPlusCommonPcc.IRssiReceiver() {
                @Override
                public void onRssiData(final long estTimestamp,
                                       EnumSet<EventFlag> eventFlags, final int rssi) {
                    sendBioSensorRSSIData(rssi);
                }
            });
        }
    }
}
