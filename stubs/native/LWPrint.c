/*
 * Stand-in for the SDK's native library libLWPrint, which can't be had here: the three natives of
 * LWPrintBitmapBinarizer. Each turns the Bitmap black and white in place, through JNI calls on it,
 * and gives true when done.
 * - threshold: a pixel whose luminance is below the threshold is black, else white;
 * - dither: error diffusion (Floyd-Steinberg) of the luminance mapped through the lookup table;
 * - screen: ordered dither (4x4 Bayer matrix) of the luminance mapped through the lookup table.
 * No caller explains the lt argument: it is taken and not used.
 */
#include <jni.h>
#include <stdlib.h>

#define BLACK ((jint) 0xFF000000)
#define WHITE ((jint) 0xFFFFFFFF)

enum { THRESHOLD, DITHER, SCREEN };

static const int BAYER[4][4] = {{0, 8, 2, 10}, {12, 4, 14, 6}, {3, 11, 1, 9}, {15, 7, 13, 5}};

static void diffuse(int *gray, int width, int height, int x, int y, int error, int weight) {
    if (x >= 0 && x < width && y < height) {
        gray[y * width + x] += error * weight / 16;
    }
}

static jboolean convert(JNIEnv *env, jobject bitmap, int mode, jint threshold, jbyteArray lutTable) {
    unsigned char lut[256];
    if (bitmap == NULL) {
        return JNI_FALSE;
    }
    if (mode != THRESHOLD) {
        if (lutTable == NULL || (*env)->GetArrayLength(env, lutTable) < 256) {
            return JNI_FALSE;
        }
        (*env)->GetByteArrayRegion(env, lutTable, 0, 256, (jbyte *) lut);
    }
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    jintArray array = (*env)->NewIntArray(env, width * height);
    if (array == NULL) {
        return JNI_FALSE;
    }
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return JNI_FALSE;
    }

    int *gray = malloc(sizeof(int) * (size_t) width * (size_t) height);
    if (gray == NULL) {
        return JNI_FALSE;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, array, NULL);
    for (int i = 0; i < width * height; i++) {
        unsigned int p = (unsigned int) pixels[i];
        int luminance = (299 * ((p >> 16) & 0xff) + 587 * ((p >> 8) & 0xff) + 114 * (p & 0xff)) / 1000;
        gray[i] = (mode == THRESHOLD) ? luminance : lut[luminance];
    }
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int value = gray[y * width + x];
            int black;
            if (mode == THRESHOLD) {
                black = value < threshold;
            } else if (mode == SCREEN) {
                black = value < BAYER[y & 3][x & 3] * 16 + 8;
            } else {
                black = value < 128;
                int error = value - (black ? 0 : 255);
                diffuse(gray, width, height, x + 1, y, error, 7);
                diffuse(gray, width, height, x - 1, y + 1, error, 3);
                diffuse(gray, width, height, x, y + 1, error, 5);
                diffuse(gray, width, height, x + 1, y + 1, error, 1);
            }
            pixels[y * width + x] = black ? BLACK : WHITE;
        }
    }
    free(gray);
    (*env)->ReleaseIntArrayElements(env, array, pixels, 0);
    (*env)->CallVoidMethod(env, bitmap, setPixels, array, 0, width, 0, 0, width, height);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_epson_lwprint_sdk_LWPrintBitmapBinarizer_nativeConvertByThreshold(
        JNIEnv *env, jclass cls, jobject src, jint threshold, jint lt) {
    return convert(env, src, THRESHOLD, threshold, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_epson_lwprint_sdk_LWPrintBitmapBinarizer_nativeConvertByDither(
        JNIEnv *env, jclass cls, jobject src, jint lt, jbyteArray lutTable) {
    return convert(env, src, DITHER, 0, lutTable);
}

JNIEXPORT jboolean JNICALL Java_com_epson_lwprint_sdk_LWPrintBitmapBinarizer_nativeConvertByScreen(
        JNIEnv *env, jclass cls, jobject src, jint lt, jbyteArray lutTable) {
    return convert(env, src, SCREEN, 0, lutTable);
}
