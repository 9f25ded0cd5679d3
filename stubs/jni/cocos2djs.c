/* Stand-in for the Cocos2d-x engine's native library (not rebuilt here): UnionPay's native
 * UnionPayResponse hands its four values on to the game script through the engine's bridge. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_calvemex_pay_UnionPay_UnionPayResponse(JNIEnv *env, jclass cls,
        jstring orderid, jstring tn, jboolean ok, jfloat price)
{
    const char *o = orderid ? (*env)->GetStringUTFChars(env, orderid, NULL) : "";
    const char *t = tn ? (*env)->GetStringUTFChars(env, tn, NULL) : "";
    char script[512];
    snprintf(script, sizeof script, "UnionPayResponse('%s','%s',%s,%.2f)", o, t, ok ? "true" : "false", price);
    if (orderid) (*env)->ReleaseStringUTFChars(env, orderid, o);
    if (tn) (*env)->ReleaseStringUTFChars(env, tn, t);
    jclass bridge = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxJavascriptJavaBridge");
    jmethodID eval = (*env)->GetStaticMethodID(env, bridge, "evalString", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, bridge, eval, (*env)->NewStringUTF(env, script));
}
