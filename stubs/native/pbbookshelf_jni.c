/* Stand-in for libpbbookshelf_jni.so: the JNI side of com.cyvevo.books.GlobalUtils' natives,
 * passing each call to the reader engine stand-in (pb_reader.c). */
#include <jni.h>
#include <stdlib.h>
#include "com_cyvevo_books_GlobalUtils.h"

int pbr_init(const char *scripts_dir, const char *profile_dir);
char *pbr_get(const char *key);
void pbr_set(const char *key, const char *value);
int pbr_save(void);
int pbr_load(void);
int pbr_migrate_db(const char *db_file);
const char **pbr_extensions(void);
const char *pbr_human_mime(const char *mime);
const char *pbr_mime_from_human(const char *human);
int pbr_languages(const char **codes, int max);
const char *pbr_language_name(const char *display_lang, const char *code);
int pbr_font_info(const char *path, char *family, size_t family_size, int *bold, int *italic);

static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring str(JNIEnv *env, const char *c)
{
    return c ? (*env)->NewStringUTF(env, c) : NULL;
}

static jobjectArray str_array(JNIEnv *env, const char **items, int n)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i;
    for (i = 0; a && i < n; i++)
        (*env)->SetObjectArrayElement(env, a, i, (*env)->NewStringUTF(env, items[i]));
    return a;
}

JNIEXPORT jboolean JNICALL Java_com_cyvevo_books_GlobalUtils_initBasePlugins0(JNIEnv *env, jclass cls,
        jstring scripts_dir, jstring profile_dir, jstring native_lib_dir, jstring os_version,
        jstring device_model, jstring device_sn)
{
    const char *s = chars(env, scripts_dir), *p = chars(env, profile_dir);
    jboolean ok = s && p && pbr_init(s, p);
    release(env, scripts_dir, s);
    release(env, profile_dir, p);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_cyvevo_books_GlobalUtils_migrateDB0(JNIEnv *env, jclass cls, jstring db_file)
{
    const char *f = chars(env, db_file);
    jboolean ok = f && pbr_migrate_db(f);
    release(env, db_file, f);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_cyvevo_books_GlobalUtils_getAppPropertyValue0(JNIEnv *env, jclass cls, jstring qname)
{
    const char *k = chars(env, qname);
    char *v = k ? pbr_get(k) : NULL;
    jstring r = str(env, v);
    free(v);
    release(env, qname, k);
    return r;
}

JNIEXPORT void JNICALL Java_com_cyvevo_books_GlobalUtils_setAppPropertyValue0(JNIEnv *env, jclass cls,
        jstring qname, jstring value)
{
    const char *k = chars(env, qname), *v = chars(env, value);
    if (k)
        pbr_set(k, v);
    release(env, qname, k);
    release(env, value, v);
}

JNIEXPORT void JNICALL Java_com_cyvevo_books_GlobalUtils_saveAppSettings0(JNIEnv *env, jclass cls)
{
    pbr_save();
}

JNIEXPORT void JNICALL Java_com_cyvevo_books_GlobalUtils_loadAppSettings0(JNIEnv *env, jclass cls)
{
    pbr_load();
}

JNIEXPORT jobjectArray JNICALL Java_com_cyvevo_books_GlobalUtils_getSupportedExtentions0(JNIEnv *env, jclass cls)
{
    const char **e = pbr_extensions();
    int n = 0;
    while (e[n])
        n++;
    return str_array(env, e, n);
}

JNIEXPORT jstring JNICALL Java_com_cyvevo_books_GlobalUtils_getHumanFrendlyMimeType0(JNIEnv *env, jclass cls, jstring mime)
{
    const char *m = chars(env, mime);
    jstring r = m ? str(env, pbr_human_mime(m)) : NULL;
    release(env, mime, m);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_cyvevo_books_GlobalUtils_getMimeTypeFromHumanFrendly0(JNIEnv *env, jclass cls, jstring human)
{
    const char *h = chars(env, human);
    jstring r = h ? str(env, pbr_mime_from_human(h)) : NULL;
    release(env, human, h);
    return r;
}

/* No network time source here: the delta is unknown. */
JNIEXPORT jobject JNICALL Java_com_cyvevo_books_GlobalUtils_getNetTimeDelta0(JNIEnv *env, jclass cls)
{
    return NULL;
}

JNIEXPORT jobjectArray JNICALL Java_com_cyvevo_books_GlobalUtils_getISOLanguages0(JNIEnv *env, jclass cls)
{
    const char *codes[64];
    return str_array(env, codes, pbr_languages(codes, 64));
}

JNIEXPORT jstring JNICALL Java_com_cyvevo_books_GlobalUtils_getLanguageName0(JNIEnv *env, jclass cls,
        jstring display_lang, jstring lang_code)
{
    const char *d = chars(env, display_lang), *c = chars(env, lang_code);
    jstring r = c ? str(env, pbr_language_name(d, c)) : NULL;
    release(env, display_lang, d);
    release(env, lang_code, c);
    return r;
}

JNIEXPORT jobject JNICALL Java_com_cyvevo_books_GlobalUtils_getFontFileInfo0(JNIEnv *env, jclass cls, jstring fname)
{
    char family[256];
    int bold, italic;
    jobject r = NULL;
    const char *f = chars(env, fname);
    if (f && pbr_font_info(f, family, sizeof family, &bold, &italic)) {
        jclass info = (*env)->FindClass(env, "com/cyvevo/books/fonts/FontFileInfo");
        jmethodID init = info ? (*env)->GetMethodID(env, info, "<init>",
                "(Ljava/lang/String;Ljava/lang/String;ZZ)V") : NULL;
        if (init)
            r = (*env)->NewObject(env, info, init, fname, (*env)->NewStringUTF(env, family),
                    (jboolean)bold, (jboolean)italic);
    }
    release(env, fname, f);
    return r;
}
