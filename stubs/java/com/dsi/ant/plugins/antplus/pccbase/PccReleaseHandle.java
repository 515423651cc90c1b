// Stand-in for the ANT+ plugin library: its host, the ANT+ plugin service and the radio, is absent.
// Closing the handle releases the device: it stops tracking and sends no more readings.
package com.dsi.ant.plugins.antplus.pccbase;

public class PccReleaseHandle<T extends AntPluginPcc> {
    private final T pcc;

    public PccReleaseHandle(T pcc) {
        this.pcc = pcc;
    }

    public void close() {
        pcc.release();
    }
}
