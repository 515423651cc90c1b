// Part of the Rufus machine stand-in (see README): the two ends of a SOCK_SEQPACKET socket pair
// (native library rufus-socketpair, stubs/native/socketpair.c).
package rufusmachine;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

final class SocketPair {

    static {
        System.loadLibrary("rufus-socketpair");
    }

    private static native int[] create();

    static FileDescriptor[] open() {
        int[] fds = create();
        if (fds == null)
            throw new IllegalStateException("socketpair failed");
        return new FileDescriptor[] {toFileDescriptor(fds[0]), toFileDescriptor(fds[1])};
    }

    private static FileDescriptor toFileDescriptor(int fd) {
        try {
            FileDescriptor descriptor = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
            return descriptor;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
