/*
 * Stand-in for the desktop search library (SPSearch) that the desktop-search plug-in loads, for
 * NativeFunction.query(text, first, max, locationMask, sortOrder). It searches the folder named by the system
 * property desktop.search.folder (default: the user's home), with its sub-folders, hidden entries left out:
 * a file or folder matches when its name contains the text (ignoring case) and its kind is in the location
 * mask. The matches are sorted by the sort bit (relevance: where the text stands in the name; name; kind;
 * date: newest first), and the results [first, first + max) come back as a SearchResultPage of
 * SearchResult(name, path, kind, date), the date made by NativeFunction.convertDate. An empty text or a
 * folder that can't be read can't be served: null.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

/* the kinds in the order of the plug-in's location bits (FLAG_SCOPE_*) */
static const char *KINDS[] = { "Application", "Preference", "Document", "Folder", "Mail", "Contact", "Event",
    "Image", "PDF", "Web page", "Music", "Movie", "Font", "Presentation" };
/* the file name extensions of each kind; any other file is a document */
static const char *EXTENSIONS[] = { "desktop sh exe app", "prefs plist ini conf", "", "", "eml msg mbox", "vcf",
    "ics", "png jpg jpeg gif bmp tif tiff svg", "pdf", "html htm xhtml", "mp3 wav ogg flac m4a",
    "mp4 avi mkv mov webm", "ttf otf woff", "ppt pptx odp key" };
enum { KIND_DOCUMENT = 2, KIND_FOLDER = 3 };
enum { SORT_BY_NAME = 2, SORT_BY_KIND = 4, SORT_BY_DATE = 8 };

typedef struct { char *name; char *path; int kind; long date; long rank; } Hit;
typedef struct { const char *text; int mask; Hit *hits; size_t count, size; } Search;

static int listed(const char *list, const char *ext) {
    size_t n = strlen(ext);
    for (const char *p = list; n > 0 && (p = strcasestr(p, ext)) != NULL; p += n)
        if ((p == list || p[-1] == ' ') && (p[n] == ' ' || p[n] == 0)) return 1;
    return 0;
}

static int kindOf(const char *name, int folder) {
    const char *dot = strrchr(name, '.');
    if (folder) return KIND_FOLDER;
    for (int k = 0; dot != NULL && k < (int) (sizeof KINDS / sizeof *KINDS); k++)
        if (listed(EXTENSIONS[k], dot + 1)) return k;
    return KIND_DOCUMENT;
}

static void walk(Search *s, const char *dir) {
    DIR *d = opendir(dir);
    struct dirent *e;
    if (d == NULL) return;
    while ((e = readdir(d)) != NULL) {
        char *path, *at;
        struct stat st;
        int folder, kind;
        if (e->d_name[0] == '.' || asprintf(&path, "%s/%s", dir, e->d_name) < 0) continue;
        if (lstat(path, &st) != 0 || !(S_ISDIR(st.st_mode) || S_ISREG(st.st_mode))) {
            free(path);
            continue;
        }
        folder = S_ISDIR(st.st_mode);
        kind = kindOf(e->d_name, folder);
        at = strcasestr(e->d_name, s->text);
        if (folder) walk(s, path);
        if (at == NULL || !(s->mask & (1 << kind))) {
            free(path);
            continue;
        }
        if (s->count == s->size) {
            s->size = s->size ? 2 * s->size : 64;
            s->hits = realloc(s->hits, s->size * sizeof *s->hits);
        }
        s->hits[s->count++] = (Hit) { strdup(e->d_name), path, kind, (long) st.st_mtime, at - e->d_name };
    }
    closedir(d);
}

static int byName(const void *a, const void *b) {
    const Hit *x = a, *y = b;
    int c = strcasecmp(x->name, y->name);
    return c ? c : strcmp(x->path, y->path);
}

static int byKind(const void *a, const void *b) {
    int c = strcmp(KINDS[((const Hit *) a)->kind], KINDS[((const Hit *) b)->kind]);
    return c ? c : byName(a, b);
}

