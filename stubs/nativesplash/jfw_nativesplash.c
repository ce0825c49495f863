/*
 * Stand-in for the Windows native module jfw-nativesplash-1.0.0 (a DLL): the JNI function that
 * JfwNativeSplash.disableSplashFromJava binds to. It closes no window; it reports the handle it
 * was asked to close on standard output.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_ch_talterio_jfw_launch_JfwNativeSplash_disableSplashFromJava(JNIEnv *env, jobject self, jint handle) {
	printf("Native splash stand-in: closing splash handle %d\n", (int) handle);
	fflush(stdout);
}
