/*
 * Stand-in for libfacedetector-lib.so, the native face-landmark detector that PgMain loads.
 * No served package gives it and a real detector would outgrow its callers, so this one works from the pixels alone:
 * the face is the box of the pixels that stand out from the border colour, and the 68 points (iBUG-300W order) are
 * laid out in that box as a frontal face. ResultCode is -1 where nothing stands out. The model file is only noted.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>

/* the 68 points of a frontal face, in the face box (0..1) */
static void face_points(double p[68][2]) {
    int i;
    for (i = 0; i <= 16; i++) {                                  /* jaw 0..16 */
        double t = M_PI * i / 16;
        p[i][0] = 0.5 - 0.5 * cos(t);
        p[i][1] = 0.25 + 0.75 * sin(t);
    }
    for (i = 0; i < 5; i++) {                                    /* brows 17..26 */
        p[17 + i][0] = 0.10 + 0.08 * i;
        p[22 + i][0] = 0.58 + 0.08 * i;
        p[17 + i][1] = p[26 - i][1] = 0.14 - 0.04 * sin(M_PI * i / 4);
    }
    for (i = 0; i < 4; i++) {                                    /* nose bridge 27..30 */
        p[27 + i][0] = 0.5;
        p[27 + i][1] = 0.25 + 0.10 * i;
    }
    for (i = 0; i < 5; i++) {                                    /* nose base 31..35 */
        p[31 + i][0] = 0.38 + 0.06 * i;
        p[31 + i][1] = 0.62;
    }
    for (i = 0; i < 6; i++) {                                    /* eyes 36..41 and 42..47 */
        double t = M_PI * i / 3;
        p[36 + i][0] = 0.30 - 0.08 * cos(t);
        p[42 + i][0] = 0.70 - 0.08 * cos(t);
        p[36 + i][1] = p[42 + i][1] = 0.30 - 0.03 * sin(t);
    }
    for (i = 0; i < 12; i++) {                                   /* outer lips 48..59 */
        double t = M_PI * i / 6;
        p[48 + i][0] = 0.5 - 0.18 * cos(t);
        p[48 + i][1] = 0.78 - 0.06 * sin(t);
    }
    for (i = 0; i < 8; i++) {                                    /* inner lips 60..67 */
        double t = M_PI * i / 4;
        p[60 + i][0] = 0.5 - 0.12 * cos(t);
        p[60 + i][1] = 0.78 - 0.03 * sin(t);
    }
}

static char model[1024];

JNIEXPORT void JNICALL Java_net_fenvofen_clothing_PgMain_FaceDetectorInit(JNIEnv *env, jobject self, jstring path) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(model, sizeof model, "%s", s);
    (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT jstring JNICALL Java_net_fenvofen_clothing_PgMain_FaceDetectorJson(JNIEnv *env, jclass cls, jintArray pixels,
                                                                           jint height, jint width) {
    jint n = (*env)->GetArrayLength(env, pixels);
    if (width <= 0 || height <= 0 || n < width * height) {
        return (*env)->NewStringUTF(env, "{\"ResultCode\":-2,\"Rectangle\":[0,0,0,0],\"Points\":[]}");
    }
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    double border[3] = {0, 0, 0};
    long count = 0;
    int x, y, c;
    for (y = 0; y < height; y++) {                               /* the border colour: mean of the edge pixels */
        for (x = 0; x < width; x += (y == 0 || y == height - 1) ? 1 : width - 1) {
            for (c = 0; c < 3; c++) border[c] += (px[y * width + x] >> (16 - 8 * c)) & 0xFF;
            count++;
            if (width == 1) break;
        }
    }
    for (c = 0; c < 3; c++) border[c] /= count;
    int minx = width, miny = height, maxx = -1, maxy = -1;
    long found = 0;
    for (y = 0; y < height; y++) {
        for (x = 0; x < width; x++) {
            jint v = px[y * width + x];
            double d = 0;
            for (c = 0; c < 3; c++) d += fabs(((v >> (16 - 8 * c)) & 0xFF) - border[c]);
            if (d > 60 && ((v >> 24) & 0xFF) > 0) {
                found++;
                if (x < minx) minx = x;
                if (x > maxx) maxx = x;
                if (y < miny) miny = y;
                if (y > maxy) maxy = y;
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
    if (found < 16 || maxx - minx < 8 || maxy - miny < 8) {
        return (*env)->NewStringUTF(env, "{\"ResultCode\":-1,\"Rectangle\":[0,0,0,0],\"Points\":[]}");
    }
    double p[68][2];
    face_points(p);
    int w = maxx - minx, h = maxy - miny, i;
    char json[4096];
    int len = snprintf(json, sizeof json, "{\"ResultCode\":0,\"Rectangle\":[%d,%d,%d,%d],\"Points\":[", minx, miny, w, h);
    for (i = 0; i < 68; i++) {
        len += snprintf(json + len, sizeof json - len, "%s[%d,%d]", i ? "," : "",
                        minx + (int) lround(p[i][0] * w), miny + (int) lround(p[i][1] * h));
    }
    snprintf(json + len, sizeof json - len, "]}");
    return (*env)->NewStringUTF(env, json);
}
