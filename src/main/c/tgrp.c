/*
 * Native engine of TGRPDownloader. One engine per key and folder (parentPath/subPath) holds a
 * resource package: the list read from a resource host and the files downloaded from it.
 *
 * The host serves the list at <host>/res_list.json, a JSON array of
 *   {"path": "dir/a.png", "size": 123, "digest": "<md5 hex>", "quality": "hd", "labels": ["ui"]}
 * and each file at <host>/<path>. The last list read is kept as <folder>/.tgrp_res_list.json and
 * compared with the next one. A diff patch URL serves bsdiff patches at
 * <url>/<old md5>_<new md5>.patch; they are applied with bspatch (Debian package bsdiff).
 *
 * Indexes given to Java are positions in the current list; resources that the last init deleted
 * get -1, -2, ... Every call into Java runs on one dispatcher thread per engine, in order.
 */
#include <jni.h>
#include <curl/curl.h>
#include <cjson/cJSON.h>
#include <pthread.h>
#include <spawn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#include "md5.h"

#define LIST_NAME "res_list.json"
#define HELD_NAME ".tgrp_res_list.json"
#define MSG 256

/* Codes as TGRPInitListener and TGRPResInfoDownloadListener name them. */
enum { ERR_HOST = 1, ERR_LIST = 2, ERR_IO = 3, ERR_BUSY = 4, ERR_NET = 5, ERR_DIGEST = 6, ERR_PAUSED = 7, ERR_WIFI = 8 };
enum { EV_INIT, EV_RES, EV_BATCH, EV_GLOBAL };

extern char **environ;

/* ---- state ---- */
typedef struct {
    char *path, *digest, *quality, **labels;
    int nlabels;
    long long size;
    int state;              /* 0 idle, 1 queued, 2 downloading */
    long long seq;          /* queue order */
    long long now;          /* bytes of the running download */
    volatile int abort;
} res_t;

typedef struct batch {
    struct batch *next;
    int id, n, pending, code;
    int *idx;
    char *st;               /* per item: 0 pending, 1 done, 2 failed */
    char msg[MSG];
} batch_t;

typedef struct ev {
    struct ev *next;
    int kind, stage, a, code;
    long long now, max;
    char *msg;
    int *v[3], n[3];
} ev_t;

typedef struct eng {
    struct eng *next;
    char *key, *parent, *sub, *dir;
    jobject obj;            /* the wrapper that hears the callbacks */
    pthread_mutex_t mu;
    pthread_cond_t cv, evcv;
    int inited, initing, deleted;
    res_t *res, *old;
    int nres, nold;
    char **hosts, **patches;
    int nhosts, npatches;
    int running, busy, maxpar, retry, onlywifi;
    long long speed, seq;
    batch_t *batches;
    int next_batch;
    int *gdone, ngdone, *gfail, ngfail, gcode, gactive;   /* since the queue was last empty */
    long long gtotal, gnow;
    char gmsg[MSG];
    ev_t *evh, *evt;
} eng_t;

typedef struct { char *p; size_t n; } buf_t;
typedef struct { eng_t *e; int i; long long last; } prog_t;
typedef int (*pred_t)(eng_t *, int, const char *);

#define LOCKED(e, stmt) do { pthread_mutex_lock(&(e)->mu); stmt; pthread_mutex_unlock(&(e)->mu); } while (0)

static JavaVM *jvm;
static pthread_mutex_t reg_mu = PTHREAD_MUTEX_INITIALIZER;
static eng_t *reg;
static jmethodID m_init, m_res, m_batch, m_global, m_setres;
static jfieldID f_map, f_ctx;

/* ---- helpers ---- */
static char *cat3(const char *a, const char *b, const char *c) {
    size_t n = strlen(a) + strlen(b) + strlen(c) + 1;
    char *s = malloc(n);
    snprintf(s, n, "%s%s%s", a, b, c);
    return s;
}

static char *join(const char *base, const char *path) {
    size_t n = strlen(base);
    return cat3(base, n && base[n - 1] == '/' ? "" : "/", path);
}

static void iadd(int **a, int *n, int v) {
    *a = realloc(*a, (*n + 1) * sizeof(int));
    (*a)[(*n)++] = v;
}

static long long fsize(const char *p) {
    struct stat st;
    return stat(p, &st) == 0 && S_ISREG(st.st_mode) ? (long long)st.st_size : -1;
}

