/* Helpers shared by the files of libImageManager. */
#ifndef FOTODANZ_IMAGEMANAGER_H
#define FOTODANZ_IMAGEMANAGER_H

#include <stdint.h>

/* Applies filter id (0..15) in mode 0..3 ("Lower", "Low", normal, "High") to w x h ARGB pixels. */
void im_filter(uint32_t *p, int w, int h, int id, int mode);
/* Draws the "fotodanz" watermark in the bottom right corner. */
void im_watermark(uint32_t *p, int w, int h);

#endif
