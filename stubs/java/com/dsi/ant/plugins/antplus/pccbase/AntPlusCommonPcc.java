// Stand-in for the ANT+ plugin library: its host, the ANT+ plugin service and the radio, is absent.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    protected IRssiReceiver rssiReceiver;

    protected AntPlusCommonPcc(int antDeviceNumber) {
        super(antDeviceNumber);
    }

    /**
     * Always true here; the real library checks the installed plugin service.
     */
    public boolean supportsRssi() {
        return true;
    }

    public void subscribeRssiEvent(IRssiReceiver receiver) {
        rssiReceiver = receiver;
    }
}
