/*
 * stlcore.c - a stand-in for the app's native mesh engine and GL renderer `stlcore`:
 * real STL loading and mesh tools, no pixels drawn.
 *
 * The mesh work is real: binary and ASCII STL loading, the scene of meshes, picking along the
 * chosen view axis, counts, volume, area, boundary loops, connected components, printability
 * checks, normal inversion and binary STL saving. The drawing is not: no pixels are drawn, the
 * GL and drawing natives only keep their state.
 *
 * Written from the Java callers only (StlCoreApi, CoreUtils, StlView, StlRenderer, StlTools,
 * FileManager). Results go back through the private Java callbacks of the calling object.
 * All global state is guarded by one mutex; it is released before calling back into Java.
 *
 * Counting rules: vertices are welded by exact coordinate equality; components join facets
 * through shared vertices; boundary loops are the independent cycles (E - V + C) of the graph of
 * edges used by exactly one facet; a facet is "flipped" when it uses a two-facet edge in the
 * same direction as its neighbour; "non-manifold" facets touch an edge of three or more facets;
 * "degenerate" facets have an area below 1e-12. Scene-wide counts sum the meshes.
 */
#define _POSIX_C_SOURCE 200809L /* clock_gettime */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "com_veltetra_meshview_StlView.h"
#include "com_veltetra_meshview_StlCoreApi.h"
#include "com_veltetra_meshview_CoreUtils.h"
#include "com_veltetra_meshview_StlRenderer.h"
#include "com_veltetra_meshview_StlTools.h"
#include "com_veltetra_meshview_FileManager.h"

/* ------------------------------------------------------------------------------------------ */
/* Data                                                                                        */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    float n[3];
    float v[3][3];
    unsigned short attr;
} Facet;

typedef struct {
    int id;
    int color;
    int nf;
    Facet *f;
} Mesh;

typedef struct {
    int components;   /* facets joined through shared welded vertices */
    int loops;        /* closed loops of edges used by exactly one facet */
    int flipped;      /* facets whose winding disagrees with a neighbour */
    int nonmanifold;  /* facets touching an edge shared by three or more facets */
    int degenerate;   /* zero-area facets */
} Stats;

enum { VIEW_TOP = 210, VIEW_BOTTOM = 220, VIEW_LEFT = 230, VIEW_RIGHT = 240,
       VIEW_FRONT = 250, VIEW_BACK = 260 };

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

static Mesh *g_scene;            /* meshes on the scene, in insertion order */
static int g_nscene, g_capscene;
static Mesh *g_pending;          /* loaded meshes waiting for update_scene (FIFO) */
static int g_npending, g_cappending;
static int g_next_id;
static int g_selected = -1;      /* id of the selected mesh, -1 for none */

static int g_view = VIEW_TOP;
static int g_width, g_height;

static int g_scene_color, g_wireframe_color, g_point_color, g_line_color, g_scene_mode;
static int g_drawing_mode;
static int g_orthographic = 1;
static float g_light[3];
static int g_normals[3];
static int g_section[6];
static unsigned char g_overlay_visible[8];
static int g_overlay_on, g_boundary_drawn, g_components_drawn;
static float g_cam_rot[2], g_cam_zoom = 1.0f, g_cam_pan[4], g_cam_angle;

static int g_measure_n;          /* 0: none, 1: point A, 2: A and B */
static float g_measure_a[3];

/* ------------------------------------------------------------------------------------------ */
/* Small helpers                                                                               */
/* ------------------------------------------------------------------------------------------ */

#define UNUSED2(a, b) ((void)(a), (void)(b))

static void lock(void) { pthread_mutex_lock(&g_lock); }
static void unlock(void) { pthread_mutex_unlock(&g_lock); }

static void throw_runtime(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (cls)
        (*env)->ThrowNew(env, cls, msg);
}

/* Calls a void Java method on obj. Returns 0 if the method is missing or threw. */
static int callback(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jclass cls;
    jmethodID mid;
    va_list ap;

    if ((*env)->ExceptionCheck(env))
        return 0;
    cls = (*env)->GetObjectClass(env, obj);
    if (!cls)
        return 0;
    mid = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!mid)
        return 0;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, mid, ap);
    va_end(ap);
    return !(*env)->ExceptionCheck(env);
}

static void free_mesh(Mesh *m)
{
    free(m->f);
    m->f = NULL;
    m->nf = 0;
}

static int grow(void **arr, int *cap, int need, size_t elem)
{
    void *p;
    int ncap;
    if (need <= *cap)
        return 1;
    ncap = *cap ? *cap * 2 : 8;
    while (ncap < need)
        ncap *= 2;
    p = realloc(*arr, (size_t)ncap * elem);
    if (!p)
        return 0;
    *arr = p;
    *cap = ncap;
    return 1;
}

static Mesh *find_mesh(int id)
{
    int i;
    for (i = 0; i < g_nscene; i++)
        if (g_scene[i].id == id)
            return &g_scene[i];
    return NULL;
}

static Mesh *selected_mesh(void)
{
    return g_selected < 0 ? NULL : find_mesh(g_selected);
}

/* Grows lo/hi by the vertices of m; *any says whether lo/hi already hold a point. */
static void mesh_bbox(const Mesh *m, float lo[3], float hi[3], int *any)
{
    int i, j, k;
    for (i = 0; i < m->nf; i++)
        for (j = 0; j < 3; j++) {
            const float *p = m->f[i].v[j];
            if (!*any) {
                memcpy(lo, p, 3 * sizeof *p);
                memcpy(hi, p, 3 * sizeof *p);
                *any = 1;
            }
            for (k = 0; k < 3; k++) {
                if (p[k] < lo[k]) lo[k] = p[k];
                if (p[k] > hi[k]) hi[k] = p[k];
            }
        }
}

static void mesh_size(const Mesh *m, float size[3])
{
    float lo[3] = {0, 0, 0}, hi[3] = {0, 0, 0};
    int any = 0, k;
    if (m)
        mesh_bbox(m, lo, hi, &any);
    for (k = 0; k < 3; k++)
        size[k] = hi[k] - lo[k];
}

static double facet_area(const Facet *f)
{
    double a[3], b[3], c[3];
    int k;
    for (k = 0; k < 3; k++) {
        a[k] = (double)f->v[1][k] - f->v[0][k];
        b[k] = (double)f->v[2][k] - f->v[0][k];
    }
    c[0] = a[1] * b[2] - a[2] * b[1];
    c[1] = a[2] * b[0] - a[0] * b[2];
    c[2] = a[0] * b[1] - a[1] * b[0];
    return 0.5 * sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
}

