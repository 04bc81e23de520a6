/*
 * Stand-in for libNativeKit, the JNI library of com.elvania.ffmpeg.NativeKit (on a device, an
 * Android build of ffmpeg). Here it runs the machine's own ffmpeg: run(String[]) gets the whole
 * command line, starting with "ffmpeg", runs it as a child process and answers true when ffmpeg
 * exits with status 0.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jboolean JNICALL Java_com_elvania_ffmpeg_NativeKit_run(JNIEnv *env, jobject self, jobjectArray args) {
    jsize count = (*env)->GetArrayLength(env, args);
    if (count < 1) {
        return JNI_FALSE;
    }
    char **argv = calloc((size_t) count + 1, sizeof(char *));
    for (jsize i = 0; i < count; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
        argv[i] = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, arg, chars);
        (*env)->DeleteLocalRef(env, arg);
    }
    pid_t pid = fork();
    if (pid == 0) {
        /* No terminal on a device: ffmpeg reads no keys, and its output goes to the log stream. */
        int devnull = open("/dev/null", O_RDONLY);
        dup2(devnull, STDIN_FILENO);
        dup2(STDERR_FILENO, STDOUT_FILENO);
        execvp(argv[0], argv);
        _exit(127);
    }
    int status = 0;
    int ok = pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status) && WEXITSTATUS(status) == 0;
    for (jsize i = 0; i < count; i++) {
        free(argv[i]);
    }
    free(argv);
    return ok ? JNI_TRUE : JNI_FALSE;
}
