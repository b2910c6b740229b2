/*
 * libSgpUtility - native half of com.solrodex.sgp.SgpUtility.
 *
 * - Data files: read / write / delete small text files, one set per SVNO
 *   ("version"). The file is "<name>_<version>" (name defaults to ".sgp_data")
 *   in context.getFilesDir() (app area) or
 *   Environment.getExternalStorageDirectory() (common area). Contents are
 *   stored exactly as the UTF-8 bytes of the Java string, with no encoding.
 * - User agent: "<packageName>/<versionName> (Android <release>; <model>)".
 * - Root check: nonzero when typical su / Superuser files exist.
 *
 * Every JNI failure clears the pending Java exception and yields the failure
 * value (NULL or -1). Android classes are loaded through the context's class
 * loader, because Robolectric keeps them in its own sandbox loader.
 */
#include <jni.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define DEFAULT_NAME ".sgp_data"

/* Clears a pending exception; returns 1 if there was one. */
static int failed(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* obj.name(...) for a method returning an object; NULL on any failure. */
static jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jobject ret;
    jclass cls;
    jmethodID mid;
    va_list ap;

    if (obj == NULL)
        return NULL;
    cls = (*env)->GetObjectClass(env, obj);
    mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL || failed(env))
        return NULL;
    va_start(ap, sig);
    ret = (*env)->CallObjectMethodV(env, obj, mid, ap);
    va_end(ap);
    return failed(env) ? NULL : ret;
}

/* Loads e.g. "android.os.Environment" through context.getClassLoader(). */
static jclass android_class(JNIEnv *env, jobject context, const char *name)
{
    jobject loader = call_obj(env, context, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jstring jname;
    jclass cls;

    if (loader == NULL)
        return NULL;
    jname = (*env)->NewStringUTF(env, name);
    if (jname == NULL || failed(env))
        return NULL;
    cls = (jclass)call_obj(env, loader, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;", jname);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, loader);
    return cls;
}

/* Static String field of an Android class, e.g. android.os.Build.MODEL. */
static jstring static_string(JNIEnv *env, jobject context, const char *cls_name, const char *field)
{
    jclass cls = android_class(env, context, cls_name);
    jfieldID fid;
    jobject ret;

    if (cls == NULL)
        return NULL;
    fid = (*env)->GetStaticFieldID(env, cls, field, "Ljava/lang/String;");
    if (fid == NULL || failed(env))
        return NULL;
    ret = (*env)->GetStaticObjectField(env, cls, fid);
    return failed(env) ? NULL : (jstring)ret;
}

/*
 * UTF-8 bytes of a Java string (via String.getBytes("UTF-8")), malloc'd and
 * NUL-terminated; the byte count goes to *len if len is not NULL.
 */
static char *utf8_bytes(JNIEnv *env, jstring s, size_t *len)
{
    jstring charset;
    jbyteArray bytes;
    jsize n;
    char *buf;

    if (s == NULL)
        return NULL;
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL || failed(env))
        return NULL;
    bytes = (jbyteArray)call_obj(env, s, "getBytes", "(Ljava/lang/String;)[B", charset);
    (*env)->DeleteLocalRef(env, charset);
    if (bytes == NULL)
        return NULL;
    n = (*env)->GetArrayLength(env, bytes);
    buf = malloc((size_t)n + 1);
    if (buf != NULL)
        (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)buf);
    (*env)->DeleteLocalRef(env, bytes);
    if (buf == NULL)
        return NULL;
    if (failed(env)) {
        free(buf);
        return NULL;
    }
    buf[n] = '\0';
    if (len != NULL)
        *len = (size_t)n;
    return buf;
}

/* new String(bytes, "UTF-8"); NULL on failure. */
static jstring utf8_string(JNIEnv *env, const char *data, size_t len)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor;
    jbyteArray bytes;
    jstring charset;
    jobject ret;

    if (cls == NULL || failed(env))
        return NULL;
    ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    if (ctor == NULL || failed(env))
        return NULL;
    bytes = (*env)->NewByteArray(env, (jsize)len);
    if (bytes == NULL || failed(env))
        return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)data);
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (charset == NULL || failed(env))
        return NULL;
    ret = (*env)->NewObject(env, cls, ctor, bytes, charset);
    return failed(env) ? NULL : (jstring)ret;
}

/* Absolute path of the app area or the common area, malloc'd; NULL on failure. */
static char *data_dir(JNIEnv *env, jobject context, jboolean isCommon)
{
    jobject file;

    if (isCommon) {
        jclass cls = android_class(env, context, "android.os.Environment");
        jmethodID mid;

        if (cls == NULL)
            return NULL;
        mid = (*env)->GetStaticMethodID(env, cls, "getExternalStorageDirectory", "()Ljava/io/File;");
        if (mid == NULL || failed(env))
            return NULL;
        file = (*env)->CallStaticObjectMethod(env, cls, mid);
        if (failed(env))
            return NULL;
    } else {
        file = call_obj(env, context, "getFilesDir", "()Ljava/io/File;");
    }
    return utf8_bytes(env, call_obj(env, file, "getAbsolutePath", "()Ljava/lang/String;"), NULL);
}

