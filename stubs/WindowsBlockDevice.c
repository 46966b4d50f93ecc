/*
 * Stand-in for the native half of org.dalsavel.io.WindowsBlockDevice, over POSIX file calls,
 * for running and testing the Java class off Windows. It opens a disk image file or a Linux
 * block device by path. The handle handed to Java is the bytes of the file descriptor. With
 * a sector size log above 0, array reads and writes refuse an unaligned position or length,
 * as an unbuffered Windows disk handle does.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <sys/stat.h>
#include <linux/fs.h>

#define FN(name) JNICALL Java_org_dalsavel_io_WindowsBlockDevice_##name

static void throwIO(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "java/io/IOException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

static void throwErrno(JNIEnv *env)
{
	throwIO(env, strerror(errno));
}

static int getFd(JNIEnv *env, jbyteArray hFile)
{
	int fd;
	(*env)->GetByteArrayRegion(env, hFile, 0, sizeof fd, (jbyte *) &fd);
	return fd;
}

/* Size in bytes and sector size of a block device or image file; returns -1 on failure. */
static int getSizes(int fd, long long *size, int *sectorSize)
{
	struct stat st;
	if (fstat(fd, &st) != 0)
		return -1;
	if (S_ISBLK(st.st_mode)) {
		unsigned long long bytes;
		if (ioctl(fd, BLKGETSIZE64, &bytes) != 0 || ioctl(fd, BLKSSZGET, sectorSize) != 0)
			return -1;
		*size = (long long) bytes;
	} else {
		*size = st.st_size;
		*sectorSize = 512;
	}
	return 0;
}

/* Refuses what an unbuffered disk handle refuses: a position or length off sector boundaries. */
static int checkAligned(JNIEnv *env, int fd, jint len, jint sectorSizeLog)
{
	off_t pos;
	if (sectorSizeLog <= 0)
		return 0;
	if ((pos = lseek(fd, 0, SEEK_CUR)) < 0) {
		throwErrno(env);
		return -1;
	}
	if (((pos | len) & ((1LL << sectorSizeLog) - 1)) != 0) {
		throwIO(env, "Position or length not aligned on sector boundaries");
		return -1;
	}
	return 0;
}

JNIEXPORT jbyteArray FN(nativeOpen)(JNIEnv *env, jclass cls, jstring name, jboolean readAccess,
		jboolean writeAccess, jboolean exclusive, jboolean sectorMode)
{
	int flags = writeAccess ? (readAccess ? O_RDWR : O_WRONLY) : O_RDONLY;
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	int fd;
	jbyteArray handle;

	if (path == NULL)
		return NULL;
	fd = open(path, flags);
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (fd < 0) {
		throwErrno(env);
		return NULL;
	}
	if (exclusive && flock(fd, LOCK_EX | LOCK_NB) != 0) {
		throwErrno(env);
		close(fd);
		return NULL;
	}
	handle = (*env)->NewByteArray(env, sizeof fd);
	if (handle != NULL)
		(*env)->SetByteArrayRegion(env, handle, 0, sizeof fd, (jbyte *) &fd);
	return handle;
}

JNIEXPORT void FN(nativeClose)(JNIEnv *env, jclass cls, jbyteArray hFile)
{
	int fd = getFd(env, hFile);
	if (fd >= 0 && close(fd) != 0)
		throwErrno(env);
}

JNIEXPORT jlong FN(nativeGetFilePointer)(JNIEnv *env, jclass cls, jbyteArray hFile)
{
	int fd = getFd(env, hFile);
	off_t pos = lseek(fd, 0, SEEK_CUR);
	if (pos < 0)
		throwErrno(env);
	return pos;
}

JNIEXPORT jlong FN(nativeLength)(JNIEnv *env, jclass cls, jbyteArray hFile)
{
	long long size;
	int sectorSize;
	if (getSizes(getFd(env, hFile), &size, &sectorSize) != 0) {
		throwErrno(env);
		return -1;
	}
	return size;
}