static void mkdirs(const char *path) {
    char *p = strdup(path), *s;
    for (s = p + 1; *s; s++)
        if (*s == '/') { *s = 0; mkdir(p, 0755); *s = '/'; }
    free(p);
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void free_strs(char **v, int n) {
    int i;
    for (i = 0; i < n; i++) free(v[i]);
    free(v);
}

static void free_res(res_t *r, int n) {
    int i;
    for (i = 0; i < n; i++) {
        free(r[i].path); free(r[i].digest); free(r[i].quality);
        free_strs(r[i].labels, r[i].nlabels);
    }
    free(r);
}

static char *local_of(eng_t *e, const char *path) { return join(e->dir, path); }

static int downloaded(eng_t *e, int i) {
    char *p = local_of(e, e->res[i].path);
    int ok = fsize(p) >= 0;
    free(p);
    return ok;
}

static int find_path(eng_t *e, const char *path) {
    int i;
    for (i = 0; i < e->nres; i++)
        if (!strcmp(e->res[i].path, path)) return i;
    return -1;
}

static const char *str_item(cJSON *o, const char *name) {
    cJSON *v = cJSON_GetObjectItemCaseSensitive(o, name);
    return cJSON_IsString(v) ? v->valuestring : "";
}

static int parse_list(const char *text, res_t **out, int *count) {
    cJSON *root = cJSON_Parse(text), *it, *l;
    int n = 0;
    if (!cJSON_IsArray(root)) { cJSON_Delete(root); return -1; }
    res_t *r = calloc(cJSON_GetArraySize(root) + 1, sizeof(res_t));
    cJSON_ArrayForEach(it, root) {
        cJSON *size = cJSON_GetObjectItemCaseSensitive(it, "size");
        if (!*str_item(it, "path") || !cJSON_IsNumber(size)) { free_res(r, n); cJSON_Delete(root); return -1; }
        res_t *x = &r[n++];
        x->path = strdup(str_item(it, "path"));
        x->digest = strdup(str_item(it, "digest"));
        x->quality = strdup(str_item(it, "quality"));
        x->size = (long long)size->valuedouble;
        cJSON *labels = cJSON_GetObjectItemCaseSensitive(it, "labels");
        x->labels = calloc(cJSON_GetArraySize(labels) + 1, sizeof(char *));
        cJSON_ArrayForEach(l, labels)
            if (cJSON_IsString(l)) x->labels[x->nlabels++] = strdup(l->valuestring);
    }
    cJSON_Delete(root);
    *out = r;
    *count = n;
    return 0;
}

static char *read_file(const char *path) {
    long long n = fsize(path);
    FILE *f = n >= 0 ? fopen(path, "rb") : NULL;
    if (!f) return NULL;
    char *s = malloc(n + 1);
    s[fread(s, 1, n, f)] = 0;
    fclose(f);
    return s;
}

/* ---- events, delivered to Java by the dispatcher ---- */
static void push(eng_t *e, int kind, int stage, int a, int code, long long now, long long max,
                 const char *msg, const int *v0, int n0, const int *v1, int n1, const int *v2, int n2) {
    ev_t *v = calloc(1, sizeof(ev_t));
    const int *src[3] = {v0, v1, v2};
    int cnt[3] = {n0, n1, n2}, k;
    v->kind = kind; v->stage = stage; v->a = a; v->code = code; v->now = now; v->max = max;
    v->msg = strdup(msg ? msg : "");
    for (k = 0; k < 3; k++) {
        v->n[k] = cnt[k];
        v->v[k] = malloc(cnt[k] * sizeof(int) + 1);
        if (cnt[k]) memcpy(v->v[k], src[k], cnt[k] * sizeof(int));
    }
    if (e->evt) e->evt->next = v; else e->evh = v;
    e->evt = v;
    pthread_cond_signal(&e->evcv);
}

static void free_ev(ev_t *v) {
    free(v->msg); free(v->v[0]); free(v->v[1]); free(v->v[2]); free(v);
}

static jintArray iarr(JNIEnv *env, const int *v, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    if (n) (*env)->SetIntArrayRegion(env, a, 0, n, v);
    return a;
}

/* TGRPDownloader registers a batch listener only after the download call has returned the id. */
static void wait_registered(JNIEnv *env, jobject o, int id) {
    jobject map = (*env)->GetObjectField(env, o, f_map);
    jclass ic = (*env)->FindClass(env, "java/lang/Integer");
    jobject key = (*env)->CallStaticObjectMethod(env, ic,
            (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;"), id);
    jmethodID has = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, map), "containsKey", "(Ljava/lang/Object;)Z");
    int t;
    for (t = 0; t < 2000 && !(*env)->CallBooleanMethod(env, map, has, key); t++) usleep(1000);
}

static void deliver(JNIEnv *env, jobject o, ev_t *v) {
    (*env)->PushLocalFrame(env, 16);
    jstring msg = (*env)->NewStringUTF(env, v->msg);
    jintArray a0 = iarr(env, v->v[0], v->n[0]), a1 = iarr(env, v->v[1], v->n[1]), a2 = iarr(env, v->v[2], v->n[2]);
    switch (v->kind) {
    case EV_INIT:
        (*env)->CallVoidMethod(env, o, m_init, v->stage, v->code, msg, a0, a1, a2);
        break;
    case EV_RES:
        (*env)->CallVoidMethod(env, o, m_res, v->stage, v->a, v->code, msg, (jlong)v->now, (jlong)v->max);
        break;
    case EV_BATCH:
        if (v->stage == 6) wait_registered(env, o, v->a);
        (*env)->CallVoidMethod(env, o, m_batch, v->stage, v->a, (jlong)v->now, (jlong)v->max, msg, a0, a1);
        break;
    default:
        (*env)->CallVoidMethod(env, o, m_global, v->stage, (jlong)v->now, (jlong)v->max, msg, a0, a1);
    }
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
    (*env)->PopLocalFrame(env, NULL);
}

static void *dispatch(void *arg) {
    eng_t *e = arg;
    JNIEnv *env;
    ev_t *v;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    pthread_mutex_lock(&e->mu);
    for (;;) {
        while (!e->evh && !e->deleted) pthread_cond_wait(&e->evcv, &e->mu);
        if (e->deleted) break;
        v = e->evh;
        e->evh = v->next;
        if (!e->evh) e->evt = NULL;
        jobject o = (*env)->NewLocalRef(env, e->obj);
        pthread_mutex_unlock(&e->mu);
        if (o) deliver(env, o, v);
        (*env)->DeleteLocalRef(env, o);
        free_ev(v);
        pthread_mutex_lock(&e->mu);
    }
    while ((v = e->evh)) { e->evh = v->next; free_ev(v); }
    e->evt = NULL;
    pthread_mutex_unlock(&e->mu);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* ---- queue bookkeeping, all with e->mu held ---- */
static void batch_progress(eng_t *e, batch_t *b) {
    long long now = 0, max = 0;
    int k;
    for (k = 0; k < b->n; k++) {
        res_t *r = &e->res[b->idx[k]];
        max += r->size;
        now += b->st[k] == 1 ? r->size : b->st[k] == 0 ? r->now : 0;
    }
    push(e, EV_BATCH, 7, b->id, 0, now, max, NULL, NULL, 0, NULL, 0, NULL, 0);
}

static void global_progress(eng_t *e) {
    long long now = e->gnow;
    int i;
    for (i = 0; i < e->nres; i++)
        if (e->res[i].state == 2) now += e->res[i].now;
    push(e, EV_GLOBAL, 10, 0, 0, now, e->gtotal, NULL, NULL, 0, NULL, 0, NULL, 0);
}

/* Stage 8 carries the batch's error code where the other stages carry progressNow. */
static void end_batch(eng_t *e, batch_t *b) {
    int *done = NULL, nd = 0, *fail = NULL, nf = 0, k;
    for (k = 0; k < b->n; k++) {
        if (b->st[k] == 1) iadd(&done, &nd, b->idx[k]);
        else iadd(&fail, &nf, b->idx[k]);
    }
    push(e, EV_BATCH, 8, b->id, 0, b->code, 0, b->msg, done, nd, fail, nf, NULL, 0);
    free(done); free(fail); free(b->idx); free(b->st); free(b);
}

static int queued(eng_t *e) {
    int i, n = 0;
    for (i = 0; i < e->nres; i++) n += e->res[i].state == 1;
    return n;
}

static int all_downloaded(eng_t *e) {
    int i;
    for (i = 0; i < e->nres; i++)
        if (!downloaded(e, i)) return 0;
    return 1;
}

static void check_idle(eng_t *e) {
    if (e->running || !e->gactive || queued(e)) return;
    push(e, EV_GLOBAL, 11, 0, 0, e->gcode, 0, e->gmsg, e->gdone, e->ngdone, e->gfail, e->ngfail, NULL, 0);
    free(e->gdone); free(e->gfail);
    e->gdone = e->gfail = NULL;
    e->ngdone = e->ngfail = e->gcode = e->gactive = 0;
    e->gtotal = e->gnow = 0;
    e->gmsg[0] = 0;
    if (all_downloaded(e)) push(e, EV_GLOBAL, 12, 0, 0, 0, 0, NULL, NULL, 0, NULL, 0, NULL, 0);
}

static void finish_res(eng_t *e, int i, int code, const char *msg) {
    res_t *r = &e->res[i];
    batch_t **pb = &e->batches;
    if (!code) {
        push(e, EV_RES, 3, i, 0, r->size, r->size, NULL, NULL, 0, NULL, 0, NULL, 0);
        iadd(&e->gdone, &e->ngdone, i);
        e->gnow += r->size;
    } else {
        push(e, EV_RES, code == ERR_PAUSED ? 2 : 4, i, code, 0, r->size, msg, NULL, 0, NULL, 0, NULL, 0);
        iadd(&e->gfail, &e->ngfail, i);
        e->gcode = code;
        snprintf(e->gmsg, MSG, "%s", msg);
    }
    r->now = 0;
    while (*pb) {
        batch_t *b = *pb;
        int k, hit = 0;
        for (k = 0; k < b->n; k++)
            if (b->idx[k] == i && b->st[k] == 0) { b->st[k] = code ? 2 : 1; b->pending--; hit = 1; }
        if (hit && code) { b->code = code; snprintf(b->msg, MSG, "%s", msg); }
        if (hit) batch_progress(e, b);
        if (hit && !b->pending) { *pb = b->next; end_batch(e, b); }
        else pb = &b->next;
    }
    if (!code) global_progress(e);
}

/* A queued resource leaves the queue now; a running one stops and is finished by its worker. */
static void pause_res(eng_t *e, int i) {
    if (e->res[i].state == 1) { e->res[i].state = 0; finish_res(e, i, ERR_PAUSED, "paused"); }
    else if (e->res[i].state == 2) e->res[i].abort = 1;
}

static void pause_all(eng_t *e) {
    int i;
    for (i = 0; i < e->nres; i++) pause_res(e, i);
    check_idle(e);
}

static void pause_batch(eng_t *e, int id) {
    batch_t **pb = &e->batches, *b, *o;
    int k;
    while (*pb && (*pb)->id != id) pb = &(*pb)->next;
    if (!(b = *pb)) return;
    *pb = b->next;
    b->code = ERR_PAUSED;
    snprintf(b->msg, MSG, "paused");
    for (k = 0; k < b->n; k++) {
        int i = b->idx[k], shared = 0, j;
        if (b->st[k]) continue;
        b->st[k] = 2;
        for (o = e->batches; o; o = o->next)
            for (j = 0; j < o->n; j++) shared |= o->idx[j] == i && o->st[j] == 0;
        if (!shared) pause_res(e, i);
    }
    end_batch(e, b);
    check_idle(e);
}

/* ---- downloading ---- */
static size_t buf_write(char *d, size_t s, size_t n, void *p) {
    buf_t *b = p;
    b->p = realloc(b->p, b->n + s * n + 1);
    memcpy(b->p + b->n, d, s * n);
    b->n += s * n;
    b->p[b->n] = 0;
    return s * n;
}

/* Progress of resource i, reported at most every 100 ms. */
static void report(prog_t *g, long long dn) {
    eng_t *e = g->e;
    res_t *r = &e->res[g->i];
    batch_t *b;
    long long t = now_ms();
    int k;
    if (t - g->last < 100 && dn < r->size) return;
    g->last = t;
    pthread_mutex_lock(&e->mu);
    r->now = dn;
    push(e, EV_RES, 5, g->i, 0, dn, r->size, NULL, NULL, 0, NULL, 0, NULL, 0);
    for (b = dn < r->size ? e->batches : NULL; b; b = b->next)   /* finish_res reports the end */
        for (k = 0; k < b->n; k++)
            if (b->idx[k] == g->i && b->st[k] == 0) { batch_progress(e, b); break; }
    if (dn < r->size) global_progress(e);
    pthread_mutex_unlock(&e->mu);
}

/* Writes a download to its file, throttled to rate bytes per second (libcurl 7.88's own limit
 * lets loopback transfers through unthrottled). */
typedef struct { FILE *f; long long rate, got, t0; prog_t *pg; } wr_t;

static size_t file_write(char *d, size_t s, size_t n, void *p) {
    wr_t *w = p;
    size_t k = fwrite(d, 1, s * n, w->f);
    long long ahead;
    w->got += k;
    if (w->pg) report(w->pg, w->got);
    while (w->rate > 0 && !(w->pg && w->pg->e->res[w->pg->i].abort)
           && (ahead = w->got * 1000 / w->rate - (now_ms() - w->t0)) > 0)
        usleep((ahead < 50 ? ahead : 50) * 1000);
    return k;
}

static int on_abort(void *p, curl_off_t dt, curl_off_t dn, curl_off_t ut, curl_off_t un) {
    prog_t *g = p;
    return g->e->res[g->i].abort;
}

static int http_get(eng_t *e, const char *url, FILE *f, buf_t *b, prog_t *pg, char *msg) {
    CURL *c = curl_easy_init();
    CURLcode rc;
    long status = 0;
    curl_easy_setopt(c, CURLOPT_URL, url);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, 10L);
    curl_easy_setopt(c, CURLOPT_LOW_SPEED_LIMIT, 1L);
    curl_easy_setopt(c, CURLOPT_LOW_SPEED_TIME, 30L);
    long long rate;
    LOCKED(e, rate = e->speed > 0 ? e->speed / e->maxpar + 1 : 0);
    wr_t w = {f, rate, 0, now_ms(), pg};
    if (f) { curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, file_write); curl_easy_setopt(c, CURLOPT_WRITEDATA, &w); }
    else { curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, buf_write); curl_easy_setopt(c, CURLOPT_WRITEDATA, b); }
    if (pg) {
        curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
        curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, on_abort);
        curl_easy_setopt(c, CURLOPT_XFERINFODATA, pg);
    }
    rc = curl_easy_perform(c);
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &status);
    curl_easy_cleanup(c);
    if (rc == CURLE_ABORTED_BY_CALLBACK) { snprintf(msg, MSG, "paused"); return ERR_PAUSED; }
    if (rc == CURLE_HTTP_RETURNED_ERROR) snprintf(msg, MSG, "%s: HTTP %ld", url, status);
    else if (rc) snprintf(msg, MSG, "%s: %s", url, curl_easy_strerror(rc));
    return rc ? ERR_NET : 0;
}

