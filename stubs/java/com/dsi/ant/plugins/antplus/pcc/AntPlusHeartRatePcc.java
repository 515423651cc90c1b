// Stand-in for the ANT+ plugin library: its host, the ANT+ plugin service and the radio, is absent.
// An access request succeeds at once with a tracking strap (the saved device number, or the one the
// search would find), unless a test asked for another result; a run hands the strap's readings to
// every open strap through deliverReading.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AntPlusHeartRatePcc extends AntPlusCommonPcc {

    /** The device number a search finds. */
    public static final int SEARCHED_DEVICE_NUMBER = 4711;

    public enum DataState {
        LIVE_DATA, ZERO_DETECTED, INITIAL_VALUE, UNRECOGNIZED
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    private static final List<AntPlusHeartRatePcc> openStraps = new ArrayList<AntPlusHeartRatePcc>();
    private static RequestAccessResult accessResult = RequestAccessResult.SUCCESS;

    private IHeartRateDataReceiver heartRateReceiver;
    private long heartBeatCount;

    private AntPlusHeartRatePcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // searchProximityThreshold and stateReceiver are ignored here, so no state change is ever
        // reported; the real library calls the state receiver as the strap is searched for, found
        // or lost.
        AntPlusHeartRatePcc pcc = new AntPlusHeartRatePcc(antDeviceNumber);
        if (accessResult != RequestAccessResult.SUCCESS) {
            resultReceiver.onResultReceived(null, accessResult, DeviceState.DEAD);
            return new PccReleaseHandle<AntPlusHeartRatePcc>(pcc);
        }
        openStraps.add(pcc);
        // The receiver is called before requestAccess returns, whereas the real library delivers
        // the result asynchronously.
        resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        return new PccReleaseHandle<AntPlusHeartRatePcc>(pcc);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity activity, Context context,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, SEARCHED_DEVICE_NUMBER, searchProximityThreshold, resultReceiver,
                stateReceiver);
    }

    /** For a test: how the next access requests end. */
    public static void setAccessResult(RequestAccessResult result) {
        accessResult = result;
    }

    public static String getMissingDependencyName() {
        return "ANT+ Plugins Service";
    }

    public static String getMissingDependencyPackageName() {
        return "com.dsi.ant.plugins.antplus";
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }

    /** A reading of the strap; rssi is null for a reading without one. */
    public static void deliverReading(int heartRate, Integer rssi) {
        for (AntPlusHeartRatePcc pcc : new ArrayList<AntPlusHeartRatePcc>(openStraps)) {
            long now = System.currentTimeMillis();
            if (pcc.heartRateReceiver != null)
                pcc.heartRateReceiver.onNewHeartRateData(now, EnumSet.noneOf(EventFlag.class), heartRate,
                        ++pcc.heartBeatCount, BigDecimal.valueOf(now, 3), DataState.LIVE_DATA);
            if (rssi != null && pcc.rssiReceiver != null)
                pcc.rssiReceiver.onRssiData(now, EnumSet.noneOf(EventFlag.class), rssi);
        }
    }

    @Override
    protected void release() {
        openStraps.remove(this);
        super.release();
    }
}
