// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
// The base of an app's connection listener; it keeps the handler the app gives it.
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl implements ConnectedListener<BTClient> {
    protected final Handler handler;

    public ConnectListenerImpl(Handler handler, Object unused) {
        this.handler = handler;
    }

    @Override
    public void Connected(ConnectedEvent<BTClient> eventArgs) {
    }
}
