/*
 * Native download engine behind com.bytedance.ttgame.downloader.Downloader.
 * HTTP through libcurl, one detached pthread per running task or multi task. Task ids are hashes
 * of url, md5, savePath and fileName; a multi id hashes its subtask ids. Data goes to
 * savePath/fileName.tmp (resumed with a Range request) and is renamed once complete and checked.
 * Statuses: 0 created, 1 prepare, 2 start, 3 waiting for Wi-Fi, 4 progress, -1 fail, -2 pause,
 * -3 success, -4 cancel. Java is never called with the lock held.
 */
#include <jni.h>
#include <curl/curl.h>
#include <cjson/cJSON.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#include "md5.h"

enum { ST_IDLE = 0, ST_PREPARE = 1, ST_START = 2, ST_WAIT = 3, ST_PROGRESS = 4,
       ST_FAIL = -1, ST_PAUSE = -2, ST_SUCCESS = -3, ST_CANCEL = -4 };
enum { NET_NONE = 0, NET_WIFI = 1, NET_MOBILE = 2 };
enum { ERR_NONE = 0, ERR_NET = 1, ERR_HTTP = 2, ERR_MD5 = 3, ERR_FILE = 4 };

struct multi;

typedef struct task {
    int id;
    char *url, *md5, *path, *name, *notif_name;
    int show_notif, only_wifi, limit_kb, limit_net;
    int status, speed;
    long long cur, total;
    int running, pause_req, cancel_req, reserve;
    int err;
    char err_msg[256];
    struct multi *multi;
    struct task *next;
} task;

typedef struct multi {
    int id, n, *ids;
    int show_notif;
    char *notif_name;
    int status, running, pause_req, cancel_req, reserve;
    struct multi *next;
} multi;

static JavaVM *g_vm;
static jobject g_obj;
static jmethodID m_status, m_mstatus, m_mids, m_event, m_net, m_rx;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cv = PTHREAD_COND_INITIALIZER;
static task *g_tasks;
static multi *g_multis;
static char g_dir[PATH_MAX] = ".";
static char g_ua[512] = "downloader";
static char g_app[256], g_channel[128], g_device[128];
static int g_region;
static int g_net = NET_WIFI;
static int g_log = 5;
static long g_conn_timeout = 15;
static int g_retry = 1;

#define LOCK() pthread_mutex_lock(&g_mu)
#define UNLOCK() pthread_mutex_unlock(&g_mu)

