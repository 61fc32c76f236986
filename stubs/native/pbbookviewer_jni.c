/* Stand-in for the book renderer (libpbbookviewer_jni) behind JniThumbnailGenerator: a plain placeholder PNG. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include "com_cyvevo_books_dataholder_JniThumbnailGenerator.h"

static unsigned long crc_table[256];

static unsigned long crc(const unsigned char *buf, size_t len) {
	unsigned long c = 0xffffffffUL;
	size_t n;
	if (!crc_table[1]) {
		for (n = 0; n < 256; n++) {
			unsigned long k = n;
			int i;
			for (i = 0; i < 8; i++) k = (k & 1) ? 0xedb88320UL ^ (k >> 1) : k >> 1;
			crc_table[n] = k;
		}
	}
	for (n = 0; n < len; n++) c = crc_table[(c ^ buf[n]) & 0xff] ^ (c >> 8);
	return c ^ 0xffffffffUL;
}

static unsigned char *put32(unsigned char *p, unsigned long v) {
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
	return p + 4;
}

/* Writes a chunk whose data already sits at p + 8; returns the end of the chunk. */
static unsigned char *chunk(unsigned char *p, const char *type, size_t len) {
	put32(p, len);
	memcpy(p + 4, type, 4);
	put32(p + 8 + len, crc(p + 4, len + 4));
	return p + 12 + len;
}

/* A w x h RGB PNG of one colour; its zlib stream uses stored (uncompressed) blocks. */
static unsigned char *placeholder_png(int w, int h, size_t *size) {
	size_t row = 1 + 3 * (size_t)w, raw = row * h, blocks = raw / 65535 + 1;
	size_t zlen = 2 + raw + 5 * blocks + 4;
	unsigned char *png = malloc(8 + 25 + 12 + zlen + 12), *p, *z;
	unsigned long a = 1, b = 0;
	size_t i, left = raw;
	if (!png) return NULL;
	memcpy(png, "\211PNG\r\n\032\n", 8);
	p = png + 8;
	put32(p + 8, w); put32(p + 12, h);
	p[16] = 8; p[17] = 2; p[18] = 0; p[19] = 0; p[20] = 0;
	p = chunk(p, "IHDR", 13);
	z = p + 8;
	*z++ = 0x78; *z++ = 0x01;
	for (i = 0; i < raw; i++) {
		size_t col = i % row;
		unsigned char v = col == 0 ? 0 : (col % 3 == 1 ? 0x9c : (col % 3 == 2 ? 0xb4 : 0xd2));
		if (i % 65535 == 0) {
			size_t n = left < 65535 ? left : 65535;
			*z++ = n == left ? 1 : 0;
			*z++ = n & 0xff; *z++ = n >> 8; *z++ = ~n & 0xff; *z++ = (~n >> 8) & 0xff;
			left -= n;
		}
		*z++ = v;
		a = (a + v) % 65521;
		b = (b + a) % 65521;
	}
	z = put32(z, (b << 16) | a);
	p = chunk(p, "IDAT", z - (p + 8));
	p = chunk(p, "IEND", 0);
	*size = p - png;
	return png;
}

JNIEXPORT jbyteArray JNICALL Java_com_cyvevo_books_dataholder_JniThumbnailGenerator_generate
		(JNIEnv *env, jobject self, jstring jpath, jint w, jint h) {
	const char *path;
	struct stat st;
	FILE *f;
	unsigned char *png;
	size_t size;
	jbyteArray ret = NULL;
	if (jpath == NULL || w <= 0 || h <= 0) return NULL;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	f = stat(path, &st) == 0 && S_ISREG(st.st_mode) ? fopen(path, "rb") : NULL;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (!f) return NULL;
	fclose(f);
	png = placeholder_png(w, h, &size);
	if (png) {
		ret = (*env)->NewByteArray(env, size);
		if (ret) (*env)->SetByteArrayRegion(env, ret, 0, size, (const jbyte *)png);
		free(png);
	}
	return ret;
}

JNIEXPORT void JNICALL Java_com_cyvevo_books_dataholder_JniThumbnailGenerator_release
		(JNIEnv *env, jobject self) {
}
