/*
 * Stand-in for the closed native decoders lib_HS_idcard and lib_HS_100NMLin
 * (both are built from this file), which RAW2BMP loads. HS_RAW2BMP turns the
 * 1024 photo bytes, read as a 32x32 grey grid, into the 102x126x3 BGR buffer
 * that RAW2BMP.BGR2BMP makes a BMP of. Returns 1, or -1 for a missing or
 * short array.
 */
#include <jni.h>

#define W 102
#define H 126
#define WLT_LEN 1024

JNIEXPORT jint JNICALL Java_com_example_libdecodewlt_RAW2BMP_HS_1RAW2BMP(JNIEnv *env, jclass cls,
        jbyteArray bufin, jbyteArray bufout, jint formatType)
{
    if (bufin == NULL || bufout == NULL || (*env)->GetArrayLength(env, bufin) < WLT_LEN
            || (*env)->GetArrayLength(env, bufout) < W * H * 3)
        return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, bufin, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, bufout, NULL);
    for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) {
            jbyte v = in[(y * 32 / H) * 32 + x * 32 / W];
            jbyte *p = out + (y * W + x) * 3;
            p[0] = p[1] = p[2] = v;
        }
    (*env)->ReleaseByteArrayElements(env, bufin, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, bufout, out, 0);
    return 1;
}
