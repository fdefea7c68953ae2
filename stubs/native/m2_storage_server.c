/*
 * Stand-in for the native storage server library (LIBM2-64.SO, LIBM2-32.SO) that
 * com.dalrator.nativeinterface.NativeInterface2 installs and loads with System.load. The maker's
 * library can't be had; this one is written for this project from its callers (NativeInterface2,
 * MountedDriveMgr, KHMsgHandler and the KH* message classes).
 *
 * When loaded it starts itself: it reads StorageServer.Port in its own folder, listens on that
 * port on 127.0.0.1 (any free port when it is 0 or taken), writes the bound port to
 * StorageServer.ActualPort, and serves each connection:
 *   "LIST\n"                 -> the device list, one line "path|hexflags" for each drive of the
 *                               machine and each image file shared now, then it closes
 *                               (CConn.communicateWithStorageServer)
 * or else KH frames (16-byte header of little-endian ints id, endPoint, payloadSize, reserved,
 * then the payload; the storage link KHMsgHandler type 1):
 *   128 SetPilotIPAddr       -> 129, error set when the pilot address can't be reached
 *   131 ConnectStorage       -> 132, one item per path, an error where the path can't be opened;
 *                               the paths opened stay open (shared) until 133, a new 131 or the
 *                               link's end, and image files are in the device list while shared
 *   133 DisconnectStorage    -> closes the shared paths
 *   after a 128, a 130 device list ("DEVICES <count, 8 hex>\n", 17 characters, then the lines)
 *   whenever the list changes (checked every 2 s); other ids are read and skipped.
 * The lock flag 0x40 marks a drive or file that doesn't open for reading.
 */
#define _GNU_SOURCE
#include "drives.h"

#include <arpa/inet.h>
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <libgen.h>
#include <limits.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define HEADER_SZ       16
#define WSTR_CHARS      127             /* 508-byte UTF-32LE field */
#define WSTR_SZ         (WSTR_CHARS * 4)
#define PATH_CHARS      1024            /* 4096-byte UTF-32LE path field */
#define ITEM_SZ         (4 + PATH_CHARS * 4 + 16)
#define SET_IP_SZ       2080
#define RESULT_SZ       528             /* int len, 508-byte text, int error, 12 reserved */
#define LIST_SZ         16384           /* the viewer's discovery buffer */
#define MAX_DRIVES      64
#define MAX_IMAGES      64
#define MAX_SHARES      16
#define MAX_PAYLOAD     (1 << 20)

static pthread_mutex_t s_lock = PTHREAD_MUTEX_INITIALIZER;
static struct drive    s_images[MAX_IMAGES];
static int             s_imageShares[MAX_IMAGES];   /* open shares of each image */
static int             s_imageCount;

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = v;
    p[1] = v >> 8;
    p[2] = v >> 16;
    p[3] = v >> 24;
}

static uint32_t get32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static int read_full(int fd, void *buf, size_t n)
{
    char *p = buf;

    while (n > 0) {
        ssize_t r = read(fd, p, n);
        if (r <= 0)
            return -1;
        p += r;
        n -= r;
    }
    return 0;
}

static int write_full(int fd, const void *buf, size_t n)
{
    const char *p = buf;

    while (n > 0) {
        ssize_t r = send(fd, p, n, MSG_NOSIGNAL);
        if (r <= 0)
            return -1;
        p += r;
        n -= r;
    }
    return 0;
}

static int send_frame(int fd, int id, const void *payload, int size)
{
    unsigned char h[HEADER_SZ] = { 0 };

    put32(h, id);
    put32(h + 8, size);
    if (write_full(fd, h, sizeof h) != 0)
        return -1;
    return write_full(fd, payload, size);
}

