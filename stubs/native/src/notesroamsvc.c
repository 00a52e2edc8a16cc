/*
 * Stand-in for the client core's JNI library notesroamsvc (the native methods of
 * com.ibm.notes.java.init.NotesInitTerm). It keeps whether the core is started and the current location,
 * and answers in the compact response XML the federated-login manager reads. Its settings are system
 * properties:
 *   notes.idp.url       the identity provider's (IdP) sign-in URL
 *   notes.idp.user      the ID's owner as the IdP knows it, e.g. CN=jdoe/O=Org (the token's user: jdoe)
 *   notes.locations     the locations and their ID files, e.g. Office=office.id,Home=home.id (first: current)
 *   notes.trustedcerts  a file of trusted certificates, one Base64 DER certificate a line (the IdP writes its own)
 * A SAML token unlocks the ID when it follows the IdP stand-in's rule (stubs.servers.IdpServer): it is
 * BASE64(user) "." BASE64(SHA256withRSA signature of user), the signature verifies with a trusted certificate,
 * and the user is the ID's owner. The signature is checked with the JVM's own crypto classes.
 * With a window handle, NotesInit also asks the UI for the token (event 65, as on macOS); the answer comes
 * back through replyDataToNotes and the unlock result goes to the UI as a second event 65.
 * Roaming replication copies a file between the client's program directory and the folder named by server.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define NFL_EVENT 65

static int started;
static char location[256];

static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* an object-returning call (static when obj is NULL); NULL when it throws */
static jobject call(JNIEnv *env, jobject obj, const char *cls, const char *name, const char *sig, ...) {
    jclass c = (*env)->FindClass(env, cls);
    jobject r;
    va_list a;
    va_start(a, sig);
    if (obj) r = (*env)->CallObjectMethodV(env, obj, (*env)->GetMethodID(env, c, name, sig), a);
    else r = (*env)->CallStaticObjectMethodV(env, c, (*env)->GetStaticMethodID(env, c, name, sig), a);
    va_end(a);
    return failed(env) ? NULL : r;
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static jbyteArray bytes(JNIEnv *env, const char *s) {
    jsize n = (jsize) strlen(s);
    jbyteArray b = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *) s);
    return b;
}

