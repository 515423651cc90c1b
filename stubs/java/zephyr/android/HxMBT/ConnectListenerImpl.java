// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
// The base of an app's connection listener; subclasses keep the handler they are given.
package zephyr.android.HxMBT;

import android.os.Handler;

public class ConnectListenerImpl implements ConnectedListener<BTClient> {
    public ConnectListenerImpl(Handler handler, Object unused) {
    }

    @Override
    public void Connected(ConnectedEvent<BTClient> eventArgs) {
    }
}
