// Stand-in for the ANT+ plugin library: its host, the ANT+ plugin service and the radio, is absent.
// A device that access was granted to.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

public abstract class AntPluginPcc {

    public interface IPluginAccessResultReceiver<T extends AntPluginPcc> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    private final int antDeviceNumber;
    /**
     * Starts as TRACKING and changes only on release; the real state also follows searches and
     * lost devices.
     */
    private DeviceState state = DeviceState.TRACKING;

    protected AntPluginPcc(int antDeviceNumber) {
        this.antDeviceNumber = antDeviceNumber;
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public DeviceState getCurrentDeviceState() {
        return state;
    }

    protected void release() {
        state = DeviceState.CLOSED;
    }
}
