/*
 * Stand-in for the native nimbus library, which can't be had here. It exports the functions that
 * _UniFFILib declares and computes every answer from its input: experiments are parsed with cJSON,
 * fetched with libcurl, and the client's state is kept as a JSON file inside the dbpath directory.
 *
 * Byte layout, as the Kotlin side writes and reads it: big-endian 32-bit ints, strings as a length
 * then UTF-8 bytes, optionals as a 0/1 tag then the value, sequences as a count then the items.
 */
#include <cjson/cJSON.h>
#include <curl/curl.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/random.h>
#include <sys/stat.h>

#define item cJSON_GetObjectItemCaseSensitive

typedef struct { int32_t len; uint8_t *data; } RustBuffer;
typedef struct { int32_t len; const uint8_t *data; int64_t padding; int32_t padding2; } ForeignBytes;
typedef struct { int32_t code; RustBuffer error_buf; } CallStatus;

/* NimbusException variants, by their 1-based position. */
enum { INVALID_PERSISTED_DATA = 1, IO_ERROR = 3, JSON_ERROR = 4, REQUEST_ERROR = 12,
       INVALID_EXPERIMENT_FORMAT = 15, NO_SUCH_EXPERIMENT = 18, NO_SUCH_BRANCH = 19 };
/* EnrollmentChangeEventType, 1-based. */
enum { ENROLLMENT = 1, DISQUALIFICATION = 2, UNENROLLMENT = 3 };

typedef struct { uint8_t *data; size_t len, cap; } Writer;

static void put(Writer *w, const void *p, size_t n) {
    if (w->len + n > w->cap) {
        w->cap = (w->len + n) * 2 + 16;
        w->data = realloc(w->data, w->cap);
    }
    if (n) memcpy(w->data + w->len, p, n);
    w->len += n;
}
static void put_u8(Writer *w, uint8_t v) { put(w, &v, 1); }
static void put_i32(Writer *w, int32_t v) {
    uint8_t b[4] = { (uint32_t)v >> 24, (uint32_t)v >> 16, (uint32_t)v >> 8, (uint32_t)v };
    put(w, b, 4);
}
static void put_str(Writer *w, const char *s) { put_i32(w, strlen(s)); put(w, s, strlen(s)); }
static void put_opt_str(Writer *w, const char *s) { put_u8(w, s != NULL); if (s) put_str(w, s); }
static RustBuffer finish(Writer *w) { RustBuffer b = { (int32_t)w->len, w->data }; return b; }

typedef struct { const uint8_t *p; int32_t left; } Reader;

static const uint8_t *take(Reader *r, int32_t n) {
    if (n < 0 || n > r->left) { r->left = 0; return NULL; }
    r->p += n;
    r->left -= n;
    return r->p - n;
}
static uint8_t get_u8(Reader *r) { const uint8_t *p = take(r, 1); return p ? *p : 0; }
static int32_t get_i32(Reader *r) {
    const uint8_t *p = take(r, 4);
    return p ? (int32_t)((uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]) : 0;
}
static char *get_str(Reader *r) {
    int32_t n = get_i32(r);
    const uint8_t *p = take(r, n);
    char *s = calloc(p ? n + 1 : 1, 1);
    if (p) memcpy(s, p, n);
    return s;
}
static char *get_opt_str(Reader *r) { return get_u8(r) ? get_str(r) : NULL; }

/* Reads a string argument (or an optional one) and frees its buffer. */
static char *take_str(RustBuffer b, int optional) {
    Reader r = { b.data, b.len };
    char *s = optional ? get_opt_str(&r) : get_str(&r);
    free(b.data);
    return s;
}

/* Reports a NimbusException variant with its message; the first failure of a call wins. */
static void fail(CallStatus *st, int variant, const char *fmt, ...) {
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    if (st->code) return;
    Writer w = {0};
    put_i32(&w, variant);
    put_str(&w, msg);
    st->code = 1;
    st->error_buf = finish(&w);
}

RustBuffer ffi_nimbus_302d_rustbuffer_from_bytes(ForeignBytes bytes, CallStatus *st) {
    Writer w = {0};
    put(&w, bytes.data, bytes.len);
    return finish(&w);
}

void ffi_nimbus_302d_rustbuffer_free(RustBuffer buf, CallStatus *st) { free(buf.data); }

