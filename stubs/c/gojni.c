/*
 * Stand-in for the native side of the gomobile "mesh" binding (mesh.Mesh, mesh.Node), whose Go library
 * cannot be had. It implements exactly the declared natives. A node "joins" at once and takes a mesh
 * address in 127/8 (127.100.0.N, or the preferred address when it lies in 127/8), so it is dialable on
 * this machine only; serveLocal really forwards each connection to <meshIP>:port to 127.0.0.1:srcPort.
 * POSIX sockets and pthreads only; its threads never call into the JVM.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define MAX_NODES 64

typedef struct {
    int used;
    char state[32];
    char ip[32];
    int listen_fd;
    int src_port;
    int serving;   /* 0 off, 1 alive, 2 dead (accept loop ended without stopServe) */
    int stopping;
} node_t;

static node_t nodes[MAX_NODES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char interfaces[4096];

static void throw_exc(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/Exception");
    if (c) (*env)->ThrowNew(env, c, msg);
}

/* Go refnums are <= 0: node i has refnum -(i + 1). */
static node_t *node_of(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "refnum", "I");
    int i = -(*env)->GetIntField(env, self, f) - 1;
    return (i >= 0 && i < MAX_NODES && nodes[i].used) ? &nodes[i] : NULL;
}

static int new_node(void) {
    pthread_mutex_lock(&lock);
    int found = -1;
    for (int i = 0; i < MAX_NODES; i++) {
        if (!nodes[i].used) {
            memset(&nodes[i], 0, sizeof nodes[i]);
            nodes[i].used = 1;
            nodes[i].listen_fd = -1;
            strcpy(nodes[i].state, "starting");
            found = i;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return found < 0 ? 0 : -(found + 1);
}

JNIEXPORT void JNICALL Java_mesh_Mesh__1init(JNIEnv *env, jclass cls) { interfaces[0] = 0; }

JNIEXPORT void JNICALL Java_mesh_Mesh_setInterfaces(JNIEnv *env, jclass cls, jstring json) {
    const char *s = (*env)->GetStringUTFChars(env, json, NULL);
    snprintf(interfaces, sizeof interfaces, "%s", s);
    (*env)->ReleaseStringUTFChars(env, json, s);
}

JNIEXPORT jint JNICALL Java_mesh_Node__1_1NewNode(JNIEnv *env, jclass cls, jstring sock) {
    int ref = new_node();
    if (ref == 0) throw_exc(env, "too many nodes");
    return ref;
}

JNIEXPORT jobject JNICALL Java_mesh_Mesh_newNode(JNIEnv *env, jclass cls, jstring sock) {
    int ref = new_node();
    if (ref == 0) { throw_exc(env, "too many nodes"); return NULL; }
    jclass nc = (*env)->FindClass(env, "mesh/Node");
    jmethodID ctor = (*env)->GetMethodID(env, nc, "<init>", "(I)V");
    return (*env)->NewObject(env, nc, ctor, ref);
}

JNIEXPORT void JNICALL Java_mesh_Node_start(JNIEnv *env, jobject self, jstring dataDir, jstring logDir,
                                            jstring preferred) {
    node_t *n = node_of(env, self);
    if (!n) { throw_exc(env, "node closed"); return; }
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    int ok = mkdir(dir, 0700) == 0 || errno == EEXIST;
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    if (!ok) { throw_exc(env, "cannot create the data directory"); return; }
    const char *pref = preferred ? (*env)->GetStringUTFChars(env, preferred, NULL) : NULL;
    if (pref && strncmp(pref, "127.", 4) == 0) snprintf(n->ip, sizeof n->ip, "%s", pref);
    else snprintf(n->ip, sizeof n->ip, "127.100.0.%d", (int)(n - nodes) + 1);
    if (pref) (*env)->ReleaseStringUTFChars(env, preferred, pref);
    strcpy(n->state, "running");
}

typedef struct { int a, b; } pair_t;

/* Copies bytes both ways until either side closes. */
static void *pump(void *arg) {
    pair_t p = *(pair_t *)arg;
    free(arg);
    char buf[16384];
    struct pollfd fds[2] = {{p.a, POLLIN, 0}, {p.b, POLLIN, 0}};
    for (;;) {
        if (poll(fds, 2, -1) < 0 && errno != EINTR) break;
        int done = 0;
        for (int k = 0; k < 2 && !done; k++) {
            if (!(fds[k].revents & (POLLIN | POLLHUP | POLLERR))) continue;
            ssize_t r = read(fds[k].fd, buf, sizeof buf);
            if (r <= 0) { done = 1; break; }
            for (ssize_t off = 0; off < r;) {
                ssize_t w = write(fds[1 - k].fd, buf + off, r - off);
                if (w <= 0) { done = 1; break; }
                off += w;
            }
        }
        if (done) break;
    }
    close(p.a);
    close(p.b);
    return NULL;
}

/* One serveLocal's socket and upstream port, handed to its accept loop as they were at the start. */
typedef struct { node_t *n; int fd, src; } serve_t;

static void *accept_loop(void *arg) {
    serve_t s = *(serve_t *)arg;
    free(arg);
    node_t *n = s.n;
    int fd = s.fd, src = s.src;
    for (;;) {
        int c = accept(fd, NULL, NULL);
        if (c < 0) {
            if (errno == EINTR) continue;
            break;
        }
        int up = socket(AF_INET, SOCK_STREAM, 0);
        struct sockaddr_in to = {0};
        to.sin_family = AF_INET;
        to.sin_port = htons((unsigned short)src);
        to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        if (up < 0 || connect(up, (struct sockaddr *)&to, sizeof to) < 0) {
            if (up >= 0) close(up);
            close(c);
            continue;
        }
        pair_t *p = malloc(sizeof *p);
        p->a = c;
        p->b = up;
        pthread_t t;
        if (pthread_create(&t, NULL, pump, p) == 0) pthread_detach(t);
        else { close(c); close(up); free(p); }
    }
    pthread_mutex_lock(&lock);
    if (!n->stopping) n->serving = 2;
    if (n->listen_fd == fd) n->listen_fd = -1;
    pthread_mutex_unlock(&lock);
    /* The loop owns its socket: closed only here, so its number cannot be reused under a loop that is
     * about to call accept() again. */
    close(fd);
    return NULL;
}

static void stop_serve(node_t *n) {
    pthread_mutex_lock(&lock);
    if (n->listen_fd >= 0) {
        n->stopping = 1;
        shutdown(n->listen_fd, SHUT_RDWR); /* ends the accept loop, which closes it */
        n->listen_fd = -1;
    }
    n->serving = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_mesh_Node_serveLocal(JNIEnv *env, jobject self, jlong port, jlong srcPort) {
    node_t *n = node_of(env, self);
    if (!n || strcmp(n->state, "running") != 0) { throw_exc(env, "node not running"); return; }
    stop_serve(n);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    int one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    struct sockaddr_in at = {0};
    at.sin_family = AF_INET;
    at.sin_port = htons((unsigned short)port);
    inet_pton(AF_INET, n->ip, &at.sin_addr);
    if (bind(fd, (struct sockaddr *)&at, sizeof at) < 0 || listen(fd, 16) < 0) {
        char msg[128];
        snprintf(msg, sizeof msg, "listen %s:%ld: %s", n->ip, (long)port, strerror(errno));
        close(fd);
        throw_exc(env, msg);
        return;
    }
    pthread_mutex_lock(&lock);
    n->listen_fd = fd;
    n->src_port = (int)srcPort;
    n->serving = 1;
    n->stopping = 0;
    pthread_mutex_unlock(&lock);
    serve_t *s = malloc(sizeof *s);
    s->n = n;
    s->fd = fd;
    s->src = (int)srcPort;
    pthread_t t;
    pthread_create(&t, NULL, accept_loop, s);
    pthread_detach(t);
}

JNIEXPORT void JNICALL Java_mesh_Node_stopServe(JNIEnv *env, jobject self) {
    node_t *n = node_of(env, self);
    if (n) stop_serve(n);
}

JNIEXPORT jlong JNICALL Java_mesh_Node_startProxy(JNIEnv *env, jobject self, jstring cfg, jlong port) {
    throw_exc(env, "proxy unsupported");
    return 0;
}

JNIEXPORT void JNICALL Java_mesh_Node_stopProxy(JNIEnv *env, jobject self) {}

JNIEXPORT void JNICALL Java_mesh_Node_close(JNIEnv *env, jobject self) {
    node_t *n = node_of(env, self);
    if (!n) return;
    stop_serve(n);
    strcpy(n->state, "stopped");
}

static const char *serve_name(node_t *n) {
    return n->serving == 1 ? "alive" : n->serving == 2 ? "dead" : "off";
}

JNIEXPORT jstring JNICALL Java_mesh_Node_get(JNIEnv *env, jobject self, jstring path) {
    node_t *n = node_of(env, self);
    char out[128];
    snprintf(out, sizeof out, "{\"state\":\"%s\",\"ip\":\"%s\"}", n ? n->state : "stopped", n ? n->ip : "");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_mesh_Node_health(JNIEnv *env, jobject self) {
    node_t *n = node_of(env, self);
    if (!n) return (*env)->NewStringUTF(env, "");
    char out[128];
    snprintf(out, sizeof out, "state=%s;ip=%s;serve=%s", n->state, n->ip, serve_name(n));
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_mesh_Node_meshIP(JNIEnv *env, jobject self) {
    node_t *n = node_of(env, self);
    return (*env)->NewStringUTF(env, n ? n->ip : "");
}

JNIEXPORT jstring JNICALL Java_mesh_Node_state(JNIEnv *env, jobject self) {
    node_t *n = node_of(env, self);
    return (*env)->NewStringUTF(env, n ? n->state : "stopped");
}
