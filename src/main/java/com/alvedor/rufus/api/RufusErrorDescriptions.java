/*
 * Builds two static lookup tables that map IRufus error codes and state codes to short display
 * labels. Both tables are filled once, when the class loads.
 */
package com.alvedor.rufus.api;

import java.util.HashMap;

public class RufusErrorDescriptions {

    /**
     * Public and mutable, so any caller can add or overwrite entries. A code that was never put
     * here gives null from get.
     */
    public static HashMap<Integer, String> errorDescriptions = new HashMap<Integer, String>();
    public static HashMap<Integer, String> stateDescriptions = new HashMap<Integer, String>();
    static {
        errorDescriptions.put(IRufus.NO_ERROR, "No error.");
        errorDescriptions.put(IRufus.HARNESS_NO_CONNECTION, "No harness");
        errorDescriptions.put(IRufus.MOTORCONTROLLER_NO_CONNECTION, "No motor");
        errorDescriptions.put(IRufus.MOTORCONTROLLER_OVERCURRENT, "Overcurrent");
        errorDescriptions.put(IRufus.MOTORCONTROLLER_UNDERVOLTAGE, "Undervoltage");
        errorDescriptions.put(IRufus.MOTORCONTROLLER_MANUAL_STEERING, "Manual steering");
        // A SAFETY_SWITCH_OFF fault is labelled as a missing rope, not as a switch position.
        errorDescriptions.put(IRufus.SAFETY_SWITCH_OFF, "No rope");
        errorDescriptions.put(IRufus.SAFETY_SWITCH_NO_CONNECTION, "No safety switch");

        stateDescriptions.put(IRufus.SWITCHED_OFF, "Off");
        stateDescriptions.put(IRufus.SWITCHED_ON, "On");
        stateDescriptions.put(IRufus.INITIALIZATION, "Init");
        stateDescriptions.put(IRufus.IDLE, "Idle");
        stateDescriptions.put(IRufus.MOVING, "Moving");
    }

}