typedef struct {
    char *client_id, *server_url, *bucket, *collection, *path;
    /* {participation, current, pending, enrollments: {slug: {branch, id}}, optOuts: {slug: true}} */
    cJSON *db;
} Client;

static cJSON *fresh_db(void) {
    cJSON *db = cJSON_CreateObject();
    cJSON_AddBoolToObject(db, "participation", 1);
    cJSON_AddArrayToObject(db, "current");
    cJSON_AddNullToObject(db, "pending");
    cJSON_AddObjectToObject(db, "enrollments");
    cJSON_AddObjectToObject(db, "optOuts");
    return db;
}

static void save(Client *c, CallStatus *st) {
    char *text = cJSON_PrintUnformatted(c->db);
    FILE *f = fopen(c->path, "w");
    int written = f && fputs(text, f) >= 0;
    if (f && fclose(f) != 0) written = 0;
    if (!written) fail(st, IO_ERROR, "cannot write %s", c->path);
    free(text);
}

static char *read_client_id(RustBuffer units) {
    Reader r = { units.data, units.len };
    char *id = get_opt_str(&r);
    get_u8(&r);
    free(units.data);
    return id;
}

void *nimbus_302d_NimbusClient_new(RustBuffer app_ctx, RustBuffer dbpath, RustBuffer config,
                                   RustBuffer units, CallStatus *st) {
    Client *c = calloc(1, sizeof *c);
    free(app_ctx.data);
    char *dir = take_str(dbpath, 0);
    mkdir(dir, 0700);
    c->path = malloc(strlen(dir) + 16);
    sprintf(c->path, "%s/nimbus.json", dir);
    free(dir);
    Reader r = { config.data, config.len };
    if (get_u8(&r)) {
        c->server_url = get_str(&r);
        c->bucket = get_str(&r);
        c->collection = get_str(&r);
    }
    free(config.data);
    c->client_id = read_client_id(units);
    c->db = fresh_db();
    return c;
}

void ffi_nimbus_302d_NimbusClient_object_free(Client *c, CallStatus *st) {
    free(c->client_id); free(c->server_url); free(c->bucket); free(c->collection); free(c->path);
    cJSON_Delete(c->db);
    free(c);
}

void nimbus_302d_NimbusClient_initialize(Client *c, CallStatus *st) {
    FILE *f = fopen(c->path, "r");
    if (!f) return;
    Writer w = {0};
    char chunk[4096];
    size_t n;
    while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) put(&w, chunk, n);
    fclose(f);
    put_u8(&w, 0);
    cJSON *db = cJSON_Parse((char *)w.data);
    free(w.data);
    if (!cJSON_IsObject(db) || !cJSON_IsArray(item(db, "current")) || !cJSON_IsObject(item(db, "enrollments"))) {
        cJSON_Delete(db);
        fail(st, INVALID_PERSISTED_DATA, "%s does not hold a saved state", c->path);
        return;
    }
    cJSON_Delete(c->db);
    c->db = db;
}

static const char *text_of(cJSON *obj, const char *key) { return cJSON_GetStringValue(item(obj, key)); }

static cJSON *find_slug(cJSON *array, const char *slug) {
    cJSON *el;
    cJSON_ArrayForEach(el, array) {
        const char *s = text_of(el, "slug");
        if (s && slug && strcmp(s, slug) == 0) return el;
    }
    return NULL;
}

/* Checks {"data": [experiment, ...]} and stores the experiments as pending. */
static void store_pending(Client *c, const char *text, CallStatus *st) {
    cJSON *doc = cJSON_Parse(text);
    if (!doc) {
        fail(st, JSON_ERROR, "invalid JSON at byte %ld", (long)(cJSON_GetErrorPtr() - text));
        return;
    }
    cJSON *data = item(doc, "data"), *exp, *branch;
    if (!cJSON_IsArray(data)) fail(st, INVALID_EXPERIMENT_FORMAT, "no \"data\" list of experiments");
    cJSON_ArrayForEach(exp, data) {
        cJSON *branches = item(exp, "branches");
        if (!text_of(exp, "slug") || !cJSON_IsArray(branches) || cJSON_GetArraySize(branches) == 0)
            fail(st, INVALID_EXPERIMENT_FORMAT, "an experiment has no slug or no branches");
        cJSON_ArrayForEach(branch, branches) {
            if (!text_of(branch, "slug")) fail(st, INVALID_EXPERIMENT_FORMAT, "a branch has no slug");
        }
    }
    if (!st->code) {
        cJSON_ReplaceItemInObjectCaseSensitive(c->db, "pending", cJSON_DetachItemViaPointer(doc, data));
        save(c, st);
    }
    cJSON_Delete(doc);
}

