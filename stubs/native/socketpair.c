/* Part of the Rufus machine stand-in (see README): a SOCK_SEQPACKET socket pair, so that each USB
 * transfer between the app and the simulated machine stays one message. */
#include <jni.h>
#include <sys/socket.h>

JNIEXPORT jintArray JNICALL Java_rufusmachine_SocketPair_create(JNIEnv *env, jclass cls)
{
    int fds[2];
    if (socketpair(AF_UNIX, SOCK_SEQPACKET, 0, fds) != 0)
        return NULL;
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, fds);
    return result;
}
