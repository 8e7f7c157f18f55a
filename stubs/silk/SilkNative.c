/*
 * Stand-in for the native SILKNative library: NOT SILK. Each 16-bit PCM sample is coded as one
 * G.711 mu-law byte, so a packet holds as many bytes as its frame has samples (480 for 20 ms at
 * 24 kHz), and decoding gives back the mu-law-quantized samples. It keeps no state between calls.
 * Return codes: 0 on success, -1 for a missing array or a length that does not fit.
 */
#include <jni.h>

#define MULAW_BIAS 0x84
#define MULAW_CLIP 32635

static unsigned char mulaw_encode(jshort sample)
{
    int sign = sample < 0 ? 0x80 : 0;
    int mag = sample < 0 ? -(int)sample : sample;
    int exponent = 7;
    int mask;

    if (mag > MULAW_CLIP)
        mag = MULAW_CLIP;
    mag += MULAW_BIAS;
    for (mask = 0x4000; (mag & mask) == 0 && exponent > 0; mask >>= 1)
        exponent--;
    return (unsigned char)~(sign | (exponent << 4) | ((mag >> (exponent + 3)) & 0x0F));
}

static jshort mulaw_decode(unsigned char code)
{
    int u = (unsigned char)~code;
    int exponent = (u >> 4) & 0x07;
    int mag = ((((u & 0x0F) << 3) + MULAW_BIAS) << exponent) - MULAW_BIAS;
    return (jshort)((u & 0x80) ? -mag : mag);
}

JNIEXPORT jint JNICALL Java_ag_shape_groupvox_media_1service_voice_silk_SilkNative_initEncoder(
        JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ag_shape_groupvox_media_1service_voice_silk_SilkNative_initDecoder(
        JNIEnv *env, jobject self)
{
    return 0;
}

/* outLength[0] holds the capacity in bytes going in and the number of bytes written coming out. */
JNIEXPORT jint JNICALL Java_ag_shape_groupvox_media_1service_voice_silk_SilkNative_encode(
        JNIEnv *env, jobject self, jshortArray src, jint srcLen, jbyteArray outBuffer, jshortArray outLength)
{
    jshort capacity;
    jshort *in;
    jbyte *out;
    jint i;

    if (src == NULL || outBuffer == NULL || outLength == NULL || (*env)->GetArrayLength(env, outLength) < 1)
        return -1;
    (*env)->GetShortArrayRegion(env, outLength, 0, 1, &capacity);
    if (srcLen < 0 || srcLen > (*env)->GetArrayLength(env, src) || srcLen > capacity
            || srcLen > (*env)->GetArrayLength(env, outBuffer))
        return -1;

    if ((in = (*env)->GetShortArrayElements(env, src, NULL)) == NULL)
        return -1;
    if ((out = (*env)->GetByteArrayElements(env, outBuffer, NULL)) == NULL) {
        (*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
        return -1;
    }
    for (i = 0; i < srcLen; i++)
        out[i] = (jbyte)mulaw_encode(in[i]);
    (*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuffer, out, 0);

    capacity = (jshort)srcLen;
    (*env)->SetShortArrayRegion(env, outLength, 0, 1, &capacity);
    return 0;
}

/* Writes one sample per packet byte into outData and their count into outLength[0]. */
JNIEXPORT jint JNICALL Java_ag_shape_groupvox_media_1service_voice_silk_SilkNative_decode(
        JNIEnv *env, jobject self, jbyteArray src, jint srcLen, jshortArray outData, jshortArray outLength)
{
    jbyte *in;
    jshort *out;
    jshort written;
    jint i;

    if (src == NULL || outData == NULL || outLength == NULL || (*env)->GetArrayLength(env, outLength) < 1)
        return -1;
    if (srcLen < 0 || srcLen > (*env)->GetArrayLength(env, src) || srcLen > (*env)->GetArrayLength(env, outData))
        return -1;

    if ((in = (*env)->GetByteArrayElements(env, src, NULL)) == NULL)
        return -1;
    if ((out = (*env)->GetShortArrayElements(env, outData, NULL)) == NULL) {
        (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
        return -1;
    }
    for (i = 0; i < srcLen; i++)
        out[i] = mulaw_decode((unsigned char)in[i]);
    (*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, outData, out, 0);

    written = (jshort)srcLen;
    (*env)->SetShortArrayRegion(env, outLength, 0, 1, &written);
    return 0;
}