void nimbus_302d_NimbusClient_set_experiments_locally(Client *c, RustBuffer json, CallStatus *st) {
    char *text = take_str(json, 0);
    store_pending(c, text, st);
    free(text);
}

static size_t collect(char *data, size_t size, size_t n, void *w) { put(w, data, size * n); return size * n; }

void nimbus_302d_NimbusClient_fetch_experiments(Client *c, CallStatus *st) {
    if (!c->server_url) {
        fail(st, REQUEST_ERROR, "no server config");
        return;
    }
    char url[2048];
    snprintf(url, sizeof url, "%s/v1/buckets/%s/collections/%s/records", c->server_url, c->bucket, c->collection);
    Writer body = {0};
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, &body);
    CURLcode res = curl_easy_perform(curl);
    curl_easy_cleanup(curl);
    put_u8(&body, 0);
    if (res != CURLE_OK) fail(st, REQUEST_ERROR, "%s: %s", url, curl_easy_strerror(res));
    else store_pending(c, (char *)body.data, st);
    free(body.data);
}

/* The changes of one call: a count, then each event (slug, branch, enrollment id, change). */
typedef struct { Writer w; int32_t n; } Events;

static RustBuffer events_buffer(Events *e) {
    Writer w = {0};
    put_i32(&w, e->n);
    put(&w, e->w.data, e->w.len);
    free(e->w.data);
    return finish(&w);
}

static void event(Events *e, const char *slug, cJSON *enrollment, int change) {
    put_str(&e->w, slug);
    put_str(&e->w, text_of(enrollment, "branch"));
    put_str(&e->w, text_of(enrollment, "id"));
    put_i32(&e->w, change);
    e->n++;
}

static void end_enrollment(Client *c, cJSON *enrollment, int change, Events *e) {
    event(e, enrollment->string, enrollment, change);
    cJSON_Delete(cJSON_DetachItemViaPointer(item(c->db, "enrollments"), enrollment));
}

static void end_all(Client *c, Events *e) {
    cJSON *enrollments = item(c->db, "enrollments");
    while (enrollments->child) end_enrollment(c, enrollments->child, UNENROLLMENT, e);
}

static void enroll(Client *c, const char *slug, const char *branch, Events *e) {
    uint8_t b[16] = {0};
    char id[40], *p = id;
    getrandom(b, sizeof b, 0);
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    for (int i = 0; i < 16; i++) p += sprintf(p, "%s%02x", (i == 4 || i == 6 || i == 8 || i == 10) ? "-" : "", b[i]);
    cJSON *enrollment = cJSON_AddObjectToObject(item(c->db, "enrollments"), slug);
    cJSON_AddStringToObject(enrollment, "branch", branch);
    cJSON_AddStringToObject(enrollment, "id", id);
    event(e, slug, enrollment, ENROLLMENT);
}

static int ratio_of(cJSON *branch) {
    cJSON *ratio = item(branch, "ratio");
    return !ratio ? 1 : ratio->valueint > 0 ? ratio->valueint : 0;
}

static uint64_t fnv1a(uint64_t hash, const char *s) {
    for (; *s; s++) hash = (hash ^ (uint8_t)*s) * 1099511628211ULL;
    return hash;
}

/* Picks a branch by a hash (FNV-1a) of client id and slug, weighted by the ratios. */
static cJSON *pick_branch(Client *c, cJSON *exp) {
    const char *slug = text_of(exp, "slug"), *id = c->client_id ? c->client_id : "";
    cJSON *branches = item(exp, "branches"), *branch;
    uint64_t hash = fnv1a(fnv1a(fnv1a(14695981039346656037ULL, id), ":"), slug);
    long total = 0;
    cJSON_ArrayForEach(branch, branches) total += ratio_of(branch);
    if (total == 0) return NULL;
    long point = (long)(hash % (uint64_t)total);
    cJSON_ArrayForEach(branch, branches) if ((point -= ratio_of(branch)) < 0) return branch;
    return NULL;
}