static void mesh_dimensions(const Mesh *m, double *volume, double *area)
{
    double vol = 0, ar = 0;
    int i;
    for (i = 0; i < m->nf; i++) {
        const float (*v)[3] = (const float (*)[3])m->f[i].v;
        double cx = (double)v[1][1] * v[2][2] - (double)v[1][2] * v[2][1];
        double cy = (double)v[1][2] * v[2][0] - (double)v[1][0] * v[2][2];
        double cz = (double)v[1][0] * v[2][1] - (double)v[1][1] * v[2][0];
        vol += (v[0][0] * cx + v[0][1] * cy + v[0][2] * cz) / 6.0;
        ar += facet_area(&m->f[i]);
    }
    *volume = fabs(vol);
    *area = ar;
}

/* ------------------------------------------------------------------------------------------ */
/* Topology: welding, components, edges                                                        */
/* ------------------------------------------------------------------------------------------ */

static uint32_t float_key(float x)
{
    uint32_t u;
    if (x == 0.0f)
        x = 0.0f; /* -0 and +0 weld together */
    memcpy(&u, &x, sizeof u);
    return u;
}

/* Welds corners with exactly equal coordinates; uid[3*f+j] receives the vertex index. */
static int weld(const Mesh *m, int *uid, int *nv_out)
{
    size_t n = 3 * (size_t)m->nf, cap = 16, i;
    int *table, nv = 0;

    while (cap < 2 * n)
        cap <<= 1;
    table = malloc(cap * sizeof *table);
    if (!table)
        return 0;
    memset(table, -1, cap * sizeof *table);
    for (i = 0; i < n; i++) {
        const float *p = m->f[i / 3].v[i % 3];
        uint64_t h = float_key(p[0]) * 0x9E3779B97F4A7C15ULL;
        size_t s;
        h ^= (h >> 29) + float_key(p[1]) * 0xC2B2AE3D27D4EB4FULL;
        h ^= (h >> 31) + float_key(p[2]) * 0x165667B19E3779F9ULL;
        h ^= h >> 33;
        for (s = (size_t)h & (cap - 1);; s = (s + 1) & (cap - 1)) {
            int c = table[s];
            if (c < 0) {
                table[s] = (int)i;
                uid[i] = nv++;
                break;
            }
            {
                const float *q = m->f[c / 3].v[c % 3];
                if (p[0] == q[0] && p[1] == q[1] && p[2] == q[2]) {
                    uid[i] = uid[c];
                    break;
                }
            }
        }
    }
    free(table);
    *nv_out = nv;
    return 1;
}

static int uf_find(int *parent, int x)
{
    while (parent[x] != x) {
        parent[x] = parent[parent[x]];
        x = parent[x];
    }
    return x;
}

static void uf_union(int *parent, int a, int b)
{
    a = uf_find(parent, a);
    b = uf_find(parent, b);
    if (a != b)
        parent[a] = b;
}

typedef struct {
    int lo, hi, f, fwd;
} Edge;

static int edge_cmp(const void *pa, const void *pb)
{
    const Edge *a = pa, *b = pb;
    if (a->lo != b->lo)
        return a->lo < b->lo ? -1 : 1;
    if (a->hi != b->hi)
        return a->hi < b->hi ? -1 : 1;
    return 0;
}

/* Full analysis of one mesh. Returns 0 when out of memory. */
static int analyse(const Mesh *m, Stats *st)
{
    int nv = 0, ne = 0, i, j, f;
    int *uid = malloc((3 * (size_t)m->nf + 1) * sizeof *uid);
    int *parent = NULL, *bparent = NULL;
    unsigned char *flag = NULL;  /* per facet: 1 flipped, 2 non-manifold */
    unsigned char *onb = NULL;   /* per vertex: on a boundary edge */
    Edge *e = NULL;
    int ok = 0;

    memset(st, 0, sizeof *st);
    if (!uid || !weld(m, uid, &nv))
        goto done;
    parent = malloc(((size_t)nv + 1) * sizeof *parent);
    bparent = malloc(((size_t)nv + 1) * sizeof *bparent);
    onb = calloc((size_t)nv + 1, 1);
    flag = calloc((size_t)m->nf + 1, 1);
    e = malloc((3 * (size_t)m->nf + 1) * sizeof *e);
    if (!parent || !bparent || !onb || !flag || !e)
        goto done;

    for (i = 0; i < nv; i++)
        parent[i] = bparent[i] = i;
    for (f = 0; f < m->nf; f++) {
        const int *t = &uid[3 * f];
        uf_union(parent, t[0], t[1]);
        uf_union(parent, t[1], t[2]);
        for (j = 0; j < 3; j++) {
            int a = t[j], b = t[(j + 1) % 3];
            if (a == b)
                continue;
            e[ne].lo = a < b ? a : b;
            e[ne].hi = a < b ? b : a;
            e[ne].f = f;
            e[ne].fwd = a < b;
            ne++;
        }
        if (facet_area(&m->f[f]) < 1e-12)
            st->degenerate++;
    }
    for (i = 0; i < nv; i++)
        if (uf_find(parent, i) == i)
            st->components++;

    qsort(e, (size_t)ne, sizeof *e, edge_cmp);
    {
        int bedges = 0, bverts = 0, bcomps = 0, k;
        for (i = 0; i < ne; i = j) {
            for (j = i + 1; j < ne && e[j].lo == e[i].lo && e[j].hi == e[i].hi; j++)
                ;
            if (j - i == 1) {
                bedges++;
                onb[e[i].lo] = onb[e[i].hi] = 1;
                uf_union(bparent, e[i].lo, e[i].hi);
            } else if (j - i == 2) {
                if (e[i].fwd == e[i + 1].fwd && e[i].f != e[i + 1].f)
                    flag[e[i].f] |= 1, flag[e[i + 1].f] |= 1;
            } else {
                for (k = i; k < j; k++)
                    flag[e[k].f] |= 2;
            }
        }
        for (i = 0; i < nv; i++)
            if (onb[i]) {
                bverts++;
                if (uf_find(bparent, i) == i)
                    bcomps++;
            }
        /* independent cycles of the boundary edge graph: E - V + C */
        st->loops = bedges - bverts + bcomps;
    }
    for (f = 0; f < m->nf; f++) {
        if (flag[f] & 1) st->flipped++;
        if (flag[f] & 2) st->nonmanifold++;
    }
    ok = 1;
done:
    free(uid);
    free(parent);
    free(bparent);
    free(onb);
    free(flag);
    free(e);
    return ok;
}

