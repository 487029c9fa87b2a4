/*
 * Stand-in for the native "mupdf" library that com.evvirel.pdfreader.MuPDFCore loads when the app
 * runs under Robolectric on a desktop JVM; not MuPDF, and it interprets no page content.
 * Does: reads plain uncompressed PDFs with a tolerant scanner ("N G obj ... endobj"), pages in
 * /Pages /Kids order (file order as fallback), /MediaBox (inherited via /Parent, else 612x792),
 * URI link annotations as LinkInfoExternal in page coordinates (origin top-left); paints a patch
 * plainly through Bitmap.getWidth/getHeight/setPixels: white paper, grey border, pale blue link
 * areas.
 * Does not: compressed or object streams, xref, encryption, text, images, rotation.
 * Each document sits behind the handle openFile returns (MuPDFCore's field "globals").
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

typedef struct { int num, seen; long beg; } Obj;
typedef struct { long dict; double x0, y0, x1, y1; } Pg;
typedef struct Doc { struct Doc *next; char *b; long n; Obj *o; int no; Pg *p; int np, cur; } Doc;
typedef struct { double l, t, r, b; long uri; } Lnk;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Doc *docs, *D;           /* open documents (newest first); the one this call uses */
static Lnk ls[256];
#define LOCK pthread_mutex_lock(&mu)
#define UNLOCK pthread_mutex_unlock(&mu)

static int ch(long p) { return D && p >= 0 && p < D->n ? (unsigned char)D->b[p] : -1; }
static int ws(int c) { return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0; }
static int delim(int c) { return c > 0 && strchr("()<>[]{}/%", c); }
static int dig(int c) { return c >= '0' && c <= '9'; }
static double lo(double a, double b) { return a < b ? a : b; }
static double hi(double a, double b) { return a < b ? b : a; }

static long skipws(long p) {
    for (int c; (c = ch(p)) >= 0; p++)
        if (c == '%') while ((c = ch(p + 1)) >= 0 && c != '\n' && c != '\r') p++;
        else if (!ws(c)) break;
    return p;
}

static long tok0(long p) {
    long s = p; int c = ch(p), d = 0;
    if (c == '(') {
        do { c = ch(p++); if (c == '\\') p++; else if (c == '(') d++; else if (c == ')') d--; } while (d > 0 && c >= 0);
        return p;
    }
    if (c == '<' || c == '>') {
        if (ch(p + 1) == c) return p + 2;
        if (c == '<') while ((c = ch(p)) >= 0 && c != '>') p++;
        return p + 1;
    }
    if (c < 0 || (delim(c) && c != '/')) return p + 1;
    for (p++; (c = ch(p)) >= 0 && !ws(c) && !delim(c);) p++;
    return p > s ? p : s + 1;
}

static long tok(long p) {           /* end of the token at p, within the file */
    long e = tok0(p);
    return p < D->n && e > D->n ? D->n : e;
}

static int word(long p, const char *s) {
    long l = strlen(s);
    return ch(p) >= 0 && tok(p) - p == l && !memcmp(D->b + p, s, l);
}

static long uint_at(long p, long *v) {
    long x = 0, k = 0;
    for (; dig(ch(p)) && k < 9; p++, k++) x = x * 10 + ch(p) - '0';
    *v = k ? x : -1;
    return p;
}

static int isref(long p, long *end, const char *kw) {  /* "n g R" or "n g obj": n; *end after */
    long n, g, q = uint_at(p, &n);
    if (n < 0 || !ws(ch(q))) return -1;
    q = uint_at(skipws(q), &g);
    if (g < 0 || !ws(ch(q)) || !word(q = skipws(q), kw)) return -1;
    *end = q + strlen(kw);
    return (int)n;
}

static long skipobj(long p) {
    int d = 0; long e;
    do {
        int c = ch(p = skipws(p)), c1 = ch(p + 1);
        if (c < 0) return p;
        if (d == 0 && isref(p, &e, "R") >= 0) return e;
        if (c == '[' || (c == '<' && c1 == '<')) d++;
        else if (c == ']' || (c == '>' && c1 == '>')) d--;
        p = tok(p);
    } while (d > 0);
    return p;
}

static Obj *obj(long p) {           /* the object that "n g R" at p refers to */
    long e; int i, n = isref(skipws(p), &e, "R");
    for (i = D->no - 1; n >= 0 && i >= 0 && D->o[i].num != n; i--) {}
    return n >= 0 && i >= 0 ? &D->o[i] : NULL;
}

