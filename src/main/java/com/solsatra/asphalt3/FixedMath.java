/*
 * A full turn is 4096 angle units, and the vector code treats 4096 as 1.0, shifting each product
 * right by 12. loadTables must run before sinLookup, cosLookup or angleOf, since both tables start
 * null. The projection methods return nothing and write their results to the static output fields.
 * seedRandom resets the four random state fields and each draw advances them, so one seed with the
 * same call order repeats the same numbers.
 */
package com.solsatra.asphalt3;

/*
 * Static-only math helpers for the fixed-point engine path: trig and arctangent
 * lookup tables, angle arithmetic, screen/world projection and a small
 * deterministic xorshift random generator.
 */
class FixedMath {

    static long randomX;
    static long randomY;
    static long randomZ;
    static long randomW;

    public static Matrix4 primaryMatrix = new Matrix4();
    public static Matrix4 secondaryMatrix = new Matrix4();
    public static Matrix sharedTransform = new Matrix();
    public static int[] intScratch = new int[1];
    public static short[] trigTable = null;
    public static byte[] atanTable = null;
    public static int atanScale = 512;
    /**
     * Outputs of projectToScreen and projectPoint. Each call overwrites them, so read them before
     * the next call.
     */
    public static int projectedX = 0;
    public static int projectedY = 0;
    public static int worldX = 0;
    public static int worldY = 0;
    public static int worldZ = 0;

    public FixedMath() {
    }

    /**
     * Shifts the angle back a quarter turn and reuses cosLookup's quarter-wave walk, so
     * sinLookup(1024) equals cosLookup(0).
     */
    public static int sinLookup(int angle) {
        angle = (angle - 0x0400) & 0x0FFF;

        if (angle < 0) {
            angle += 4096;
        }
        if (angle <= 1024) {
            return trigTable[angle];
        } else if (angle <= 2048) {
            return -trigTable[2048 - angle];
        } else if (angle <= 3072) {
            return -trigTable[angle - 2048];
        } else if (angle <= 4096) {
            return trigTable[4096 - angle];
        } else {
            return 0;
        }
    }

    public static int cosLookup(int angle) {
        angle &= 0x0FFF;

        if (angle < 0) {
            angle += 4096;
        }
        // trigTable holds only the first quarter turn, indices 0..1024; the other quarters mirror
        // it, negated in the second and third. For example, 1500 returns -trigTable[548].
        if (angle <= 1024) {
            return trigTable[angle];
        } else if (angle <= 2048) {
            return -trigTable[2048 - angle];
        } else if (angle <= 3072) {
            return -trigTable[angle - 2048];
        } else if (angle <= 4096) {
            return trigTable[4096 - angle];
        } else {
            return 0;
        }
    }