/* ------------------------------------------------------------------------------------------ */
/* STL parsing                                                                                 */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    JNIEnv *env;
    jobject self;
    int last;
} Progress;

static void progress(Progress *p, int percent)
{
    if (percent < p->last + 25 && percent != 100)
        return;
    p->last = percent;
    callback(p->env, p->self, "ProgressUpdateCallback", "(I)V", (jint)percent);
}

static uint32_t le32(const unsigned char *b)
{
    return (uint32_t)b[0] | (uint32_t)b[1] << 8 | (uint32_t)b[2] << 16 | (uint32_t)b[3] << 24;
}

static float lef(const unsigned char *b)
{
    uint32_t u = le32(b);
    float x;
    memcpy(&x, &u, sizeof x);
    return x;
}

static int is_binary_size(long long size, uint32_t count)
{
    return size >= 84 && (unsigned long long)size == 84ULL + 50ULL * count;
}

static int parse_binary(const unsigned char *buf, long long size, Mesh *m, Progress *pr)
{
    uint32_t n = le32(buf + 80), i;
    int k;
    (void)size;
    m->f = malloc(((size_t)n + 1) * sizeof *m->f);
    if (!m->f)
        return 0;
    for (i = 0; i < n; i++) {
        const unsigned char *p = buf + 84 + 50 * (size_t)i;
        for (k = 0; k < 3; k++)
            m->f[i].n[k] = lef(p + 4 * k);
        for (k = 0; k < 9; k++)
            m->f[i].v[k / 3][k % 3] = lef(p + 12 + 4 * k);
        m->f[i].attr = (unsigned short)(p[48] | p[49] << 8);
        if ((i & 0xFFFF) == 0)
            progress(pr, (int)(10 + 80.0 * i / n));
    }
    m->nf = (int)n;
    return 1;
}

typedef struct {
    const char *p, *end;
    int line;
    char tok[64];
} Lexer;

/* Next whitespace-separated token (truncated to 63 chars); 0 at the end of input. */
static int next_token(Lexer *lx)
{
    size_t len = 0;
    while (lx->p < lx->end && (*lx->p == ' ' || *lx->p == '\t' || *lx->p == '\r' ||
                               *lx->p == '\n' || *lx->p == '\f' || *lx->p == '\v')) {
        if (*lx->p == '\n')
            lx->line++;
        lx->p++;
    }
    if (lx->p >= lx->end)
        return 0;
    while (lx->p < lx->end && !(*lx->p == ' ' || *lx->p == '\t' || *lx->p == '\r' ||
                                *lx->p == '\n' || *lx->p == '\f' || *lx->p == '\v')) {
        if (len < sizeof lx->tok - 1)
            lx->tok[len++] = *lx->p;
        lx->p++;
    }
    lx->tok[len] = 0;
    return 1;
}

static void skip_line(Lexer *lx)
{
    while (lx->p < lx->end && *lx->p != '\n')
        lx->p++;
}

static int keyword(Lexer *lx, const char *kw)
{
    const char *a = lx->tok;
    for (; *a && *kw; a++, kw++)
        if ((*a | 0x20) != *kw)
            return 0;
    return !*a && !*kw;
}

static int expect(Lexer *lx, const char *kw)
{
    return next_token(lx) && keyword(lx, kw);
}

/* Locale-independent decimal float parser for a whole token. */
static int parse_float(const char *s, float *out)
{
    uint64_t mant = 0;
    int exp10 = 0, digits = 0, neg = 0, eneg = 0, e = 0;
    double v;

    if (*s == '+' || *s == '-')
        neg = *s++ == '-';
    for (; *s >= '0' && *s <= '9'; s++, digits++) {
        if (mant < 100000000000000000ULL) mant = mant * 10 + (uint64_t)(*s - '0');
        else exp10++;
    }
    if (*s == '.')
        for (s++; *s >= '0' && *s <= '9'; s++, digits++)
            if (mant < 100000000000000000ULL) mant = mant * 10 + (uint64_t)(*s - '0'), exp10--;
    if (!digits)
        return 0;
    if (*s == 'e' || *s == 'E') {
        s++;
        if (*s == '+' || *s == '-')
            eneg = *s++ == '-';
        if (!(*s >= '0' && *s <= '9'))
            return 0;
        for (; *s >= '0' && *s <= '9'; s++)
            if (e < 10000) e = e * 10 + (*s - '0');
        exp10 += eneg ? -e : e;
    }
    if (*s)
        return 0;
    v = (double)mant;
    if (exp10 < 0)
        v /= pow(10.0, -exp10);
    else if (exp10 > 0)
        v *= pow(10.0, exp10);
    *out = (float)(neg ? -v : v);
    return 1;
}

static int read_floats(Lexer *lx, float *out, int n)
{
    int i;
    for (i = 0; i < n; i++)
        if (!next_token(lx) || !parse_float(lx->tok, &out[i]))
            return 0;
    return 1;
}

/* Returns 1 on success, 0 out of memory, -1 malformed (line in *bad_line). */
static int parse_ascii(const char *buf, long long size, Mesh *m, Progress *pr, int *bad_line)
{
    Lexer lx;
    int cap = 0, in_solid = 0, j;

    lx.p = buf;
    lx.end = buf + size;
    lx.line = 1;
    m->nf = 0;
    m->f = NULL;
    while (next_token(&lx)) {
        if (keyword(&lx, "solid") && !in_solid) {
            in_solid = 1;
            skip_line(&lx);
        } else if (keyword(&lx, "endsolid") && in_solid) {
            in_solid = 0;
            skip_line(&lx);
        } else if (keyword(&lx, "facet") && in_solid) {
            Facet *f;
            if (!grow((void **)&m->f, &cap, m->nf + 1, sizeof *m->f))
                return 0;
            f = &m->f[m->nf];
            memset(f, 0, sizeof *f);
            if (!expect(&lx, "normal") || !read_floats(&lx, f->n, 3) ||
                !expect(&lx, "outer") || !expect(&lx, "loop"))
                goto bad;
            for (j = 0; j < 3; j++)
                if (!expect(&lx, "vertex") || !read_floats(&lx, f->v[j], 3))
                    goto bad;
            if (!expect(&lx, "endloop") || !expect(&lx, "endfacet"))
                goto bad;
            m->nf++;
            if ((m->nf & 0x3FFF) == 0)
                progress(pr, (int)(10 + 80.0 * (double)(lx.p - buf) / (double)size));
        } else {
            goto bad;
        }
    }
    return 1; /* a missing final endsolid is tolerated */
bad:
    *bad_line = lx.line;
    return -1;
}