static void dlog(int prio, const char *fmt, ...) {
    LOCK();
    int min = g_log;
    UNLOCK();
    if (prio < min) return;
    va_list ap;
    va_start(ap, fmt);
    fputs("Downloader: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* ---- JNI helpers ---- */
static void clear_exc(JNIEnv *e) {
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionDescribe(e); (*e)->ExceptionClear(e); }
}

static char *jdup(JNIEnv *e, jstring s) {
    if (!s) return strdup("");
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c ? c : "");
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

static void call_void2(JNIEnv *e, jmethodID m, const char *a, const char *b) {
    jstring ja = (*e)->NewStringUTF(e, a), jb = (*e)->NewStringUTF(e, b);
    (*e)->CallVoidMethod(e, g_obj, m, ja, jb);
    clear_exc(e);
    (*e)->DeleteLocalRef(e, ja);
    (*e)->DeleteLocalRef(e, jb);
}

static long long rx_bytes(JNIEnv *e) {
    jlong v = (*e)->CallLongMethod(e, g_obj, m_rx);
    clear_exc(e);
    return v;
}

/* ---- tasks ---- */
static task *find_task(int id) {
    for (task *t = g_tasks; t; t = t->next) if (t->id == id) return t;
    return NULL;
}

static multi *find_multi(int id) {
    for (multi *m = g_multis; m; m = m->next) if (m->id == id) return m;
    return NULL;
}

static unsigned mix(unsigned h, const char *s) {
    while (*s) h = h * 31 + (unsigned char)*s++;
    return h * 31 + '|';
}

static int make_id(const char *url, const char *md5, const char *path, const char *name) {
    int id = (int)(mix(mix(mix(mix(17, url), md5), path), name) & 0x7fffffff);
    return id ? id : 1;
}

static const char *jget_s(cJSON *o, const char *k) {
    cJSON *v = cJSON_GetObjectItemCaseSensitive(o, k);
    return cJSON_IsString(v) && v->valuestring ? v->valuestring : "";
}

static int jget_i(cJSON *o, const char *k) {
    cJSON *v = cJSON_GetObjectItemCaseSensitive(o, k);
    if (cJSON_IsBool(v)) return cJSON_IsTrue(v);
    return cJSON_IsNumber(v) ? v->valueint : 0;
}

static int config_id(cJSON *o) {
    const char *url = jget_s(o, "url");
    if (!*url) return -1;
    return make_id(url, jget_s(o, "md5"), jget_s(o, "savePath"), jget_s(o, "fileName"));
}

static void set_err(task *t, int err, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    LOCK();
    t->err = err;
    vsnprintf(t->err_msg, sizeof t->err_msg, fmt, ap);
    UNLOCK();
    va_end(ap);
    dlog(6, "task %d: %s", t->id, t->err_msg);
}

/* Finds or makes the task a config describes; lock held. */
static task *task_put(cJSON *o) {
    int id = config_id(o);
    if (id < 0) return NULL;
    task *t = find_task(id);
    if (!t) {
        const char *url = jget_s(o, "url"), *path = jget_s(o, "savePath"), *name = jget_s(o, "fileName");
        t = calloc(1, sizeof *t);
        t->id = id;
        t->url = strdup(url);
        t->md5 = strdup(jget_s(o, "md5"));
        t->path = strdup(*path ? path : g_dir);
        if (*name) {
            t->name = strdup(name);
        } else {
            size_t end = strcspn(url, "?#");
            const char *s = url + end;
            while (s > url && s[-1] != '/') s--;
            t->name = end > (size_t)(s - url) ? strndup(s, url + end - s) : strdup("download");
        }
        t->notif_name = strdup(jget_s(o, "notificationName"));
        t->next = g_tasks;
        g_tasks = t;
    }
    if (!t->running) {
        t->only_wifi = jget_i(o, "onlyWifi");
        t->limit_kb = jget_i(o, "throttleNetSpeed");
        t->show_notif = jget_i(o, "showNotification");
    }
    return t;
}

static cJSON *task_json(task *t) {
    cJSON *o = cJSON_CreateObject();
    cJSON_AddNumberToObject(o, "id", t->id);
    cJSON_AddStringToObject(o, "url", t->url);
    cJSON_AddStringToObject(o, "md5", t->md5);
    cJSON_AddStringToObject(o, "savePath", t->path);
    cJSON_AddStringToObject(o, "fileName", t->name);
    cJSON_AddNumberToObject(o, "status", t->status);
    cJSON_AddNumberToObject(o, "curBytes", (double)t->cur);
    cJSON_AddNumberToObject(o, "totalBytes", (double)t->total);
    cJSON_AddNumberToObject(o, "speed", t->speed);
    cJSON_AddBoolToObject(o, "showNotification", t->show_notif);
    cJSON_AddStringToObject(o, "notificationName", t->notif_name);
    cJSON_AddBoolToObject(o, "onlyWifi", t->only_wifi);
    cJSON_AddNumberToObject(o, "errorCode", t->err);
    cJSON_AddStringToObject(o, "errorMsg", t->err_msg);
    return o;
}

/* Sums over the subtasks; lock held. */
static void multi_sums(multi *m, long long *cur, long long *total, int *speed) {
    *cur = *total = 0;
    *speed = 0;
    for (int i = 0; i < m->n; i++) {
        task *t = find_task(m->ids[i]);
        if (!t) continue;
        *cur += t->cur;
        *total += t->total;
        if (t->running) *speed += t->speed;
    }
}

/* Sets the status (and, when end is set, clears running) then tells Java. */
static void notify_task(JNIEnv *e, task *t, int st, int end) {
    LOCK();
    t->status = st;
    if (end) t->running = 0;
    long long cur = t->cur, total = t->total;
    int speed = t->speed;
    pthread_cond_broadcast(&g_cv);
    UNLOCK();
    (*e)->CallVoidMethod(e, g_obj, m_status, t->id, st, (jlong)cur, speed, (jlong)total);
    clear_exc(e);
}

static void notify_multi(JNIEnv *e, multi *m, int st, int end) {
    long long cur, total;
    int speed;
    LOCK();
    m->status = st;
    if (end) m->running = 0;
    multi_sums(m, &cur, &total, &speed);
    pthread_cond_broadcast(&g_cv);
    UNLOCK();
    (*e)->CallVoidMethod(e, g_obj, m_mstatus, m->id, st, (jlong)cur, speed, (jlong)total);
    clear_exc(e);
}

static void report(JNIEnv *e, task *t, int st, double secs, long long rx) {
    LOCK();
    cJSON *o = cJSON_CreateObject();
    cJSON_AddNumberToObject(o, "task_id", t->id);
    cJSON_AddStringToObject(o, "url", t->url);
    cJSON_AddNumberToObject(o, "status", st);
    cJSON_AddNumberToObject(o, "cur_bytes", (double)t->cur);
    cJSON_AddNumberToObject(o, "total_bytes", (double)t->total);
    cJSON_AddNumberToObject(o, "cost_ms", (double)(long long)(secs * 1000));
    cJSON_AddNumberToObject(o, "rx_bytes", (double)rx);
    cJSON_AddNumberToObject(o, "error_code", t->err);
    cJSON_AddStringToObject(o, "error_msg", t->err_msg);
    cJSON_AddStringToObject(o, "app_id", g_app);
    cJSON_AddStringToObject(o, "channel", g_channel);
    cJSON_AddStringToObject(o, "device_id", g_device);
    cJSON_AddNumberToObject(o, "region", g_region);
    UNLOCK();
    char *s = cJSON_PrintUnformatted(o);
    call_void2(e, m_event, "downloader_task_result", s);
    free(s);
    cJSON_Delete(o);
}

static int mkdirs(const char *path) {
    char b[PATH_MAX];
    snprintf(b, sizeof b, "%s", path);
    for (char *p = b + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(b, 0755); *p = '/'; }
    return mkdir(b, 0755) == 0 || errno == EEXIST ? 0 : -1;
}

/* Blocks while the task may only use Wi-Fi and is not on it; 0 once paused or cancelled. */
static int wait_allowed(task *t, int restore) {
    LOCK();
    int waited = 0;
    while (!t->pause_req && !t->cancel_req && t->only_wifi && g_net != NET_WIFI) {
        t->status = ST_WAIT;
        waited = 1;
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_sec += 1;
        pthread_cond_timedwait(&g_cv, &g_mu, &ts);
    }
    if (waited) t->status = restore;
    int ok = !t->pause_req && !t->cancel_req;
    UNLOCK();
    return ok;
}

typedef struct {
    JNIEnv *e;
    task *t;
    FILE *f;
    CURL *c;
    long long base, sess_b, win_b;
    double t0, win_t, last;
    int checked, file_err, limit;
} xfer;

static int stop_req(task *t) {
    LOCK();
    int r = t->pause_req || t->cancel_req;
    UNLOCK();
    return r;
}

static size_t on_write(char *p, size_t sz, size_t n, void *u) {
    xfer *x = u;
    task *t = x->t;
    size_t len = sz * n;
    if (!x->checked) {
        long code = 0;
        curl_off_t cl = -1;
        x->checked = 1;
        curl_easy_getinfo(x->c, CURLINFO_RESPONSE_CODE, &code);
        if (code >= 400) return 0;
        if (code != 206 && x->base > 0) {
            if (ftruncate(fileno(x->f), 0) != 0 || fseek(x->f, 0, SEEK_SET) != 0) { x->file_err = 1; return 0; }
            x->base = 0;
        }
        curl_easy_getinfo(x->c, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &cl);
        LOCK();
        t->cur = x->base;
        t->total = cl >= 0 ? x->base + cl : 0;
        UNLOCK();
    }
    if (stop_req(t)) return 0;
    if (fwrite(p, 1, len, x->f) != len) { x->file_err = 1; return 0; }
    double now = now_s();
    LOCK();
    t->cur += len;
    x->sess_b += len;
    x->win_b += len;
    if (now - x->win_t >= 0.5) {
        t->speed = (int)(x->win_b / (now - x->win_t));
        x->win_t = now;
        x->win_b = 0;
    }
    int limit = t->limit_kb > 0 && (t->limit_net == 0 || t->limit_net == g_net) ? t->limit_kb : 0;
    int multi_on = t->multi && t->multi->running;
    UNLOCK();
    if (limit != x->limit) { x->limit = limit; x->t0 = now; x->sess_b = len; }
    if (limit > 0) {
        for (;;) {
            double ahead = x->sess_b / (limit * 1024.0) - (now_s() - x->t0);
            LOCK();
            int changed = t->limit_kb != limit;
            UNLOCK();
            if (ahead <= 0 || changed || stop_req(t)) break;
            usleep((useconds_t)((ahead > 0.1 ? 0.1 : ahead) * 1e6));
        }
    }
    if (now - x->last >= 0.2) {
        x->last = now;
        notify_task(x->e, t, ST_PROGRESS, 0);
        if (multi_on) notify_multi(x->e, t->multi, ST_PROGRESS, 0);
    }
    return len;
}

static int on_progress(void *u, curl_off_t dt, curl_off_t dn, curl_off_t ut, curl_off_t un) {
    return wait_allowed(((xfer *)u)->t, ST_PROGRESS) ? 0 : 1;
}

/* One HTTP attempt into tmp: ST_SUCCESS when the body is complete, ST_FAIL, or 0 when stopped. */
static int transfer(JNIEnv *e, task *t, const char *tmp) {
    FILE *f = fopen(tmp, "ab");
    if (!f) { set_err(t, ERR_FILE, "open %s: %s", tmp, strerror(errno)); return ST_FAIL; }
    fseek(f, 0, SEEK_END);
    xfer x = {.e = e, .t = t, .f = f, .base = ftell(f)};
    x.t0 = x.win_t = now_s();
    LOCK();
    t->cur = x.base;
    long conn_timeout = g_conn_timeout;
    UNLOCK();
    char range[32];
    CURL *c = x.c = curl_easy_init();
    curl_easy_setopt(c, CURLOPT_URL, t->url);
    curl_easy_setopt(c, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(c, CURLOPT_NOSIGNAL, 1L);
    curl_easy_setopt(c, CURLOPT_CONNECTTIMEOUT, conn_timeout);
    curl_easy_setopt(c, CURLOPT_USERAGENT, g_ua);
    curl_easy_setopt(c, CURLOPT_WRITEFUNCTION, on_write);
    curl_easy_setopt(c, CURLOPT_WRITEDATA, &x);
    curl_easy_setopt(c, CURLOPT_XFERINFOFUNCTION, on_progress);
    curl_easy_setopt(c, CURLOPT_XFERINFODATA, &x);
    curl_easy_setopt(c, CURLOPT_NOPROGRESS, 0L);
    if (x.base > 0) {
        snprintf(range, sizeof range, "%lld-", x.base);
        curl_easy_setopt(c, CURLOPT_RANGE, range);
    }
    CURLcode rc = curl_easy_perform(c);
    long code = 0;
    curl_easy_getinfo(c, CURLINFO_RESPONSE_CODE, &code);
    curl_easy_cleanup(c);
    if (!x.checked && rc == CURLE_OK && code != 206 && x.base > 0 && ftruncate(fileno(f), 0) == 0) x.base = 0;
    long long size = ftell(f);
    fclose(f);
    LOCK();
    int stop = t->pause_req || t->cancel_req;
    if (!x.checked) t->cur = x.base;
    UNLOCK();
    if (stop) return 0;
    if (code == 416 && x.base > 0) {
        LOCK();
        t->cur = t->total = x.base;
        UNLOCK();
        return ST_SUCCESS;
    }
    if (code >= 400) {
        if (size <= 0) unlink(tmp);
        set_err(t, ERR_HTTP, "HTTP %ld", code);
        return ST_FAIL;
    }
    if (x.file_err) { set_err(t, ERR_FILE, "write %s failed", tmp); return ST_FAIL; }
    if (rc != CURLE_OK) { set_err(t, ERR_NET, "%s", curl_easy_strerror(rc)); return ST_FAIL; }
    LOCK();
    if (t->total < t->cur) t->total = t->cur;
    UNLOCK();
    return ST_SUCCESS;
}

/* Runs a task to its end on the calling (attached) thread and returns the final status. */
static int run_task(JNIEnv *e, task *t) {
    char fin[PATH_MAX], tmp[PATH_MAX + 8];
    snprintf(fin, sizeof fin, "%s/%s", t->path, t->name);
    snprintf(tmp, sizeof tmp, "%s.tmp", fin);
    double t0 = now_s();
    long long rx0 = rx_bytes(e);
    int st = ST_FAIL;
    LOCK();
    t->err = ERR_NONE;
    t->err_msg[0] = 0;
    t->speed = 0;
    UNLOCK();
    jchar net = (*e)->CallCharMethod(e, g_obj, m_net);
    clear_exc(e);
    LOCK();
    g_net = net;
    UNLOCK();
    dlog(3, "task %d: %s -> %s", t->id, t->url, fin);
    notify_task(e, t, ST_PREPARE, 0);
    if (mkdirs(t->path) != 0) {
        set_err(t, ERR_FILE, "cannot create %s", t->path);
        goto done;
    }
    if (!wait_allowed(t, ST_PREPARE)) goto stopped;
    notify_task(e, t, ST_START, 0);
    for (int attempt = 0;; attempt++) {
        st = transfer(e, t, tmp);
        LOCK();
        int retry = st == ST_FAIL && t->err == ERR_NET && attempt < g_retry;
        UNLOCK();
        if (!retry) break;
        usleep(500000);
    }
    if (st == 0) goto stopped;
    if (st == ST_SUCCESS && *t->md5) {
        char sum[33] = "";
        if (md5_file(tmp, sum) != 0 || strcasecmp(sum, t->md5) != 0) {
            set_err(t, ERR_MD5, "md5 %s, expected %s", sum, t->md5);
            unlink(tmp);
            st = ST_FAIL;
        }
    }
    if (st == ST_SUCCESS && rename(tmp, fin) != 0) {
        set_err(t, ERR_FILE, "rename: %s", strerror(errno));
        st = ST_FAIL;
    }
    goto done;
stopped:
    LOCK();
    int cancel = t->cancel_req, reserve = t->reserve;
    if (cancel && !reserve) t->cur = 0;
    UNLOCK();
    if (cancel && !reserve) { unlink(tmp); unlink(fin); }
    st = cancel ? ST_CANCEL : ST_PAUSE;
done:
    report(e, t, st, now_s() - t0, rx_bytes(e) - rx0);
    if (st == ST_SUCCESS) notify_task(e, t, ST_PROGRESS, 0);
    notify_task(e, t, st, 1);
    return st;
}

/* Cancels a task that no thread runs (or asks its thread to). */
static void cancel_task(JNIEnv *e, task *t, int reserve) {
    LOCK();
    if (t->running) {
        t->cancel_req = 1;
        t->reserve = reserve;
        pthread_cond_broadcast(&g_cv);
        UNLOCK();
        return;
    }
    if (!reserve) t->cur = 0;
    UNLOCK();
    if (!reserve) {
        char fin[PATH_MAX], tmp[PATH_MAX + 8];
        snprintf(fin, sizeof fin, "%s/%s", t->path, t->name);
        snprintf(tmp, sizeof tmp, "%s.tmp", fin);
        unlink(tmp);
        unlink(fin);
    }
    notify_task(e, t, ST_CANCEL, 0);
}

static int attach(JNIEnv **e) {
    return (*g_vm)->AttachCurrentThread(g_vm, (void **)e, NULL) == JNI_OK;
}

static void *task_main(void *arg) {
    task *t = arg;
    JNIEnv *e;
    if (!attach(&e)) {
        LOCK();
        t->running = 0;
        UNLOCK();
        return NULL;
    }
    run_task(e, t);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void *multi_main(void *arg) {
    multi *m = arg;
    JNIEnv *e;
    if (!attach(&e)) {
        LOCK();
        m->running = 0;
        UNLOCK();
        return NULL;
    }
    int failed = 0;
    notify_multi(e, m, ST_PREPARE, 0);
    notify_multi(e, m, ST_START, 0);
    for (int i = 0; i < m->n; i++) {
        LOCK();
        task *t = find_task(m->ids[i]);
        int stop = m->pause_req || m->cancel_req;
        int skip = !t || t->running || t->status == ST_SUCCESS;
        if (!stop && !skip) {
            t->running = 1;
            t->pause_req = t->cancel_req = 0;
        }
        UNLOCK();
        if (stop) break;
        if (skip) continue;
        int st = run_task(e, t);
        if (st == ST_FAIL) failed = 1;
        if (st == ST_PAUSE) {
            LOCK();
            m->pause_req = 1;
            UNLOCK();
        }
    }
    LOCK();
    int cancel = m->cancel_req, pause = m->pause_req, reserve = m->reserve;
    UNLOCK();
    if (cancel) {
        for (int i = 0; i < m->n; i++) {
            LOCK();
            task *t = find_task(m->ids[i]);
            int todo = t && t->status != ST_CANCEL;
            UNLOCK();
            if (todo) cancel_task(e, t, reserve);
        }
    }
    int st = cancel ? ST_CANCEL : pause ? ST_PAUSE : failed ? ST_FAIL : ST_SUCCESS;
    if (st == ST_SUCCESS) notify_multi(e, m, ST_PROGRESS, 0);
    notify_multi(e, m, st, 1);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static int spawn(void *(*fn)(void *), void *arg) {
    pthread_t th;
    pthread_attr_t a;
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    int r = pthread_create(&th, &a, fn, arg);
    pthread_attr_destroy(&a);
    return r;
}

/* lock held */
static void start_task(task *t) {
    if (t->running || (t->multi && t->multi->running)) return;
    t->running = 1;
    t->pause_req = t->cancel_req = 0;
    if (spawn(task_main, t) != 0) t->running = 0;
}

static void start_multi(multi *m) {
    if (m->running) return;
    m->running = 1;
    m->pause_req = m->cancel_req = 0;
    if (spawn(multi_main, m) != 0) m->running = 0;
}

static int multi_id_of(cJSON *arr) {
    int n = cJSON_GetArraySize(arr);
    if (!cJSON_IsArray(arr) || n == 0) return -1;
    unsigned h = 7;
    cJSON *it;
    cJSON_ArrayForEach(it, arr) {
        int id = config_id(it);
        if (id < 0) return -1;
        h = h * 31 + (unsigned)id;
    }
    int id = (int)(h & 0x7fffffff);
    return id ? id : 1;
}

/* Makes (or refreshes) the multi task and its subtasks, and tells Java which ids belong to it. */
static multi *multi_put(JNIEnv *e, jstring js, jboolean show, jstring jname) {
    char *s = jdup(e, js);
    cJSON *arr = cJSON_Parse(s);
    free(s);
    int mid = multi_id_of(arr);
    if (mid < 0) { cJSON_Delete(arr); return NULL; }
    int n = cJSON_GetArraySize(arr), i = 0;
    char *ids = malloc((size_t)n * 12 + 1), *name = jdup(e, jname);
    ids[0] = 0;
    LOCK();
    multi *m = find_multi(mid);
    if (!m) {
        m = calloc(1, sizeof *m);
        m->id = mid;
        m->n = n;
        m->ids = calloc((size_t)n, sizeof(int));
        m->next = g_multis;
        g_multis = m;
    }
    cJSON *it;
    cJSON_ArrayForEach(it, arr) {
        task *t = task_put(it);
        m->ids[i++] = t->id;
        t->multi = m;
        if (!t->running && !m->running) t->status = ST_IDLE;
        sprintf(ids + strlen(ids), "%d_", t->id);
    }
    if (!m->running) {
        m->show_notif = show;
        free(m->notif_name);
        m->notif_name = name;
        name = NULL;
    }
    UNLOCK();
    free(name);
    cJSON_Delete(arr);
    jstring jids = (*e)->NewStringUTF(e, ids);
    (*e)->CallVoidMethod(e, g_obj, m_mids, mid, jids);
    clear_exc(e);
    (*e)->DeleteLocalRef(e, jids);
    free(ids);
    return m;
}

static task *task_from(JNIEnv *e, jstring js) {
    char *s = jdup(e, js);
    cJSON *o = cJSON_Parse(s);
    free(s);
    LOCK();
    task *t = cJSON_IsObject(o) ? task_put(o) : NULL;
    if (t && !t->running) t->status = ST_IDLE;
    UNLOCK();
    cJSON_Delete(o);
    return t;
}

static int apply_setting(const char *s) {
    cJSON *o = cJSON_Parse(s), *v;
    if (!cJSON_IsObject(o)) { cJSON_Delete(o); return 0; }
    LOCK();
    if (cJSON_IsNumber(v = cJSON_GetObjectItemCaseSensitive(o, "connect_timeout"))) g_conn_timeout = v->valueint;
    if (cJSON_IsNumber(v = cJSON_GetObjectItemCaseSensitive(o, "retry_count"))) g_retry = v->valueint;
    UNLOCK();
    cJSON_Delete(o);
    return 1;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_bytedance_ttgame_downloader_Downloader_##name

JNI(jint, globalInit)(JNIEnv *e, jobject thiz, jstring appId, jstring pkg, jstring appVersion,
                      jstring channel, jstring deviceId, jstring cacheDir, jstring downloadDir,
                      jstring setting, jint region, jstring brand, jstring model, jint api) {
    static int curl_ready;
    if (!curl_ready && curl_global_init(CURL_GLOBAL_DEFAULT) == CURLE_OK) curl_ready = 1;
    (*e)->GetJavaVM(e, &g_vm);
    jobject old = g_obj;
    jclass cls = (*e)->GetObjectClass(e, thiz);
    m_status = (*e)->GetMethodID(e, cls, "notifyDownloadStatusFromNative", "(IIJIJ)V");
    m_mstatus = (*e)->GetMethodID(e, cls, "notifyMultiDownloadStatusFromNative", "(IIJIJ)V");
    m_mids = (*e)->GetMethodID(e, cls, "notifyMultiTaskId", "(ILjava/lang/String;)V");
    m_event = (*e)->GetMethodID(e, cls, "reportEvent", "(Ljava/lang/String;Ljava/lang/String;)V");
    m_net = (*e)->GetMethodID(e, cls, "getNetworkType", "()C");
    m_rx = (*e)->GetMethodID(e, cls, "getTotalRxBytes", "()J");
    if ((*e)->ExceptionCheck(e)) return -1;
    g_obj = (*e)->NewGlobalRef(e, thiz);
    if (old) (*e)->DeleteGlobalRef(e, old);
    char *a = jdup(e, appId), *p = jdup(e, pkg), *v = jdup(e, appVersion), *ch = jdup(e, channel),
         *d = jdup(e, deviceId), *cd = jdup(e, cacheDir), *dd = jdup(e, downloadDir),
         *st = jdup(e, setting), *b = jdup(e, brand), *mo = jdup(e, model);
    LOCK();
    snprintf(g_dir, sizeof g_dir, "%s", *dd ? dd : cd);
    snprintf(g_ua, sizeof g_ua, "%s/%s (Linux; Android API %d; %s %s) %s", p, v, (int)api, b, mo,
             curl_version());
    snprintf(g_app, sizeof g_app, "%s", a);
    snprintf(g_channel, sizeof g_channel, "%s", ch);
    snprintf(g_device, sizeof g_device, "%s", d);
    g_region = region;
    UNLOCK();
    apply_setting(st);
    free(a); free(p); free(v); free(ch); free(d); free(cd); free(dd); free(st); free(b); free(mo);
    jchar net = (*e)->CallCharMethod(e, thiz, m_net);
    clear_exc(e);
    LOCK();
    g_net = net;
    UNLOCK();
    return 0;
}

JNI(jboolean, updateGlobalSetting)(JNIEnv *e, jobject thiz, jstring setting) {
    char *s = jdup(e, setting);
    int ok = apply_setting(s);
    free(s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(jint, getDownloadId)(JNIEnv *e, jobject thiz, jstring url, jstring md5, jstring path, jstring name) {
    char *u = jdup(e, url), *m = jdup(e, md5), *p = jdup(e, path), *n = jdup(e, name);
    int id = *u ? make_id(u, m, p, n) : -1;
    free(u); free(m); free(p); free(n);
    return id;
}

JNI(jint, getMultiDownloadId)(JNIEnv *e, jobject thiz, jstring js) {
    char *s = jdup(e, js);
    cJSON *arr = cJSON_Parse(s);
    free(s);
    int id = multi_id_of(arr);
    cJSON_Delete(arr);
    return id;
}

JNI(jint, download)(JNIEnv *e, jobject thiz, jstring js) {
    task *t = task_from(e, js);
    if (!t) return -1;
    LOCK();
    start_task(t);
    UNLOCK();
    return t->id;
}

JNI(jint, create)(JNIEnv *e, jobject thiz, jstring js) {
    task *t = task_from(e, js);
    return t ? t->id : -1;
}

JNI(jint, downloadMulti)(JNIEnv *e, jobject thiz, jstring js, jboolean show, jstring name) {
    multi *m = multi_put(e, js, show, name);
    if (!m) return -1;
    LOCK();
    start_multi(m);
    UNLOCK();
    return m->id;
}

JNI(jint, createMulti)(JNIEnv *e, jobject thiz, jstring js, jboolean show, jstring name) {
    multi *m = multi_put(e, js, show, name);
    return m ? m->id : -1;
}

JNI(void, start)(JNIEnv *e, jobject thiz, jint id) {
    LOCK();
    task *t = find_task(id);
    multi *m = t ? NULL : find_multi(id);
    if (t) start_task(t);
    else if (m) start_multi(m);
    UNLOCK();
}

JNI(void, pause)(JNIEnv *e, jobject thiz, jint id) {
    LOCK();
    task *t = find_task(id);
    multi *m = t ? NULL : find_multi(id);
    if (t && t->running) t->pause_req = 1;
    if (m && m->running) {
        m->pause_req = 1;
        for (int i = 0; i < m->n; i++)
            if ((t = find_task(m->ids[i])) && t->running) t->pause_req = 1;
    }
    pthread_cond_broadcast(&g_cv);
    UNLOCK();
}

JNI(void, cancel)(JNIEnv *e, jobject thiz, jint id, jboolean reserve) {
    LOCK();
    task *t = find_task(id);
    multi *m = t ? NULL : find_multi(id);
    if (m && m->running) {
        m->cancel_req = 1;
        m->reserve = reserve;
        for (int i = 0; i < m->n; i++)
            if ((t = find_task(m->ids[i])) && t->running) { t->cancel_req = 1; t->reserve = reserve; }
        pthread_cond_broadcast(&g_cv);
        UNLOCK();
        return;
    }
    UNLOCK();
    if (t) {
        cancel_task(e, t, reserve);
    } else if (m) {
        for (int i = 0; i < m->n; i++) {
            LOCK();
            t = find_task(m->ids[i]);
            UNLOCK();
            if (t) cancel_task(e, t, reserve);
        }
        notify_multi(e, m, ST_CANCEL, 0);
    }
}

JNI(jboolean, isDownloading)(JNIEnv *e, jobject thiz, jint id) {
    LOCK();
    task *t = find_task(id);
    multi *m = t ? NULL : find_multi(id);
    int r = t ? t->running : m ? m->running : 0;
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

JNI(void, setOnlyWifi)(JNIEnv *e, jobject thiz, jint id, jboolean only) {
    LOCK();
    task *t = find_task(id);
    multi *m = t ? NULL : find_multi(id);
    if (t) t->only_wifi = only;
    for (int i = 0; m && i < m->n; i++)
        if ((t = find_task(m->ids[i]))) t->only_wifi = only;
    pthread_cond_broadcast(&g_cv);
    UNLOCK();
}

JNI(void, setThrottleNetSpeed)(JNIEnv *e, jobject thiz, jint id, jint limit, jint net) {
    LOCK();
    task *t = find_task(id);
    multi *m = t ? NULL : find_multi(id);
    if (t) { t->limit_kb = limit; t->limit_net = net; }
    for (int i = 0; m && i < m->n; i++)
        if ((t = find_task(m->ids[i]))) { t->limit_kb = limit; t->limit_net = net; }
    UNLOCK();
}

JNI(void, setLogPriority)(JNIEnv *e, jobject thiz, jint priority) {
    LOCK();
    g_log = priority;
    UNLOCK();
}

JNI(void, notifyNetworkChange)(JNIEnv *e, jobject thiz, jchar net) {
    LOCK();
    g_net = net;
    pthread_cond_broadcast(&g_cv);
    UNLOCK();
    dlog(3, "network type %d", (int)net);
}

static jstring json_out(JNIEnv *e, cJSON *o) {
    if (!o) return NULL;
    char *s = cJSON_PrintUnformatted(o);
    jstring r = (*e)->NewStringUTF(e, s);
    free(s);
    cJSON_Delete(o);
    return r;
}

JNI(jstring, getDownloadInfoJson)(JNIEnv *e, jobject thiz, jint id) {
    LOCK();
    task *t = find_task(id);
    cJSON *o = t ? task_json(t) : NULL;
    UNLOCK();
    return json_out(e, o);
}

JNI(jstring, getDownloadMultiInfoJson)(JNIEnv *e, jobject thiz, jint id) {
    cJSON *o = NULL;
    LOCK();
    multi *m = find_multi(id);
    if (m) {
        long long cur, total;
        int speed;
        multi_sums(m, &cur, &total, &speed);
        o = cJSON_CreateObject();
        cJSON_AddNumberToObject(o, "id", m->id);
        cJSON_AddNumberToObject(o, "status", m->status);
        cJSON_AddNumberToObject(o, "curBytes", (double)cur);
        cJSON_AddNumberToObject(o, "totalBytes", (double)total);
        cJSON_AddNumberToObject(o, "speed", speed);
        cJSON_AddBoolToObject(o, "showNotification", m->show_notif);
        cJSON_AddStringToObject(o, "notificationName", m->notif_name ? m->notif_name : "");
        cJSON *arr = cJSON_AddArrayToObject(o, "tasks");
        for (int i = 0; i < m->n; i++) {
            task *t = find_task(m->ids[i]);
            if (t) cJSON_AddItemToArray(arr, task_json(t));
        }
    }
    UNLOCK();
    return json_out(e, o);
}