static int get_file(eng_t *e, const char *url, const char *to, prog_t *pg, char *msg) {
    FILE *f = fopen(to, "wb");
    int code;
    if (!f) { snprintf(msg, MSG, "cannot write %s", to); return ERR_IO; }
    code = http_get(e, url, f, NULL, pg, msg);
    if (fclose(f) && !code) { snprintf(msg, MSG, "cannot write %s", to); code = ERR_IO; }
    return code;
}

static int check_file(res_t *r, const char *file, char *msg) {
    char md5[33];
    if (fsize(file) != r->size || (*r->digest && (md5_file(file, md5) || strcasecmp(md5, r->digest)))) {
        snprintf(msg, MSG, "%s does not match its size or digest", r->path);
        return ERR_DIGEST;
    }
    return 0;
}

static int bspatch(const char *old, const char *out, const char *patch) {
    char *argv[] = {"bspatch", (char *)old, (char *)out, (char *)patch, NULL};
    pid_t pid;
    int st;
    if (posix_spawnp(&pid, "bspatch", NULL, NULL, argv, environ) || waitpid(pid, &st, 0) < 0) return -1;
    return WIFEXITED(st) && WEXITSTATUS(st) == 0 ? 0 : -1;
}

/* Makes the new file from the one the last init set aside (<file>.old) and a patch. */
static int patch_res(eng_t *e, res_t *r, const char *lp, const char *old, const char *tmp, char *msg) {
    char od[33], name[80];
    char *pf = cat3(lp, ".patch", "");
    int k, code = ERR_NET;
    if (md5_file(old, od)) { free(pf); return code; }
    snprintf(name, sizeof name, "%s_%.40s.patch", od, r->digest);
    for (k = 0; k < e->npatches && code && code != ERR_PAUSED; k++) {
        char *url = join(e->patches[k], name);
        code = get_file(e, url, pf, NULL, msg);
        if (!code && bspatch(old, tmp, pf)) { snprintf(msg, MSG, "bspatch failed for %s", r->path); code = ERR_IO; }
        if (!code) code = check_file(r, tmp, msg);
        free(url);
    }
    unlink(pf);
    free(pf);
    return code;
}