static void evaluate(Client *c, Events *e) {
    cJSON *current = item(c->db, "current"), *enrollments = item(c->db, "enrollments"), *exp, *next;
    for (cJSON *enrollment = enrollments->child; enrollment; enrollment = next) {
        next = enrollment->next;
        if (!find_slug(current, enrollment->string)) end_enrollment(c, enrollment, UNENROLLMENT, e);
    }
    int participating = cJSON_IsTrue(item(c->db, "participation"));
    cJSON_ArrayForEach(exp, current) {
        const char *slug = text_of(exp, "slug");
        cJSON *enrollment = item(enrollments, slug);
        int allowed = participating && !item(item(c->db, "optOuts"), slug);
        if (enrollment && !allowed) {
            end_enrollment(c, enrollment, UNENROLLMENT, e);
        } else if (enrollment && !find_slug(item(exp, "branches"), text_of(enrollment, "branch"))) {
            end_enrollment(c, enrollment, DISQUALIFICATION, e);
        } else if (!enrollment && allowed && !cJSON_IsTrue(item(exp, "isEnrollmentPaused"))) {
            cJSON *branch = pick_branch(c, exp);
            if (branch) enroll(c, slug, text_of(branch, "slug"), e);
        }
    }
}

RustBuffer nimbus_302d_NimbusClient_apply_pending_experiments(Client *c, CallStatus *st) {
    Events e = {0};
    if (cJSON_IsArray(item(c->db, "pending"))) {
        cJSON_ReplaceItemInObjectCaseSensitive(c->db, "current", cJSON_DetachItemFromObjectCaseSensitive(c->db, "pending"));
        cJSON_AddNullToObject(c->db, "pending");
    }
    evaluate(c, &e);
    save(c, st);
    return events_buffer(&e);
}

RustBuffer nimbus_302d_NimbusClient_update_experiments(Client *c, CallStatus *st) {
    nimbus_302d_NimbusClient_fetch_experiments(c, st);
    if (st->code) return (RustBuffer){0};
    return nimbus_302d_NimbusClient_apply_pending_experiments(c, st);
}

RustBuffer nimbus_302d_NimbusClient_get_experiment_branch(Client *c, RustBuffer id, CallStatus *st) {
    char *slug = take_str(id, 0);
    Writer w = {0};
    put_opt_str(&w, text_of(item(item(c->db, "enrollments"), slug), "branch"));
    free(slug);
    return finish(&w);
}

RustBuffer nimbus_302d_NimbusClient_get_feature_config_variables(Client *c, RustBuffer feature_id, CallStatus *st) {
    char *id = take_str(feature_id, 0), *value = NULL;
    cJSON *enrollment;
    cJSON_ArrayForEach(enrollment, item(c->db, "enrollments")) {
        cJSON *exp = find_slug(item(c->db, "current"), enrollment->string);
        cJSON *feature = item(find_slug(item(exp, "branches"), text_of(enrollment, "branch")), "feature");
        const char *feature_id_here = text_of(feature, "featureId");
        if (!value && feature_id_here && strcmp(feature_id_here, id) == 0 && item(feature, "value"))
            value = cJSON_PrintUnformatted(item(feature, "value"));
    }
    Writer w = {0};
    put_opt_str(&w, value);
    free(value);
    free(id);
    return finish(&w);
}

/* Writes a sequence of Branch records: slug, ratio, optional FeatureConfig (featureId, enabled). */
static void put_branches(Writer *w, cJSON *branches) {
    cJSON *branch;
    put_i32(w, cJSON_GetArraySize(branches));
    cJSON_ArrayForEach(branch, branches) {
        cJSON *feature = item(branch, "feature");
        const char *feature_id = text_of(feature, "featureId");
        put_str(w, text_of(branch, "slug"));
        put_i32(w, ratio_of(branch));
        put_u8(w, feature_id != NULL);
        if (feature_id) {
            put_str(w, feature_id);
            put_u8(w, cJSON_IsTrue(item(feature, "enabled")));
        }
    }
}

RustBuffer nimbus_302d_NimbusClient_get_experiment_branches(Client *c, RustBuffer experiment_slug, CallStatus *st) {
    char *slug = take_str(experiment_slug, 0);
    cJSON *exp = find_slug(item(c->db, "current"), slug);
    Writer w = {0};
    if (exp) put_branches(&w, item(exp, "branches"));
    else fail(st, NO_SUCH_EXPERIMENT, "no experiment %s", slug);
    free(slug);
    return finish(&w);
}

