/*
 * Stand-in for the native game runtime (the recompiled game, its GPU emulation and renderer),
 * which is not part of this project. It plays none of the game: it holds each native method that
 * the Java code declares and writes what it gets to the file named by --log_file, the flags one a
 * line when the game starts, then each surface change and each pad state appended.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static char log_path[4096];

static void append_line(const char *line) {
  FILE *log = log_path[0] ? fopen(log_path, "a") : NULL;
  if (log == NULL) return;
  fprintf(log, "%s\n", line);
  fclose(log);
}

JNIEXPORT void JNICALL Java_com_dordenia_recomp_DordeNiaActivity_nativeStart(
    JNIEnv *env, jclass type, jobjectArray arguments) {
  static const char log_flag[] = "--log_file=";
  jsize count = (*env)->GetArrayLength(env, arguments);
  log_path[0] = '\0';
  for (jsize i = 0; i < count; ++i) {
    jstring argument = (*env)->GetObjectArrayElement(env, arguments, i);
    const char *text = (*env)->GetStringUTFChars(env, argument, NULL);
    if (strncmp(text, log_flag, sizeof(log_flag) - 1) == 0) {
      snprintf(log_path, sizeof(log_path), "%s", text + sizeof(log_flag) - 1);
    }
    (*env)->ReleaseStringUTFChars(env, argument, text);
  }
  /* A new start writes the log afresh, so it holds the flags of the running game. */
  FILE *log = log_path[0] ? fopen(log_path, "w") : NULL;
  if (log == NULL) return;
  for (jsize i = 0; i < count; ++i) {
    jstring argument = (*env)->GetObjectArrayElement(env, arguments, i);
    const char *text = (*env)->GetStringUTFChars(env, argument, NULL);
    fprintf(log, "%s\n", text);
    (*env)->ReleaseStringUTFChars(env, argument, text);
  }
  fclose(log);
}

JNIEXPORT void JNICALL Java_com_dordenia_recomp_DordeNiaActivity_nativeSurfaceChanged(
    JNIEnv *env, jclass type, jobject surface, jint width, jint height) {
  char line[64];
  snprintf(line, sizeof(line), "surface %dx%d", width, height);
  append_line(line);
}

JNIEXPORT void JNICALL Java_com_dordenia_recomp_TouchControllerBridge_setState(
    JNIEnv *env, jclass type, jint buttons, jfloat left_x, jfloat left_y, jfloat right_x,
    jfloat right_y, jfloat left_trigger, jfloat right_trigger) {
  char line[160];
  snprintf(line, sizeof(line), "pad buttons=0x%04x left=%.2f,%.2f right=%.2f,%.2f triggers=%.2f,%.2f",
      (unsigned) buttons, left_x, left_y, right_x, right_y, left_trigger, right_trigger);
  append_line(line);
}