static void text(JNIEnv *env, jstring s, char *buf, size_t n) {
    const char *c;
    buf[0] = 0;
    if (!s) return;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* the system property name, "" when unset */
static char *setting(JNIEnv *env, const char *name, char *buf, size_t n) {
    text(env, call(env, NULL, "java/lang/System", "getProperty", "(Ljava/lang/String;)Ljava/lang/String;", str(env, name)), buf, n);
    return buf;
}

static void answer(JNIEnv *env, jobjectArray out, const char *xml) {
    (*env)->SetObjectArrayElement(env, out, 0, bytes(env, xml));
}

/* the value of attribute name in xml, "" when missing */
static void attr(const char *xml, const char *name, char *buf, size_t n) {
    char key[64];
    const char *v, *e;
    buf[0] = 0;
    snprintf(key, sizeof key, " %s=\"", name);
    if (!(v = strstr(xml, key))) return;
    v += strlen(key);
    if ((e = strchr(v, '"'))) snprintf(buf, n, "%.*s", (int) (e - v), v);
}

static int known_location(JNIEnv *env, const char *name) {
    char locs[2048] = ",", key[300];
    setting(env, "notes.locations", locs + 1, sizeof locs - 1);
    snprintf(key, sizeof key, ",%s=", name);
    return name[0] && strstr(locs, key) != NULL;
}

static void idp_info(JNIEnv *env, char *xml, size_t n) {
    char url[1024], user[256], locs[2048], list[4096] = "", *p, *eq;
    setting(env, "notes.idp.url", url, sizeof url);
    setting(env, "notes.idp.user", user, sizeof user);
    setting(env, "notes.locations", locs, sizeof locs);
    for (p = strtok(locs, ","); p; p = strtok(NULL, ",")) {
        if (!(eq = strchr(p, '='))) continue;
        *eq = 0;
        if (!location[0]) snprintf(location, sizeof location, "%s", p);
        snprintf(list + strlen(list), sizeof list - strlen(list), "<Location name=\"%s\" file=\"%s\"/>", p, eq + 1);
    }
    snprintf(xml, n, "<NFL><NFLResponse IDPurl=\"%s\" IDPUserName=\"%s\" CurrentLocation=\"%s\" IsKerberosEnabled=\"false\""
             " IsSSLEnforced=\"true\" SuppressErrorDisplay=\"false\" LaunchNFL=\"true\"><Locations>%s</Locations></NFLResponse></NFL>",
             url, user, location, list);
}

/* the lines of the trusted-certificates file, each ended by '\n' */
static void trusted_certs(JNIEnv *env, char *buf, size_t n) {
    char file[1024];
    size_t len = 0;
    FILE *f = fopen(setting(env, "notes.trustedcerts", file, sizeof file), "r");
    if (f) {
        len = fread(buf, 1, n - 2, f);
        fclose(f);
    }
    buf[len] = '\n';
    buf[len + 1] = 0;
}

static int verify_token(JNIEnv *env, const char *token, char *user, size_t n) {
    char certs[65536], head[512], *line, *end;
    const char *dot = strchr(token, '.');
    jobject dec, cf, sig, cert;
    jbyteArray payload, signature;
    jclass sc = (*env)->FindClass(env, "java/security/Signature");
    int ok = 0;
    if (!dot || dot - token >= (int) sizeof head) return 0;
    snprintf(head, sizeof head, "%.*s", (int) (dot - token), token);
    dec = call(env, NULL, "java/util/Base64", "getDecoder", "()Ljava/util/Base64$Decoder;");
    payload = call(env, dec, "java/util/Base64$Decoder", "decode", "(Ljava/lang/String;)[B", str(env, head));
    signature = call(env, dec, "java/util/Base64$Decoder", "decode", "(Ljava/lang/String;)[B", str(env, dot + 1));
    cf = call(env, NULL, "java/security/cert/CertificateFactory", "getInstance",
              "(Ljava/lang/String;)Ljava/security/cert/CertificateFactory;", str(env, "X.509"));
    sig = call(env, NULL, "java/security/Signature", "getInstance", "(Ljava/lang/String;)Ljava/security/Signature;", str(env, "SHA256withRSA"));
    if (!payload || !signature) return 0;
    trusted_certs(env, certs, sizeof certs);
    for (line = certs; !ok && (end = strchr(line, '\n')); line = end + 1) {
        jclass in = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
        jbyteArray der;
        *end = 0;
        if (end > line && end[-1] == '\r') end[-1] = 0;
        if (!*line || !(der = call(env, dec, "java/util/Base64$Decoder", "decode", "(Ljava/lang/String;)[B", str(env, line)))) continue;
        cert = call(env, cf, "java/security/cert/CertificateFactory", "generateCertificate",
                    "(Ljava/io/InputStream;)Ljava/security/cert/Certificate;",
                    (*env)->NewObject(env, in, (*env)->GetMethodID(env, in, "<init>", "([B)V"), der));
        if (!cert) continue;
        (*env)->CallVoidMethod(env, sig, (*env)->GetMethodID(env, sc, "initVerify", "(Ljava/security/cert/Certificate;)V"), cert);
        (*env)->CallVoidMethod(env, sig, (*env)->GetMethodID(env, sc, "update", "([B)V"), payload);
        ok = (*env)->CallBooleanMethod(env, sig, (*env)->GetMethodID(env, sc, "verify", "([B)Z"), signature);
        if (failed(env)) ok = 0;
    }
    if (ok) {
        jsize len = (*env)->GetArrayLength(env, payload);
        if (len >= (jsize) n) len = (jsize) n - 1;
        (*env)->GetByteArrayRegion(env, payload, 0, len, (jbyte *) user);
        user[len] = 0;
    }
    return ok;
}

/* the core's answer to a token, to "Error"/"ERR_CANCEL" (no sign-in), or to NULL (switch to loc) */
static void unlock(JNIEnv *env, const char *saml, const char *loc, char *xml, size_t n) {
    char owner[256], user[256] = "", *cn, *slash;
    int ok;
    if (!saml) {
        ok = known_location(env, loc);
        if (ok) snprintf(location, sizeof location, "%s", loc);
        printf("[client core] switch to location %s: %s\n", loc, ok ? "done" : "unknown location");
        snprintf(xml, n, "<R><NFLResponse SwitchLocation=\"%s\"/></R>", ok ? "true" : "false");
    } else if (!strcmp(saml, "Error") || !strcmp(saml, "ERR_CANCEL")) {
        printf("[client core] no sign-in (%s); the ID stays locked until another try\n", saml);
        snprintf(xml, n, "<R><NFLResponse IDUnlocked=\"false\" LoginCancel=\"true\"/></R>");
    } else {
        setting(env, "notes.idp.user", owner, sizeof owner);
        cn = strchr(owner, '=') ? strchr(owner, '=') + 1 : owner;
        if ((slash = strchr(cn, '/'))) *slash = 0;
        ok = verify_token(env, saml, user, sizeof user) && !strcmp(user, cn);
        if (ok && known_location(env, loc)) snprintf(location, sizeof location, "%s", loc);
        printf("[client core] SAML token %s (user %s, location %s): %s\n", ok ? "accepted, ID unlocked" : "refused", user, location, saml);
        snprintf(xml, n, "<R><NFLResponse IDUnlocked=\"%s\" LoginCancel=\"false\" RoamedHere=\"false\"/></R>", ok ? "true" : "false");
    }
    fflush(stdout);
}

/* a request to the UI, answered through replyDataToNotes unless refData starts with NOREPLY */
static void ask_ui(JNIEnv *env, jclass cls, const char *ref, const char *xml) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getNFLDataFromJavaUISync", "(I[B[B)I");
    (*env)->CallStaticIntMethod(env, cls, m, NFL_EVENT, bytes(env, ref), bytes(env, xml));
    failed(env);
}

JNIEXPORT jlong JNICALL Java_com_ibm_notes_java_init_NotesInitTerm_NotesInit(JNIEnv *env, jclass cls, jlong shell, jstring path,
        jbyteArray commandLine, jboolean federated, jobjectArray out) {
    char dir[1024], xml[8192];
    text(env, path, dir, sizeof dir);
    started = 1;
    printf("[client core] started in %s%s\n", dir, federated ? ", federated login on" : "");
    fflush(stdout);
    if (federated) {
        idp_info(env, xml, sizeof xml);
        answer(env, out, xml);
        if (shell) ask_ui(env, cls, "NFL-1", xml);
    }
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ibm_notes_java_init_NotesInitTerm_NotesTerm(JNIEnv *env, jclass cls) {
    started = 0;
    printf("[client core] stopped\n");
    fflush(stdout);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ibm_notes_java_init_NotesInitTerm_GetIdPInfo(JNIEnv *env, jclass cls, jobjectArray out) {
    char xml[8192];
    if (!started) return 1;
    idp_info(env, xml, sizeof xml);
    answer(env, out, xml);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ibm_notes_java_init_NotesInitTerm_SendSAMLAndLocation(JNIEnv *env, jclass cls, jstring saml,
        jstring loc, jobjectArray out) {
    char token[4096], where[256], xml[512];
    if (!started) return 1;
    text(env, saml, token, sizeof token);
    text(env, loc, where, sizeof where);
    unlock(env, saml ? token : NULL, where, xml, sizeof xml);
    answer(env, out, xml);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ibm_notes_java_init_NotesInitTerm_replyDataToNotes(JNIEnv *env, jclass cls, jbyteArray refData,
        jbyteArray reply) {
    char request[4096] = "", token[4096], where[256], xml[512];
    jsize len;
    if (!reply) {
        printf("[client core] the UI gave no answer\n");
        fflush(stdout);
        return 0;
    }
    len = (*env)->GetArrayLength(env, reply);
    if (len >= (jsize) sizeof request) len = sizeof request - 1;
    (*env)->GetByteArrayRegion(env, reply, 0, len, (jbyte *) request);
    request[len] = 0;
    attr(request, "SamlToken", token, sizeof token);
    attr(request, "Location", where, sizeof where);
    unlock(env, token[0] ? token : NULL, where, xml, sizeof xml);
    ask_ui(env, cls, "NOREPLY", xml);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_ibm_notes_java_init_NotesInitTerm_checkServerCertTrust(JNIEnv *env, jclass cls, jstring server,
        jobjectArray out) {
    char chain[16384], certs[65536], *comma, *found;
    size_t len;
    int trusted = 0;
    text(env, server, chain, sizeof chain);
    if ((comma = strchr(chain, ','))) *comma = 0;
    len = strlen(chain);
    trusted_certs(env, certs, sizeof certs);
    for (found = certs; len && (found = strstr(found, chain)); found += len)
        if ((found == certs || found[-1] == '\n') && (found[len] == '\n' || found[len] == '\r')) trusted = 1;
    answer(env, out, trusted ? "<R><NFLResponse SSLCertTrusted=\"true\"/></R>" : "<R><NFLResponse SSLCertTrusted=\"false\"/></R>");
    return 0;
}

/* action 0: the client's file to the server's folder; any other: back from there */
JNIEXPORT jint JNICALL Java_com_ibm_notes_java_init_NotesInitTerm_replicateForRoaming(JNIEnv *env, jclass cls, jstring notesPath,
        jstring server, jstring file, jint action) {
    char dir[1024], srv[1024], name[1024], local[3072], remote[3072], buf[8192];
    FILE *in, *out;
    size_t n;
    text(env, notesPath, dir, sizeof dir);
    text(env, server, srv, sizeof srv);
    text(env, file, name, sizeof name);
    snprintf(local, sizeof local, "%s/%s", dir, name);
    snprintf(remote, sizeof remote, "%s/%s", srv, name);
    if (!(in = fopen(action == 0 ? local : remote, "rb"))) return 1;
    if (!(out = fopen(action == 0 ? remote : local, "wb"))) {
        fclose(in);
        return 2;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    fclose(in);
    return fclose(out) ? 3 : 0;
}