RustBuffer nimbus_302d_NimbusClient_get_active_experiments(Client *c, CallStatus *st) {
    cJSON *enrollments = item(c->db, "enrollments"), *enrollment;
    Writer w = {0};
    put_i32(&w, cJSON_GetArraySize(enrollments));
    cJSON_ArrayForEach(enrollment, enrollments) {
        put_str(&w, enrollment->string);
        put_str(&w, text_of(enrollment, "branch"));
    }
    return finish(&w);
}

RustBuffer nimbus_302d_NimbusClient_get_available_experiments(Client *c, CallStatus *st) {
    cJSON *current = item(c->db, "current"), *exp;
    Writer w = {0};
    put_i32(&w, cJSON_GetArraySize(current));
    cJSON_ArrayForEach(exp, current) {
        put_str(&w, text_of(exp, "slug"));
        put_branches(&w, item(exp, "branches"));
    }
    return finish(&w);
}

int8_t nimbus_302d_NimbusClient_get_global_user_participation(Client *c, CallStatus *st) {
    return cJSON_IsTrue(item(c->db, "participation"));
}

RustBuffer nimbus_302d_NimbusClient_set_global_user_participation(Client *c, int8_t opt_in, CallStatus *st) {
    Events e = {0};
    cJSON_ReplaceItemInObjectCaseSensitive(c->db, "participation", cJSON_CreateBool(opt_in));
    evaluate(c, &e);
    save(c, st);
    return events_buffer(&e);
}

RustBuffer nimbus_302d_NimbusClient_opt_in_with_branch(Client *c, RustBuffer experiment_slug, RustBuffer branch_slug,
                                                       CallStatus *st) {
    char *slug = take_str(experiment_slug, 0), *branch = take_str(branch_slug, 0);
    cJSON *exp = find_slug(item(c->db, "current"), slug);
    cJSON *enrollment = item(item(c->db, "enrollments"), slug);
    Events e = {0};
    if (!exp) {
        fail(st, NO_SUCH_EXPERIMENT, "no experiment %s", slug);
    } else if (!find_slug(item(exp, "branches"), branch)) {
        fail(st, NO_SUCH_BRANCH, "no branch %s in experiment %s", branch, slug);
    } else {
        cJSON_DeleteItemFromObjectCaseSensitive(item(c->db, "optOuts"), slug);
        if (!enrollment || strcmp(text_of(enrollment, "branch"), branch) != 0) {
            if (enrollment) end_enrollment(c, enrollment, UNENROLLMENT, &e);
            enroll(c, slug, branch, &e);
        }
        save(c, st);
    }
    free(slug);
    free(branch);
    return events_buffer(&e);
}

RustBuffer nimbus_302d_NimbusClient_opt_out(Client *c, RustBuffer experiment_slug, CallStatus *st) {
    char *slug = take_str(experiment_slug, 0);
    cJSON *opt_outs = item(c->db, "optOuts"), *enrollment = item(item(c->db, "enrollments"), slug);
    Events e = {0};
    if (!item(opt_outs, slug)) cJSON_AddTrueToObject(opt_outs, slug);
    if (enrollment) end_enrollment(c, enrollment, UNENROLLMENT, &e);
    save(c, st);
    free(slug);
    return events_buffer(&e);
}

RustBuffer nimbus_302d_NimbusClient_reset_telemetry_identifiers(Client *c, RustBuffer units, CallStatus *st) {
    Events e = {0};
    free(c->client_id);
    c->client_id = read_client_id(units);
    end_all(c, &e);
    save(c, st);
    return events_buffer(&e);
}

/* A targeting or string helper: the additional context it was made with, as JSON text or NULL. */
typedef struct { char *context; } Helper;

static Helper *new_helper(RustBuffer context) {
    Helper *h = malloc(sizeof *h);
    h->context = take_str(context, 1);
    return h;
}

static void free_helper(Helper *h) {
    free(h->context);
    free(h);
}

void *nimbus_302d_NimbusClient_create_targeting_helper(Client *c, RustBuffer context, CallStatus *st) {
    return new_helper(context);
}

void *nimbus_302d_NimbusClient_create_string_helper(Client *c, RustBuffer context, CallStatus *st) {
    return new_helper(context);
}

void ffi_nimbus_302d_NimbusTargetingHelper_object_free(Helper *h, CallStatus *st) { free_helper(h); }

void ffi_nimbus_302d_NimbusStringHelper_object_free(Helper *h, CallStatus *st) { free_helper(h); }