/* Decodes a UTF-32LE field of at most chars characters into UTF-8. */
static void from_wide(const unsigned char *src, int chars, char *out, size_t outsz)
{
    size_t o = 0;
    int i;

    for (i = 0; i < chars; i++) {
        uint32_t c = get32(src + 4 * i);
        unsigned char u[4];
        int n;

        if (c == 0)
            break;
        if (c < 0x80) {
            u[0] = c;
            n = 1;
        } else if (c < 0x800) {
            u[0] = 0xC0 | (c >> 6);
            u[1] = 0x80 | (c & 0x3F);
            n = 2;
        } else if (c < 0x10000) {
            u[0] = 0xE0 | (c >> 12);
            u[1] = 0x80 | ((c >> 6) & 0x3F);
            u[2] = 0x80 | (c & 0x3F);
            n = 3;
        } else {
            u[0] = 0xF0 | (c >> 18);
            u[1] = 0x80 | ((c >> 12) & 0x3F);
            u[2] = 0x80 | ((c >> 6) & 0x3F);
            u[3] = 0x80 | (c & 0x3F);
            n = 4;
        }
        if (o + n >= outsz)
            break;
        memcpy(out + o, u, n);
        o += n;
    }
    out[o] = 0;
}

/* Writes an ASCII text as int length plus a 508-byte UTF-32LE field; returns the bytes used. */
static int put_text(unsigned char *p, const char *s)
{
    int n = strlen(s), i;

    if (n > WSTR_CHARS)
        n = WSTR_CHARS;
    put32(p, n);
    memset(p + 4, 0, WSTR_SZ);
    for (i = 0; i < n; i++)
        put32(p + 4 + 4 * i, (unsigned char) s[i]);
    return 4 + WSTR_SZ;
}

/* Builds the device list of the drives and the shared images, after the 17-character head of
 * the 130 payload when head is set; returns its length. */
static int build_list(char *out, int head)
{
    struct drive d[MAX_DRIVES];
    char lines[LIST_SZ];
    int n = list_drives(d, MAX_DRIVES), len = 0, count = 0, i;

    pthread_mutex_lock(&s_lock);
    for (i = 0; i < s_imageCount && n < MAX_DRIVES; i++) {
        if (s_imageShares[i] == 0)
            continue;
        d[n] = s_images[i];
        d[n].flags &= ~DRIVE_LOCKED;
        if (!can_read(d[n].path))
            d[n].flags |= DRIVE_LOCKED;
        n++;
    }
    pthread_mutex_unlock(&s_lock);
    for (i = 0; i < n; i++) {
        int w = snprintf(lines + len, sizeof lines - 17 - len, "%s|%x\n", d[i].path, d[i].flags);
        if (w < 0 || len + w >= (int) sizeof lines - 17)
            break;
        len += w;
        count++;
    }
    if (!head) {
        memcpy(out, lines, len);
        return len;
    }
    snprintf(out, 18, "DEVICES %08X\n", count);
    memcpy(out + 17, lines, len);
    return 17 + len;
}

