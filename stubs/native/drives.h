/*
 * Stand-in helper shared by the two native storage stand-ins of stubs/native (m2_storage_server.c
 * and mahogany_w32.c): lists the machine's drives. Written for this project, not outside code.
 */
#ifndef DRIVES_H
#define DRIVES_H

#define DRIVE_PATH_SZ   256
#define DRIVE_LOCKED    0x40

struct drive {
    char path[DRIVE_PATH_SZ];
    /* Device type code of DeviceType.java, with DRIVE_LOCKED when the drive doesn't open for reading. */
    int  flags;
};

/* True when path opens for reading. */
int can_read(const char *path);

/* Fills d with up to max drives, sorted by path; returns how many. */
int list_drives(struct drive *d, int max);

#endif
