/* Stand-in for the native belt library roadrunner-jni (see README): a plain simulation that keeps a
 * state, the target values and a position, and reports state, speed and error changes through the
 * on...Callback methods of RoadRunnerNativeInterface. */
#include <jni.h>
#include <time.h>

#define NO_ERROR 0
#define SWITCHED_OFF 1000
#define INITIALIZATION 1002
#define IDLE 1003
#define MOVING 1004

static int state = SWITCHED_OFF;
static int lastError = NO_ERROR;
static float targetSpeed, targetPulse, targetAngle;
static int pulseControlMode, brakesActive = 1;
static double position, lastUpdate;

static double now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

/* Moves the belt on by the time passed since the last update. */
static void advance(void)
{
    double t = now();
    if (state == MOVING)
        position += targetSpeed / 3.6 * (t - lastUpdate);
    lastUpdate = t;
}

static void callback(JNIEnv *env, jclass cls, const char *name, const char *signature, jvalue value)
{
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, signature);
    if (method != NULL)
        (*env)->CallStaticVoidMethodA(env, cls, method, &value);
}

static void setState(JNIEnv *env, jclass cls, int newState)
{
    advance();
    state = newState;
    callback(env, cls, "onStateCallback", "(I)V", (jvalue) {.i = newState});
    callback(env, cls, "onSpeedCallback", "(F)V", (jvalue) {.f = state == MOVING ? targetSpeed : 0});
}

static void setError(JNIEnv *env, jclass cls, int error)
{
    lastError = error;
    callback(env, cls, "onErrorCallback", "(I)V", (jvalue) {.i = error});
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_alvedor_roadrunner_jni_RoadRunnerNativeInterface_##name

NATIVE(jint, getLastError)(JNIEnv *env, jclass cls) { return lastError; }
NATIVE(jint, getCurrentState)(JNIEnv *env, jclass cls) { return state; }
NATIVE(jfloat, getCurrentPulseBeatPerMinute)(JNIEnv *env, jclass cls) { return 0; }
NATIVE(jfloat, getTargetPulseBeatPerMinute)(JNIEnv *env, jclass cls) { return targetPulse; }
NATIVE(jfloat, getCurrentSpeedKmPerHour)(JNIEnv *env, jclass cls) { return state == MOVING ? targetSpeed : 0; }
NATIVE(jfloat, getTargetSpeedKmPerHour)(JNIEnv *env, jclass cls) { return targetSpeed; }
NATIVE(jfloat, getCurrentPositionMeters)(JNIEnv *env, jclass cls) { advance(); return (jfloat) position; }
NATIVE(void, resetPositionToZero)(JNIEnv *env, jclass cls) { advance(); position = 0; }
NATIVE(jboolean, activateBrakes)(JNIEnv *env, jclass cls) { brakesActive = 1; return JNI_TRUE; }
NATIVE(jboolean, releaseBrakes)(JNIEnv *env, jclass cls) { brakesActive = 0; return JNI_TRUE; }

NATIVE(jboolean, initialize)(JNIEnv *env, jclass cls)
{
    if (state != SWITCHED_OFF)
        return JNI_FALSE;
    setState(env, cls, INITIALIZATION);
    setError(env, cls, NO_ERROR);
    setState(env, cls, IDLE);
    return JNI_TRUE;
}

NATIVE(jboolean, shutdown)(JNIEnv *env, jclass cls)
{
    setState(env, cls, SWITCHED_OFF);
    return JNI_TRUE;
}

NATIVE(jboolean, startMotion)(JNIEnv *env, jclass cls)
{
    if (state != IDLE)
        return JNI_FALSE;
    setState(env, cls, MOVING);
    return JNI_TRUE;
}

NATIVE(jboolean, stopMotion)(JNIEnv *env, jclass cls)
{
    if (state != MOVING)
        return JNI_FALSE;
    setState(env, cls, IDLE);
    return JNI_TRUE;
}

NATIVE(jboolean, setToSpeedControlMode)(JNIEnv *env, jclass cls) { pulseControlMode = 0; return JNI_TRUE; }
NATIVE(jboolean, setToPulseControlMode)(JNIEnv *env, jclass cls) { pulseControlMode = 1; return JNI_TRUE; }

NATIVE(jboolean, setTargetSpeedKmPerHour)(JNIEnv *env, jclass cls, jfloat speed)
{
    advance();
    targetSpeed = speed;
    if (state == MOVING)
        callback(env, cls, "onSpeedCallback", "(F)V", (jvalue) {.f = speed});
    return JNI_TRUE;
}

NATIVE(jboolean, setTargetPulseBitPerMinute)(JNIEnv *env, jclass cls, jfloat pulse) { targetPulse = pulse; return JNI_TRUE; }
NATIVE(jboolean, setTargetAngleRad)(JNIEnv *env, jclass cls, jfloat angle) { targetAngle = angle; return JNI_TRUE; }
