/*
 * Stand-in for the native remote-access node library (libquietremote.so) that the optional
 * "tailscale" component ships and home.quiet.tv.RemoteNodeBridge loads. It is NOT the real node:
 * it joins no network. It keeps the node's state (running, login, offers, phone requests,
 * approvals, served port) in memory and in its state directory, and answers the JSON operations
 * the app sends through TvRemoteNative.call(json):
 *
 *   init {dir, hostname}  start  close  status  login  offer {ip, port}  pending
 *   approve {node}  deny {node}  serve {port}
 *
 * What the outside world would do is done through files in the state directory:
 *   login/<key>          the login of auth URL .../a/<key> was completed in a browser
 *   requests/<node>      a phone asks to bind: first line the offer ticket, second its name
 * Every reply is a JSON object; a failure carries "error".
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <pthread.h>

#define MAX_OFFERS 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char state_dir[1024];
static char hostname[128] = "quiet-tv";
static int initialized, running, logged_in, served_port;
static char login_key[33];
static char offers[MAX_OFFERS][33];
static int offer_count;

/* ---- tiny helpers for the flat JSON requests the app sends ---- */

static int json_string(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p) return 0;
    p = strchr(p + strlen(pattern), ':');
    if (!p) return 0;
    p++;
    while (*p == ' ') p++;
    if (*p != '"') return 0;
    p++;
    size_t n = 0;
    while (*p && *p != '"' && n + 1 < size) {
        if (*p == '\\' && p[1]) p++;
        out[n++] = *p++;
    }
    out[n] = 0;
    return 1;
}

static int json_int(const char *json, const char *key, long *out) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p) return 0;
    p = strchr(p + strlen(pattern), ':');
    if (!p) return 0;
    char *end;
    *out = strtol(p + 1, &end, 10);
    return end != p + 1;
}

static void escape(const char *in, char *out, size_t size) {
    size_t n = 0;
    for (; *in && n + 2 < size; in++) {
        if (*in == '"' || *in == '\\') out[n++] = '\\';
        if ((unsigned char) *in < 0x20) continue;
        out[n++] = *in;
    }
    out[n] = 0;
}

