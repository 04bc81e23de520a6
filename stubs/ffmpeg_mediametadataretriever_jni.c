/*
 * Stand-in for libffmpeg_mediametadataretriever_jni, the native half of the served Java class
 * wseemann.media.FFmpegMediaMetadataRetriever (its AAR ships it built for Android only). It reads
 * a file's container with the machine's libavformat: setDataSource opens it, extractMetadata
 * answers "audio_codec" (the first audio stream's codec name, null with no audio), "duration"
 * (milliseconds) and any container tag such as "title", "artist" or "album"; release closes it.
 * The open file lives in the Java object's long field mNativeContext.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <libavformat/avformat.h>

static jfieldID context_field;

static AVFormatContext *get_context(JNIEnv *env, jobject self) {
    return (AVFormatContext *) (intptr_t) (*env)->GetLongField(env, self, context_field);
}

static void close_context(JNIEnv *env, jobject self) {
    AVFormatContext *ctx = get_context(env, self);
    if (ctx != NULL) {
        avformat_close_input(&ctx);
    }
    (*env)->SetLongField(env, self, context_field, 0);
}

JNIEXPORT void JNICALL Java_wseemann_media_FFmpegMediaMetadataRetriever_native_1init(JNIEnv *env, jclass cls) {
    context_field = (*env)->GetFieldID(env, cls, "mNativeContext", "J");
}

JNIEXPORT void JNICALL Java_wseemann_media_FFmpegMediaMetadataRetriever_native_1setup(JNIEnv *env, jobject self) {
    (*env)->SetLongField(env, self, context_field, 0);
}

JNIEXPORT void JNICALL Java_wseemann_media_FFmpegMediaMetadataRetriever_setDataSource__Ljava_lang_String_2(JNIEnv *env, jobject self, jstring path) {
    close_context(env, self);
    if (path == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "null path");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    AVFormatContext *ctx = NULL;
    int opened = avformat_open_input(&ctx, chars, NULL, NULL) == 0;
    (*env)->ReleaseStringUTFChars(env, path, chars);
    if (!opened || avformat_find_stream_info(ctx, NULL) < 0) {
        if (ctx != NULL) {
            avformat_close_input(&ctx);
        }
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "cannot open the data source");
        return;
    }
    (*env)->SetLongField(env, self, context_field, (jlong) (intptr_t) ctx);
}

JNIEXPORT jstring JNICALL Java_wseemann_media_FFmpegMediaMetadataRetriever_extractMetadata(JNIEnv *env, jobject self, jstring key) {
    AVFormatContext *ctx = get_context(env, self);
    if (ctx == NULL || key == NULL) {
        return NULL;
    }
    const char *name = (*env)->GetStringUTFChars(env, key, NULL);
    char buffer[32];
    const char *value = NULL;
    if (strcmp(name, "audio_codec") == 0) {
        for (unsigned int i = 0; i < ctx->nb_streams && value == NULL; i++) {
            if (ctx->streams[i]->codecpar->codec_type == AVMEDIA_TYPE_AUDIO) {
                value = avcodec_get_name(ctx->streams[i]->codecpar->codec_id);
            }
        }
    } else if (strcmp(name, "duration") == 0) {
        if (ctx->duration != AV_NOPTS_VALUE) {
            snprintf(buffer, sizeof buffer, "%lld", (long long) (ctx->duration / 1000));
            value = buffer;
        }
    } else {
        AVDictionaryEntry *entry = av_dict_get(ctx->metadata, name, NULL, 0);
        value = entry != NULL ? entry->value : NULL;
    }
    (*env)->ReleaseStringUTFChars(env, key, name);
    return value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT void JNICALL Java_wseemann_media_FFmpegMediaMetadataRetriever_release(JNIEnv *env, jobject self) {
    close_context(env, self);
}

JNIEXPORT void JNICALL Java_wseemann_media_FFmpegMediaMetadataRetriever_native_1finalize(JNIEnv *env, jobject self) {
    close_context(env, self);
}
