/*
 * Stand-in for the JNI library mahogany_w32 (libmahogany_w32.so) behind
 * com.dalrator.nativeinterface.NativeInterface of 002_nativeinterface. The maker's library can't
 * be had; this one is written for this project from that class, with its seven native methods
 * doing the plain work:
 *   findFirstDrive / findNextDrive  put the path of the next drive of the machine, NUL-ended, into
 *                                   the buffer and return its length; 0 when there is none left
 *   findClose                       ends the listing
 *   isDeviceMediaReady              true when the drive (or file) opens and holds data
 *   startStorageConnection          opens drive driveIx of the listing (the order findFirstDrive
 *                                   gives), closing any earlier one; true when it opened
 *   stopStorageConnection           closes it; true when one was open
 */
#include "drives.h"

#include <fcntl.h>
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>

#define MAX_DRIVES 64

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static struct drive    s_drives[MAX_DRIVES];
static int             s_driveCount;
static int             s_next;
static int             s_connection = -1;

JNIEXPORT void JNICALL
Java_com_dalrator_nativeinterface_NativeInterface_isLibraryResident(JNIEnv *env, jobject self)
{
}

/* Copies the next drive path into buf; returns its length, 0 when the listing is done. */
static jint next_drive(JNIEnv *env, jbyteArray buf, jint max)
{
    jint len = 0;

    pthread_mutex_lock(&s_lock);
    if (s_next < s_driveCount && buf != NULL && max > 0) {
        const char *p = s_drives[s_next++].path;
        jsize size = (*env)->GetArrayLength(env, buf);

        if (max > size)
            max = size;
        len = strlen(p);
        if (len > max - 1)
            len = max - 1;
        (*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *) p);
        (*env)->SetByteArrayRegion(env, buf, len, 1, (const jbyte *) "");
    }
    pthread_mutex_unlock(&s_lock);
    return len;
}

JNIEXPORT jint JNICALL
Java_com_dalrator_nativeinterface_NativeInterface_findFirstDrive(JNIEnv *env, jobject self,
        jbyteArray buf, jint max)
{
    pthread_mutex_lock(&s_lock);
    s_driveCount = list_drives(s_drives, MAX_DRIVES);
    s_next = 0;
    pthread_mutex_unlock(&s_lock);
    return next_drive(env, buf, max);
}

JNIEXPORT jint JNICALL
Java_com_dalrator_nativeinterface_NativeInterface_findNextDrive(JNIEnv *env, jobject self,
        jbyteArray buf, jint max)
{
    return next_drive(env, buf, max);
}

JNIEXPORT void JNICALL
Java_com_dalrator_nativeinterface_NativeInterface_findClose(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&s_lock);
    s_next = s_driveCount;
    pthread_mutex_unlock(&s_lock);
}

JNIEXPORT jboolean JNICALL
Java_com_dalrator_nativeinterface_NativeInterface_isDeviceMediaReady(JNIEnv *env, jobject self,
        jstring drive)
{
    const char *path;
    jboolean ready = JNI_FALSE;
    int fd;

    if (drive == NULL)
        return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, drive, NULL);
    fd = open(path, O_RDONLY | O_NONBLOCK | O_CLOEXEC);
    if (fd >= 0) {
        /* An empty optical or floppy drive opens, if at all, with no data. */
        ready = lseek(fd, 0, SEEK_END) > 0;
        close(fd);
    }
    (*env)->ReleaseStringUTFChars(env, drive, path);
    return ready;
}

JNIEXPORT jboolean JNICALL
Java_com_dalrator_nativeinterface_NativeInterface_startStorageConnection(JNIEnv *env,
        jobject self, jint driveIx, jstring targetPath, jbyteArray chapKey, jint chapKeyLen)
{
    jboolean ok = JNI_FALSE;

    pthread_mutex_lock(&s_lock);
    if (s_connection >= 0) {
        close(s_connection);
        s_connection = -1;
    }
    if (driveIx >= 0 && driveIx < s_driveCount) {
        s_connection = open(s_drives[driveIx].path, O_RDONLY | O_CLOEXEC);
        ok = s_connection >= 0;
    }
    pthread_mutex_unlock(&s_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_dalrator_nativeinterface_NativeInterface_stopStorageConnection(JNIEnv *env,
        jobject self)
{
    jboolean ok;

    pthread_mutex_lock(&s_lock);
    ok = s_connection >= 0;
    if (ok) {
        close(s_connection);
        s_connection = -1;
    }
    pthread_mutex_unlock(&s_lock);
    return ok;
}
