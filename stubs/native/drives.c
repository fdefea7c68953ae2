/*
 * Stand-in helper shared by the two native storage stand-ins of stubs/native: lists the machine's
 * drives from /sys/block (whole disks with a device behind them, so no loop or RAM disks) as
 * /dev/<name> with the device type codes of DeviceType.java. Written for this project.
 */
#include "drives.h"

#include <dirent.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int read_sys_int(const char *name, const char *attr)
{
    char p[DRIVE_PATH_SZ + 64];
    int v = 0;
    FILE *f;

    snprintf(p, sizeof p, "/sys/block/%s/%s", name, attr);
    f = fopen(p, "r");
    if (f) {
        if (fscanf(f, "%d", &v) != 1)
            v = 0;
        fclose(f);
    }
    return v;
}

int can_read(const char *path)
{
    int fd = open(path, O_RDONLY | O_NONBLOCK | O_CLOEXEC);

    if (fd < 0)
        return 0;
    close(fd);
    return 1;
}

static int by_path(const void *a, const void *b)
{
    return strcmp(((const struct drive *) a)->path, ((const struct drive *) b)->path);
}

int list_drives(struct drive *d, int max)
{
    char p[DRIVE_PATH_SZ + 64];
    struct dirent *e;
    DIR *dir = opendir("/sys/block");
    int n = 0;

    if (!dir)
        return 0;
    while (n < max && (e = readdir(dir)) != NULL) {
        int ro, type;

        if (e->d_name[0] == '.' || strlen(e->d_name) > DRIVE_PATH_SZ - 6)
            continue;
        snprintf(p, sizeof p, "/sys/block/%s/device", e->d_name);
        if (access(p, F_OK) != 0)
            continue;
        ro = read_sys_int(e->d_name, "ro");
        if (strncmp(e->d_name, "sr", 2) == 0)
            type = 3;                   /* CD-ROM */
        else if (strncmp(e->d_name, "fd", 2) == 0)
            type = ro ? 2 : 1;          /* floppy */
        else if (read_sys_int(e->d_name, "removable"))
            type = ro ? 8 : 7;          /* memory stick */
        else
            type = ro ? 6 : 5;          /* hard disk */
        snprintf(d[n].path, DRIVE_PATH_SZ, "/dev/%s", e->d_name);
        if (!can_read(d[n].path))
            type |= DRIVE_LOCKED;
        d[n].flags = type;
        n++;
    }
    closedir(dir);
    qsort(d, n, sizeof *d, by_path);
    return n;
}