    /**
     * Gives the direction of (x, y) from the positive x axis toward positive y, and (0, 0) gives
     * 1024. Each branch folds the point into one eighth of the circle and looks up atanScale times
     * the smaller-over-larger ratio, an index in 0..512. It then doubles the unsigned byte and
     * mirrors the result back; for example, (100, 50) reads atanTable[256].
     */
    public static int angleOf(int x, int y) {
        if (x == 0) {
            if (y >= 0) {
                return 1024;
            } else {
                return 3072;
            }
        } else if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    return ((atanTable[(atanScale * y) / x] & 0xFF) << 1);
                }
                return 1024 - ((atanTable[(atanScale * x) / y] & 0xFF) << 1);
            }
            y = -y;
            if (x >= y) {
                return 4096 - ((atanTable[(atanScale * y) / x] & 0xFF) << 1);
            }
            return 3072 + ((atanTable[(atanScale * x) / y] & 0xFF) << 1);
        }
        x = -x;
        if (y >= 0) {
            if (x >= y) {
                return 2048 - ((atanTable[(atanScale * y) / x] & 0xFF) << 1);
            }
            return 1024 + ((atanTable[(atanScale * x) / y] & 0xFF) << 1);
        }
        y = -y;
        if (x >= y) {
            return 2048 + ((atanTable[(atanScale * y) / x] & 0xFF) << 1);
        }
        return 3072 - ((atanTable[(atanScale * x) / y] & 0xFF) << 1);
    }

    public static void loadTables() {
        GameEngine.openPath("/math", true);
        GameEngine.useSection(GameEngine.openSection(0, false));
        trigTable = GameEngine.readTable();
        GameEngine.closeSection();
        GameEngine.useSection(GameEngine.openSection(1, false));
        atanTable = GameEngine.readBytes();
        GameEngine.closeSection();
        GameEngine.closePath();
    }

    // Converts a screen position at the given depth back into world coordinates.
    public static void projectPoint(
            int depth, int screenX, int screenY, int screenWidth, int screenHeight,
            int forwardX, int forwardY, int forwardZ,
            int upX, int upY, int upZ,
            int rightX, int rightY, int rightZ,
            int originX, int originY, int originZ,
            int scaleX, int scaleY) {
        // Screen offsets become 100 times scale over screen size, shifted down by 7. Example:
        // screenX 64, scaleX 128 and width 128 give 6400, then 50.
        depth *= 100;
        screenX = screenX * ((100 * scaleX)) / screenWidth;
        screenX >>= 7;
        screenY = screenY * ((100 * scaleY)) / screenHeight;
        screenY >>= 7;
        // The forward, right and up parameters double as accumulators: each axis is the origin
        // plus the three products, each shifted by 12. Depth 10 along forward (4096, 0, 0) lands
        // 1000 units along x.
        forwardZ = (depth * forwardZ) >> 12;
        forwardZ += originZ;
        forwardX = (depth * forwardX) >> 12;
        forwardX += (screenX * rightX) >> 12;
        forwardX += (screenY * upX) >> 12;
        forwardX += originX;
        forwardY = (depth * forwardY) >> 12;
        forwardY += (screenX * rightY) >> 12;
        forwardY += (screenY * upY) >> 12;
        forwardY += originY;
        forwardZ += (screenX * rightZ) >> 12;
        forwardZ += (screenY * upZ) >> 12;
        worldX = forwardX;
        worldY = forwardY;
        worldZ = forwardZ;
    }

    // Projects a world point onto the screen; points not in front of the near distance go off-screen.
    public static void projectToScreen(
            int vx, int vy, int vz, int radius, int height,
            int px, int py, int pz, int dx, int dy, int dz,
            int ux, int uy, int uz, int ox, int oy, int oz,
            int tx, int ty, int tz) {
        int relX = tx - ox;
        int relY = ty - oy;
        int relZ = tz - oz;

        // depth is the dot product of t minus o with p, in 4096-unit fixed point.
        int depth = (relX * px >> 12) + (relY * py >> 12) + (relZ * pz >> 12);

        if (depth <= vx) {
            projectedX = -(radius << 1);
            projectedY = -(height << 1);
            return;
        }

        int alongX = (px * depth) >> 12;
        int alongY = (py * depth) >> 12;
        int alongZ = (pz * depth) >> 12;

        // side measures along u after removing the part along p; up removes the parts along p and
        // u, then measures along d.
        int side = ((relX - alongX) * ux >> 12) + ((relY - alongY) * uy >> 12) + ((relZ - alongZ) * uz >> 12);
        int up = ((relX - (alongX + ((ux * side) >> 12))) * dx >> 12)
                + ((relY - (alongY + ((uy * side) >> 12))) * dy >> 12)
                + ((relZ - (alongZ + ((uz * side) >> 12))) * dz >> 12);

        // Perspective divide by depth, scaled by vx and 128; the numerators are computed in long,
        // and vy and vz must be non-zero.
        projectedX = (int) (((long) radius * side * vx << 7) / (vy * depth));
        projectedY = (int) ((vx * ((long) height * up) << 7) / (vz * depth));
    }

    public static void buildScaleMatrix(int nx, int ny, int nz, float[] out) {
        out[0] = 1.0f;
        out[1] = 0.0f;
        out[2] = (nx * ny) / 4096.0f;
        out[3] = 0.0f;
        out[4] = 0.0f;
        out[5] = 1.0f;
        out[6] = (nx * nz) / 4096.0f;
        out[7] = 0.0f;
        out[8] = 0.0f;
        out[9] = 0.0f;
        out[10] = nx / 4096.0f;
        out[11] = 0.0f;
        out[12] = 0.0f;
        out[13] = 0.0f;
        out[14] = 0.0f;
        out[15] = 1.0f;
    }

    /**
     * Tests point (a0, a1) against triangle b, c, d; the point is inside when the three edge cross
     * values share a sign. Example: point (100, 100) in (0, 0), (1000, 0), (0, 1000) gives 100000,
     * 800000 and 100000, so true.
     */
    static boolean pointInTriangle(
            int a0, int a1, int b0, int b1,
            int c0, int c1, int d0, int d1) {
        long crossB = (a1 - b1) * (c0 - b0) - (a0 - b0) * (c1 - b1);
        long crossC = (a1 - c1) * (d0 - c0) - (a0 - c0) * (d1 - c1);
        long crossD = (a1 - d1) * (b0 - d0) - (a0 - d0) * (b1 - d1);
        if ((crossC < 5000L && crossC > -5000L)
                || (crossB < 5000L && crossB > -5000L)
                || (crossD < 5000L && crossD > -5000L)) {
            // Near-degenerate case: fall back to an even-odd crossing test
            boolean inside = false;

            // This even-odd fallback runs when any cross value lies within 5000 of zero. An edge
            // counts when it spans the point's row and crosses that row right of the point. The
            // range is half-open, so a shared vertex counts once and the divisor is never zero.
            if ((b1 <= a1 && a1 < d1)
                    || (d1 <= a1 && a1 < b1)) {
                if (a0 < (d0 - b0) * (a1 - b1) / (d1 - b1) + b0) {
                    inside = !inside;
                }
            }

            if ((c1 <= a1 && a1 < b1)
                    || (b1 <= a1 && a1 < c1)) {
                if (a0 < (b0 - c0) * (a1 - c1) / (b1 - c1) + c0) {
                    inside = !inside;
                }
            }

            if ((d1 <= a1 && a1 < c1)
                    || (c1 <= a1 && a1 < d1)) {
                if (a0 < (a1 - d1) * (c0 - d0) / (c1 - d1) + d0) {
                    inside = !inside;
                }
            }

            return inside;
        }

        return crossB * crossC <= 0L ? false : crossC * crossD > 0L;
    }

    /**
     * Covers the quad as triangles 0-1-2 and 1-3-2, split along the 1-2 diagonal; the second
     * triangle is tested only if the first misses.
     */
    static boolean pointInQuad(
            int px, int py, int x0, int y0, int x1,
            int y1, int x2, int y2, int x3, int y3) {
        boolean first = pointInTriangle(px, py, x0, y0, x1, y1, x2, y2);
        return !first ? pointInTriangle(px, py, x1, y1, x3, y3, x2, y2) : first;
    }

    static int addAngles(int a, int b) {
        return normalizeAngle(a + b);
    }

    static int subtractAngles(int a, int b) {
        return normalizeAngle(a - b);
    }

    /**
     * Moves value halfway to target, always upward, adding range when target is lower. Example:
     * 4000 toward 100 with range 4096 gives 4098, wrapped to 2. Both inputs must lie in
     * 0..range-1.
     */
    static int wrapPeriodic(int value, int target, int range) {
        if (target != value) {
            if (target > value) {
                value = (value + target) >> 1;
            } else {
                value = (value + target + range) >> 1;
            }
        }

        if (value > range - 1) {
            value -= range;
        }

        if (value < 0) {
            value += range;
        }

        return value;
    }

    static int angleDistance(int a, int b) {
        // Signed a minus b in -2048..2048: a 100 and b 4000 give 196; swapped, they give -196.
        int value = normalizeAngle(a - b);

        if (value > 2048) {
            value = 4096 - value;
        }

        return value;
    }

    /**
     * Interpolates the short way: the span starts at the smaller angle and runs backwards when the
     * gap passes half a turn. t times 10 is a fraction of 1024, flipped when from is the larger,
     * so t 0 gives from. Example: 100 to 300 at t 50 gives 197.
     */
    static int lerpAngle(int from, int to, int t) {
        int x1 = from < to ? from : to;
        int x2 = from > to ? from : to;
        int sign = 1;

        if (x2 - x1 > 2048) {
            x2 = 4096 - (x2 - x1);
            sign = -1;
        } else {
            x2 -= x1;
        }

        if (from >= to) {
            t = 1024 - (t * 10);
        } else {
            t *= 10;
        }

        return normalizeAngle((x1 + ((t * x2 * sign) >> 10)));
    }

    static int lerpFixed(int from, int to, int t) {
        return from + (((to - from) * t) >> 12);
    }

    static int lerpInt(int from, int to, int t) {
        return from + (((to - from) * t * 10) >> 10);
    }

    static int wrapMask(int value) {
        while (value < 0) {
            value += 4096;
        }

        return value & 4095;
    }

    /**
     * Removes whole turns until the value lies in -2048..2048: 5000 gives 904 and -3000 gives
     * 1096.
     */
    static int normalizeAngle(int value) {
        int sign;

        while ((value < 0 ? -value : value) > 2048) {
            sign = value < 0 ? -1 : 1;
            value += 4096 * -1 * sign;
        }

        return value;
    }

    public static int integerSqrt(int value) {
        int guess = 0;

        // Subtracts 0, 1, 2 and so on from (value + 1) / 2 until the rest no longer exceeds the
        // count. Examples: 16 gives 4, 10 gives 3 and 8 gives 3; non-positive input gives 0.
        for (int max = (1 + value) >> 1; max > guess; max -= guess++) {
        }

        return guess;
    }

    /**
     * The result runs from the smaller bound up to, but not including, the larger, unless the two
     * are equal. Example: bounds 10 and 20 with a draw of 2^30 give 15.
     */
    static int randomRange(int a, int b) {
        int min;
        int range;

        if (a > b) {
            min = b;
            range = a - b;
        } else {
            min = a;
            range = b - a;
        }

        return (int) ((((long) range * nextRandom()) >> 31) + min);
    }

    /**
     * Xorshift step over the long state fields. It outputs the low 31 bits of randomW and redraws
     * 0x7FFFFFFF, so results run 0 to 0x7FFFFFFE.
     */
    static int nextRandom() {
        long temp = randomX ^ (randomX << 11);
        randomX = randomY;
        randomY = randomZ;
        randomZ = randomW;
        randomW ^= (randomW >> 19);
        randomW ^= (temp ^ (temp >> 8));

        temp = randomW & 0x7FFFFFFFL;
        int output = (int) temp;

        if (temp == 0x7FFFFFFF) {
            output = nextRandom();
        }

        return output;
    }

    /**
     * Only randomX takes the seed; the other three get fixed constants.
     */
    static void seedRandom(int seed) {
        randomX = seed;
        randomY = 842502087L;
        randomZ = 3579807591L;
        randomW = 273326509L;
    }
}