/* 128: checks that the pilot named in the request can be reached, answers 129. */
static void on_set_pilot(int fd, const unsigned char *p, int size)
{
    unsigned char r[3 * RESULT_SZ] = { 0 };
    char ip[WSTR_SZ], port[8], err[WSTR_CHARS + 1] = "";
    struct addrinfo hints = { 0 }, *ai = NULL;
    int error = 0, o;

    if (size < SET_IP_SZ) {
        error = EINVAL;
        snprintf(err, sizeof err, "Bad SetPilotIPAddr request");
    } else {
        int len = get32(p + 528);
        from_wide(p + 532, len < WSTR_CHARS ? len : WSTR_CHARS, ip, sizeof ip);
        snprintf(port, sizeof port, "%u", p[1040] | (p[1041] << 8));
        hints.ai_socktype = SOCK_STREAM;
        if (getaddrinfo(ip, port, &hints, &ai) != 0) {
            error = EHOSTUNREACH;
        } else {
            struct timeval tv = { 3, 0 };
            int s = socket(ai->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
            setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
            if (connect(s, ai->ai_addr, ai->ai_addrlen) != 0)
                error = errno;
            close(s);
            freeaddrinfo(ai);
        }
        if (error)
            snprintf(err, sizeof err, "Cannot reach %.64s:%s: %s", ip, port, strerror(error));
    }
    /* pilot version (unknown here), this library's version 1.0.0 build 1, then the result */
    o = put_text(r, "") + 16;
    o += put_text(r + o, "1.0.0");
    put32(r + o, 1);
    put32(r + o + 4, 1);
    o += 16;
    o += put_text(r + o, err);
    put32(r + o, error);
    send_frame(fd, 129, r, sizeof r);
}

/* images[i] is the s_images index of share i, or -1 for a drive. */
static void close_shares(int *shares, int *images, int *count)
{
    pthread_mutex_lock(&s_lock);
    while (*count > 0) {
        close(shares[--*count]);
        if (images[*count] >= 0)
            s_imageShares[images[*count]]--;
    }
    pthread_mutex_unlock(&s_lock);
}

/* 131: opens every path of the request, answers 132 with one result per path. */
static void on_connect_storage(int fd, const unsigned char *p, int size, int *shares, int *images, int *count)
{
    int items = size / ITEM_SZ, failed = 0, i;
    unsigned char *r = calloc(items + 1, RESULT_SZ);
    char text[WSTR_CHARS + 1] = "";

    close_shares(shares, images, count);
    for (i = 0; i < items; i++) {
        const unsigned char *it = p + i * ITEM_SZ;
        unsigned char *res = r + (i + 1) * RESULT_SZ;
        char path[PATH_MAX];
        int len = get32(it), type = it[4 + PATH_CHARS * 4], f;

        from_wide(it + 4, len < PATH_CHARS ? len : PATH_CHARS, path, sizeof path);
        f = *count < MAX_SHARES ? open(path, O_RDONLY | O_CLOEXEC) : -1;
        if (f < 0) {
            int e = *count < MAX_SHARES ? errno : EMFILE;
            failed++;
            put_text(res, strerror(e));
            put32(res + 4 + WSTR_SZ, e);
            continue;
        }
        images[*count] = -1;
        shares[(*count)++] = f;
        put_text(res, "");
        if (strncmp(path, "/dev/", 5) != 0 && strlen(path) < DRIVE_PATH_SZ) {
            int k;
            pthread_mutex_lock(&s_lock);
            for (k = 0; k < s_imageCount && strcmp(s_images[k].path, path) != 0; k++)
                ;
            if (k == s_imageCount && k < MAX_IMAGES) {
                strcpy(s_images[k].path, path);
                s_imageCount++;
            }
            if (k < MAX_IMAGES) {
                s_images[k].flags = type & ~DRIVE_LOCKED;
                s_imageShares[k]++;
                images[*count - 1] = k;
            }
            pthread_mutex_unlock(&s_lock);
        }
    }
    if (failed)
        snprintf(text, sizeof text, "%d of %d devices could not be opened", failed, items);
    put_text(r, text);
    put32(r + 4 + WSTR_SZ, failed);
    send_frame(fd, 132, r, (items + 1) * RESULT_SZ);
    free(r);
}

static void *serve(void *arg)
{
    int fd = (int) (intptr_t) arg, shares[MAX_SHARES], images[MAX_SHARES], count = 0, listed = 0;
    char *last = malloc(LIST_SZ), *list = malloc(LIST_SZ);
    unsigned char h[HEADER_SZ];
    int lastLen = 0, got = 4;

    /* The first four bytes tell a LIST request from the id of a KH frame. */
    if (read_full(fd, h, 4) != 0) {
        got = -1;
    } else if (memcmp(h, "LIST", 4) == 0) {
        /* The rest of the line is read, so closing with unread bytes doesn't reset the link. */
        while (read_full(fd, h, 1) == 0 && h[0] != '\n')
            ;
        lastLen = build_list(last, 0);
        write_full(fd, last, lastLen);
        got = -1;
    }
    while (got >= 0) {
        struct pollfd pfd = { fd, POLLIN, 0 };
        unsigned char *payload = NULL;
        int r = got ? 1 : poll(&pfd, 1, 2000), id, size;

        if (r < 0 && errno != EINTR)
            break;
        if (r > 0) {
            if (read_full(fd, h + got, sizeof h - got) != 0)
                break;
            got = 0;
            id = get32(h);
            size = get32(h + 8);
            if (size < 0 || size > MAX_PAYLOAD)
                break;
            payload = malloc(size + 1);
            if (read_full(fd, payload, size) != 0) {
                free(payload);
                break;
            }
            if (id == 128) {
                on_set_pilot(fd, payload, size);
                lastLen = build_list(last, 1);
                listed = 1;
            } else if (id == 131) {
                on_connect_storage(fd, payload, size, shares, images, &count);
            } else if (id == 133) {
                close_shares(shares, images, &count);
            }
            free(payload);
        }
        if (listed) {
            int len = build_list(list, 1);
            if (len != lastLen || memcmp(list, last, len) != 0) {
                memcpy(last, list, len);
                lastLen = len;
                send_frame(fd, 130, last, lastLen);
            }
        }
    }
    close_shares(shares, images, &count);
    close(fd);
    free(last);
    free(list);
    return NULL;
}

static void *accept_loop(void *arg)
{
    int s = (int) (intptr_t) arg;

    for (;;) {
        pthread_t t;
        int c = accept4(s, NULL, NULL, SOCK_CLOEXEC);
        if (c < 0) {
            if (errno == EINTR || errno == ECONNABORTED)
                continue;
            break;
        }
        if (pthread_create(&t, NULL, serve, (void *) (intptr_t) c) == 0)
            pthread_detach(t);
        else
            close(c);
    }
    return NULL;
}

__attribute__((constructor))
static void storage_server_start(void)
{
    char dir[PATH_MAX], name[PATH_MAX + 64], tmp[PATH_MAX + 64];
    struct sockaddr_in a = { 0 };
    socklen_t alen = sizeof a;
    Dl_info info;
    pthread_t t;
    int port = 0, one = 1, s;
    FILE *f;

    if (!dladdr((void *) storage_server_start, &info) || !info.dli_fname)
        return;
    snprintf(dir, sizeof dir, "%s", info.dli_fname);
    dirname(dir);

    snprintf(name, sizeof name, "%s/StorageServer.Port", dir);
    f = fopen(name, "r");
    if (f) {
        if (fscanf(f, "%d", &port) != 1 || port < 0 || port > 65535)
            port = 0;
        fclose(f);
    }

    s = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    a.sin_family = AF_INET;
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    a.sin_port = htons(port);
    if (bind(s, (struct sockaddr *) &a, sizeof a) != 0) {
        /* The port is taken: any free port, which StorageServer.ActualPort reports. */
        a.sin_port = 0;
        if (bind(s, (struct sockaddr *) &a, sizeof a) != 0) {
            close(s);
            return;
        }
    }
    if (listen(s, 8) != 0 || getsockname(s, (struct sockaddr *) &a, &alen) != 0) {
        close(s);
        return;
    }

    /* Written under another name first, so the viewer never reads a half-written file. */
    snprintf(tmp, sizeof tmp, "%s/StorageServer.ActualPort.tmp", dir);
    snprintf(name, sizeof name, "%s/StorageServer.ActualPort", dir);
    f = fopen(tmp, "w");
    if (f) {
        fprintf(f, "%d\n", ntohs(a.sin_port));
        fclose(f);
        rename(tmp, name);
    }

    if (pthread_create(&t, NULL, accept_loop, (void *) (intptr_t) s) == 0)
        pthread_detach(t);
}
