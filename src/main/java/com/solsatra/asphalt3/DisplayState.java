/*
 * Holds render settings as plain public fields behind one static INSTANCE: blending mode, depth
 * test and write flags, depth offset factor and units, scale, and the active and paused flags. The
 * setters only store values and issue no GL calls.
 */
package com.solsatra.asphalt3;

public class DisplayState {
    public int getBlending() {
        return blending;
    }

    public void setDepthOffset(float factor, float units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    /**
     * Package-private, unlike the other setters, though the public field can still be written
     * directly.
     */
    void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnabled(boolean value) {
        depthTest = value;
    }

    public void setDepthWriteEnabled(boolean value) {
        depthWrite = value;
    }

    public boolean isDepthTestEnabled() {
        return depthTest;
    }

    public int blending;
    public float depthOffsetFactor;
    public float depthOffsetUnits;
    public float scale;
    public boolean active;
    public boolean depthTest;
    public boolean depthWrite;
    public static DisplayState INSTANCE = new DisplayState();
    public boolean paused;
    public DisplayState() {
        // Starts with blending 68 (none), every flag true and the depth offset and scale at 0.
        blending = 68;
        scale = depthOffsetFactor = depthOffsetUnits = 0.0f;
        depthTest = paused = depthWrite = active = true;
    }

}
