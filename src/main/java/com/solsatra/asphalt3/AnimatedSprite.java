/*
 * Draws a world object through a SpriteMesh shared per sprite index. loadSprite builds that mesh
 * and its texture entry once from a frameData row. updateAll then sets bounds, type-specific UV or
 * offset data and the pipeline for every mesh built so far, so it has to run after the sprites it
 * should configure are loaded. Each instance keeps a transform from setTransform; with a
 * frameRects animation, draw advances a tick counter and scrolls the shared mesh by the current
 * frame's offset pair. Releasing one instance releases and clears the shared slot for its index.
 */
package com.solsatra.asphalt3;

import android.opengl.GLES20;

public class AnimatedSprite extends Base {
    public Matrix4 transform;
    public SpriteMesh drawable;
    public boolean overrideColor;
    private int sequenceIndex;
    int spriteIndex;
    private int frameIndex;
    private int frameTicks;
    public boolean autoReset;
    public int angle;
    public boolean animated;
    /**
     * Set together by setAnimation and held by reference, so the static frameRects rows are
     * shared. They stay null otherwise, and drawFrame, drawCurrent and drawSequenceFrame all index
     * them.
     */
    private int[] frameOffsets;
    private int[] frameTable;
    private int[] sequences;
    public int axisX;
    public int axisY;
    public int axisZ;
    public int fixedAngle;
    private float colorR;
    private float colorG;
    private float colorB;
    private float colorA;
    private float scaleX;
    private float scaleY;
    public static float tempMatrix[] = new float[16];
    private float epsilonX;
    private float epsilonY;
    private boolean dirty;
    private int pendingEvents;
    public int posX;
    public int posY;
    public int posZ;
    private int pendingValue;

