/*
 * Stand-in for CIMPlugin's native library, which talks to an SLP directory and to CIM object managers;
 * neither can be had here. It takes its settings from the environment:
 *   CIMOM_URLS      the service URLs that discovery answers, separated by spaces
 *   CIMOM_USER      the user name that authenticateUser accepts
 *   CIMOM_PASSWORD  the password that authenticateUser accepts
 * The passthrough answers each request with the request itself.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define USER_OFFSET 84
#define PASSWORD_OFFSET 340
#define TEXT_LENGTH 256
#define REQUEST_OFFSET 84
#define RESPONSE_OFFSET 552

JNIEXPORT jobjectArray JNICALL Java_plugins_CIMPlugin_discoverCIMOMs(JNIEnv *env, jobject self)
{
    const char *urls = getenv("CIMOM_URLS");
    char *copy = strdup(urls ? urls : "");
    char *url;
    int count = 0;
    jobjectArray result;

    for (url = strtok(copy, " "); url; url = strtok(NULL, " "))
        count++;
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    strcpy(copy, urls ? urls : "");
    count = 0;
    for (url = strtok(copy, " "); url; url = strtok(NULL, " "))
        (*env)->SetObjectArrayElement(env, result, count++, (*env)->NewStringUTF(env, url));
    free(copy);
    return result;
}

static int matches(const jbyte *text, const char *expected)
{
    return expected && strnlen((const char *)text, TEXT_LENGTH) < TEXT_LENGTH
        && strcmp((const char *)text, expected) == 0;
}

JNIEXPORT jint JNICALL Java_plugins_CIMPlugin_authenticateUser(JNIEnv *env, jobject self, jbyteArray buffer)
{
    jint result = 1;
    if ((*env)->GetArrayLength(env, buffer) >= PASSWORD_OFFSET + TEXT_LENGTH) {
        jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
        if (matches(bytes + USER_OFFSET, getenv("CIMOM_USER")) && matches(bytes + PASSWORD_OFFSET, getenv("CIMOM_PASSWORD")))
            result = 0;
        (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    }
    return result;
}

JNIEXPORT void JNICALL Java_plugins_CIMPlugin_processSLPassthroughCommand(JNIEnv *env, jobject self, jbyteArray buffer)
{
    jsize length = (*env)->GetArrayLength(env, buffer);
    jsize room = length - RESPONSE_OFFSET;
    jbyte *bytes;

    if (room <= 0)
        return;
    if (room > RESPONSE_OFFSET - REQUEST_OFFSET)
        room = RESPONSE_OFFSET - REQUEST_OFFSET;
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    memcpy(bytes + RESPONSE_OFFSET, bytes + REQUEST_OFFSET, room);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, 0);
}

JNIEXPORT void JNICALL Java_plugins_CIMPlugin_startIndicationListener(JNIEnv *env, jobject self)
{
    printf("CIM indication listener started\n");
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_plugins_CIMPlugin_stopIndicationListener(JNIEnv *env, jobject self)
{
    printf("CIM indication listener stopped\n");
    fflush(stdout);
}
