#ifndef DOWNLOADER_MD5_H
#define DOWNLOADER_MD5_H

/* Writes the file's md5 as 32 lowercase hex digits and a NUL into out; -1 if it cannot be read. */
int md5_file(const char *path, char out[33]);

#endif