/* Reads a whole file. Returns NULL on failure; *size is -1 when it cannot be opened. */
static unsigned char *read_file(const char *path, long long *size)
{
    FILE *fp = fopen(path, "rb");
    unsigned char *buf;
    long len;

    *size = -1;
    if (!fp)
        return NULL;
    if (fseek(fp, 0, SEEK_END) != 0 || (len = ftell(fp)) < 0 || fseek(fp, 0, SEEK_SET) != 0) {
        fclose(fp);
        return NULL;
    }
    buf = malloc((size_t)len + 1);
    if (buf && fread(buf, 1, (size_t)len, fp) != (size_t)len) {
        free(buf);
        buf = NULL;
    }
    fclose(fp);
    if (buf) {
        buf[len] = 0;
        *size = len;
    }
    return buf;
}

static int starts_with_solid(const unsigned char *buf, long long size)
{
    long long i = 0;
    while (i < size && (buf[i] == ' ' || buf[i] == '\t' || buf[i] == '\r' || buf[i] == '\n'))
        i++;
    return size - i >= 5 && (buf[i] | 0x20) == 's' && (buf[i + 1] | 0x20) == 'o' &&
           (buf[i + 2] | 0x20) == 'l' && (buf[i + 3] | 0x20) == 'i' && (buf[i + 4] | 0x20) == 'd';
}