static int byDate(const void *a, const void *b) {
    long x = ((const Hit *) a)->date, y = ((const Hit *) b)->date;
    return x != y ? (x < y ? 1 : -1) : byName(a, b);
}

static int byRelevance(const void *a, const void *b) {
    const Hit *x = a, *y = b;
    long c = x->rank != y->rank ? x->rank - y->rank : (long) strlen(x->name) - (long) strlen(y->name);
    return c ? (c < 0 ? -1 : 1) : byName(a, b);
}

static jstring property(JNIEnv *env, const char *name) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
}

JNIEXPORT jobject JNICALL Java_com_ibm_notes_search_spotlight_NativeFunction_query(JNIEnv *env, jclass nativeFunction,
        jstring query, jint first, jint max, jint locationMask, jint sortOrder) {
    jstring folderName = property(env, "desktop.search.folder");
    jobject page = NULL;
    const char *text, *folder;
    DIR *root;
    Search s = { NULL, locationMask, NULL, 0, 0 };
    if (query == NULL) return NULL;
    if (folderName == NULL) folderName = property(env, "user.home");
    text = (*env)->GetStringUTFChars(env, query, NULL);
    folder = (*env)->GetStringUTFChars(env, folderName, NULL);
    root = opendir(folder);
    if (text[0] != 0 && root != NULL) {
        jclass resultClass = (*env)->FindClass(env, "com/ibm/rcp/search/engines/results/SearchResult");
        jclass pageClass = (*env)->FindClass(env, "com/ibm/rcp/search/engines/results/SearchResultPage");
        jmethodID newResult = (*env)->GetMethodID(env, resultClass, "<init>",
                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/util/Date;)V");
        jmethodID newPage = (*env)->GetMethodID(env, pageClass, "<init>",
                "([Lcom/ibm/rcp/search/engines/results/SearchResult;)V");
        jmethodID convertDate = (*env)->GetStaticMethodID(env, nativeFunction, "convertDate", "(J)Ljava/util/Date;");
        size_t from, to;
        jobjectArray results;
        s.text = text;
        walk(&s, folder);
        qsort(s.hits, s.count, sizeof *s.hits, sortOrder == SORT_BY_NAME ? byName : sortOrder == SORT_BY_KIND ? byKind
                : sortOrder == SORT_BY_DATE ? byDate : byRelevance);
        from = first < 0 ? 0 : (size_t) first < s.count ? (size_t) first : s.count;
        to = max < 0 ? from : s.count - from < (size_t) max ? s.count : from + max;
        results = (*env)->NewObjectArray(env, (jsize) (to - from), resultClass, NULL);
        for (size_t i = from; i < to; i++) {
            jstring name = (*env)->NewStringUTF(env, s.hits[i].name), path = (*env)->NewStringUTF(env, s.hits[i].path),
                    kind = (*env)->NewStringUTF(env, KINDS[s.hits[i].kind]);
            jobject date = (*env)->CallStaticObjectMethod(env, nativeFunction, convertDate, (jlong) s.hits[i].date);
            jobject result = (*env)->NewObject(env, resultClass, newResult, name, path, kind, date);
            (*env)->SetObjectArrayElement(env, results, (jsize) (i - from), result);
            (*env)->DeleteLocalRef(env, name);
            (*env)->DeleteLocalRef(env, path);
            (*env)->DeleteLocalRef(env, kind);
            (*env)->DeleteLocalRef(env, date);
            (*env)->DeleteLocalRef(env, result);
        }
        page = (*env)->NewObject(env, pageClass, newPage, results);
    }
    for (size_t i = 0; i < s.count; i++) {
        free(s.hits[i].name);
        free(s.hits[i].path);
    }
    free(s.hits);
    if (root != NULL) closedir(root);
    (*env)->ReleaseStringUTFChars(env, query, text);
    (*env)->ReleaseStringUTFChars(env, folderName, folder);
    return page;
}