static long deref(long p) {         /* position of the direct value at p, or -1 */
    long e; int k;
    for (k = 0; k < 16 && p >= 0; k++) {
        if (isref(p = skipws(p), &e, "R") < 0) return p;
        Obj *o = obj(p);
        p = o ? o->beg : -1;
    }
    return k < 16 ? p : -1;
}

static long dget(long p, const char *key) {     /* value of key ("/Name") in the dict at p, or -1 */
    if (ch(p = deref(p)) != '<' || ch(p + 1) != '<') return -1;
    for (p += 2;;) {
        int c = ch(p = skipws(p));
        if (c < 0 || c == '>') return -1;
        long q = tok(p);
        if (c != '/') p = q;
        else if (word(p, key)) return deref(q);
        else p = skipobj(q);
    }
}

static int nums(long p, double *v) {            /* the 4 numbers of the array at p */
    int k = 0; char t[32];
    if (ch(p = deref(p)) != '[') return 0;
    for (p++; k < 4; k++) {
        int c = ch(p = skipws(p));
        if (!(dig(c) || c == '-' || c == '+' || c == '.')) break;
        long q = tok(p), l = lo(q - p, 31);
        memcpy(t, D->b + p, l); t[l] = 0;
        v[k] = strtod(t, NULL); p = q;
    }
    return k == 4;
}

static void addpage(long dict) {
    double v[4]; long q = dict; int i;
    if (D->np >= 100000) return;
    Pg *np = D->np % 64 ? D->p : realloc(D->p, (D->np + 64) * sizeof(Pg));
    if (!np) return;
    Pg *g = &(D->p = np)[D->np++];
    *g = (Pg){dict, 0, 0, 612, 792};
    for (i = 0; i < 32 && q >= 0; i++, q = dget(q, "/Parent"))
        if (nums(dget(q, "/MediaBox"), v)) {
            if (hi(v[0], v[2]) - lo(v[0], v[2]) >= 1 && hi(v[1], v[3]) - lo(v[1], v[3]) >= 1)
                *g = (Pg){dict, lo(v[0], v[2]), lo(v[1], v[3]), hi(v[0], v[2]), hi(v[1], v[3])};
            break;
        }
}

static void walk(long d, int depth) {
    Obj *o = obj(d);
    if (depth > 64 || (o && o->seen++)) return;     /* no cycles */
    if (word(dget(d, "/Type"), "/Page")) { addpage(d); return; }
    long k = dget(d, "/Kids");
    if (ch(k) == '[')
        for (k = skipws(k + 1); ch(k) >= 0 && ch(k) != ']'; k = skipws(skipobj(k))) walk(k, depth + 1);
}

static int parse(void) {
    long p, e, num;
    for (p = 0; p < D->n; p++) {
        if ((p && !ws(ch(p - 1)) && !delim(ch(p - 1))) || (num = isref(p, &e, "obj")) < 0) continue;
        Obj *no = D->no % 256 ? D->o : realloc(D->o, (D->no + 256) * sizeof(Obj));
        if (!no) return 0;
        (D->o = no)[D->no++] = (Obj){(int)num, 0, e};
        char *end = memmem(D->b + e, D->n - e, "endobj", 6);
        p = end ? end - D->b + 5 : D->n;
    }
    for (int i = 0; i < D->no && !D->np; i++)
        if (word(dget(D->o[i].beg, "/Type"), "/Pages") && dget(D->o[i].beg, "/Parent") < 0) walk(D->o[i].beg, 0);
    for (int j = 0, tree = D->np; j < D->no && !tree; j++)   /* no page tree: file order */
        if (word(dget(D->o[j].beg, "/Type"), "/Page")) addpage(D->o[j].beg);
    return D->np;
}

static void freedoc(Doc *d) {
    if (d) { free(d->b); free(d->o); free(d->p); free(d); }
}