static int on_wifi(JNIEnv *env, eng_t *e) {
    int wifi = 0;
    (*env)->PushLocalFrame(env, 16);
    pthread_mutex_lock(&e->mu);
    jobject o = (*env)->NewLocalRef(env, e->obj);
    pthread_mutex_unlock(&e->mu);
    jobject ctx = o ? (*env)->GetObjectField(env, o, f_ctx) : NULL, cm = NULL, ni = NULL;
    if (ctx) cm = (*env)->CallObjectMethod(env, ctx, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx),
            "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;"), (*env)->NewStringUTF(env, "connectivity"));
    if (cm && !(*env)->ExceptionCheck(env)) ni = (*env)->CallObjectMethod(env, cm, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, cm), "getActiveNetworkInfo", "()Landroid/net/NetworkInfo;"));
    if (ni && !(*env)->ExceptionCheck(env))   /* ConnectivityManager.TYPE_WIFI */
        wifi = (*env)->CallIntMethod(env, ni, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ni), "getType", "()I")) == 1;
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); wifi = 0; }
    (*env)->PopLocalFrame(env, NULL);
    return wifi;
}

static int fetch(eng_t *e, JNIEnv *env, int i, char *msg) {
    res_t *r = &e->res[i];
    prog_t pg = {e, i, 0};
    int code = ERR_NET, t, h, wifi_only, retry;
    LOCKED(e, wifi_only = e->onlywifi; retry = e->retry);
    if (wifi_only && !on_wifi(env, e)) { snprintf(msg, MSG, "downloads wait for wifi"); return ERR_WIFI; }
    char *lp = local_of(e, r->path), *tmp = cat3(lp, ".tmp", ""), *old = cat3(lp, ".old", "");
    mkdirs(lp);
    if (e->npatches && fsize(old) >= 0) code = patch_res(e, r, lp, old, tmp, msg);
    for (t = 0; code && code != ERR_PAUSED && t <= retry; t++)
        for (h = 0; code && code != ERR_PAUSED && h < e->nhosts; h++) {
            char *url = join(e->hosts[h], r->path);
            code = get_file(e, url, tmp, &pg, msg);
            if (!code) code = check_file(r, tmp, msg);
            free(url);
        }
    if (!code && rename(tmp, lp)) { snprintf(msg, MSG, "cannot write %s", lp); code = ERR_IO; }
    if (!code) unlink(old);
    else unlink(tmp);
    free(lp); free(tmp); free(old);
    return code;
}