    /**
     * Each sprite index has a 15-entry parameter row and a type-specific list. Parameters 0 to 3
     * are the SpriteMesh constructor arguments, with 0 as the type; 4 to 7 go to setBounds, 8 and
     * 9 choose the texture entry and its alpha flag, and 10 to 14 go to initPipeline. The list
     * holds seven UV values for wheel meshes, an offset pair for animated quads, or the
     * overrideColor flag in its first value for plain quads.
     */
    public static final int[][][] frameData =
            {
                    {
                            {2, 100, 100, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 1, 0},
                            {3, 12}
                    },

                    {
                            {0, 80, 80, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
                            {0}
                    },

                    {
                            {0, 300, 600, 1, 0, 0, 20, 32, 2, 0, 65, 162, 1, 0, 0},
                            {1}
                    },

                    {
                            {0, 50, 150, 1, 0, 0, 9, 16, 8, 0, 65, 162, 0, 0, 0},
                            {0}
                    },

                    {
                            {0, 50, 150, 1, 0, 0, 9, 16, 10, 0, 65, 162, 0, 0, 0},
                            {0}
                    },

                    {
                            {0, 50, 150, 1, 0, 0, 9, 16, 10, 0, 65, 162, 0, 0, 0},
                            {0}
                    },

                    {
                            {0, 10, 4, 2, 0, 0, 0, 0, -1, 0, 68, 162, 0, 0, 0},
                            {0}
                    },

                    {
                            {0, 50, 3, 2, 0, 0, 0, 0, -1, 0, 65, 162, 0, 0, 0},
                            {0}
                    },

                    {
                            {1, 80, 80, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
                            {
                                    35, 15, 12,
                                    15, 18, 0,
                                    15
                            }
                    },

                    {
                            {0, 500, 250, 0, 0, 0, 64, 32, 11, 1, 64, 162, 1, 0, 0},
                            {0}
                    },

                    {
                            {0, 100, 100, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 1, 0},
                            {0}

                    },

                    {
                            {0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
                            {0}
                    },

                    {
                            {0, 10, 10, 0, 0, 0, 32, 32, 6, 0, 65, 162, 1, 0, 0},
                            {0}
                    }
            };

    /**
     * Shared meshes indexed by sprite index. Every instance with the same index draws through the
     * same slot, and updateAll only visits the first frameData.length slots.
     */
    public static SpriteMesh[] textures = new SpriteMesh[20];


    public static void loadSprite(int spriteIndex) {
        // Only a full 15-entry row builds a mesh, and an existing mesh is kept, so repeated
        // constructions with one index create a single mesh and texture entry.
        if(frameData[spriteIndex][0].length == 15) {
            if (textures[spriteIndex] == null) {
                textures[spriteIndex] = new SpriteMesh(
                        frameData[spriteIndex][0][0],
                        frameData[spriteIndex][0][1],
                        frameData[spriteIndex][0][2],
                        frameData[spriteIndex][0][3]
                );
                boolean alpha = frameData[spriteIndex][0][9] != 0;

                textures[spriteIndex].sprite = AssetCache.createEntry(
                        2,
                        frameData[spriteIndex][0][8],
                        alpha, true,
                        GLES20.GL_REPEAT, GLES20.GL_REPEAT,
                        false, false
                );
            }

        } else {
            // A shorter row is cleared, so frameData for that index reads as null afterwards.
            frameData[spriteIndex] = null;
        }
    }

    public static void updateAll() {
        for (int k = 0; k < frameData.length; k++) {
            if (textures[k] != null) {

                textures[k].setBounds(
                        frameData[k][0][4],
                        frameData[k][0][5],
                        frameData[k][0][6],
                        frameData[k][0][7],
                        textures[k].sprite == null ? 0 : (int)textures[k].sprite.atlasWidth,
                        textures[k].sprite == null ? 0 : (int)textures[k].sprite.atlasHeight
                );

                // The type chooses the extra setup: seven UV values for wheel meshes, an offset
                // pair for animated quads, and nothing for other types. All of it happens before
                // build() and initPipeline.
                switch (textures[k].getType()) {
                    case SpriteMesh.TYPE_WHEELS:
                        textures[k].setUvRect(
                                frameData[k][1][0],
                                frameData[k][1][1],
                                frameData[k][1][2],
                                frameData[k][1][3],
                                frameData[k][1][4],
                                frameData[k][1][5],
                                frameData[k][1][6]
                        );
                        break;
                    case SpriteMesh.TYPE_ANIM_QUADS:
                        textures[k].setOffset(frameData[k][1][0], frameData[k][1][1]);
                        break;
                    default:
                        break;
                }
                textures[k].build();
                textures[k].initPipeline(
                        frameData[k][0][10],
                        frameData[k][0][11],
                        frameData[k][0][12] != 0,
                        frameData[k][0][13] != 0,
                        frameData[k][0][14] != 0
                );
            }
        }
    }


    /**
     * Clears the animation arrays and the transform, then releases the shared mesh for this sprite
     * index and empties its slot, so the next loadSprite for that index builds a new mesh.
     */
    @Override
    public void release() {
        frameOffsets = null;
        frameTable = null;
        sequences = null;
        transform = null;

        if (textures != null) {
            if (textures[spriteIndex] != null) {
                textures[spriteIndex].release();
            }

            textures[spriteIndex] = null;
        }

        if (drawable != null) {
            drawable.release();
        }

        drawable = null;
    }


    @Override
    public int getRangeAhead() {
        // The range ahead is 3000 in high-res mode and 2000 otherwise.
        return Config.highRes ? 3000 : 2000;
    }

    /**
     * Builds or reuses the shared mesh and starts at identity, white full-alpha colour and frame
     * 0. A non-negative animIndex installs that frameRects row: animIndex 2 gives three 1-tick
     * frames at offsets (0,0), (20,0) and (40,0). A negative one leaves the sprite static.
     */
    public AnimatedSprite(int spriteIndex, int animIndex) {
        super(1);
        loadSprite(spriteIndex);
        transform = new Matrix4();
        transform.reset();
        sequenceIndex = 0;

        frameIndex = 0;
        frameTicks = 0;

        colorR = 1;
        colorG = 1;
        colorB = 1;
        colorA = 1.0f;

        scaleX = 1;
        scaleY = 1;

        epsilonX = .01f;
        epsilonY = .01f;

        autoReset = true;
        animated = false;

        dirty = false;

        pendingEvents = 0;
        pendingValue = 0;
        this.spriteIndex = spriteIndex;
        drawable = textures[spriteIndex];
        if (frameData[spriteIndex][0][0] == SpriteMesh.TYPE_QUADS) {
            setOverrideColor(frameData[spriteIndex][1][0] != 0);
        }
        if (animIndex >= 0) {
            setAnimation(frameRects[animIndex][0], frameRects[animIndex][1], frameRects[animIndex][2]);
        }
    }

    @Override
    public void setTransform(int x, int y, int z, int angle, int axisX, int axisY, int axisZ) {
        posX = x;
        posY = y;
        posZ = z;

        // Rebuilding from identity on each call drops any earlier translation or rotation,
        // including the view-angle matrix that applyMatrix may have left.
        transform.reset();
        transform.translate(posX / Config.worldScale, posY / Config.worldScale, posZ / Config.worldScale);

        this.angle = angle;
        this.axisX = axisX;
        this.axisY = axisY;
        this.axisZ = axisZ;

        // With a negative Z axis only the stored fixedAngle is mirrored, so angle 1024 gives 3072;
        // the matrix still rotates by the raw angle about the given axis.
        if (axisZ < 0) {
            fixedAngle = 4096 - this.angle;
        } else {
            fixedAngle = this.angle;
        }

        // An angle of 0 skips rotate and leaves a pure translation; 1024 becomes about 90.06
        // degrees.
        if (angle != 0) {
            // Convert the 4096-per-turn angle to degrees
            transform.rotate(angle / 11.37f, axisX, axisY, axisZ);
        }
    }


    @Override
    public void loadType(int typeIndex) {

    }

    @Override
    public void draw(Graphics3D graphics) {
        // The counter advances before the frame is chosen, so with 1-tick frames the first call
        // shows frame 0 and the second already shows frame 1.
        if (animated) {
            advanceFrame();

            drawCurrent(graphics);

        } else {
            drawable.draw(graphics, transform);
        }
    }

    public void drawFrame(Graphics3D renderer, int index) {
        // Indices outside the offset pairs draw nothing, including the -1 entry in frameRects row
        // 5, which leaves that frame blank.
        if (index < 0 || index >= frameOffsets.length / 2) return;
        // Animated quads with autoReset get their matrix rebuilt around the view angle on every
        // frame, which replaces the rotation from setTransform.
        if(drawable.getType() == SpriteMesh.TYPE_ANIM_QUADS && autoReset) applyMatrix();
        // Index i reads offset pair i, so index 2 of frameRects row 4 scrolls by (64, 0).
        drawable.scrollBy(frameOffsets[index * 2 + 0], frameOffsets[index * 2 + 1]);
        // With overrideColor set, drawAt gets the raw position and the GameEngine slice sizes
        // instead of the matrix.
        if (overrideColor) {
            drawable.drawAt(renderer, posX, posY, posZ, GameEngine.sliceWidth, GameEngine.sliceHeight, GameEngine.sliceDepth);
        } else {
            drawable.draw(renderer, transform);
        }
        drawable.resetTransform();
    }

    public void drawSequenceFrame(Graphics3D graphics, int seqIndex, int animFrame) {
        // animFrame counts from the sequence's first frame, and only the offset index of the
        // frame-table pair is used. Sequence 0 of frameRects row 2 with animFrame 2 reaches
        // frame-table entry 2, which is offset pair (40, 0).
        drawFrame(graphics, frameTable[(sequences[seqIndex * 2 + 0] + animFrame) * 2 + 0]);
    }

    public void setOverrideColor(boolean override) {
        overrideColor = override;
    }

    /**
     * Stores the arrays as given and turns animation on; frameIndex, frameTicks and sequenceIndex
     * keep their current values.
     */
    public void setAnimation(int[] frameRects, int[] frames, int[] animData) {
        this.frameOffsets = frameRects;
        this.frameTable = frames;
        this.sequences = animData;
        this.animated = true;
    }

    public void drawCurrent(Graphics3D renderer) {
        drawFrame(renderer, frameTable[(frameIndex + sequences[sequenceIndex * 2 + 0]) * 2 + 0]);
    }

    public Matrix4 getMatrix() {
        return transform;
    }

    // Steps the current sequence: each frame holds for its tick count, then wraps to the first frame
    public void advanceFrame() {
        int frame = frameIndex + sequences[sequenceIndex * 2 + 0];
        int duration = frameTable[frame * 2 + 1];
        int frameCount = sequences[sequenceIndex * 2 + 1];
        // The switch happens on the call after frameTicks reaches the duration, so a 5-tick frame
        // is drawn 6 times. The very first frame starts at 0 ticks and gets one draw less.
        if (frameTicks >= duration) {
            frameIndex++;
            if (frameIndex >= frameCount) {
                frameIndex = 0;
            }
            frameTicks = 0;
        } else {
            frameTicks++;
        }
    }

    /**
     * Translation comes from the stored position, and the only rotation is GameEngine.viewAngle
     * about Z, so the angle and axes from setTransform play no part here.
     */
    public void applyMatrix() {
        transform.reset();
        transform.translate(posX / Config.worldScale, posY / Config.worldScale, posZ / Config.worldScale);
        transform.rotate(GameEngine.viewAngle / 11.37F, 0.0F, 0.0F, 1.0F);
    }

    /*
    [frame offsets (x, y pairs), frame table (offset index, ticks pairs), sequences (first frame, frame count pairs)]
     */
    public static final int[][][] frameRects =
            {
                    {{0, 0}, {0, 5}, {0, 1}},
                    {{32, 0}, {0, 5}, {0, 1}},
                    {{0, 0, 20, 0, 40, 0}, {0, 1, 1, 1, 2, 1}, {0, 3}},
                    {{0, 0, 32, 0, 0, 32, 32, 32}, {0, 1, 1, 1, 2, 1, 3, 1}, {0, 4}},
                    {{0, 0, 32, 0, 64, 0, 96, 0}, {0, 1, 1, 1, 2, 1, 3, 1}, {0, 4}},
                    {{0, 0, 32, 0}, {0, 15, -1, 15, 1, 20}, {0, 3}},
                    {{0, 0, 9, 0, 18, 0, 0, 16, 9, 16}, {0, 1, 1, 1, 2, 1, 3, 1, 4, 1}, {0, 5}},
                    {{64, 0, 0, 32, 64, 32, 0, 0, 64, 64, 0, 96, 64, 96, 0, 64},
                            {0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1}, {0, 8}},
                    {{0, 0, 32, 0}, {0, 1, 1, 1}, {0, 2}}
            };

}
