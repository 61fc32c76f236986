/* Stand-in for libgnustl_shared.so, the shared C++ runtime the reader engine links against:
 * here it only holds the small string helpers the engine stand-in (pb_reader.c) uses. */
#include <ctype.h>
#include <string.h>

/* Trims white space at both ends in place; returns the first kept character. */
char *gnustl_trim(char *s)
{
    char *end;
    while (*s && isspace((unsigned char)*s))
        s++;
    end = s + strlen(s);
    while (end > s && isspace((unsigned char)end[-1]))
        *--end = '\0';
    return s;
}

/* Case-insensitive string equality. */
int gnustl_iequals(const char *a, const char *b)
{
    return strcasecmp(a, b) == 0;
}
