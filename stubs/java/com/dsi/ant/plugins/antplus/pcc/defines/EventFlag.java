// Stand-in for the ANT+ plugin library: its host, the ANT+ plugin service and the radio, is absent.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
    UNRECOGNIZED_FLAG_PRESENT
}