static int use(JNIEnv *env, jobject self) {     /* D = this MuPDFCore's live document, or NULL */
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = c ? (*env)->GetFieldID(env, c, "globals", "J") : NULL;
    jlong h = f ? (*env)->GetLongField(env, self, f) : (jlong)(intptr_t)docs;
    (*env)->ExceptionClear(env);
    for (D = docs; D && (jlong)(intptr_t)D != h; D = D->next) {}
    return D != NULL;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_evvirel_pdfreader_MuPDFCore_##name

FN(jlong, openFile)(JNIEnv *env, jobject self, jstring jname) {
    const char *name = jname ? (*env)->GetStringUTFChars(env, jname, NULL) : NULL;
    FILE *f = name ? fopen(name, "rb") : NULL;
    if (name) (*env)->ReleaseStringUTFChars(env, jname, name);
    if (!f) return 0;
    Doc *d = calloc(1, sizeof(Doc));
    long n = -1;
    if (d && !fseek(f, 0, SEEK_END) && (n = ftell(f)) > 8 && n < (1L << 31) && !fseek(f, 0, SEEK_SET)
        && (d->b = malloc(n)) && fread(d->b, 1, n, f) == (size_t)n) d->n = n;
    fclose(f);
    if (!d || !d->n || !memmem(d->b, lo(n, 1024), "%PDF-", 5)) { freedoc(d); return 0; }
    LOCK;
    D = d;
    if (parse() > 0) { d->next = docs; docs = d; } else { freedoc(d); d = NULL; }
    D = NULL;
    UNLOCK;
    return (jlong)(intptr_t)d;
}

FN(jint, countPagesInternal)(JNIEnv *env, jobject self) {
    LOCK; int n = use(env, self) ? D->np : 0; UNLOCK;
    return n;
}

FN(void, gotoPageInternal)(JNIEnv *env, jobject self, jint page) {
    LOCK;
    if (use(env, self)) D->cur = page < 0 ? 0 : page >= D->np ? D->np - 1 : page;
    UNLOCK;
}

static float size(JNIEnv *env, jobject self, int h) {
    LOCK;
    Pg *g = use(env, self) ? &D->p[D->cur] : NULL;
    float s = !g ? (h ? 792 : 612) : h ? g->y1 - g->y0 : g->x1 - g->x0;
    UNLOCK;
    return s;
}
FN(jfloat, getPageWidth)(JNIEnv *env, jobject self) { return size(env, self, 0); }
FN(jfloat, getPageHeight)(JNIEnv *env, jobject self) { return size(env, self, 1); }

static int links(int pg) {          /* fills ls with the URI links of page pg */
    int k = 0; double v[4];
    if (pg < 0 || pg >= D->np) return 0;
    Pg *g = &D->p[pg];
    long a = dget(g->dict, "/Annots"), u;
    if (ch(a) != '[') return 0;
    for (a = skipws(a + 1); k < 256 && ch(a) >= 0 && ch(a) != ']'; a = skipws(skipobj(a)))
        if (((u = dget(dget(a, "/A"), "/URI")) >= 0 || (u = dget(a, "/URI")) >= 0) && ch(u) == '('
            && word(dget(a, "/Subtype"), "/Link") && nums(dget(a, "/Rect"), v))
            ls[k++] = (Lnk){lo(v[0], v[2]) - g->x0, g->y1 - hi(v[1], v[3]),
                            hi(v[0], v[2]) - g->x0, g->y1 - lo(v[1], v[3]), u};
    return k;
}

static void str(long p, char *o, int max) {     /* literal string at p: ASCII, other bytes as %XX */
    int n = 0, d = 1, c;
    for (p++; n < max - 4 && (c = ch(p++)) >= 0;) {
        if (c == '\\') {
            const char *e = "n\nr\rt\tb\bf\f", *x = strchr(e, c = ch(p++));
            if (c == '\r' || c == '\n') { p += c == '\r' && ch(p) == '\n'; continue; }
            if (x && c > 0 && !((x - e) & 1)) c = x[1];
            else if (c >= '0' && c <= '7')
                for (int i = (c -= '0', 0); i < 2 && ch(p) >= '0' && ch(p) <= '7'; i++) c = (c * 8 + ch(p++) - '0') & 255;
        } else if ((c == '(' && ++d) || (c == ')' && --d == 0)) { if (!d) break; }
        if (c >= 0x20 && c < 0x7f) o[n++] = (char)c;
        else if (c >= 0) n += sprintf(o + n, "%%%02X", c);
    }
    o[n] = 0;
}

FN(jobjectArray, getPageLinksInternal)(JNIEnv *env, jobject self, jint page) {
    static char url[2048];
    jclass base = (*env)->FindClass(env, "com/evvirel/pdfreader/LinkInfo");
    jclass ext = base ? (*env)->FindClass(env, "com/evvirel/pdfreader/LinkInfoExternal") : NULL;
    jmethodID ctor = ext ? (*env)->GetMethodID(env, ext, "<init>", "(FFFFLjava/lang/String;)V") : NULL;
    if (!ctor) return NULL;     /* with the pending NoClassDefFoundError or NoSuchMethodError */
    LOCK;
    int n = use(env, self) ? links(page) : 0;
    jobjectArray arr = (*env)->NewObjectArray(env, n, base, NULL);
    for (int i = 0; arr && i < n; i++) {
        str(ls[i].uri, url, sizeof url);
        jstring s = (*env)->NewStringUTF(env, url);
        jobject o = s ? (*env)->NewObject(env, ext, ctor, (jfloat)ls[i].l, (jfloat)ls[i].t,
                                          (jfloat)ls[i].r, (jfloat)ls[i].b, s) : NULL;
        if (!o) arr = NULL;
        else (*env)->SetObjectArrayElement(env, arr, i, o);
        (*env)->DeleteLocalRef(env, o); (*env)->DeleteLocalRef(env, s);
    }
    UNLOCK;
    return arr;
}

static int *px, pw, ph, ox, oy;
static double sx, sy;

static void box(double x0, double y0, double x1, double y1, int col) {  /* page points, top-left */
    double a = x0 * sx - ox, b = y0 * sy - oy, c = hi(x1 * sx - ox, a + 1), d = hi(y1 * sy - oy, b + 1);
    for (int j = hi(0, lo(b, ph)); j < hi(0, lo(d, ph)); j++)
        for (int i = hi(0, lo(a, pw)); i < hi(0, lo(c, pw)); i++) px[(long)j * pw + i] = col;
}

static void paint(JNIEnv *env, jobject self, jobject bmp, int pg, int pageW, int pageH, int patchX, int patchY) {
    jclass bc = bmp ? (*env)->GetObjectClass(env, bmp) : NULL;
    jmethodID gw = bc ? (*env)->GetMethodID(env, bc, "getWidth", "()I") : NULL;
    jmethodID gh = gw ? (*env)->GetMethodID(env, bc, "getHeight", "()I") : NULL;
    jmethodID sp = gh ? (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V") : NULL;
    int w = sp ? (*env)->CallIntMethod(env, bmp, gw) : 0, h = 0, i;
    if (w > 0 && !(*env)->ExceptionCheck(env)) h = (*env)->CallIntMethod(env, bmp, gh);
    jintArray arr = NULL;
    if (!(*env)->ExceptionCheck(env) && h > 0 && (long)w * h <= (1L << 26)
        && !(arr = (*env)->NewIntArray(env, w * h))) return;   /* OutOfMemoryError: MuPDFCore catches it */
    LOCK;
    int ok = arr && use(env, self) && pg >= 0 && pg < D->np && pageW > 0 && pageH > 0;
    if (arr && (px = (*env)->GetPrimitiveArrayCritical(env, arr, NULL))) {
        for (long k = 0; k < (long)w * h; k++) px[k] = 0xFFFFFFFF;
        if (ok) {
            Pg *g = &D->p[pg];
            double W = g->x1 - g->x0, H = g->y1 - g->y0;
            int n = links(pg), grey = 0xFFA0A0A0;
            pw = w; ph = h; ox = patchX; oy = patchY; sx = pageW / W; sy = pageH / H;
            for (i = 0; i < n; i++) box(ls[i].l, ls[i].t, ls[i].r, ls[i].b, 0xFFDCE8FA);
            box(0, 0, W, 0, grey); box(0, H - 1 / sy, W, H, grey);
            box(0, 0, 0, H, grey); box(W - 1 / sx, 0, W, H, grey);
        }
        (*env)->ReleasePrimitiveArrayCritical(env, arr, px, 0);
    }
    UNLOCK;
    if (arr) (*env)->CallVoidMethod(env, bmp, sp, arr, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) { fprintf(stderr, "mupdf stand-in: Bitmap call failed\n"); (*env)->ExceptionClear(env); }
}

FN(void, drawPage)(JNIEnv *env, jobject self, jobject bmp, jint pageW, jint pageH,
                   jint patchX, jint patchY, jint patchW, jint patchH) {
    LOCK; int cur = use(env, self) ? D->cur : -1; UNLOCK;
    paint(env, self, bmp, cur, pageW, pageH, patchX, patchY);
}

FN(void, updatePageInternal)(JNIEnv *env, jobject self, jobject bmp, jint page, jint pageW, jint pageH,
                             jint patchX, jint patchY, jint patchW, jint patchH) {
    paint(env, self, bmp, page, pageW, pageH, patchX, patchY);
}

FN(void, destroying)(JNIEnv *env, jobject self) {
    LOCK;
    if (use(env, self)) {
        Doc **pp = &docs;
        while (*pp != D) pp = &(*pp)->next;
        *pp = D->next;
        freedoc(D);
        D = NULL;
    }
    UNLOCK;
}
