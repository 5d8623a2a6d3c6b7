/*
 * Stand-in for the native library CommonNative that com.talranix.elementManager.NativeMethods
 * loads, which is not here. Built by the Maven build (target/native/libCommonNative.so); run
 * with -Djava.library.path=target/native. The thread dump is the JVM's own: SIGQUIT makes it
 * print every thread's stack to standard output.
 */
#include <jni.h>
#include <dlfcn.h>
#include <signal.h>
#include <unistd.h>

JNIEXPORT jlong JNICALL
Java_com_talranix_elementManager_NativeMethods_getJvmProcessIdNative(JNIEnv *env, jclass cls)
{
    return (jlong) getpid();
}

JNIEXPORT void JNICALL
Java_com_talranix_elementManager_NativeMethods_dumpThreadsNative(JNIEnv *env, jclass cls)
{
    kill(getpid(), SIGQUIT);
}

JNIEXPORT jstring JNICALL
Java_com_talranix_elementManager_NativeMethods_getFullNameForLibraryNative(JNIEnv *env, jclass cls, jstring libName)
{
    return libName;
}

JNIEXPORT jlong JNICALL
Java_com_talranix_elementManager_NativeMethods_loadLibraryNative(JNIEnv *env, jclass cls, jstring fullName)
{
    const char *name = (*env)->GetStringUTFChars(env, fullName, NULL);
    void *handle = dlopen(name, RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, fullName, name);
    return handle == NULL ? 1 : 0;
}