JNIEXPORT jint FN(nativeRead)(JNIEnv *env, jclass cls, jbyteArray hFile)
{
	unsigned char b;
	ssize_t n = read(getFd(env, hFile), &b, 1);
	if (n < 0) {
		throwErrno(env);
		return -1;
	}
	return n == 0 ? -1 : b;
}

JNIEXPORT jint FN(nativeReadArray)(JNIEnv *env, jclass cls, jbyteArray hFile, jbyteArray b,
		jint off, jint len, jint sectorSizeLog)
{
	int fd = getFd(env, hFile);
	jint total = 0;
	char *buf;

	if (checkAligned(env, fd, len, sectorSizeLog) != 0)
		return -1;
	if (len <= 0)
		return 0;
	if ((buf = malloc(len)) == NULL) {
		throwIO(env, "Out of memory");
		return -1;
	}
	while (total < len) {
		ssize_t n = read(fd, buf + total, len - total);
		if (n < 0) {
			throwErrno(env);
			free(buf);
			return -1;
		}
		if (n == 0)
			break;
		total += n;
	}
	if (total > 0)
		(*env)->SetByteArrayRegion(env, b, off, total, (jbyte *) buf);
	free(buf);
	return total == 0 ? -1 : total;
}

JNIEXPORT jlong FN(nativeSeek)(JNIEnv *env, jclass cls, jbyteArray hFile, jlong pos)
{
	off_t res = lseek(getFd(env, hFile), pos, SEEK_SET);
	if (res < 0)
		throwErrno(env);
	return res;
}

JNIEXPORT jint FN(nativeSkipBytes)(JNIEnv *env, jclass cls, jbyteArray hFile, jint n)
{
	int fd = getFd(env, hFile);
	long long size;
	int sectorSize;
	off_t pos, newPos;

	if (n <= 0)
		return 0;
	if ((pos = lseek(fd, 0, SEEK_CUR)) < 0 || getSizes(fd, &size, &sectorSize) != 0) {
		throwErrno(env);
		return 0;
	}
	newPos = pos + n > size ? size : pos + n;
	if (newPos <= pos)
		return 0;
	if (lseek(fd, newPos, SEEK_SET) < 0) {
		throwErrno(env);
		return 0;
	}
	return (jint) (newPos - pos);
}

JNIEXPORT void FN(nativeWriteArray)(JNIEnv *env, jclass cls, jbyteArray hFile, jbyteArray b,
		jint off, jint len, jint sectorSizeLog)
{
	int fd = getFd(env, hFile);
	jint total = 0;
	char *buf;

	if (checkAligned(env, fd, len, sectorSizeLog) != 0 || len <= 0)
		return;
	if ((buf = malloc(len)) == NULL) {
		throwIO(env, "Out of memory");
		return;
	}
	(*env)->GetByteArrayRegion(env, b, off, len, (jbyte *) buf);
	while (!(*env)->ExceptionCheck(env) && total < len) {
		ssize_t n = write(fd, buf + total, len - total);
		if (n <= 0)
			throwErrno(env);
		else
			total += n;
	}
	free(buf);
}

JNIEXPORT void FN(nativeWrite)(JNIEnv *env, jclass cls, jbyteArray hFile, jint b)
{
	unsigned char c = (unsigned char) b;
	if (write(getFd(env, hFile), &c, 1) != 1)
		throwErrno(env);
}

JNIEXPORT jobject FN(nativeGetDriveGeometry)(JNIEnv *env, jclass cls, jbyteArray hFile)
{
	const int heads = 255, sectorsPerTrack = 63;
	long long size;
	int sectorSize;
	jclass geo;
	jmethodID init;

	if (getSizes(getFd(env, hFile), &size, &sectorSize) != 0) {
		throwErrno(env);
		return NULL;
	}
	geo = (*env)->FindClass(env, "org/dalsavel/io/BlockDevice$DriveGeometry");
	if (geo == NULL || (init = (*env)->GetMethodID(env, geo, "<init>", "(JJIII)V")) == NULL)
		return NULL;
	return (*env)->NewObject(env, geo, init, (jlong) size,
			(jlong) (size / ((long long) heads * sectorsPerTrack * sectorSize)),
			heads, sectorsPerTrack, sectorSize);
}
