// Part of the Rufus machine stand-in (see README): Robolectric's UsbManager whose openAccessory
// connects the app to a simulated machine over one end of a socket pair.
package rufusmachine;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.FileDescriptor;

@Implements(UsbManager.class)
public class ShadowRufusUsbManager extends ShadowUsbManager {

    private static RufusMachine machine;

    /** The machine behind the accessory opened last. */
    public static RufusMachine getMachine() {
        return machine;
    }

    @Implementation
    @Override
    protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
        if (!hasPermission(accessory))
            throw new SecurityException("no permission for " + accessory);
        // The app gets one end of a local socket pair, where Android would give the accessory's
        // USB link.
        FileDescriptor[] ends = SocketPair.open();
        machine = new RufusMachine(ends[1]);
        machine.start();
        return new ParcelFileDescriptor(ends[0]);
    }
}
