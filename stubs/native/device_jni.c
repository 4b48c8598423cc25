/*
 * Stand-in for the device's JNI driver libraries (AlUSB, commoncontrol-lib, powercontrol-lib,
 * posutil, card_reader2, qrpower, hardreader, gpio-lib). The build compiles this one file under
 * each of those names, with LOADER set to the class that loads it. JNI_OnLoad registers every
 * native method of that class to a function that returns 0 (or null / false): the device answers
 * "done" and does nothing more.
 */
#include <jni.h>
#include <string.h>

#define STR2(x) #x
#define STR(x) STR2(x)

static jlong answer_zero(void) { return 0; }
static jdouble answer_zero_real(void) { return 0.0; }

/* The JNI descriptor of a Class: "I", "[B", "Ljava/lang/String;" ... */
static void descriptor(JNIEnv *env, jobject cls, char *out) {
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jstring jname = (*env)->CallObjectMethod(env, cls,
            (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;"));
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    static const char *prims[][2] = {{"int", "I"}, {"long", "J"}, {"short", "S"}, {"byte", "B"},
            {"char", "C"}, {"boolean", "Z"}, {"float", "F"}, {"double", "D"}, {"void", "V"}};
    char *end = out + strlen(out);
    int i, primitive = 0;
    for (i = 0; i < 9; i++) {
        if (strcmp(name, prims[i][0]) == 0) { strcat(out, prims[i][1]); primitive = 1; }
    }
    if (!primitive) {
        if (name[0] != '[') strcat(out, "L");
        strcat(out, name);
        if (name[0] != '[') strcat(out, ";");
        for (; *end; end++) if (*end == '.') *end = '/';
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass loader = (*env)->FindClass(env, STR(LOADER));
    if (loader == NULL) return JNI_ERR;
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass methodClass = (*env)->FindClass(env, "java/lang/reflect/Method");
    jobjectArray methods = (*env)->CallObjectMethod(env, loader, (*env)->GetMethodID(env, classClass,
            "getDeclaredMethods", "()[Ljava/lang/reflect/Method;"));
    jmethodID getModifiers = (*env)->GetMethodID(env, methodClass, "getModifiers", "()I");
    jmethodID getName = (*env)->GetMethodID(env, methodClass, "getName", "()Ljava/lang/String;");
    jmethodID getParams = (*env)->GetMethodID(env, methodClass, "getParameterTypes", "()[Ljava/lang/Class;");
    jmethodID getReturn = (*env)->GetMethodID(env, methodClass, "getReturnType", "()Ljava/lang/Class;");
    jsize n = (*env)->GetArrayLength(env, methods), i, j;
    for (i = 0; i < n; i++) {
        jobject m = (*env)->GetObjectArrayElement(env, methods, i);
        if (((*env)->CallIntMethod(env, m, getModifiers) & 0x100) == 0) continue; /* Modifier.NATIVE */
        char sig[1024] = "(";
        jobjectArray params = (*env)->CallObjectMethod(env, m, getParams);
        for (j = 0; j < (*env)->GetArrayLength(env, params); j++) {
            descriptor(env, (*env)->GetObjectArrayElement(env, params, j), sig);
        }
        strcat(sig, ")");
        descriptor(env, (*env)->CallObjectMethod(env, m, getReturn), sig);
        char ret = sig[strlen(sig) - 1];
        jstring jname = (*env)->CallObjectMethod(env, m, getName);
        JNINativeMethod native = {(char *) (*env)->GetStringUTFChars(env, jname, NULL), sig,
                (ret == 'F' || ret == 'D') ? (void *) answer_zero_real : (void *) answer_zero};
        (*env)->RegisterNatives(env, loader, &native, 1);
        (*env)->ReleaseStringUTFChars(env, jname, native.name);
    }
    return JNI_VERSION_1_6;
}