static void *worker(void *arg) {
    eng_t *e = arg;
    JNIEnv *env;
    char msg[MSG];
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    pthread_mutex_lock(&e->mu);
    for (;;) {
        int i, next = -1, code;
        for (i = 0; i < e->nres; i++)
            if (e->res[i].state == 1 && (next < 0 || e->res[i].seq < e->res[next].seq)) next = i;
        if (next < 0 || e->running > e->maxpar) break;
        res_t *r = &e->res[next];
        r->state = 2; r->now = 0; r->abort = 0;
        e->busy++;
        push(e, EV_RES, 1, next, 0, 0, r->size, NULL, NULL, 0, NULL, 0, NULL, 0);
        pthread_mutex_unlock(&e->mu);
        msg[0] = 0;
        code = fetch(e, env, next, msg);
        pthread_mutex_lock(&e->mu);
        r->state = 0;
        e->busy--;
        finish_res(e, next, code, msg);
    }
    e->running--;
    check_idle(e);
    pthread_cond_broadcast(&e->cv);
    pthread_mutex_unlock(&e->mu);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void spawn(void *(*fn)(void *), void *arg) {
    pthread_t t;
    pthread_create(&t, NULL, fn, arg);
    pthread_detach(t);
}

static void pump(eng_t *e) {
    while (e->running < e->maxpar && e->running - e->busy < queued(e)) {
        e->running++;
        spawn(worker, e);
    }
}

static int start_batch(eng_t *e, const int *idx, int n, int overwrite) {
    int *added = NULL, na = 0, k, id;
    if (!e->inited || !n) return -1;
    batch_t *b = calloc(1, sizeof(batch_t));
    b->id = id = e->next_batch++;
    b->n = n;
    b->idx = malloc(n * sizeof(int));
    memcpy(b->idx, idx, n * sizeof(int));
    b->st = calloc(n, 1);
    for (k = 0; k < n; k++) {
        res_t *r = &e->res[idx[k]];
        if (r->state) { r->abort = 0; b->pending++; continue; }
        if (!overwrite && downloaded(e, idx[k])) { b->st[k] = 1; continue; }
        r->state = 1;
        r->seq = e->seq++;
        b->pending++;
        iadd(&added, &na, idx[k]);
        e->gtotal += r->size;
        e->gactive = 1;
    }
    push(e, EV_BATCH, 6, b->id, 0, 0, 0, NULL, idx, n, NULL, 0, NULL, 0);
    if (na) push(e, EV_GLOBAL, 9, 0, 0, 0, e->gtotal, NULL, added, na, NULL, 0, NULL, 0);
    free(added);
    if (b->pending) { b->next = e->batches; e->batches = b; }
    else end_batch(e, b);
    pump(e);
    return id;
}

/* ---- init ---- */
typedef struct { eng_t *e; char **hosts, **patches; int nhosts, npatches; } init_arg_t;

static int find_in(res_t *r, int n, const char *path) {
    int i;
    for (i = 0; i < n; i++)
        if (!strcmp(r[i].path, path)) return i;
    return -1;
}

static void *init_run(void *arg) {
    init_arg_t *a = arg;
    eng_t *e = a->e;
    buf_t b = {NULL, 0};
    char msg[MSG] = "no resource host answered";
    int code = ERR_HOST, hi, i, nn = 0, no = 0, *add = NULL, na = 0, *del = NULL, nd = 0, *mod = NULL, nm = 0;
    res_t *nr = NULL, *old = NULL;
    char *held = join(e->dir, HELD_NAME), *text;
    for (hi = 0; hi < a->nhosts; hi++) {
        char *url = join(a->hosts[hi], LIST_NAME);
        b.n = 0;
        code = http_get(e, url, NULL, &b, NULL, msg) ? ERR_HOST : 0;
        free(url);
        if (!code) break;
    }
    if (!code && (!b.p || parse_list(b.p, &nr, &nn))) {
        code = ERR_LIST;
        snprintf(msg, MSG, "the resource list of %s is not valid", a->hosts[hi]);
    }
    if (!code && (text = read_file(held))) {
        if (parse_list(text, &old, &no)) no = 0;
        free(text);
    }
    pthread_mutex_lock(&e->mu);
    while (!code && !e->deleted) {   /* the list changes only with no download running */
        pause_all(e);
        if (!e->running) break;
        pthread_cond_wait(&e->cv, &e->mu);
    }
    if (!code && !e->deleted) {
        FILE *f;
        mkdirs(held);
        if (!(f = fopen(held, "wb")) || fwrite(b.p, 1, b.n, f) != b.n || fclose(f)) {
            code = ERR_IO;
            snprintf(msg, MSG, "cannot write %s", held);
        }
    }
    if (!code && !e->deleted) {
        char *used = calloc(no + 1, 1);
        for (i = 0; i < nn; i++) {
            int k = find_in(old, no, nr[i].path);
            if (k < 0) { iadd(&add, &na, i); continue; }
            used[k] = 1;
            if (nr[i].size == old[k].size && !strcasecmp(nr[i].digest, old[k].digest)) continue;
            iadd(&mod, &nm, i);
            char *lp = local_of(e, nr[i].path), *keep = cat3(lp, ".old", "");
            if (a->npatches) rename(lp, keep);
            else unlink(lp);
            free(lp); free(keep);
        }
        free_res(e->old, e->nold);
        e->old = calloc(no + 1, sizeof(res_t));
        e->nold = 0;
        for (i = 0; i < no; i++) {
            if (used[i]) continue;
            char *lp = local_of(e, old[i].path), *keep = cat3(lp, ".old", "");
            unlink(lp); unlink(keep);
            free(lp); free(keep);
            e->old[e->nold++] = old[i];
            memset(&old[i], 0, sizeof(res_t));
            iadd(&del, &nd, -e->nold);
        }
        free(used);
        free_res(e->res, e->nres);
        e->res = nr; e->nres = nn; nr = NULL; nn = 0;
        /* the host that answered first, then the others in their order */
        free_strs(e->hosts, e->nhosts);
        e->hosts = calloc(a->nhosts, sizeof(char *));
        e->hosts[0] = a->hosts[hi];
        for (i = 0, e->nhosts = 1; i < a->nhosts; i++)
            if (i != hi) e->hosts[e->nhosts++] = a->hosts[i];
        free(a->hosts); a->hosts = NULL;
        free_strs(e->patches, e->npatches);
        e->patches = a->patches; e->npatches = a->npatches; a->patches = NULL;
        e->inited = 1;
        push(e, EV_INIT, -1, 0, 0, 0, 0, NULL, add, na, del, nd, mod, nm);
    } else if (!e->deleted) {
        push(e, EV_INIT, -2, 0, code, 0, 0, msg, NULL, 0, NULL, 0, NULL, 0);
    }
    e->initing = 0;
    pthread_mutex_unlock(&e->mu);
    free_res(nr, nn); free_res(old, no);
    if (a->hosts) free_strs(a->hosts, a->nhosts);
    if (a->patches) free_strs(a->patches, a->npatches);
    free(add); free(del); free(mod); free(b.p); free(held); free(a);
    return NULL;
}

/* ---- JNI ---- */
#define JF(ret, name) JNIEXPORT ret JNICALL Java_com_bytedance_ttgame_tgrpdownloader_TGRPDownloader_##name
#define E ((eng_t *)(intptr_t)h)

static char *jstr(JNIEnv *env, jstring s) {
    if (!s) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Adds the non-empty strings of a to v. */
static char **jstrs(JNIEnv *env, char **v, int *n, jobjectArray a) {
    int i, len = a ? (*env)->GetArrayLength(env, a) : 0;
    v = realloc(v, (*n + len + 1) * sizeof(char *));
    for (i = 0; i < len; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        char *c = jstr(env, s);
        if (*c) v[(*n)++] = c; else free(c);
        (*env)->DeleteLocalRef(env, s);
    }
    return v;
}

static eng_t *find_eng(const char *k, const char *p, const char *s, int unlink_it) {
    eng_t **pe = &reg, *e;
    while ((e = *pe) && (strcmp(e->key, k) || strcmp(e->parent, p) || strcmp(e->sub, s))) pe = &e->next;
    if (e && unlink_it) *pe = e->next;
    return e;
}

JF(jlong, getNativeTGRPDownloader)(JNIEnv *env, jobject o, jstring jk, jstring jp, jstring js) {
    char *k = jstr(env, jk), *p = jstr(env, jp), *s = jstr(env, js);
    eng_t *e;
    pthread_mutex_lock(&reg_mu);
    if (!jvm) {
        jclass c = (*env)->GetObjectClass(env, o);
        (*env)->GetJavaVM(env, &jvm);
        curl_global_init(CURL_GLOBAL_DEFAULT);
        m_init = (*env)->GetMethodID(env, c, "notifyInitFromNative", "(IILjava/lang/String;[I[I[I)V");
        m_res = (*env)->GetMethodID(env, c, "notifyResDownloadFromNative", "(IIILjava/lang/String;JJ)V");
        m_batch = (*env)->GetMethodID(env, c, "notifyBatchDownloadFromNative", "(IIJJLjava/lang/String;[I[I)V");
        m_global = (*env)->GetMethodID(env, c, "notifyGlobalDownloadFromNative", "(IJJLjava/lang/String;[I[I)V");
        m_setres = (*env)->GetMethodID(env, c, "setResInfo", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
        f_map = (*env)->GetFieldID(env, c, "mBatchDownloadListenerMap", "Ljava/util/Map;");
        f_ctx = (*env)->GetFieldID(env, c, "mContext", "Landroid/content/Context;");
    }
    if ((e = find_eng(k, p, s, 0))) {   /* the newest wrapper of a package hears its callbacks */
        free(k); free(p); free(s);
        pthread_mutex_lock(&e->mu);
        (*env)->DeleteGlobalRef(env, e->obj);
        e->obj = (*env)->NewGlobalRef(env, o);
        pthread_mutex_unlock(&e->mu);
    } else {
        e = calloc(1, sizeof(eng_t));
        e->key = k; e->parent = p; e->sub = s;
        e->dir = *s ? join(p, s) : strdup(p);
        e->obj = (*env)->NewGlobalRef(env, o);
        e->maxpar = 3;
        e->retry = 2;
        pthread_mutex_init(&e->mu, NULL);
        pthread_cond_init(&e->cv, NULL);
        pthread_cond_init(&e->evcv, NULL);
        spawn(dispatch, e);
        e->next = reg;
        reg = e;
    }
    pthread_mutex_unlock(&reg_mu);
    return (jlong)(intptr_t)e;
}

/* Stops the engine's work. Its memory is kept: wrappers may still hold the handle. */
JF(void, nativeDeleteNativeTGRPDownloader)(JNIEnv *env, jobject o, jstring jk, jstring jp, jstring js) {
    char *k = jstr(env, jk), *p = jstr(env, jp), *s = jstr(env, js);
    pthread_mutex_lock(&reg_mu);
    eng_t *e = find_eng(k, p, s, 1);
    pthread_mutex_unlock(&reg_mu);
    free(k); free(p); free(s);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    for (;;) {
        pause_all(e);
        if (!e->running) break;
        pthread_cond_wait(&e->cv, &e->mu);
    }
    e->deleted = 1;
    e->inited = 0;
    free_res(e->res, e->nres); free_res(e->old, e->nold);
    e->res = e->old = NULL;
    e->nres = e->nold = 0;
    while (e->batches) { batch_t *b = e->batches; e->batches = b->next; free(b->idx); free(b->st); free(b); }
    (*env)->DeleteGlobalRef(env, e->obj);
    e->obj = NULL;
    pthread_cond_broadcast(&e->evcv);
    pthread_mutex_unlock(&e->mu);
}

static void start_init(JNIEnv *env, eng_t *e, jstring host, jobjectArray backups, jobjectArray patches) {
    init_arg_t *a = calloc(1, sizeof(init_arg_t));
    char *first = jstr(env, host);
    a->e = e;
    a->hosts = malloc(sizeof(char *));
    if (*first) a->hosts[a->nhosts++] = first;
    else free(first);
    a->hosts = jstrs(env, a->hosts, &a->nhosts, backups);
    a->patches = jstrs(env, NULL, &a->npatches, patches);
    pthread_mutex_lock(&e->mu);
    int busy = e->initing || e->deleted;
    if (busy) push(e, EV_INIT, -2, 0, ERR_BUSY, 0, 0, "init is already running", NULL, 0, NULL, 0, NULL, 0);
    else e->initing = 1;
    pthread_mutex_unlock(&e->mu);
    if (!busy) { spawn(init_run, a); return; }
    free_strs(a->hosts, a->nhosts); free_strs(a->patches, a->npatches); free(a);
}

JF(void, nativeInit)(JNIEnv *env, jobject o, jlong h, jstring host) {
    start_init(env, E, host, NULL, NULL);
}

JF(void, nativeInitWithBackUpHost)(JNIEnv *env, jobject o, jlong h, jstring host, jobjectArray backups) {
    start_init(env, E, host, backups, NULL);
}

JF(void, nativeInitWithBackUpHostWithDiffPatchUrls)(JNIEnv *env, jobject o, jlong h, jstring host,
                                                   jobjectArray backups, jobjectArray patches) {
    start_init(env, E, host, backups, patches);
}

static void set_res_infos(JNIEnv *env, jobject o, res_t *r, int n, int sign) {
    int i;
    for (i = 0; i < n; i++) {
        (*env)->PushLocalFrame(env, 4);
        (*env)->CallVoidMethod(env, o, m_setres, (jlong)r[i].size, (*env)->NewStringUTF(env, r[i].path),
                               (*env)->NewStringUTF(env, r[i].digest), (*env)->NewStringUTF(env, r[i].quality),
                               sign < 0 ? -(i + 1) : i);
        (*env)->PopLocalFrame(env, NULL);
    }
}

JF(void, nativeGetResInfoList)(JNIEnv *env, jobject o, jlong h) {
    pthread_mutex_lock(&E->mu);
    set_res_infos(env, o, E->res, E->nres, 1);
    pthread_mutex_unlock(&E->mu);
}

JF(void, nativeGetOldDeleteResInfoList)(JNIEnv *env, jobject o, jlong h) {
    pthread_mutex_lock(&E->mu);
    set_res_infos(env, o, E->old, E->nold, -1);
    pthread_mutex_unlock(&E->mu);
}

static int with_path(JNIEnv *env, eng_t *e, jstring jp, int (*fn)(eng_t *, int)) {
    char *p = jstr(env, jp);
    pthread_mutex_lock(&e->mu);
    int i = find_path(e, p), r = i >= 0 && fn(e, i);
    pthread_mutex_unlock(&e->mu);
    free(p);
    return r;
}

static int is_correct(eng_t *e, int i) {
    char msg[MSG], *lp = local_of(e, e->res[i].path);
    int ok = !check_file(&e->res[i], lp, msg);
    free(lp);
    return ok;
}

static int delete_res(eng_t *e, int i) {
    char *lp = local_of(e, e->res[i].path);
    int ok = !e->res[i].state && !unlink(lp);
    free(lp);
    return ok;
}

JF(jboolean, nativeIsResFileDownloaded)(JNIEnv *env, jobject o, jlong h, jstring path) {
    return with_path(env, E, path, downloaded);
}

JF(jboolean, nativeIsResFileCorrect)(JNIEnv *env, jobject o, jlong h, jstring path) {
    return with_path(env, E, path, is_correct);
}

JF(jboolean, nativeDeleteRes)(JNIEnv *env, jobject o, jlong h, jstring path) {
    return with_path(env, E, path, delete_res);
}

static int p_all(eng_t *e, int i, const char *a) { return 1; }
static int p_done(eng_t *e, int i, const char *a) { return downloaded(e, i); }
static int p_not(eng_t *e, int i, const char *a) { return !downloaded(e, i); }
static int p_busy(eng_t *e, int i, const char *a) { return e->res[i].state != 0; }

static int p_label(eng_t *e, int i, const char *a) {
    int k;
    for (k = 0; k < e->res[i].nlabels; k++)
        if (!strcmp(e->res[i].labels[k], a)) return 1;
    return 0;
}

static int p_dir(eng_t *e, int i, const char *a) {
    size_t n = strlen(a);
    while (n && a[n - 1] == '/') n--;
    return !n || (!strncmp(e->res[i].path, a, n) && e->res[i].path[n] == '/');
}

static int collect(eng_t *e, pred_t p, const char *a, int **out) {
    int i, n = 0;
    *out = NULL;
    for (i = 0; i < e->nres; i++)
        if (p(e, i, a)) iadd(out, &n, i);
    return n;
}

static jintArray ret_idx(JNIEnv *env, eng_t *e, pred_t p, jstring ja) {
    char *a = jstr(env, ja);
    int *v, n;
    pthread_mutex_lock(&e->mu);
    n = collect(e, p, a, &v);
    pthread_mutex_unlock(&e->mu);
    jintArray r = iarr(env, v, n);
    free(v); free(a);
    return r;
}

static jint download(JNIEnv *env, eng_t *e, pred_t p, jstring ja, jboolean ow) {
    char *a = jstr(env, ja);
    int *v, n, id;
    pthread_mutex_lock(&e->mu);
    n = collect(e, p, a, &v);
    id = start_batch(e, v, n, ow);
    pthread_mutex_unlock(&e->mu);
    free(v); free(a);
    return id;
}

/* Indexes of the listed paths that the package holds. */
static int path_idx(JNIEnv *env, eng_t *e, jobjectArray paths, int **out) {
    int n = 0, m = 0, k;
    char **v = jstrs(env, NULL, &n, paths);
    *out = NULL;
    for (k = 0; k < n; k++) {
        int i = find_path(e, v[k]);
        if (i >= 0) iadd(out, &m, i);
    }
    free_strs(v, n);
    return m;
}

JF(jint, nativeDownloadAllRes)(JNIEnv *env, jobject o, jlong h, jboolean ow) {
    return download(env, E, p_all, NULL, ow);
}

JF(jint, nativeDownloadResList)(JNIEnv *env, jobject o, jlong h, jobjectArray paths, jboolean ow) {
    int *v, n, id;
    pthread_mutex_lock(&E->mu);
    n = path_idx(env, E, paths, &v);
    id = start_batch(E, v, n, ow);
    pthread_mutex_unlock(&E->mu);
    free(v);
    return id;
}

JF(jint, nativeDownloadResInDirectory)(JNIEnv *env, jobject o, jlong h, jstring dir, jboolean ow) {
    return download(env, E, p_dir, dir, ow);
}

JF(jint, nativeDownloadByLabel)(JNIEnv *env, jobject o, jlong h, jstring label, jboolean ow) {
    return download(env, E, p_label, label, ow);
}

JF(void, nativePauseDownload)(JNIEnv *env, jobject o, jlong h, jint batch) {
    pthread_mutex_lock(&E->mu);
    if (batch < 0) pause_all(E);
    else pause_batch(E, batch);
    pthread_mutex_unlock(&E->mu);
}

JF(jintArray, nativeGetDownloadingResInfo)(JNIEnv *env, jobject o, jlong h) {
    return ret_idx(env, E, p_busy, NULL);
}

JF(jint, nativeGetDownloadingFileCount)(JNIEnv *env, jobject o, jlong h) {
    int *v, n;
    pthread_mutex_lock(&E->mu);
    n = collect(E, p_busy, NULL, &v);
    pthread_mutex_unlock(&E->mu);
    free(v);
    return n;
}

JF(jint, nativeGetResCount)(JNIEnv *env, jobject o, jlong h) {
    jint n;
    LOCKED(E, n = E->nres);
    return n;
}

JF(jintArray, nativeGetDownloadedResInfoList)(JNIEnv *env, jobject o, jlong h) {
    return ret_idx(env, E, p_done, NULL);
}

JF(jintArray, nativeGetNotDownloadedResInfoList)(JNIEnv *env, jobject o, jlong h) {
    return ret_idx(env, E, p_not, NULL);
}

JF(jintArray, nativeGetResInfoListByLabel)(JNIEnv *env, jobject o, jlong h, jstring label) {
    return ret_idx(env, E, p_label, label);
}

JF(jboolean, nativeIsInited)(JNIEnv *env, jobject o, jlong h) {
    jboolean r;
    LOCKED(E, r = E->inited);
    return r;
}

JF(jboolean, nativeIsIniting)(JNIEnv *env, jobject o, jlong h) {
    jboolean r;
    LOCKED(E, r = E->initing);
    return r;
}

/* Whole size, or for the downloaded bytes: the whole size of a file on disk, else what its
 * running download has received. */
static jlong sum_bytes(JNIEnv *env, eng_t *e, jobjectArray paths, int only_downloaded) {
    int *v, n, k;
    long long sum = 0;
    pthread_mutex_lock(&e->mu);
    n = paths ? path_idx(env, e, paths, &v) : collect(e, p_all, NULL, &v);
    for (k = 0; k < n; k++) {
        res_t *r = &e->res[v[k]];
        sum += !only_downloaded || downloaded(e, v[k]) ? r->size : r->state == 2 ? r->now : 0;
    }
    pthread_mutex_unlock(&e->mu);
    free(v);
    return sum;
}

JF(jlong, nativeGetListResDataTotalBytes)(JNIEnv *env, jobject o, jlong h, jobjectArray paths) {
    return sum_bytes(env, E, paths, 0);
}

JF(jlong, nativeGetAllResDataTotalBytes)(JNIEnv *env, jobject o, jlong h) {
    return sum_bytes(env, E, NULL, 0);
}

JF(jlong, nativeGetListResDataDownloadedBytes)(JNIEnv *env, jobject o, jlong h, jobjectArray paths) {
    return sum_bytes(env, E, paths, 1);
}

JF(jlong, nativeGetAllResDataDownloadedBytes)(JNIEnv *env, jobject o, jlong h) {
    return sum_bytes(env, E, NULL, 1);
}

JF(void, setNativeMaxParallelCount)(JNIEnv *env, jobject o, jlong h, jint n) {
    pthread_mutex_lock(&E->mu);
    E->maxpar = n > 0 ? n : 1;
    pump(E);
    pthread_mutex_unlock(&E->mu);
}

JF(void, setNativeOnlyWifi)(JNIEnv *env, jobject o, jlong h, jboolean on) {
    LOCKED(E, E->onlywifi = on);
}

JF(void, setNativeThrottleNetSpeed)(JNIEnv *env, jobject o, jlong h, jlong speed) {
    LOCKED(E, E->speed = speed);
}

JF(void, setNativeRetryTime)(JNIEnv *env, jobject o, jlong h, jint n) {
    LOCKED(E, E->retry = n > 0 ? n : 0);
}

/* Kept for the Java setter; files are fetched in one range. */
JF(void, setNativeUseMultiRange)(JNIEnv *env, jobject o, jlong h, jboolean on) {
}
