/*
 * Chooses which IRufus implementation to build from a configuration string. RufusRegistry calls it
 * once, when it creates its single instance.
 */
package com.alvedor.rufus.api;

import android.util.Log;

import com.alvedor.roadrunner.jni.RufusJNI;
import com.alvedor.rufus.protocol.RufusUSB;

public class RufusFactory {

    /**
     * Matching is exact and case-sensitive. "default" and "rufus_jni" both give RufusJNI,
     * "rufus_usb" gives RufusUSB, and anything else logs an error and returns null. A null string
     * throws NullPointerException at the first equals.
     */
    static IRufus createRufusInstance(String interfaceConfiguration) {

        IRufus newInstance = null;

        if(interfaceConfiguration.equals("rufus_jni") ||
           interfaceConfiguration.equals("default")) {
            // Pure jni implementation
            Log.i("RufusFactory", "Creating a new instance of RufusJNI.");
            newInstance = new RufusJNI();
        } else if(interfaceConfiguration.equals("rufus_usb")) {
            // USB implementation
            Log.i("RufusFactory", "Creating a new instance of RufusUSB.");
            newInstance = new RufusUSB();
        } else {
            // Unknown implementation
            Log.e("RufusFactory", "Unknown configuration: " + interfaceConfiguration);
        }

        return newInstance;
    }
}