static const char *base_name(const char *path)
{
    const char *s = strrchr(path, '/');
    return s ? s + 1 : path;
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_FileManager_load_1file(
    JNIEnv *env, jobject self, jstring jpath)
{
    struct timespec t0, t1;
    const char *path;
    unsigned char *buf;
    long long size;
    char msg[512];
    Mesh m = {0, 0, 0, NULL};
    Progress pr = {env, self, -100};
    int rc, bad_line = 0;

    clock_gettime(CLOCK_MONOTONIC, &t0);
    msg[0] = 0;
    if (!jpath) {
        callback(env, self, "OnException", "(Ljava/lang/String;)V",
                 (*env)->NewStringUTF(env, "No file given"));
        return;
    }
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return;
    progress(&pr, 0);
    buf = read_file(path, &size);
    if (!buf)
        snprintf(msg, sizeof msg, "Cannot read the file %s", base_name(path));
    else if (size == 0)
        snprintf(msg, sizeof msg, "The file %s is empty", base_name(path));
    else {
        progress(&pr, 10);
        if (size >= 84 && is_binary_size(size, le32(buf + 80)))
            rc = parse_binary(buf, size, &m, &pr);
        else if (starts_with_solid(buf, size))
            rc = parse_ascii((const char *)buf, size, &m, &pr, &bad_line);
        else
            rc = -2;
        if (rc == 0)
            snprintf(msg, sizeof msg, "Not enough memory to load %s", base_name(path));
        else if (rc == -1)
            snprintf(msg, sizeof msg, "Malformed ASCII STL file %s (line %d)", base_name(path),
                     bad_line);
        else if (rc == -2)
            snprintf(msg, sizeof msg, "%s is not a valid STL file", base_name(path));
        else if (m.nf == 0)
            snprintf(msg, sizeof msg, "The file %s holds no facets", base_name(path));
    }
    free(buf);
    (*env)->ReleaseStringUTFChars(env, jpath, path);

    if (msg[0]) {
        jstring js;
        free_mesh(&m);
        if ((*env)->ExceptionCheck(env))
            return;
        js = (*env)->NewStringUTF(env, msg);
        if (js)
            callback(env, self, "OnException", "(Ljava/lang/String;)V", js);
        return;
    }

    lock();
    if (!grow((void **)&g_pending, &g_cappending, g_npending + 1, sizeof *g_pending)) {
        unlock();
        free_mesh(&m);
        callback(env, self, "OnException", "(Ljava/lang/String;)V",
                 (*env)->NewStringUTF(env, "Not enough memory to keep the mesh"));
        return;
    }
    g_pending[g_npending++] = m;
    unlock();

    progress(&pr, 100);
    clock_gettime(CLOCK_MONOTONIC, &t1);
    callback(env, self, "FileLoadedCallback", "(D)V",
             (jdouble)((t1.tv_sec - t0.tv_sec) + (t1.tv_nsec - t0.tv_nsec) * 1e-9));
}

/* ------------------------------------------------------------------------------------------ */
/* Picking: orthographic view along the set_view axis, scene box fitted to the viewport        */
/* ------------------------------------------------------------------------------------------ */

/* Screen right, screen up and view direction (away from the viewer) for the current view. */
static void view_axes(float r[3], float u[3], float d[3])
{
    static const float axes[6][9] = {
        /* right        up          direction */
        {1, 0, 0, 0, 1, 0, 0, 0, -1},  /* top: look down -Z */
        {-1, 0, 0, 0, 1, 0, 0, 0, 1},  /* bottom: look along +Z */
        {0, -1, 0, 0, 0, 1, 1, 0, 0},  /* left: look along +X */
        {0, 1, 0, 0, 0, 1, -1, 0, 0},  /* right: look along -X */
        {1, 0, 0, 0, 0, 1, 0, 1, 0},   /* front: look along +Y */
        {-1, 0, 0, 0, 0, 1, 0, -1, 0}, /* back: look along -Y */
    };
    int i = (g_view - VIEW_TOP) / 10, k;
    if (i < 0 || i > 5)
        i = 0;
    for (k = 0; k < 3; k++) {
        r[k] = axes[i][k];
        u[k] = axes[i][3 + k];
        d[k] = axes[i][6 + k];
    }
}

static float dot3(const float a[3], const float b[3])
{
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
}

/* Finds the nearest facet under pixel (px, py). Lock held. Returns the mesh index or -1. */
static int pick(float px, float py, float hit[3])
{
    float lo[3] = {0, 0, 0}, hi[3] = {0, 0, 0}, r[3], u[3], d[3];
    float c[3], sx, sy, wr, wu, scale, x, y, best = 0;
    int any = 0, i, f, k, found = -1;

    if (g_width <= 0 || g_height <= 0)
        return -1;
    for (i = 0; i < g_nscene; i++)
        mesh_bbox(&g_scene[i], lo, hi, &any);
    if (!any)
        return -1;
    view_axes(r, u, d);
    for (k = 0; k < 3; k++)
        c[k] = 0.5f * (lo[k] + hi[k]);
    sx = (hi[0] - lo[0]) * fabsf(r[0]) + (hi[1] - lo[1]) * fabsf(r[1]) + (hi[2] - lo[2]) * fabsf(r[2]);
    sy = (hi[0] - lo[0]) * fabsf(u[0]) + (hi[1] - lo[1]) * fabsf(u[1]) + (hi[2] - lo[2]) * fabsf(u[2]);
    wr = sx > 0 ? g_width / (sx * 1.1f) : 0;
    wu = sy > 0 ? g_height / (sy * 1.1f) : 0;
    scale = (wr > 0 && wu > 0) ? (wr < wu ? wr : wu) : (wr > 0 ? wr : (wu > 0 ? wu : 1.0f));
    /* pixel -> coordinates along the screen axes (screen y grows downward) */
    x = dot3(c, r) + (px - 0.5f * g_width) / scale;
    y = dot3(c, u) - (py - 0.5f * g_height) / scale;

    for (i = 0; i < g_nscene; i++) {
        const Mesh *m = &g_scene[i];
        for (f = 0; f < m->nf; f++) {
            const float (*v)[3] = (const float (*)[3])m->f[f].v;
            double ax = dot3(v[0], r), ay = dot3(v[0], u);
            double bx = dot3(v[1], r) - ax, by = dot3(v[1], u) - ay;
            double cx = dot3(v[2], r) - ax, cy = dot3(v[2], u) - ay;
            double qx = x - ax, qy = y - ay;
            double den = bx * cy - by * cx, s, t, eps = 1e-9, depth;
            if (fabs(den) < 1e-20)
                continue; /* edge-on facet */
            s = (qx * cy - qy * cx) / den;
            t = (bx * qy - by * qx) / den;
            if (s < -eps || t < -eps || s + t > 1 + eps)
                continue;
            depth = (1 - s - t) * dot3(v[0], d) + s * dot3(v[1], d) + t * dot3(v[2], d);
            if (found < 0 || depth < best) {
                found = i;
                best = (float)depth;
                for (k = 0; k < 3; k++)
                    hit[k] = (float)((1 - s - t) * v[0][k] + s * v[1][k] + t * v[2][k]);
            }
        }
    }
    return found;
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlRenderer_on_1selection(
    JNIEnv *env, jobject self, jfloat px, jfloat py)
{
    float hit[3];
    int i, sel;
    lock();
    i = pick(px, py, hit);
    g_selected = i >= 0 ? g_scene[i].id : -1;
    sel = i >= 0;
    unlock();
    callback(env, self, "MeshSelectedCallback", "(I)V", (jint)sel);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlRenderer_measurement_1pick(
    JNIEnv *env, jobject self, jfloat px, jfloat py)
{
    float hit[3], dist = 0;
    int i, complete = 0;
    lock();
    i = pick(px, py, hit);
    if (i >= 0) {
        if (g_measure_n == 1) {
            float dx = hit[0] - g_measure_a[0], dy = hit[1] - g_measure_a[1],
                  dz = hit[2] - g_measure_a[2];
            dist = sqrtf(dx * dx + dy * dy + dz * dz);
            complete = 1;
            g_measure_n = 2;
        } else {
            memcpy(g_measure_a, hit, sizeof hit);
            g_measure_n = 1;
        }
    }
    unlock();
    if (i < 0)
        callback(env, self, "MeasurementPickCallback", "(ZFFFZF)V", JNI_FALSE, 0.0, 0.0, 0.0,
                 JNI_FALSE, 0.0);
    else
        callback(env, self, "MeasurementPickCallback", "(ZFFFZF)V", JNI_TRUE, (double)hit[0],
                 (double)hit[1], (double)hit[2], complete ? JNI_TRUE : JNI_FALSE, (double)dist);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlRenderer_clear_1measurement(
    JNIEnv *env, jobject self)
{
    UNUSED2(env, self);
    lock(); g_measure_n = 0; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlRenderer_detect_1color_1at(
    JNIEnv *env, jobject self, jint x, jint y)
{
    float hit[3];
    int i, color;
    lock();
    i = pick((float)x, (float)y, hit);
    color = i >= 0 ? g_scene[i].color : g_scene_color;
    unlock();
    callback(env, self, "DetectColorAtCallback", "(I)V", (jint)color);
}

/* ------------------------------------------------------------------------------------------ */
/* StlCoreApi: GL surface, camera, drawing mode, SKU data                                     */
/* ------------------------------------------------------------------------------------------ */

/* Stand-ins: the values are kept, nothing is drawn; the camera values do not affect picking. */

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_on_1surface_1created(
    JNIEnv *env, jclass cls, jint sceneColor)
{
    UNUSED2(env, cls);
    lock(); g_scene_color = sceneColor; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_on_1surface_1changed(
    JNIEnv *env, jclass cls, jint w, jint h)
{
    UNUSED2(env, cls);
    lock(); g_width = w; g_height = h; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_on_1draw_1frame(
    JNIEnv *env, jclass cls)
{
    UNUSED2(env, cls);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_drawing_1mode(
    JNIEnv *env, jclass cls, jint mode)
{
    UNUSED2(env, cls);
    lock(); g_drawing_mode = mode; unlock();
}

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_StlCoreApi_get_1drawing_1mode(
    JNIEnv *env, jclass cls)
{
    int mode;
    UNUSED2(env, cls);
    lock(); mode = g_drawing_mode; unlock();
    return mode;
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_on_1touch_1drag(
    JNIEnv *env, jclass cls, jfloat dx, jfloat dy)
{
    UNUSED2(env, cls);
    lock(); g_cam_rot[0] += dx; g_cam_rot[1] += dy; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_on_1zoom(
    JNIEnv *env, jclass cls, jfloat scale)
{
    UNUSED2(env, cls);
    lock(); if (scale > 0) g_cam_zoom *= scale; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_on_1pan(
    JNIEnv *env, jclass cls, jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
    UNUSED2(env, cls);
    lock(); g_cam_pan[0] = x1; g_cam_pan[1] = y1; g_cam_pan[2] = x2; g_cam_pan[3] = y2; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlCoreApi_on_1rotate(
    JNIEnv *env, jclass cls, jfloat angle)
{
    UNUSED2(env, cls);
    lock(); g_cam_angle += angle; unlock();
}

/*
 * SKU data. The callers compute Xor(Base64-decode(value), key). The decoded ids are opaque
 * stand-in identifiers ("standin.sku.a1" .. "standin.sku.a6"), not real product ids; the
 * values below are those ids XORed with their keys, Base64-encoded.
 */
#define SKU_PAIR(name, value, key)                                                            \
    JNIEXPORT jstring JNICALL Java_com_veltetra_meshview_StlCoreApi_get_1sku_1##name(         \
        JNIEnv *env, jclass cls)                                                              \
    {                                                                                         \
        (void)cls;                                                                            \
        return (*env)->NewStringUTF(env, value);                                              \
    }                                                                                         \
    JNIEXPORT jstring JNICALL Java_com_veltetra_meshview_StlCoreApi_get_1sku_1##name##_1xor_1key( \
        JNIEnv *env, jclass cls)                                                              \
    {                                                                                         \
        (void)cls;                                                                            \
        return (*env)->NewStringUTF(env, key);                                                \
    }

SKU_PAIR(tools_1volume, "OBlWHjVbGHZKHzlZUmM=", "Km7pQ2vX9tLw3R")
SKU_PAIR(tools_1area, "KQVVJAdRIEtCIwYYN1A=", "Zq4Jc8Ne1Hs6Vb")
SKU_PAIR(file_1colors, "Jw1TKQ9cOUNLOxEdOVU=", "Ty2Gk5Wm8Pd3Xf")
SKU_PAIR(file_1remove_1ads, "IQFYIgZaP0ZFLh8fIk4=", "Ru9Lb3Qh6Ej1Cz")
SKU_PAIR(pro, "JBpUKBxeJVpBJhQaOFI=", "Wn5Fx7Kt2Ma4Yg")
SKU_PAIR(file_1sliceview, "OwRZKhJYPU1HKR4ZNE4=", "Hp8Dv1Sc4Bk7Ux")

/* ------------------------------------------------------------------------------------------ */
/* CoreUtils: scene queries                                                                    */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1n_1faces_1on_1scene(
    JNIEnv *env, jclass cls)
{
    int i, n = 0;
    UNUSED2(env, cls);
    lock();
    for (i = 0; i < g_nscene; i++)
        n += g_scene[i].nf;
    unlock();
    return n;
}

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1n_1models_1on_1scene(
    JNIEnv *env, jclass cls)
{
    int n;
    UNUSED2(env, cls);
    lock(); n = g_nscene; unlock();
    return n;
}

/* Sums one Stats field over the scene meshes (each mesh is analysed on its own). */
static int scene_stat(JNIEnv *env, size_t offset)
{
    int i, n = 0, ok = 1;
    Stats st;
    lock();
    for (i = 0; i < g_nscene && ok; i++) {
        ok = analyse(&g_scene[i], &st);
        n += *(int *)((char *)&st + offset);
    }
    unlock();
    if (!ok)
        throw_runtime(env, "Not enough memory to analyse the scene");
    return n;
}

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1n_1components_1on_1scene(
    JNIEnv *env, jclass cls)
{
    (void)cls;
    return scene_stat(env, offsetof(Stats, components));
}

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1n_1boundaries_1on_1scene(
    JNIEnv *env, jclass cls)
{
    (void)cls;
    return scene_stat(env, offsetof(Stats, loops));
}

JNIEXPORT jfloatArray JNICALL Java_com_veltetra_meshview_CoreUtils_get_1selection_1bbox(
    JNIEnv *env, jclass cls)
{
    float size[3];
    jfloatArray arr;
    (void)cls;
    lock(); mesh_size(selected_mesh(), size); unlock();
    arr = (*env)->NewFloatArray(env, 3);
    if (arr)
        (*env)->SetFloatArrayRegion(env, arr, 0, 3, size);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1n_1faces_1in_1selection(
    JNIEnv *env, jclass cls)
{
    Mesh *m;
    int n;
    UNUSED2(env, cls);
    lock();
    m = selected_mesh();
    n = m ? m->nf : 0;
    unlock();
    return n;
}

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1n_1faces_1if_1binary(
    JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path;
    unsigned char head[84];
    FILE *fp;
    long size;
    int n = -1;
    (void)cls;
    if (!jpath)
        return -1;
    path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path)
        return -1;
    fp = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!fp)
        return -1;
    if (fread(head, 1, 84, fp) == 84 && fseek(fp, 0, SEEK_END) == 0 && (size = ftell(fp)) >= 84 &&
        is_binary_size(size, le32(head + 80)) && le32(head + 80) <= 0x7FFFFFFFu)
        n = (int)le32(head + 80);
    fclose(fp);
    return n;
}

JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1mesh_1id_1in_1selection(
    JNIEnv *env, jclass cls)
{
    int id;
    UNUSED2(env, cls);
    lock(); id = selected_mesh() ? g_selected : -1; unlock();
    return id;
}

/* Distinct colours among facets whose attribute word has the colour-valid bit 15 set. */
JNIEXPORT jint JNICALL Java_com_veltetra_meshview_CoreUtils_get_1n_1colors_1in_1mesh(
    JNIEnv *env, jclass cls, jint id)
{
    static unsigned char seen[0x8000 / 8];
    Mesh *m;
    int i, n = 0;
    UNUSED2(env, cls);
    lock();
    m = find_mesh(id);
    if (m) {
        memset(seen, 0, sizeof seen);
        for (i = 0; i < m->nf; i++) {
            unsigned a = m->f[i].attr;
            if ((a & 0x8000) && !(seen[(a & 0x7FFF) >> 3] & (1u << (a & 7)))) {
                seen[(a & 0x7FFF) >> 3] |= (unsigned char)(1u << (a & 7));
                n++;
            }
        }
    }
    unlock();
    return n;
}

/* ------------------------------------------------------------------------------------------ */
/* StlTools: mesh tools on the selected mesh                                                   */
/* ------------------------------------------------------------------------------------------ */

/* Locks and returns the selected mesh; throws and unlocks when there is none. */
static Mesh *lock_selected(JNIEnv *env)
{
    Mesh *m;
    lock();
    m = selected_mesh();
    if (!m) {
        unlock();
        throw_runtime(env, "No mesh is selected");
    }
    return m;
}

/* Analyses the selected mesh into st. Returns 0 (with a Java exception) on failure. */
static int selected_stats(JNIEnv *env, Stats *st, float size[3], int *nf)
{
    Mesh *m = lock_selected(env);
    int ok;
    if (!m)
        return 0;
    ok = analyse(m, st);
    if (size)
        mesh_size(m, size);
    if (nf)
        *nf = m->nf;
    unlock();
    if (!ok)
        throw_runtime(env, "Not enough memory to analyse the mesh");
    return ok;
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlTools_find_1boundary(JNIEnv *env, jobject self)
{
    Stats st;
    if (selected_stats(env, &st, NULL, NULL))
        callback(env, self, "OnBoundaryFound", "(I)V", (jint)st.loops);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlTools_find_1unconnected(
    JNIEnv *env, jobject self)
{
    Stats st;
    if (selected_stats(env, &st, NULL, NULL))
        callback(env, self, "OnUnconnectedFound", "(I)V", (jint)st.components);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlTools_run_1printability_1check(
    JNIEnv *env, jobject self)
{
    Stats st;
    float size[3];
    int nf;
    if (selected_stats(env, &st, size, &nf))
        callback(env, self, "OnPrintabilityResult", "(IIIIIFFF)V", (jint)st.loops,
                 (jint)st.flipped, (jint)st.nonmanifold, (jint)st.degenerate, (jint)nf,
                 (double)size[0], (double)size[1], (double)size[2]);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlTools_invert_1normals(
    JNIEnv *env, jobject self)
{
    Mesh *m = lock_selected(env);
    int i, k;
    if (!m)
        return;
    for (i = 0; i < m->nf; i++) {
        Facet *f = &m->f[i];
        for (k = 0; k < 3; k++) {
            float t = f->v[1][k];
            f->v[1][k] = f->v[2][k];
            f->v[2][k] = t;
            f->n[k] = 0.0f - f->n[k]; /* no -0 for zero components */
        }
    }
    unlock();
    callback(env, self, "OnNormalsInverted", "()V");
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlTools_calculate_1volume(
    JNIEnv *env, jobject self)
{
    Mesh *m = lock_selected(env);
    double vol, area;
    if (!m)
        return;
    mesh_dimensions(m, &vol, &area);
    unlock();
    callback(env, self, "OnVolumeCalculated", "(F)V", vol);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlTools_calculate_1surface_1area(
    JNIEnv *env, jobject self)
{
    Mesh *m = lock_selected(env);
    double vol, area;
    if (!m)
        return;
    mesh_dimensions(m, &vol, &area);
    unlock();
    callback(env, self, "OnSurfaceAreaCalculated", "(F)V", area);
}

/* Runs on the caller's (UI) thread: returns {0, 0} rather than throwing when nothing is selected. */
JNIEXPORT jfloatArray JNICALL Java_com_veltetra_meshview_StlTools_calculate_1dimensions(
    JNIEnv *env, jobject self)
{
    float out[2] = {0, 0};
    double vol, area;
    Mesh *m;
    jfloatArray arr;
    (void)self;
    lock();
    m = selected_mesh();
    if (m) {
        mesh_dimensions(m, &vol, &area);
        out[0] = (float)vol;
        out[1] = (float)area;
    }
    unlock();
    arr = (*env)->NewFloatArray(env, 2);
    if (arr)
        (*env)->SetFloatArrayRegion(env, arr, 0, 2, out);
    return arr;
}

/* ------------------------------------------------------------------------------------------ */
/* StlView: scene changes, saving, drawing stand-ins                                           */
/* ------------------------------------------------------------------------------------------ */

/* Puts the oldest pending mesh (if any) on the scene. */
JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_update_1scene(
    JNIEnv *env, jobject self, jint color, jint draw_mode, jint line_color)
{
    int id = -1;
    lock();
    g_scene_mode = draw_mode; /* kept apart from drawing_mode(): callers pass a colour here */
    g_line_color = line_color;
    if (g_npending > 0) {
        if (!grow((void **)&g_scene, &g_capscene, g_nscene + 1, sizeof *g_scene)) {
            unlock();
            throw_runtime(env, "Not enough memory to add the mesh to the scene");
            return;
        }
        g_scene[g_nscene] = g_pending[0];
        memmove(g_pending, g_pending + 1, (size_t)(g_npending - 1) * sizeof *g_pending);
        g_npending--;
        id = g_next_id++;
        g_scene[g_nscene].id = id;
        g_scene[g_nscene].color = color;
        g_nscene++;
    }
    unlock();
    if (id >= 0)
        callback(env, self, "NewMeshAddedToSceneCallback", "(I)V", (jint)id);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_delete_1selected(
    JNIEnv *env, jobject self)
{
    int id = -1, i;
    lock();
    for (i = 0; i < g_nscene; i++)
        if (g_scene[i].id == g_selected) {
            id = g_selected;
            free_mesh(&g_scene[i]);
            memmove(&g_scene[i], &g_scene[i + 1], (size_t)(g_nscene - i - 1) * sizeof *g_scene);
            g_nscene--;
            break;
        }
    g_selected = -1;
    unlock();
    callback(env, self, "MeshDeletedFromSceneCallback", "(I)V", (jint)id);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_undraw_1objects(JNIEnv *env, jobject self)
{
    int *ids, n, i;
    lock();
    n = g_nscene;
    ids = malloc(((size_t)n + 1) * sizeof *ids);
    for (i = 0; i < n; i++) {
        if (ids)
            ids[i] = g_scene[i].id;
        free_mesh(&g_scene[i]);
    }
    g_nscene = 0;
    g_selected = -1;
    g_measure_n = 0;
    g_view = VIEW_TOP;
    g_boundary_drawn = g_components_drawn = g_overlay_on = 0;
    unlock();
    for (i = 0; ids && i < n; i++)
        if (!callback(env, self, "MeshDeletedFromSceneCallback", "(I)V", (jint)ids[i]))
            break;
    free(ids);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_set_1view(
    JNIEnv *env, jobject self, jint which)
{
    UNUSED2(env, self);
    lock();
    if (which >= VIEW_TOP && which <= VIEW_BACK && which % 10 == 0)
        g_view = which;
    unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_reset_1selection(
    JNIEnv *env, jobject self)
{
    UNUSED2(env, self);
    lock(); g_selected = -1; unlock();
}

JNIEXPORT jboolean JNICALL Java_com_veltetra_meshview_StlView_is_1selected(
    JNIEnv *env, jobject self)
{
    int sel;
    UNUSED2(env, self);
    lock(); sel = selected_mesh() != NULL; unlock();
    return sel ? JNI_TRUE : JNI_FALSE;
}

static void put_le32(unsigned char *b, uint32_t u)
{
    b[0] = (unsigned char)u;
    b[1] = (unsigned char)(u >> 8);
    b[2] = (unsigned char)(u >> 16);
    b[3] = (unsigned char)(u >> 24);
}

static void put_lef(unsigned char *b, float x)
{
    uint32_t u;
    memcpy(&u, &x, sizeof u);
    put_le32(b, u);
}

/* Writes a binary STL of the selection (selection != 0) or of the whole scene. */
static void save_stl(JNIEnv *env, jobject self, int selection)
{
    enum { CHUNK = 65536 };
    unsigned char *data;
    size_t len, off, n = 0;
    int i, j, k;
    jbyteArray arr;
    Mesh *sel;

    lock();
    sel = selection ? selected_mesh() : NULL;
    if (selection ? !sel : g_nscene == 0) {
        unlock();
        throw_runtime(env, selection ? "There is no selected mesh to save"
                                     : "There are no meshes to save");
        return;
    }
    for (i = 0; i < g_nscene; i++)
        if (!selection || &g_scene[i] == sel)
            n += (size_t)g_scene[i].nf;
    len = 84 + 50 * n;
    data = calloc(len, 1);
    if (!data) {
        unlock();
        throw_runtime(env, "Not enough memory to save the mesh");
        return;
    }
    snprintf((char *)data, 80, "binary STL written by the mesh engine stand-in");
    put_le32(data + 80, (uint32_t)n);
    off = 84;
    for (i = 0; i < g_nscene; i++) {
        const Mesh *m = &g_scene[i];
        if (selection && m != sel)
            continue;
        for (j = 0; j < m->nf; j++, off += 50) {
            for (k = 0; k < 3; k++)
                put_lef(data + off + 4 * k, m->f[j].n[k]);
            for (k = 0; k < 9; k++)
                put_lef(data + off + 12 + 4 * k, m->f[j].v[k / 3][k % 3]);
            data[off + 48] = (unsigned char)m->f[j].attr;
            data[off + 49] = (unsigned char)(m->f[j].attr >> 8);
        }
    }
    unlock();

    arr = (*env)->NewByteArray(env, CHUNK);
    if (!arr) {
        free(data);
        return; /* OutOfMemoryError pending */
    }
    for (off = 0; off < len; off += CHUNK) {
        jint count = (jint)(len - off < CHUNK ? len - off : CHUNK);
        (*env)->SetByteArrayRegion(env, arr, 0, count, (const jbyte *)(data + off));
        if (!callback(env, self, "WriteStlBinaryBytesCallback", "([BI)V", arr, count))
            break;
    }
    free(data);
    (*env)->DeleteLocalRef(env, arr);
    if (!(*env)->ExceptionCheck(env))
        callback(env, self, "SelectionSavedCallback", "()V");
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_save_1selection(
    JNIEnv *env, jobject self, jboolean selection)
{
    save_stl(env, self, selection ? 1 : 0);
}

/* The Java side owns the output stream; the file name is not used here. */
JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_save_1selected(
    JNIEnv *env, jobject self, jstring filename)
{
    (void)filename;
    save_stl(env, self, 1);
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_draw_1mesh_1components(
    JNIEnv *env, jobject self)
{
    lock(); g_components_drawn = 1; unlock();
    callback(env, self, "UnconnectedDrawnCallback", "()V");
}

/* Drawing stand-ins: the state is kept, nothing is drawn. */
#define SET_INT(name, var)                                                                     \
    JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_##name(JNIEnv *env, jobject self, \
                                                                     jint value)               \
    {                                                                                          \
        UNUSED2(env, self);                                                                    \
        lock(); var = value; unlock();                                                         \
    }
#define SET_FLAG(name, statement)                                                              \
    JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_##name(JNIEnv *env, jobject self) \
    {                                                                                          \
        UNUSED2(env, self);                                                                    \
        lock(); statement; unlock();                                                           \
    }

SET_INT(update_1scene_1color, g_scene_color)
SET_INT(update_1wireframe_1color, g_wireframe_color)
SET_INT(update_1point_1color, g_point_color)
SET_FLAG(enable_1orthographic, g_orthographic = 1)
SET_FLAG(enable_1perspective, g_orthographic = 0)
SET_FLAG(redraw_1inverted_1mesh, (void)0) /* invert_normals already changed the facets */
SET_FLAG(draw_1mesh_1boundary, g_boundary_drawn = 1)
SET_FLAG(clear_1printability_1overlay, g_overlay_on = 0)
SET_FLAG(draw_1printability_1overlay, g_overlay_on = 1;
         memset(g_overlay_visible, 1, sizeof g_overlay_visible))

/* Applies to the selected mesh, or to every mesh when nothing is selected. */
JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_update_1mesh_1color(
    JNIEnv *env, jobject self, jint color)
{
    Mesh *m;
    int i;
    UNUSED2(env, self);
    lock();
    m = selected_mesh();
    for (i = 0; i < g_nscene; i++)
        if (!m || &g_scene[i] == m)
            g_scene[i].color = color;
    unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_update_1section_1view(
    JNIEnv *env, jobject self, jint min_x, jint max_x, jint min_y, jint max_y, jint min_z, jint
    max_z)
{
    UNUSED2(env, self);
    lock();
    g_section[0] = min_x, g_section[1] = max_x, g_section[2] = min_y;
    g_section[3] = max_y, g_section[4] = min_z, g_section[5] = max_z;
    unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_update_1light_1settings(
    JNIEnv *env, jobject self, jfloat ambient, jfloat diffuse, jfloat specular)
{
    UNUSED2(env, self);
    lock(); g_light[0] = ambient, g_light[1] = diffuse, g_light[2] = specular; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_update_1normals_1config(
    JNIEnv *env, jobject self, jint type, jint color, jint size)
{
    UNUSED2(env, self);
    lock(); g_normals[0] = type, g_normals[1] = color, g_normals[2] = size; unlock();
}

JNIEXPORT void JNICALL Java_com_veltetra_meshview_StlView_toggle_1printability_1issue(
    JNIEnv *env, jobject self, jint issue, jboolean visible)
{
    UNUSED2(env, self);
    lock();
    if (issue >= 0 && issue < (jint)sizeof g_overlay_visible)
        g_overlay_visible[issue] = visible ? 1 : 0;
    unlock();
}