/* "<dir>/<name>_<version>", malloc'd; NULL on failure. *dir_out gets the directory if asked. */
static char *data_path(JNIEnv *env, jobject context, jstring filename,
                       jboolean isCommon, jint version, char **dir_out)
{
    char *dir, *name = NULL, *path = NULL;
    size_t size;

    if (context == NULL)
        return NULL;
    dir = data_dir(env, context, isCommon);
    if (dir == NULL)
        return NULL;
    if (filename != NULL)
        name = utf8_bytes(env, filename, NULL);
    if (filename == NULL || name != NULL) {
        const char *n = name ? name : DEFAULT_NAME;

        size = strlen(dir) + strlen(n) + 16;
        path = malloc(size);
        if (path != NULL)
            snprintf(path, size, "%s/%s_%d", dir, n, (int)version);
    }
    free(name);
    if (dir_out != NULL && path != NULL)
        *dir_out = dir;
    else
        free(dir);
    return path;
}

/* mkdir -p; returns 0 when the directory exists afterwards. */
static int make_dirs(char *dir)
{
    struct stat st;
    char *p;

    for (p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(dir, 0755);
            *p = '/';
        }
    }
    mkdir(dir, 0755);
    return (stat(dir, &st) == 0 && S_ISDIR(st.st_mode)) ? 0 : -1;
}

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass clazz, jobject context,
                                                jstring filename, jboolean isCommon, jint version)
{
    char *path = data_path(env, context, filename, isCommon, version, NULL);
    char *data = NULL, *tmp;
    size_t len = 0, cap = 0, n;
    jstring ret = NULL;
    FILE *fp;

    (void)clazz;
    if (path == NULL)
        return NULL;
    fp = fopen(path, "rb");
    free(path);
    if (fp == NULL)
        return NULL;                            /* missing (or unreadable) file */
    for (;;) {
        if (len == cap) {
            cap = cap ? cap * 2 : 4096;
            tmp = realloc(data, cap);
            if (tmp == NULL)
                break;
            data = tmp;
        }
        n = fread(data + len, 1, cap - len, fp);
        len += n;
        if (n == 0)
            break;
    }
    if (data != NULL && len < cap && !ferror(fp))
        ret = utf8_string(env, data, len);
    fclose(fp);
    free(data);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass clazz, jobject context,
                                                 jstring filename, jboolean isCommon, jint version,
                                                 jstring buf)
{
    char *dir = NULL, *path, *data, *tmp_path = NULL;
    size_t len = 0;
    int ret = -1;
    FILE *fp;

    (void)clazz;
    data = utf8_bytes(env, buf, &len);
    if (data == NULL)
        return -1;
    path = data_path(env, context, filename, isCommon, version, &dir);
    if (path != NULL && make_dirs(dir) == 0 && (tmp_path = malloc(strlen(path) + 5)) != NULL) {
        /* Write a temporary file, then rename it over the old one. */
        sprintf(tmp_path, "%s.tmp", path);
        fp = fopen(tmp_path, "wb");
        if (fp != NULL) {
            int ok = fwrite(data, 1, len, fp) == len;

            if (fclose(fp) == 0 && ok && rename(tmp_path, path) == 0)
                ret = 0;
            else
                unlink(tmp_path);
        }
    }
    free(tmp_path);
    free(path);
    free(dir);
    free(data);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass clazz, jobject context,
                                                  jstring filename, jboolean isCommon, jint version)
{
    char *path = data_path(env, context, filename, isCommon, version, NULL);
    int ret;

    (void)clazz;
    if (path == NULL)
        return -1;
    /* A file that does not exist counts as deleted. */
    ret = (unlink(path) == 0 || errno == ENOENT) ? 0 : -1;
    free(path);
    return ret;
}

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass clazz, jobject context)
{
    jstring pkg, version = NULL;
    jobject info;
    char *parts[4], *ua;
    size_t size = 32;
    int i;
    jstring ret = NULL;

    (void)clazz;
    pkg = (jstring)call_obj(env, context, "getPackageName", "()Ljava/lang/String;");
    if (pkg == NULL)
        return NULL;

    info = call_obj(env, call_obj(env, context, "getPackageManager",
                                  "()Landroid/content/pm/PackageManager;"),
                    "getPackageInfo", "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;",
                    pkg, (jint)0);
    if (info != NULL) {
        jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info),
                                          "versionName", "Ljava/lang/String;");
        if (fid != NULL && !failed(env))
            version = (jstring)(*env)->GetObjectField(env, info, fid);
        failed(env);
    }

    /* Any part that cannot be read becomes an empty string. */
    parts[0] = utf8_bytes(env, pkg, NULL);
    parts[1] = utf8_bytes(env, version, NULL);
    parts[2] = utf8_bytes(env, static_string(env, context, "android.os.Build$VERSION", "RELEASE"), NULL);
    parts[3] = utf8_bytes(env, static_string(env, context, "android.os.Build", "MODEL"), NULL);
    for (i = 0; i < 4; i++)
        size += parts[i] ? strlen(parts[i]) : 0;

    ua = malloc(size);
    if (ua != NULL) {
        snprintf(ua, size, "%s/%s (Android %s; %s)",
                 parts[0] ? parts[0] : "", parts[1] ? parts[1] : "",
                 parts[2] ? parts[2] : "", parts[3] ? parts[3] : "");
        ret = utf8_string(env, ua, strlen(ua));
        free(ua);
    }
    for (i = 0; i < 4; i++)
        free(parts[i]);
    return ret;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass clazz, jobject context)
{
    static const char *const su_files[] = {
        "/system/bin/su",
        "/system/xbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/data/local/bin/su",
        "/data/local/xbin/su",
        "/system/app/Superuser.apk",
        "/system/app/SuperSU.apk",
    };
    size_t i;

    (void)env;
    (void)clazz;
    (void)context;
    for (i = 0; i < sizeof(su_files) / sizeof(su_files[0]); i++) {
        if (access(su_files[i], F_OK) == 0)
            return 1;
    }
    return 0;
}
