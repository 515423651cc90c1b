// Stand-in for the Zephyr HxM Bluetooth SDK (not served by any registry): just what the app calls.
package zephyr.android.HxMBT;

public class ConnectedEvent<T> {
    private final T source;

    public ConnectedEvent(T source) {
        this.source = source;
    }

    public T getSource() {
        return source;
    }
}
