/*
 * Stand-in for the game's native library "main": only the mouse state that MewActivity's touch
 * panel reads and changes (mouse mode 0, 1 or 2, and middle hold).
 */
#include <jni.h>

static jint mouse_mode;
static jboolean middle_hold;

JNIEXPORT jint JNICALL Java_ch_plum_mewgenics_MewActivity_nativeGetMouseMode(JNIEnv *env, jclass cls) {
    return mouse_mode;
}

JNIEXPORT void JNICALL Java_ch_plum_mewgenics_MewActivity_nativeSetMouseMode(JNIEnv *env, jclass cls, jint mode) {
    mouse_mode = mode;
}

JNIEXPORT jboolean JNICALL Java_ch_plum_mewgenics_MewActivity_nativeGetMiddleHold(JNIEnv *env, jclass cls) {
    return middle_hold;
}

JNIEXPORT void JNICALL Java_ch_plum_mewgenics_MewActivity_nativeSetMiddleHold(JNIEnv *env, jclass cls, jboolean on) {
    middle_hold = on;
}
