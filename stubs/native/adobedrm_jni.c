/* Stand-in for the Adobe DRM engine behind com.cyvevo.adobeDrm.AdobeDrmJni: a licence service that refuses every .acsm. */
#include <stdio.h>
#include "com_cyvevo_adobeDrm_AdobeDrmJni.h"

JNIEXPORT jboolean JNICALL Java_com_cyvevo_adobeDrm_AdobeDrmJni_fulfilment0(JNIEnv *env, jclass cls, jstring acsmUri, jobject callBack)
{
    char msg[1024];
    const char *uri = (*env)->GetStringUTFChars(env, acsmUri, NULL);
    snprintf(msg, sizeof msg, "E_ADEPT_LICENSE_REFUSED %s", uri);
    (*env)->ReleaseStringUTFChars(env, acsmUri, uri);
    jmethodID error = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callBack),
            "errorMessageAdobeDrmCallback", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, callBack, error, (*env)->NewStringUTF(env, msg));
    return JNI_FALSE;
}
