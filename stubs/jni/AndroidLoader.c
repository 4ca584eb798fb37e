/*
 * Stand-in for the native AndroidLoader library that loads the Trainz engine's .so files.
 * The engine is not here: reloadSONative answers that it loaded, and unloadSO does nothing.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_com_talvitia_android_N3vAndroidLoader_reloadSONative(JNIEnv *env, jobject self, jstring path, jboolean loadOpenAl)
{
    jclass cls = (*env)->FindClass(env, "com/talvitia/android/N3vAndroidLoader$LoadStatus");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Lcom/talvitia/android/N3vAndroidLoader;)V");
    jobject status = (*env)->NewObject(env, cls, init, self);
    (*env)->SetBooleanField(env, status, (*env)->GetFieldID(env, cls, "status", "Z"), JNI_TRUE);
    return status;
}

JNIEXPORT void JNICALL
Java_com_talvitia_android_N3vAndroidLoader_unloadSO(JNIEnv *env, jobject self)
{
}
