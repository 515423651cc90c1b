/*
 * Holds one process-wide RufusRegistry, built lazily on the first getInstance call. It owns the
 * IRufus that RufusFactory makes from the static configuration string, and it also keeps a static
 * Context that other classes read.
 */
package com.alvedor.rufus.api;

import android.content.Context;
import android.util.Log;

public class RufusRegistry {

    private static RufusRegistry instance = null;
    private static String configuration = "default";
    private static Context context = null;

    private IRufus rufusHandle;

    /**
     * The configuration is read only here. setConfiguration must therefore run before the first
     * getInstance, because later changes do not replace the handle.
     */
    private RufusRegistry() {
        rufusHandle = RufusFactory.createRufusInstance(configuration);
    }

    public static RufusRegistry getInstance() {
        if(instance == null) {
            instance = new RufusRegistry();
        }
        return instance;
    }

    public static void setConfiguration(String configurationIn) {
        configuration = configurationIn;
    }

    public IRufus getRufusHandle() {
        // The assert runs only when assertions are enabled. Otherwise an unknown configuration
        // hands back null.
        assert rufusHandle != null;
        return rufusHandle;
    }

    public static Context getContext() {
        if(context == null) {
            Log.w("RufusRegistry", "Returning a null context. It looks like setContext has " +
                    "not been invoked before (in the main Activity).");
        }
        return context;
    }

    public static void setContext(Context contextIn) {
        context = contextIn;
    }
}