static int safe_name(const char *name) {
    if (!*name || strlen(name) > 64) return 0;
    for (const char *p = name; *p; p++)
        if (!((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9') || *p == '-' || *p == '_'))
            return 0;
    return 1;
}

static void random_hex(char *out, int chars) {
    FILE *f = fopen("/dev/urandom", "rb");
    for (int i = 0; i < chars; i++) {
        int v = f ? fgetc(f) : rand();
        out[i] = "0123456789abcdef"[v & 15];
    }
    out[chars] = 0;
    if (f) fclose(f);
}

static void path_of(char *out, size_t size, const char *a, const char *b) {
    if (b) snprintf(out, size, "%s/%s/%s", state_dir, a, b);
    else snprintf(out, size, "%s/%s", state_dir, a);
}

static int exists(const char *path) {
    struct stat st;
    return stat(path, &st) == 0;
}

static void save_state(void) {
    char path[1200];
    path_of(path, sizeof path, "node.state", NULL);
    FILE *f = fopen(path, "w");
    if (!f) return;
    fprintf(f, "loggedIn=%d\n", logged_in);
    fclose(f);
}

static void load_state(void) {
    char path[1200], line[128];
    path_of(path, sizeof path, "node.state", NULL);
    FILE *f = fopen(path, "r");
    logged_in = 0;
    if (!f) return;
    while (fgets(line, sizeof line, f))
        if (strncmp(line, "loggedIn=", 9) == 0) logged_in = atoi(line + 9);
    fclose(f);
}

static const char *state_name(void) {
    if (!running) return "Stopped";
    return logged_in ? "Running" : "NeedsLogin";
}

static int is_offered(const char *ticket) {
    for (int i = 0; i < offer_count; i++)
        if (strcmp(offers[i], ticket) == 0) return 1;
    return 0;
}

/* A login counts once the browser side has left login/<key>. */
static void check_login(void) {
    if (logged_in || !login_key[0]) return;
    char path[1200];
    path_of(path, sizeof path, "login", login_key);
    if (exists(path)) {
        logged_in = 1;
        login_key[0] = 0;
        save_state();
    }
}

static char *reply_error(const char *message) {
    char *out = malloc(512);
    char escaped[400];
    escape(message, escaped, sizeof escaped);
    snprintf(out, 512, "{\"error\":\"%s\"}", escaped);
    return out;
}

static char *reply_status(void) {
    char *out = malloc(1024);
    char auth[128] = "", host[300];
    if (running && !logged_in && login_key[0])
        snprintf(auth, sizeof auth, "https://login.tailscale.com/a/%s", login_key);
    escape(hostname, host, sizeof host);
    snprintf(out, 1024, "{\"state\":\"%s\",\"authUrl\":\"%s\",\"hostname\":\"%s\",\"servePort\":%d}",
             state_name(), auth, host, served_port);
    return out;
}

static char *pending_requests(void) {
    size_t size = 4096, used = 0;
    char *out = malloc(size);
    used += snprintf(out + used, size - used, "{\"requests\":[");
    char dir[1200];
    path_of(dir, sizeof dir, "requests", NULL);
    DIR *d = opendir(dir);
    int first = 1;
    if (d) {
        struct dirent *e;
        while ((e = readdir(d)) != NULL) {
            if (!safe_name(e->d_name)) continue;
            char path[1400], ticket[80] = "", name[128] = "", en[260], et[170];
            snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
            FILE *f = fopen(path, "r");
            if (!f) continue;
            if (fgets(ticket, sizeof ticket, f)) ticket[strcspn(ticket, "\r\n")] = 0;
            if (fgets(name, sizeof name, f)) name[strcspn(name, "\r\n")] = 0;
            fclose(f);
            /* Only phones that scanned one of this run's offers are shown. */
            if (!is_offered(ticket)) continue;
            escape(name, en, sizeof en);
            escape(ticket, et, sizeof et);
            if (used + 512 > size) break;
            used += snprintf(out + used, size - used, "%s{\"node\":\"%s\",\"ticket\":\"%s\",\"name\":\"%s\"}",
                             first ? "" : ",", e->d_name, et, en);
            first = 0;
        }
        closedir(d);
    }
    snprintf(out + used, size - used, "]}");
    return out;
}

static char *handle(const char *request) {
    char op[32] = "";
    if (!json_string(request, "op", op, sizeof op)) return reply_error("missing op");
    if (strcmp(op, "init") == 0) {
        char dir[1024];
        if (!json_string(request, "dir", dir, sizeof dir) || dir[0] != '/') return reply_error("invalid state directory");
        if (!initialized || strcmp(dir, state_dir) != 0) {
            strcpy(state_dir, dir);
            running = 0;
            served_port = 0;
            offer_count = 0;
            login_key[0] = 0;
        }
        json_string(request, "hostname", hostname, sizeof hostname);
        char sub[1200];
        mkdir(state_dir, 0700);
        path_of(sub, sizeof sub, "login", NULL);
        mkdir(sub, 0700);
        path_of(sub, sizeof sub, "requests", NULL);
        mkdir(sub, 0700);
        load_state();
        initialized = 1;
        return reply_status();
    }
    if (!initialized) return reply_error("node not initialized");
    if (strcmp(op, "start") == 0) {
        running = 1;
        return reply_status();
    }
    if (strcmp(op, "close") == 0) {
        running = 0;
        served_port = 0;
        offer_count = 0;
        return reply_status();
    }
    if (strcmp(op, "status") == 0) {
        check_login();
        return reply_status();
    }
    if (!running) return reply_error("node is paused");
    if (strcmp(op, "login") == 0) {
        check_login();
        if (logged_in) return reply_status();
        if (!login_key[0]) random_hex(login_key, 12);
        return reply_status();
    }
    check_login();
    /* Requests only come in for offers of this run, so a node that never logged in has none. */
    if (strcmp(op, "pending") == 0) return pending_requests();
    if (!logged_in) return reply_error("node needs login");
    if (strcmp(op, "offer") == 0) {
        char ip[64] = "";
        long port = 0;
        if (!json_string(request, "ip", ip, sizeof ip) || !json_int(request, "port", &port) || port < 1 || port > 65535)
            return reply_error("invalid offer");
        if (offer_count == MAX_OFFERS) {
            memmove(offers[0], offers[1], sizeof offers[0] * (MAX_OFFERS - 1));
            offer_count--;
        }
        random_hex(offers[offer_count], 16);
        char host[300], address[140];
        escape(hostname, host, sizeof host);
        escape(ip, address, sizeof address);
        char *out = malloc(1024);
        snprintf(out, 1024, "{\"v\":1,\"node\":\"%s\",\"ip\":\"%s\",\"port\":%ld,\"ticket\":\"%s\",\"issued\":%ld}",
                 host, address, port, offers[offer_count], (long) time(NULL));
        offer_count++;
        return out;
    }
    if (strcmp(op, "approve") == 0 || strcmp(op, "deny") == 0) {
        char node[80], path[1200];
        if (!json_string(request, "node", node, sizeof node) || !safe_name(node)) return reply_error("invalid node");
        path_of(path, sizeof path, "requests", node);
        if (!exists(path)) return reply_error("no such request");
        if (op[0] == 'a') {
            char approved[1200];
            path_of(approved, sizeof approved, "approved", NULL);
            FILE *f = fopen(approved, "a");
            if (!f) return reply_error("cannot record approval");
            fprintf(f, "%s\n", node);
            fclose(f);
        }
        remove(path);
        char *out = malloc(160);
        snprintf(out, 160, "{\"node\":\"%s\",\"result\":\"%s\"}", node, op[0] == 'a' ? "approved" : "denied");
        return out;
    }
    if (strcmp(op, "serve") == 0) {
        long port = 0;
        if (!json_int(request, "port", &port) || port < 1 || port > 65535) return reply_error("invalid port");
        served_port = (int) port;
        char *out = malloc(64);
        snprintf(out, 64, "{\"servePort\":%d}", served_port);
        return out;
    }
    return reply_error("unsupported op");
}

JNIEXPORT jstring JNICALL Java_home_quiet_tv_TvRemoteNative_call(JNIEnv *env, jclass type, jstring json) {
    if (json == NULL) return (*env)->NewStringUTF(env, "{\"error\":\"missing request\"}");
    const char *request = (*env)->GetStringUTFChars(env, json, NULL);
    pthread_mutex_lock(&lock);
    char *reply = handle(request);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, json, request);
    jstring result = (*env)->NewStringUTF(env, reply);
    free(reply);
    return result;
}
