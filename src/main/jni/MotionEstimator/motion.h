/* Anti-shake matching of libMotionEstimator, called by libImageManager. */
#ifndef FOTODANZ_MOTION_H
#define FOTODANZ_MOTION_H

#include <stdint.h>

/* Finds the shift (dx, dy), |dx| <= ex and |dy| <= ey, at which the inner (w - 2ex) x (h - 2ey)
 * part of the ARGB frame taken at (ex + dx, ey + dy) best matches the inner part of ref at (ex, ey).
 * Returns 1 when that shift matches well and lies inside the edges, else 0. */
int motion_match(const uint32_t *ref, const uint32_t *frame, int w, int h, int ex, int ey,
		int *dx, int *dy);

#endif
