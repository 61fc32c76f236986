/* Stand-in for libpb_reader.so, the reader engine: an application properties store (seeded from
 * settings-app-dflt.ini in the resources dir, saved to and loaded from settings-app.ini in the
 * profile dir), the books DB file, the supported formats and their human-friendly names, ISO
 * languages and font file facts. Its C API is used by pbbookshelf_jni.c. */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

char *gnustl_trim(char *s);
int gnustl_iequals(const char *a, const char *b);

#define MAX_PROPS 256
#define MAX_PATH 4096

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *keys[MAX_PROPS];
static char *values[MAX_PROPS];
static int nprops;
static char profile_file[MAX_PATH];

static int find(const char *key)
{
    int i;
    for (i = 0; i < nprops; i++)
        if (strcmp(keys[i], key) == 0)
            return i;
    return -1;
}

static void put(const char *key, const char *value)
{
    int i = find(key);
    if (i >= 0) {
        free(values[i]);
        values[i] = strdup(value);
    } else if (nprops < MAX_PROPS) {
        keys[nprops] = strdup(key);
        values[nprops++] = strdup(value);
    }
}

static void clear(void)
{
    while (nprops > 0) {
        nprops--;
        free(keys[nprops]);
        free(values[nprops]);
    }
}

/* Reads key=value lines; '#' and ';' start comments, [sections] are skipped. */
static int load_ini(const char *path)
{
    char line[1024];
    FILE *f = fopen(path, "r");
    if (!f)
        return 0;
    while (fgets(line, sizeof line, f)) {
        char *s = gnustl_trim(line), *eq;
        if (*s == '#' || *s == ';' || *s == '[' || !(eq = strchr(s, '=')))
            continue;
        *eq = '\0';
        put(gnustl_trim(s), gnustl_trim(eq + 1));
    }
    fclose(f);
    return 1;
}

int pbr_init(const char *scripts_dir, const char *profile_dir)
{
    char path[MAX_PATH];
    struct stat st;
    if (stat(scripts_dir, &st) != 0 || !S_ISDIR(st.st_mode))
        return 0;
    pthread_mutex_lock(&lock);
    clear();
    snprintf(path, sizeof path, "%s/settings-app-dflt.ini", scripts_dir);
    load_ini(path);
    snprintf(profile_file, sizeof profile_file, "%s/settings-app.ini", profile_dir);
    load_ini(profile_file);
    pthread_mutex_unlock(&lock);
    return 1;
}

/* Returns a copy the caller frees, or NULL when the property is not set. */
char *pbr_get(const char *key)
{
    char *r = NULL;
    int i;
    pthread_mutex_lock(&lock);
    if ((i = find(key)) >= 0)
        r = strdup(values[i]);
    pthread_mutex_unlock(&lock);
    return r;
}

void pbr_set(const char *key, const char *value)
{
    pthread_mutex_lock(&lock);
    put(key, value ? value : "");
    pthread_mutex_unlock(&lock);
}

int pbr_save(void)
{
    FILE *f;
    int i;
    pthread_mutex_lock(&lock);
    f = profile_file[0] ? fopen(profile_file, "w") : NULL;
    if (f) {
        for (i = 0; i < nprops; i++)
            fprintf(f, "%s=%s\n", keys[i], values[i]);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
    return f != NULL;
}

int pbr_load(void)
{
    int r;
    pthread_mutex_lock(&lock);
    r = profile_file[0] && load_ini(profile_file);
    pthread_mutex_unlock(&lock);
    return r;
}

/* Makes sure the books DB file exists; its tables belong to the books service. */
int pbr_migrate_db(const char *db_file)
{
    FILE *f = fopen(db_file, "ab");
    if (!f)
        return 0;
    fclose(f);
    return 1;
}

static const char *extensions[] = {
    "epub", "fb2", "fb2.zip", "pdf", "txt", "rtf", "html", "htm", "mobi", "prc", "djvu", "djv",
    "doc", "chm", NULL
};

const char **pbr_extensions(void)
{
    return extensions;
}

static const char *mimes[][2] = {
    { "application/epub+zip", "EPUB" },
    { "application/x-fictionbook+xml", "FB2" },
    { "application/x-zip-compressed-fb2", "FB2.ZIP" },
    { "application/pdf", "PDF" },
    { "text/plain", "TXT" },
    { "application/rtf", "RTF" },
    { "text/html", "HTML" },
    { "application/x-mobipocket-ebook", "MOBI" },
    { "image/vnd.djvu", "DJVU" },
    { "application/msword", "DOC" },
    { "application/vnd.ms-htmlhelp", "CHM" },
    { "application/vnd.adobe.adept+xml", "ACSM" },
    { NULL, NULL }
};

const char *pbr_human_mime(const char *mime)
{
    int i;
    for (i = 0; mimes[i][0]; i++)
        if (gnustl_iequals(mimes[i][0], mime))
            return mimes[i][1];
    return NULL;
}

const char *pbr_mime_from_human(const char *human)
{
    int i;
    for (i = 0; mimes[i][0]; i++)
        if (gnustl_iequals(mimes[i][1], human))
            return mimes[i][0];
    return NULL;
}

/* code, English name, name in the language itself */
static const char *languages[][3] = {
    { "de", "German", "Deutsch" },
    { "en", "English", "English" },
    { "es", "Spanish", "Español" },
    { "fr", "French", "Français" },
    { "it", "Italian", "Italiano" },
    { "pl", "Polish", "Polski" },
    { "pt", "Portuguese", "Português" },
    { "ru", "Russian", "Русский" },
    { "tr", "Turkish", "Türkçe" },
    { "uk", "Ukrainian", "Українська" },
    { NULL, NULL, NULL }
};

int pbr_languages(const char **codes, int max)
{
    int n = 0;
    while (languages[n][0] && n < max) {
        codes[n] = languages[n][0];
        n++;
    }
    return n;
}

/* A language's name in its own language when display_lang is that language, else in English. */
const char *pbr_language_name(const char *display_lang, const char *code)
{
    int i;
    for (i = 0; languages[i][0]; i++)
        if (gnustl_iequals(languages[i][0], code))
            return display_lang && gnustl_iequals(display_lang, code) ? languages[i][2] : languages[i][1];
    return NULL;
}

/* Family and style from a readable font file's name, e.g. MinionPro-BoldIt.otf gives family
 * MinionPro, bold, italic. Returns 0 when the file can't be read. */
int pbr_font_info(const char *path, char *family, size_t family_size, int *bold, int *italic)
{
    const char *base = strrchr(path, '/');
    char *dot, *dash;
    FILE *f = fopen(path, "rb");
    if (!f)
        return 0;
    fclose(f);
    snprintf(family, family_size, "%s", base ? base + 1 : path);
    if ((dot = strrchr(family, '.')))
        *dot = '\0';
    *bold = *italic = 0;
    if ((dash = strrchr(family, '-'))) {
        const char *style = dash + 1;
        *bold = strstr(style, "Bold") != NULL;
        *italic = strstr(style, "It") != NULL || strstr(style, "Oblique") != NULL;
        if (*bold || *italic || strcmp(style, "Regular") == 0)
            *dash = '\0';
    }
    return 1;
}
