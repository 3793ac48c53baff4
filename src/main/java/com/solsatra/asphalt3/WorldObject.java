/*
 * Draws placed world objects, one mesh per object type, and keeps each type's decoded mesh and
 * animation data in static tables that every instance of that type shares. loadType or
 * loadTypeWithData sets typeIndex and picks a texture entry, decodes the mesh blob once per type,
 * and turns the type's flag bits into blending, culling and culled settings; loadType also decodes
 * a separate animation blob. setTransformEuler or setTransform then fills the transform and keeps
 * the raw pose, which draw, renderFacing and applyTransform read back. All instances share one
 * displayState, screenMode and spriteState, so each render call pushes its own settings into them
 * first. release clears the static slots of its type for every instance.
 */
package com.solsatra.asphalt3;

import javax.microedition.khronos.opengles.GL10;

/**
 * Each instance is one placed object of one type. objectData supplies the type's texture id, flag
 * bits, count and ranges, and the static arrays below hold what decodeMesh and decodeAnimation
 * build from the blobs.
 */
public final class WorldObject extends Base {

    // Per type: { texture id (above 1000 it is the mesh colour value), flag bits, count, range behind, range ahead base (negative = default) }
    static final short[][] objectData = {
            // 0
            null,
            null,
            { 27, 82, 0, 0, 30 },
            { 28, 26, 0, 500, 70 },
            { 29, 26, 0, 200, 70 },
            { 30, 26, 0, 400, 70 },
            { 31, 26, 0, 2000, 100 },
            { 32, 74, 0, 500, 50 },
            { 33, 66, 0, 0, 25 },
            { 35, 26, 0, 5000, 100 },
            // 10
            { 66, 26, 0, 7000, 100 },
            { 34, 90, 0, 8000, 150 },
            { 36, 26, 0, 7000, 100 },
            { 65, 90, 0, 0, 60 },
            { 64, 90, 0, 0, 60 },
            { 37, 88, 0, 0, 40 },
            { 37, 88, 0, 0, 40 },
            { 37, 88, 0, 0, 40 },
            { 37, 88, 0, 0, 40 },
            { 37, 88, 0, 0, 40 },
            // 20
            { 67, 90, 0, 5000, 100 },
            { 68, 26, 0, 1200, 80 },
            null,
            { 39, 112, 0, 0, 40 },
            { 40, 112, 0, 0, 40 },
            { 41, 112, 0, 0, 40 },
            { 43, 82, 0, 0, 25 },
            { 42, 18, 0, 0, 25 },
            null,
            { 63, 18, 0, 24000, 160 },
            // 30
            { 45, 2, 0, 16000, 260 },
            { 44, 114, 0, 0, 40 },
            { 47, 26, 0, 2500, 80 },
            { 48, 26, 0, 1200, 50 },
            { 49, 26, 0, 2500, 50 },
            { 50, 26, 0, 5000, 120 },
            { 51, 26, 0, 2500, 80 },
            { 52, 26, 0, 4500, 60 },
            { 53, 26, 0, 2500, 120 },
            { 54, 26, 0, 2500, 120 },
            // 40
            { 55, 26, 0, 2500, 60 },
            { 56, 66, 0, 0, 40 },
            { 57, 66, 0, 0, 40 },
            { 57, 66, 0, 0, 40 },
            { 58, 18, 0, 12000, 160 },
            { 69, 18, 0, 12000, 120 },
            { 59, 80, 0, 0, 50 },
            { 60, 18, 0, 0, 50 },
            { 61, 82, 0, 0, 50 },
            { 62, 72, 0, 2000, 50 },
            // 50
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 60
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 70
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 80
            null,
            null,
            null,
            { 111, 64, 2, 200, -1 },
            { 111, 64, 3, 200, -1 },
            { 112, 64, 4, 200, -1 },
            { 111, 64, 6, 200, -1 },
            { 111, 64, 5, 200, -1 },
            null,
            null,
            // 90
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            { 82, 80, 0, 0, 30 },
            // 100
            { 71, 24, 0, 4000, 100 },
            { 73, 24, 0, 4000, 100 },
            { 74, 24, 0, 4000, 100 },
            { 72, 24, 0, 4000, 100 },
            null,
            { 75, 16, 0, 0, 40 },
            { 71, 16, 0, 4000, 100 },
            { 78, 24, 0, 0, 100 },
            { 84, 88, 0, 8000, 150 },
            { 85, 24, 0, 16000, 120 },
            // 110
            { 81, 64, 0, 0, 35 },
            { 87, 24, 0, 4000, 100 },
            { 83, 64, 0, 0, 35 },
            { 79, 24, 0, 0, 100 },
            { 77, 64, 0, 0, 40 },
            { 76, 24, 0, 4000, 100 },
            { 70, 72, 0, 8000, 120 },
            { 70, 64, 0, 10000, 120 },
            { 80, 8, 0, 8000, 120 },
            { 86, 8, 0, 5000, 120 },
            // 120
            { 86, 8, 0, 5000, 120 },
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 130
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 140
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 150
            { 107, 16, 0, 0, 50 },
            { 108, 16, 0, 0, 50 },
            { 109, 16, 0, 0, 50 },
            { 1, 25, 0, 0, -1 },
            { 17, 25, 0, 0, -1 },
            { 110, 16, 0, 0, -1 },
            null,
            null,
            { 2, 17, 0, 0, -1 },
            null,
            // 160
            { 3, 17, 0, 0, -1 },
            null,
            { 4, 17, 0, 0, -1 },
            null,
            { 5, 17, 0, 0, -1 },
            null,
            { 6, 17, 0, 0, -1 },
            null,
            { 7, 17, 0, 0, -1 },
            null,
            // 170
            { 8, 17, 0, 0, -1 },
            null,
            { 9, 25, 0, 0, -1 },
            null,
            { 22, 25, 0, 0, -1 },
            { 12, 25, 0, 0, -1 },
            { 13, 25, 0, 0, -1 },
            { 14, 25, 0, 0, -1 },
            { 15, 25, 0, 0, -1 },
            { 16, 25, 0, 0, -1 },
            // 180
            { 18, 25, 0, 0, -1 },
            { 19, 25, 0, 0, -1 },
            { 10, 17, 0, 0, -1 },
            { 10, 1, 0, 0, -1 },
            { 0, 17, 0, 0, -1 },
            { 162, 16, 0, 0, -1 },
            { 11, 25, 0, 0, -1 },
            { 114, 0, 0, 0, -1 },
            { 20, 25, 0, 0, -1 },
            { 21, 25, 0, 0, -1 },
            // 190
            { 23, 25, 0, 0, -1 },
            { 24, 25, 0, 0, -1 },
            null,
            null,
            null,
            { 25, 24, 0, 0, -1 },
            { 26, 28, 0, 0, -1 },
            { 25, 0, 0, 0, -1 },
            null,
            { 100, 80, 0, 0, 30 },
            // 200
            { 92, 24, 0, 4000, 100 },
            { 93, 24, 0, 4000, 100 },
            { 89, 88, 0, 0, 35 },
            { 99, 64, 0, 0, 35 },
            { 94, 24, 0, 4000, 200 },
            { 101, 88, 0, 8000, 200 },
            { 98, 80, 0, 0, 35 },
            { 89, 80, 0, 0, 35 },
            { 89, 80, 0, 0, 35 },
            { 89, 80, 0, 0, 35 },
            // 210
            { 89, 80, 0, 0, 35 },
            { 88, 24, 0, 4000, 180 },
            { 90, 80, 0, 0, 35 },
            { 56, 64, 0, 0, 30 },
            { 98, 80, 0, 0, 30 },
            { 95, 24, 0, 4000, 100 },
            { 97, 24, 0, 4000, 100 },
            { 91, 16, 0, 0, 80 },
            { 96, 24, 0, 4000, 100 },
            { 102, 24, 0, 4000, 100 },
            // 220
            { 103, 24, 0, 4000, 100 },
            { 104, 80, 0, 0, 35 },
            { 105, 24, 0, 4000, 100 },
            { 106, 72, 0, 4000, 100 },
            null,
            null,
            null,
            null,
            null,
            null,
            // 230
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            // 240
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 113, 16, 0, 0, -1 },
            // 250
            { 113, 16, 0, 0, -1 },
            { 113, 16, 0, 0, -1 },
            { 115, 24, 0, 0, -1 },
            { 116, 8, 0, 0, -1 },
            { 17, 25, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 1, 17, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 2, 17, 0, 0, -1 },
            // 260
            { 163, 16, 0, 0, -1 },
            { 3, 17, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 4, 17, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 5, 17, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 6, 17, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 7, 17, 0, 0, -1 },
            // 270
            { 163, 16, 0, 0, -1 },
            { 8, 17, 0, 0, -1 },
            { 163, 16, 0, 0, -1 },
            { 9, 17, 0, 0, -1 },
            { 22, 25, 0, 0, -1 },
            { 12, 25, 0, 0, -1 },
            { 13, 25, 0, 0, -1 },
            { 14, 25, 0, 0, -1 },
            { 15, 25, 0, 0, -1 },
            { 16, 25, 0, 0, -1 },
            // 280
            { 18, 25, 0, 0, -1 },
            { 19, 25, 0, 0, -1 },
            null,
            null,
            null,
            { 0, 17, 0, 0, -1 },
            { 11, 25, 0, 0, -1 },
            null,
            { 20, 25, 0, 0, -1 },
            { 21, 25, 0, 0, -1 },
            // 290
            { 23, 25, 0, 0, -1 },
            { 24, 25, 0, 0, -1 },
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            { 117, 64, 0, 0, 40 },
            // 300
            { 118, 24, 0, 6000, 100 },
            { 119, 64, 0, 0, 50 },
            { 120, 64, 0, 0, 43 },
            { 121, 24, 0, 6000, 100 },
            { 122, 64, 0, 0, 43 },
            { 123, 64, 0, 3000, 50 },
            { 124, 24, 0, 6000, 240 },
            { 56, 64, 0, 0, 30 },
            { 119, 64, 0, 0, 50 },
            { 125, 24, 0, 6000, 100 },
            // 310
            { 126, 24, 0, 6000, 100 },
            { 127, 72, 1, 2000, 100 },
            { 128, 24, 0, 6000, 100 },
            { 129, 64, 0, 0, 50 },
            { 130, 24, 0, 6000, 120 },
            { 131, 24, 0, 6000, 120 },
            { 131, 24, 0, 6000, 120 },
            { 132, 24, 0, 6000, 120 },
            { 133, 24, 0, 6000, 120 },
            null,
            // 320
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 330
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 340
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            { 139, 8, 0, 0, 100 },
            // 350
            { 140, 8, 0, 4000, 100 },
            { 138, 8, 0, 6000, 120 },
            { 141, 8, 0, 6000, 120 },
            { 134, 8, 0, 4000, 100 },
            { 135, 8, 0, 4000, 100 },
            { 136, 8, 0, 4000, 100 },
            { 142, 64, 0, 0, 45 },
            { 143, 8, 0, 4000, 100 },
            { 144, 8, 0, 4000, 100 },
            { 145, 8, 0, 6000, 120 },
            // 360
            { 146, 8, 0, 4000, 100 },
            { 139, 8, 0, 4000, 100 },
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 370
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 380
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            // 390
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            { 149, 8, 0, 6000, 120 },
            // 400
            { 150, 8, 0, 6000, 120 },
            { 151, 8, 0, 6000, 120 },
            { 152, 8, 0, 6000, 120 },
            { 153, 8, 0, 6000, 120 },
            { 148, 8, 0, 6000, 120 },
            { 147, 72, 0, 6000, 120 },
            { 154, 8, 0, 0, 80 },
            { 154, 8, 0, 0, 80 },
            { 154, 8, 0, 0, 80 },
            { 154, 8, 0, 0, 80 },
            // 410
            { 154, 8, 0, 0, 80 },
            { 154, 8, 0, 0, 80 },
            { 154, 8, 0, 0, 80 },
            { 155, 8, 0, 6000, 120 },
            { 156, 8, 0, 6000, 120 },
            { 157, 8, 0, 4000, 80 },
            { 158, 72, 0, 4000, 80 },
            { 159, 8, 0, 4000, 120 },
            { 156, 8, 0, 4000, 120 },
            { 160, 8, 0, 4000, 120 },
            // 420
            { 161, 8, 0, 4000, 120 }
    };

    /**
     * objectData has 421 rows, so each per-type array below has one slot for each type index from
     * 0 to 420. hasMesh tests this slot, so a type's VertexBuffer is decoded once and then shared
     * by all instances until release clears it.
     */
    static VertexBuffer[] meshes = new VertexBuffer[objectData.length];
    /**
     * decodeMesh reads the index lists from the blob only while this slot is null, so an existing
     * index set is kept when the mesh is decoded again.
     */
    static TriangleStripIndices[] indexSets = new TriangleStripIndices[objectData.length];
    /**
     * Animation tables filled by decodeAnimation, indexed as [type][frame][entry] with six frames.
     * A frame whose count was zero keeps a null row, and applyTransform reads the X, Y and Z
     * tables as offsets.
     */
    static short[][][] vertexX = new short[objectData.length][][];
    static short[][][] vertexY = new short[objectData.length][][];
    static short[][][] vertexZ = new short[objectData.length][][];
    static short[][][] texU = new short[objectData.length][][];
    static short[][][] texV = new short[objectData.length][][];
    static short[][][] boneIndexA = new short[objectData.length][][];
    static short[][][] boneIndexB = new short[objectData.length][][];
    /**
     * Mesh size along each axis, computed by decodeMesh as |max| + |min|. For example, x values
     * from -20 to 30 give 50. Note that extentY is filled from the Y values even though it is
     * declared after extentZ.
     */
    static short[] extentX = new short[objectData.length];
    static short[] extentZ = new short[objectData.length];
    static short[] extentY = new short[objectData.length];

    /**
     * Work matrix shared by all instances. draw copies the transform into it, and renderFacing and
     * renderTransformed load the buildScaleMatrix output into it, so its contents last only until
     * the next of these calls.
     */
    static Matrix4 scratchMatrix = new Matrix4();
    /**
     * Sixteen-float buffer shared by buildScaleMatrix output and by the toArray reads in
     * applyTransform. applyTransform takes elements 3, 7 and 11 as the position.
     */
    static float[] tempMatrix = new float[16];
    /**
     * Position from the latest applyTransform call that had storePos set, truncated to short.
     * These fields are static, so each such call overwrites the last values for every instance.
     */
    static short lastX;
    static short lastY;
    static short lastZ;

    /**
     * Render state objects shared by every instance. Each constructor passes displayState and
     * screenMode to spriteState, and the set...State methods write into them, so a setting stays
     * in place until another object overwrites it.
     */
    private static ScreenMode screenMode = new ScreenMode();
    private static DisplayState displayState = new DisplayState();
    private static SpriteState spriteState = new SpriteState();
    /**
     * Range i covers type indices from meshRanges[i] up to, but not including, meshRanges[i + 1],
     * and its blob path is meshPaths[i]. For example, type 150 lies in 149..198, so i = 4 and the
     * path is /mesh5.
     */
    static final int[] meshRanges = {
            0, 28, 49, 99, 149, 199, 251, 299, 349, 399, 421, 9999999
    };
    static final String[] meshPaths = {
            "/mesh1", "/mesh2", "/mesh3", "/mesh4", "/mesh5", "/mesh6", "/mesh7", "/mesh8", "/mesh9", "/mesh10"
    };
    /**
     * Z part of the rotation axis stored by setTransform. It is normalised when the angle is
     * non-zero and raw when the angle is 0. renderFacing and applyTransform use it with axisAngle
     * for a turn about Z.
     */
    short axisZ;
    /**
     * Set true by setTransformEuler and false by setTransform. applyTransform uses it to choose
     * which stored rotation fields to replay.
     */
    boolean eulerMode;
    /**
     * Raw world position and angles as passed to the last transform setter, before the division by
     * worldScale, each truncated to short.
     */
    short posX;
    short posY;
    short posZ;
    short rotZ;
    short rotX;
    short rotY;
    short axisAngle;
    /**
     * Row in objectData and slot in every static per-type table. Both load methods set it before
     * anything else because hasFlag and decodeMesh read it.
     */
    short typeIndex = 0;
    /**
     * Extra turn about Y and an X mirror, both applied only to a copy of the transform during
     * draw.
     */
    short yaw = 0;
    boolean mirrored = false;
    /**
     * Defaults before any load. The load methods replace culling, blending and culled from the
     * type's flags.
     */
    int culling = 160;
    int blending = 68;
    boolean depthWrite = true;
    boolean depthTest = true;
    boolean culled = false;
    /**
     * Depth offset pair that applyOffset passes to displayState on each draw.
     */
    int offsetY = 0;
    int offsetX = 0;
    /**
     * A root object owns its matrix, while a child made with the parent constructor shares the
     * parent's matrix object. Both transform setters return early for a child, but
     * renderTransformed writes to this matrix without that check.
     */
    private Matrix4 transform = null;
    /**
     * Texture entry, either passed in by the caller or made from the type's texture id. It stays
     * null for ids outside 0..999 unless the caller passes one.
     */
    AssetCache material = null;
    WorldObject parent = null;

    /**
     * Root object with a matrix of its own. Each construction passes the shared displayState and
     * screenMode to the shared spriteState again.
     */
    WorldObject() {
        super(0);
        this.transform = new Matrix4();
        spriteState.setCompositingMode(displayState);
        spriteState.setPolygonMode(screenMode);
    }

    /**
     * Child object that shares the parent's matrix object, so it moves with every later change the
     * parent makes to it.
     */
    WorldObject(WorldObject parent) {
        super(0);
        this.parent = parent;
        this.transform = parent.transform;
        spriteState.setCompositingMode(displayState);
        spriteState.setPolygonMode(screenMode);
    }

    /**
     * Walks the ranges in order and returns the first matching path. It returns null when
     * typeIndex is negative or no range matches, because the lowest boundary is 0.
     */
    static String meshPathFor(int typeIndex) {
        String path;
        int i = 0;
        loop0: while (true) {
            // Stops one short of the end because each test also reads meshRanges[i + 1].
            if (i >= meshRanges.length - 1) {
                path = null;
                break;
            } else if (meshRanges[i] <= typeIndex && meshRanges[i + 1] > typeIndex) {
                path = meshPaths[i];
                break;
            } else {
                i++;
            }
        }


        return path;
    }

    /**
     * Tells whether the shared mesh for this type index is already decoded. Both load methods use
     * it to skip decoding.
     */
    public static boolean hasMesh(int index) {
        return meshes[index] != null;
    }

    @Override
    public void release() {
        int i;
        if (vertexX[this.typeIndex] != null) {
            // Each frame row is cleared before the outer per-type arrays are dropped.
            for (i = 0; i < vertexX[this.typeIndex].length; i++) {
                vertexX[this.typeIndex][i] = null;
                vertexY[this.typeIndex][i] = null;
                vertexZ[this.typeIndex][i] = null;
                texU[this.typeIndex][i] = null;
                texV[this.typeIndex][i] = null;
                boneIndexA[this.typeIndex][i] = null;
                boneIndexB[this.typeIndex][i] = null;
            }
            vertexX[this.typeIndex] = null;
            vertexY[this.typeIndex] = null;
            vertexZ[this.typeIndex] = null;
            texU[this.typeIndex] = null;
            texV[this.typeIndex] = null;
            boneIndexA[this.typeIndex] = null;
            boneIndexB[this.typeIndex] = null;
        }
        this.parent = null;
        if (meshes[this.typeIndex] != null) {
            // The buffer's data is cleared before the slot is emptied.
            meshes[this.typeIndex].setNormals(null);
            meshes[this.typeIndex].setColors(null);
            meshes[this.typeIndex].setVertices(null, 0.0f, null);
            meshes[this.typeIndex].setTexCoords(0, null, 0.0f, null);
            meshes[this.typeIndex] = null;
        }
        if (this.material != null) {
            this.material.release();
            this.material = null;
        }
        indexSets[this.typeIndex] = null;
        this.transform = null;
        // Empties the shared texture slot, which would otherwise keep this object's texture until
        // the next draw.
        spriteState.setTexture(0, null);
    }

    /**
     * Only stores the values. applyOffset also pushes them into displayState, which draw and
     * renderTransformed do on every call.
     */
    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Works only for root objects; a child returns with nothing changed. The order is translate, a
     * turn about Z of angle minus 90°, an optional X tilt, an optional Y roll, then a fixed 90°
     * turn about X. The raw arguments are kept so applyTransform can replay the same turns.
     */
    public void setTransformEuler(int x, int y, int z, int angle, int tilt, int roll) {
        if (this.parent == null) {
            this.transform.reset();
            // Positions are divided by worldScale to match vertices that decodeMesh scaled by
            // 1/worldScale.
            this.transform.translate(((float) x) / Config.worldScale, ((float) y) / Config.worldScale, ((float) z) / Config.worldScale);
            // Dividing by 11.37 turns engine angle units into degrees for rotate. For
            // example, 1024 units give about 90.1°, which the -90 brings to about 0.1°.
            this.transform.rotate((((float) angle) / 11.37f) - 90.0f, 0.0f, 0.0f, 1.0f);
            // A zero tilt or roll skips its rotate call, which gives the same matrix as rotating
            // by 0°.
            if (tilt != 0) {
                this.transform.rotate(((float) tilt) / 11.37f, 1.0f, 0.0f, 0.0f);
            }
            if (roll != 0) {
                this.transform.rotate(((float) roll) / 11.37f, 0.0f, 1.0f, 0.0f);
            }
            // This fixed 90° turn about X is applied last, after the object's own turns.
            this.transform.rotate(90.0f, 1.0f, 0.0f, 0.0f);
            this.posX = (short) x;
            this.posY = (short) y;
            this.posZ = (short) z;
            this.rotZ = (short) angle;
            this.rotX = (short) tilt;
            this.rotY = (short) roll;
            this.eulerMode = true;
        }
    }

    @Override
    public void setTransform(int x, int y, int z, int angle, int axisX, int axisY, int axisZ) {
        if (this.parent == null) {
            this.transform.reset();
            this.transform.translate(((float) x) / Config.worldScale, ((float) y) / Config.worldScale, ((float) z) / Config.worldScale);
            if (angle != 0) {
                // The axis is divided by its length, and each component is truncated to int.
                float length = (float) Math.sqrt((double) ((axisX * axisX) + (axisY * axisY) + (axisZ * axisZ)));
                axisZ = (int) (((float) axisZ) / length);
                this.transform.rotate(((float) angle) / 11.37f, (int) (((float) axisX) / length), (int) (((float) axisY) / length), axisZ);
            }
            // These two fixed turns are added whether or not the object itself is rotated.
            this.transform.rotate(180.0f, 0.0f, 0.0f, 1.0f);
            this.transform.rotate(90.0f, 1.0f, 0.0f, 0.0f);
            this.posX = (short) x;
            this.posY = (short) y;
            this.posZ = (short) z;
            this.axisAngle = (short) angle;
            // This stores the reassigned parameter, so it holds the normalised value only when
            // angle was non-zero.
            this.axisZ = (short) axisZ;
            this.eulerMode = false;
        }
    }

    /**
     * objectData[typeIndex] must be non-null. typeIndex is set first because hasFlag and
     * decodeMesh read it. Flag 4 chooses blending 64 over 68, flag 16 chooses culling 160 over
     * 162, and flag 8 sets culled. Flags 1, 2 and 4 also go to createEntry.
     */
    public void loadType(int typeIndex, AssetCache cache) {
        this.typeIndex = (short) typeIndex;
        // A cache passed in takes priority. Otherwise an entry is made from the type's texture id,
        // and an id outside 0..999 leaves material as it was.
        if (cache != null) {
            this.material = cache;
        } else {
            short id = objectData[typeIndex][0];
            if (id < 1000 && id >= 0) {
                this.material = AssetCache.createEntry(0, id, hasFlag(4), hasFlag(2), GL10.GL_REPEAT, GL10.GL_REPEAT, hasFlag(1), false);
            }
        }
        // The mesh blob is decoded only when no instance has built this type's mesh yet. The
        // resource is loaded, fetched and released in that order around decodeMesh.
        if (!hasMesh(typeIndex)) {
            GameEngine.loadResource(meshPathFor(typeIndex), true);
            decodeMesh(typeIndex, GameEngine.fetchResource(typeIndex, false));
            GameEngine.releaseResources();
        }
        setBlending(hasFlag(4) ? 64 : 68);
        setCulling(hasFlag(16) ? 160 : 162);
        setCulled(hasFlag(8));
        // Animation data comes from a separate resource and is decoded once per type, whether or
        // not the mesh was decoded just now.
        if (vertexX[typeIndex] == null) {
            GameEngine.loadResource("/meshprop", true);
            decodeAnimation(typeIndex, GameEngine.fetchResource(typeIndex, false));
            GameEngine.releaseResources();
        }

    }

    @Override
    public void loadData(int typeIndex, byte[] data) {
        loadTypeWithData(typeIndex, data, null);
    }

    /**
     * Follows the same steps as loadType, but decodes the mesh from bytes the caller supplies and
     * loads no animation tables; ensureAnimation can add those. objectData[typeIndex] must be
     * non-null.
     */
    public void loadTypeWithData(int typeIndex, byte[] data, AssetCache cache) {
        this.typeIndex = (short) typeIndex;
        if (cache != null) {
            this.material = cache;
        } else {
            short id = objectData[typeIndex][0];
            if (id < 1000 && id >= 0) {
                this.material = AssetCache.createEntry(0, id, hasFlag(4), hasFlag(2), GL10.GL_REPEAT, GL10.GL_REPEAT, hasFlag(1), false);
            }
        }
        // When this type already has a mesh, data is ignored.
        if (!hasMesh(typeIndex)) {
            decodeMesh(typeIndex, data);
        }
        setBlending(hasFlag(4) ? 64 : 68);
        setCulling(hasFlag(16) ? 160 : 162);
        setCulled(hasFlag(8));
    }

    @Override
    public void draw(Graphics3D graphics) {
        if (this.enabled) {
            setCullingState(this.culling);

            setCulledState(this.culled);
            setBlendingState(this.blending);
            setDepthTestState(this.depthTest);
            setDepthWriteState(this.depthWrite);
            applyOffset(this.offsetX, this.offsetY);
            if (this.material != null) {
                spriteState.setTexture(0, this.material.texture);
            } else {
                spriteState.setTexture(0, null);
            }
            Matrix4 t;
            if (this.yaw != 0 || this.mirrored) {
                // scratchMatrix is static and also used by renderFacing and renderTransformed.
                // Copying into it keeps the stored transform free of the yaw turn and the mirror.
                t = scratchMatrix;
                t.copyFrom(this.transform);
                t.rotate(((float) this.yaw) / 11.37f, 0.0f, 1.0f, 0.0f);
            } else {
                t = this.transform;
            }
            // With yaw 0 and mirrored set, the first branch still chose the copy in scratchMatrix,
            // so this scale never changes the stored transform.
            if (this.mirrored) {
                t.scale(-1.0f, 1.0f, 1.0f);
            }
            // Renders the type's shared mesh and index set with the shared spriteState.
            graphics.renderMesh(meshes[this.typeIndex], indexSets[this.typeIndex], spriteState, t);
        }
    }

    /**
     * Turns the mesh about Z to face (targetX, targetY) and raises it 20 units. targetZ is used as
     * the mesh colour value, not as a height. The result is built in the shared
     * FixedMath.secondaryMatrix.
     */
    public void renderFacing(Graphics3D graphics, int targetX, int targetY, int targetZ) {
        if (this.enabled) {
            // angleOf gives the direction from the target to this object. Subtracting 1024 units
            // turns it by about 90° under the 11.37 divisor used elsewhere.
            int angle = (FixedMath.angleOf(this.posX - targetX, this.posY - targetY) - 1024);
            int cos = FixedMath.cosLookup(angle);
            int sin = FixedMath.sinLookup(angle);
            FixedMath.secondaryMatrix.reset();
            FixedMath.secondaryMatrix.translate(((float) this.posX) / Config.worldScale, ((float) this.posY) / Config.worldScale, ((float) (this.posZ + 20)) / Config.worldScale);
            // The stored axis turn is replayed with only its Z part, as in applyTransform.
            if (this.axisAngle != 0) {
                FixedMath.secondaryMatrix.rotate(((float) this.axisAngle) / 11.37f, 0.0f, 0.0f, (float) this.axisZ);
            }
            // buildScaleMatrix fills tempMatrix from 1, cos and sin. The result is copied into
            // scratchMatrix and multiplied on after the position and axis turn.
            FixedMath.buildScaleMatrix(1, cos, sin, tempMatrix);
            scratchMatrix.setValues(tempMatrix);
            FixedMath.secondaryMatrix.multiplyBy(scratchMatrix);
            FixedMath.secondaryMatrix.rotate(180.0f, 0.0f, 0.0f, 1.0f);
            FixedMath.secondaryMatrix.rotate(90.0f, 1.0f, 0.0f, 0.0f);
            // The blending, depth test, culling and texture are saved here and restored after the
            // draw, so objects drawn later see the state they expect.
            boolean savedDepthTest = spriteState.getCompositingMode().isDepthTestEnabled();
            int savedBlending = spriteState.getCompositingMode().getBlending();
            // Blending and culling are forced for this draw only, and the texture slot is emptied.
            spriteState.getCompositingMode().setBlending(64);
            int savedCulling = spriteState.getPolygonMode().getCulling();
            spriteState.getPolygonMode().setCulling(162);
            GlTexture savedTexture = spriteState.getTexture(0);
            spriteState.setTexture(0, null);
            // This colour value stays set on the type's shared mesh after the call.
            meshes[this.typeIndex].setColorValue(targetZ);
            graphics.renderMesh(meshes[this.typeIndex], indexSets[this.typeIndex], spriteState, FixedMath.secondaryMatrix);
            spriteState.getPolygonMode().setCulling(savedCulling);
            spriteState.getCompositingMode().setBlending(savedBlending);
            spriteState.getCompositingMode().setDepthTestEnabled(savedDepthTest);
            spriteState.setTexture(0, savedTexture);
        }
    }

    /**
     * Rebuilds the object's own transform on every call, replacing what the setters stored. It
     * uses the given pose, a facing turn toward (refX, refY) relative to angle, and a scale by
     * offX, offY and offZ unless fixedCamera is set. material must be non-null, because its
     * texture's env mode is set.
     */
    public void renderTransformed(Graphics3D graphics, int x, int y, int z, int angle, int tilt, int refX, int refY, float offX, float offY, float offZ, int colorValue) {
        if (this.enabled) {
            // Example: if angleOf returns 3000 and angle is 2000, then bearing is 3000 - 2000 +
            // 1024 = 2024.
            int bearing = ((FixedMath.angleOf(x - refX, y - refY) - angle) + 1024);
            int cos = FixedMath.cosLookup(bearing);
            int sin = FixedMath.sinLookup(bearing);
            this.transform.reset();
            this.transform.translate(((float) x) / Config.worldScale, ((float) y) / Config.worldScale, ((float) (z + 0)) / Config.worldScale);
            this.transform.rotate((((float) angle) / 11.37f) - 90.0f, 0.0f, 0.0f, 1.0f);
            if (tilt != 0) {
                this.transform.rotate(((float) tilt) / 11.37f, 1.0f, 0.0f, 0.0f);
            }
            FixedMath.buildScaleMatrix(1, cos, sin, tempMatrix);
            scratchMatrix.setValues(tempMatrix);
            this.transform.multiplyBy(scratchMatrix);
            // When fixedCamera is set, the offX, offY and offZ values have no effect.
            if (!Config.fixedCamera) {
                this.transform.scale(offX, offY, offZ);
            }
            this.transform.rotate(90.0f, 1.0f, 0.0f, 0.0f);
            // The colour value is set on the shared mesh before drawing and stays on it
            // afterwards.
            meshes[this.typeIndex].setColorValue(colorValue);
            setCullingState(this.culling);

            setCulledState(this.culled);
            setBlendingState(this.blending);
            setDepthTestState(this.depthTest);
            setDepthWriteState(this.depthWrite);
            applyOffset(this.offsetX, this.offsetY);
            if (this.material != null) {
                spriteState.setTexture(0, this.material.texture);
            } else {
                spriteState.setTexture(0, null);
            }
            this.material.texture.setEnvMode(GL10.GL_MODULATE);
            graphics.renderMesh(meshes[this.typeIndex], indexSets[this.typeIndex], spriteState, this.transform);
        }
    }

    /**
     * Builds the pose of one animation entry into matrix in raw world units, dividing by
     * worldScale only when storeRot is set. decodeAnimation must have filled this type's tables,
     * and frame must be a frame that had a non-zero count, or its row is null.
     */
    public void applyTransform(Matrix4 matrix, int frame, int part, boolean storePos, boolean storeRot) {
        matrix.reset();
        matrix.translate((float) this.posX, (float) this.posY, (float) this.posZ);
        // The Euler branch replays the stored angle, tilt and roll, then offsets by the entry with
        // Y negated. The axis branch replays only the stored Z part of the axis and keeps Y as
        // stored.
        if (this.eulerMode) {
            matrix.rotate((((float) this.rotZ) / 11.37f) - 90.0f, 0.0f, 0.0f, 1.0f);
            if (this.rotX != 0) {
                matrix.rotate(((float) this.rotX) / 11.37f, 1.0f, 0.0f, 0.0f);
            }
            if (this.rotY != 0) {
                matrix.rotate(((float) this.rotY) / 11.37f, 0.0f, 1.0f, 0.0f);
            }
            matrix.translate((float) vertexX[this.typeIndex][frame][part], (float) (-vertexY[this.typeIndex][frame][part]), (float) vertexZ[this.typeIndex][frame][part]);
        } else {
            if (this.axisAngle != 0) {
                matrix.rotate(((float) this.axisAngle) / 11.37f, 0.0f, 0.0f, (float) this.axisZ);
            }
            matrix.translate((float) vertexX[this.typeIndex][frame][part], (float) vertexY[this.typeIndex][frame][part], (float) vertexZ[this.typeIndex][frame][part]);
        }
        if (storePos) {
            // Reads elements 3, 7 and 11 of the matrix as the position and truncates each one to
            // short.
            matrix.toArray(tempMatrix);
            lastX = (short) ((int) tempMatrix[3]);
            lastY = (short) ((int) tempMatrix[7]);
            lastZ = (short) ((int) tempMatrix[11]);
        }
        // storeRot keeps only the position, now divided by worldScale, and replaces the object's
        // rotation with the global heading. With neither flag set the usual 90° Z and 90° X turns
        // are appended. With only storePos the matrix keeps no trailing turns.
        if (storeRot) {
            matrix.toArray(tempMatrix);
            matrix.reset();
            matrix.translate(tempMatrix[3] / Config.worldScale, tempMatrix[7] / Config.worldScale, tempMatrix[11] / Config.worldScale);
            matrix.rotate(((float) GameEngine.heading) / 11.37f, 0.0f, 0.0f, 1.0f);
            matrix.rotate(90.0f, 1.0f, 0.0f, 0.0f);
        } else if (!storePos) {
            matrix.rotate(90.0f, 0.0f, 0.0f, 1.0f);
            matrix.rotate(90.0f, 1.0f, 0.0f, 0.0f);
        }
    }

    /**
     * setDepthTest, setDepthWrite, setCulling, setBlending and setCulled only store the field for
     * the next draw. The matching ...State methods also write the shared state objects right away.
     */
    public void setDepthTest(boolean depthTest) {
        this.depthTest = depthTest;
    }

    @Override
    public int getRangeBehind() {
        return objectData[this.typeIndex][3];
    }

    /**
     * Writes the pair into the shared displayState and keeps the fields in step.
     */
    public void applyOffset(int offsetX, int offsetY) {
        displayState.setDepthOffset(offsetX, offsetY);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Reads a little-endian blob laid out as a 2-byte vertex count, a flag byte, and per vertex x,
     * y, z, u and v, followed by the strip list and the triangle list. Flag bits 1, 2 and 4 make
     * positions 16-bit, bits 8 and 16 do the same for uv, and bits 32 and 64 do it for the two
     * index lists. Extents and the uv halving use this.typeIndex while the mesh goes into index,
     * so callers pass their own type.
     */
    public void decodeMesh(int index, byte[] data) {
        short s;
        // Sentinels lie outside any short value, so the first vertex sets both bounds. With zero
        // vertices they remain, and the short casts below wrap them.
        int maxX = -999999;
        int minX = 999999;
        int maxY = -999999;
        int minY = 999999;
        int maxZ = -999999;
        int minZ = 999999;
        int c = 0;
        int vertexCount = (data[c] & 0xff) + ((data[c + 1] & 0xff) << 8);
        c += 2;
        int flags = data[c] & 0xff;
        c++;
        byte[] vertexByteCoords = null;
        short[] vertexShortCoords = null;
        boolean wideCoords = false;
        // If any one position axis is 16-bit, all three are stored as shorts. Likewise, if either
        // uv axis is 16-bit, both are stored as shorts.
        if ((flags & 1) == 1 || (flags & 2) == 2 || (flags & 4) == 4) {
            wideCoords = true;
            vertexShortCoords = new short[(vertexCount * 3)];
        } else {
            vertexByteCoords = new byte[(vertexCount * 3)];
        }
        byte[] texByteCoords = null;
        short[] texShortCoords = null;
        boolean wideUv = false;
        if ((flags & 8) == 8 || (flags & 16) == 16) {
            wideUv = true;
            texShortCoords = new short[(vertexCount * 2)];
        } else {
            texByteCoords = new byte[(vertexCount * 2)];
        }
        for (int v = 0; v < vertexCount; v++) {
            // Positions: 16-bit little-endian when flagged, else one signed byte; x and z are negated
            short x;
            if ((flags & 1) == 1) {
                x = (short) (-((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8)));
                c += 2;
            } else {
                // A narrow value is a signed byte. For example, byte 0xF6 reads as -10, which
                // gives x = 10 after the negation.
                x = (short) (-data[c]);
                c++;
            }
            short y;
            if ((flags & 2) == 2) {
                // Y is stored without negation, unlike x and z.
                y = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                c += 2;
            } else {
                y = (short) data[c];
                c++;
            }
            short z;
            if ((flags & 4) == 4) {
                z = (short) (-((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8)));
                c += 2;
            } else {
                z = (short) (-data[c]);
                c++;
            }
            if (x < minX) {
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (y > maxY) {
                maxY = y;
            }
            if (z < minZ) {
                minZ = z;
            }
            if (z > maxZ) {
                maxZ = z;
            }
            if (wideCoords) {
                vertexShortCoords[(v * 3) + 0] = x;
                vertexShortCoords[(v * 3) + 1] = y;
                vertexShortCoords[(v * 3) + 2] = z;
            } else {
                vertexByteCoords[(v * 3) + 0] = (byte) x;
                vertexByteCoords[(v * 3) + 1] = (byte) y;
                vertexByteCoords[(v * 3) + 2] = (byte) z;
            }
            // Texture coordinates: 16-bit little-endian when flagged, else one unsigned byte
            short u;
            if ((flags & 8) == 8) {
                u = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                c += 2;
            } else {
                // Narrow uv values are unsigned, from 0 to 255.
                u = (short) (data[c] & 0xff);
                c++;
            }
            short vCoord;
            if ((flags & 16) == 16) {
                vCoord = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                c += 2;
            } else {
                vCoord = (short) (data[c] & 0xff);
                c++;
            }
            // For these three types, both uv values are halved once before storage, and the narrow
            // path halves them a second time. For example, u = 200 becomes 100 and is then stored
            // as 50.
            if (this.typeIndex == 273 || this.typeIndex == 288 || this.typeIndex == 290) {
                u = (short) (u >> 1);
                vCoord = (short) (vCoord >> 1);
            }
            if (wideUv) {
                texShortCoords[(v * 2) + 0] = u;
                texShortCoords[(v * 2) + 1] = vCoord;
            } else {
                // Halving keeps the value inside a signed byte, since 255 becomes 127.
                // setTexCoords later divides by 128 instead of 256, so 200 stored as 100 gives
                // 100/128 = 0.78125, the same as 200/256.
                texByteCoords[(v * 2) + 0] = (byte) (u >> 1);
                texByteCoords[(v * 2) + 1] = (byte) (vCoord >> 1);
            }
        }
        // Each extent adds the magnitudes of max and min. For example, y from -5 to 12 gives 17,
        // and z from 3 to 9 gives 12.
        short[] sArr = extentX;
        int i = this.typeIndex;
        if (maxX < 0) {
            s = (short) (-maxX);
        } else {
            s = (short) maxX;
        }
        short s2;
        if (minX < 0) {
            s2 = (short) (-minX);
        } else {
            s2 = (short) minX;
        }
        sArr[i] = (short) (s + s2);
        short[] sArr2 = extentY;
        int i2 = this.typeIndex;
        if (maxY < 0) {
            s = (short) (-maxY);
        } else {
            s = (short) maxY;
        }
        if (minY < 0) {
            s2 = (short) (-minY);
        } else {
            s2 = (short) minY;
        }
        sArr2[i2] = (short) (s + s2);
        short[] sArr3 = extentZ;
        int i3 = this.typeIndex;
        if (maxZ < 0) {
            s = (short) (-maxZ);
        } else {
            s = (short) maxZ;
        }
        if (minZ < 0) {
            s2 = (short) (-minZ);
        } else {
            s2 = (short) minZ;
        }
        sArr3[i3] = (short) (s + s2);
        // When this type already has an index set, its bytes are not read. Nothing after them is
        // read from data, so skipping them is harmless.
        if (indexSets[index] == null) {
            int stripIndexCount = (data[c] & 0xff) + ((data[c + 1] & 0xff) << 8);
            c += 2;
            int[] strip = new int[stripIndexCount];
            for (i = 0; i < stripIndexCount; i++) {
                // A 16-bit width per entry when the flag is set, otherwise one unsigned byte.
                if ((flags & 32) == 32) {
                    strip[i] = (data[c] & 0xff) + ((data[c + 1] & 0xff) << 8);
                    c += 2;
                } else {
                    strip[i] = data[c] & 0xff;
                    c++;
                }
            }
            int triIndexCount = (data[c] & 0xff) + ((data[c + 1] & 0xff) << 8);
            c += 2;
            int[] tri = new int[triIndexCount];
            for (i = 0; i < triIndexCount; i++) {
                if ((flags & 64) == 64) {
                    tri[i] = (data[c] & 0xff) + ((data[c + 1] & 0xff) << 8);
                    c += 2;
                } else {
                    tri[i] = data[c] & 0xff;
                    c++;
                }
            }
            // The constructor takes the triangle list first and the strip list second, the reverse
            // of their order in the blob.
            indexSets[index] = new TriangleStripIndices(tri, strip);
        }
        IntGrid vertexCoords;
        if (wideCoords) {
            // The third argument follows the source width: 2 with short arrays and 1 with byte
            // arrays.
            vertexCoords = new IntGrid(vertexCount, 3, 2);
            vertexCoords.copyShorts(0, vertexCount, vertexShortCoords);
        } else {
            vertexCoords = new IntGrid(vertexCount, 3, 1);
            vertexCoords.copyBytes(0, vertexCount, vertexByteCoords);
        }
        IntGrid texCoords;
        if (wideUv) {
            texCoords = new IntGrid(vertexCount, 2, 2);
            texCoords.copyShorts(0, vertexCount, texShortCoords);
        } else {
            texCoords = new IntGrid(vertexCount, 2, 1);
            texCoords.copyBytes(0, vertexCount, texByteCoords);
        }
        meshes[index] = new VertexBuffer();
        // Vertices are scaled by 1/worldScale, the same divisor the transform setters apply to
        // world positions, so both end up in the same units.
        meshes[index].setVertices(vertexCoords, 1.0f / Config.worldScale, null);
        // The scale is 1/256 for 16-bit uv and 1/128 for byte uv, because byte uv were halved.
        meshes[index].setTexCoords(0, texCoords, 1.0f / (wideUv ? 256.0f : 128.0f), null);
        meshes[index].setNormals(null);
        meshes[index].setColors(null);
        // An id above 1000 sets the mesh colour value and anything else sets -1. An id of exactly
        // 1000 therefore gets -1 here, and the load methods make no texture for it either.
        short idState = objectData[index][0];
        if (idState > 1000) {
            meshes[index].setColorValue(idState);
        } else {
            meshes[index].setColorValue(-1);
        }
    }

    /**
     * Writes the shared displayState and keeps the field in step, unlike setDepthTest.
     */
    public void setDepthTestState(boolean depthTest) {
        displayState.setDepthTestEnabled(depthTest);
        this.depthTest = depthTest;
    }

    /**
     * Tests bits in the type's second column and is true when any bit of flag is set. For example,
     * hasFlag(6) is true when only bit 2 is set. The row must be non-null.
     */
    public boolean hasFlag(int flag) {
        return (objectData[this.typeIndex][1] & flag) > 0;
    }

    @Override
    public int getRangeAhead() {
        short range = objectData[this.typeIndex][4];
        if (range < 0) {
            return Config.highDetail ? 12000 : 8500;
        }
        return Config.highDetail ? range * 130 : range * 100;
    }

    public void setCulling(int culling) {
        this.culling = culling;
    }

    /**
     * Decodes only while this type has no animation tables yet.
     */
    void ensureAnimation(int index, byte[] data) {
        if (vertexX[index] == null) {
            decodeAnimation(index, data);
        }
    }

    public void setDepthWrite(boolean depthWrite) {
        this.depthWrite = depthWrite;
    }

    /**
     * Writes the shared screenMode and keeps the field in step, unlike setCulling.
     */
    public void setCullingState(int culling) {
        screenMode.setCulling(culling);
        this.culling = culling;
    }

    /**
     * The blob holds six frames in order, each a 2-byte little-endian count followed by 14 bytes
     * per entry. For example, frame 0 with count 3 uses bytes 2 to 43, so frame 1's count starts
     * at byte 44. The outer arrays are made only when some frame has entries, so a type whose
     * counts are all zero keeps null tables and is decoded again on the next load.
     */
    void decodeAnimation(int index, byte[] data) {
        if (vertexX[index] == null) {
            boolean initialized = false;
            int c = 0;
            for (int frame = 0; frame < 6; frame++) {
                int count = (data[c] & 0xff) + ((data[c + 1] & 0xff) << 8);
                c += 2;
                if (count > 0) {
                    int i;
                    if (!initialized) {
                        vertexX[index] = new short[6][];
                        vertexY[index] = new short[6][];
                        vertexZ[index] = new short[6][];
                        texU[index] = new short[6][];
                        texV[index] = new short[6][];
                        boneIndexA[index] = new short[6][];
                        boneIndexB[index] = new short[6][];
                        initialized = true;
                    }
                    vertexX[index][frame] = new short[count];
                    vertexY[index][frame] = new short[count];
                    vertexZ[index][frame] = new short[count];
                    texU[index][frame] = new short[count];
                    texV[index][frame] = new short[count];
                    boneIndexA[index][frame] = new short[count];
                    boneIndexB[index][frame] = new short[count];
                    // Each entry holds seven 16-bit little-endian values
                    for (i = 0; i < count; i++) {
                        vertexX[index][frame][i] = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                        c += 2;
                        vertexY[index][frame][i] = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                        c += 2;
                        vertexZ[index][frame][i] = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                        c += 2;
                        texU[index][frame][i] = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                        c += 2;
                        texV[index][frame][i] = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                        c += 2;
                        boneIndexA[index][frame][i] = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                        c += 2;
                        boneIndexB[index][frame][i] = (short) ((data[c] & 0xff) + ((data[c + 1] & 0xff) << 8));
                        c += 2;
                    }
                }
            }
        }
    }

    public void setDepthWriteState(boolean depthWrite) {
        displayState.setDepthWriteEnabled(depthWrite);
        this.depthWrite = depthWrite;
    }

    @Override
    public boolean facesView() {
        // True when bit 32 is set in the type's flags. For example, type 23 has flags 112 = 64 +
        // 32 + 16.
        return hasFlag(32);
    }

    @Override
    public int getCount() {
        // Returns the third column of the type's row. For example, it gives 2 for type 83 and 6
        // for type 86.
        return objectData[this.typeIndex][2];
    }

    public void setBlending(int blending) {
        this.blending = blending;
    }

    public void setCulled(boolean culled) {
        this.culled = culled;
    }

    /**
     * Writes the shared displayState and keeps the field in step, unlike setBlending.
     */
    public void setBlendingState(int blending) {
        displayState.setBlending(blending);
        this.blending = blending;
    }

    /**
     * Passes culled straight to screenMode.setEnabled and keeps the field in step.
     */
    public void setCulledState(boolean culled) {
        screenMode.setEnabled(culled);
        this.culled = culled;
    }

    @Override
    public void loadType(int typeIndex) {
        loadType(typeIndex, null);
    }

    /**
     * draw applies this as a -1 X scale on a copy of the transform.
     */
    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * The value is stored as yaw and applied as an extra Y turn in draw.
     */
    @Override
    public void setYaw(int yaw) {
        // Truncated to short. draw divides it by 11.37, so 1024 is about 90°.
        this.yaw = (short) yaw;
    }
}
