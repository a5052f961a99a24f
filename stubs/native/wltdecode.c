/*
 * Stand-in for the closed native decoder libwltdecode, which IDCReaderSDK
 * loads. wltInit checks that the decoder's folder exists; wltGetBMP turns the
 * 1024 photo bytes, read as a 32x32 grey grid, into a whole 102x126 24-bit
 * BMP. Both return 1, or -1 for a missing folder, array or short array.
 */
#include <jni.h>
#include <sys/stat.h>

#define W 102
#define H 126
#define ROW 308                 /* 102*3 bytes, padded to 4 */
#define BMP_LEN (54 + ROW * H)
#define WLT_LEN 1024

static void put32(jbyte *p, int v)
{
    for (int i = 0; i < 4; i++)
        p[i] = (jbyte)(v >> (8 * i));
}

JNIEXPORT jint JNICALL Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltInit(JNIEnv *env, jclass cls, jstring path)
{
    if (path == NULL)
        return -1;
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return ok ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_com_renrazo_android_IDCReader_IDCReaderSDK_wltGetBMP(JNIEnv *env, jclass cls,
        jbyteArray data, jbyteArray bmp)
{
    if (data == NULL || bmp == NULL || (*env)->GetArrayLength(env, data) < WLT_LEN
            || (*env)->GetArrayLength(env, bmp) < BMP_LEN)
        return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, bmp, NULL);
    for (int i = 0; i < 54; i++)
        out[i] = 0;
    out[0] = 'B';
    out[1] = 'M';
    put32(out + 2, BMP_LEN);
    put32(out + 10, 54);
    put32(out + 14, 40);
    put32(out + 18, W);
    put32(out + 22, H);
    out[26] = 1;                /* planes */
    out[28] = 24;               /* bits per pixel */
    put32(out + 34, ROW * H);
    for (int y = 0; y < H; y++) {
        jbyte *row = out + 54 + (H - 1 - y) * ROW;   /* bottom-up */
        for (int x = 0; x < W; x++)
            row[x * 3] = row[x * 3 + 1] = row[x * 3 + 2] = in[(y * 32 / H) * 32 + x * 32 / W];
        row[W * 3] = row[W * 3 + 1] = 0;
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, bmp, out, 0);
    return 1;
}
