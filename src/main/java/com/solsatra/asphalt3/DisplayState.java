package com.solsatra.asphalt3;

public class DisplayState {
    public int getState() {
        return state;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    void setState(int i) {
        state = i;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public boolean isVisible() {
        return visible;
    }

    public int state;
    public float x;
    public float y;
    public float scale;
    public boolean active;
    public boolean visible;
    public boolean enabled;
    public static DisplayState INSTANCE = new DisplayState();
    public boolean paused;
    public DisplayState() {
        // Starts in state 68 with every flag true and position and scale at 0.
        state = 68;
        scale = x = y = 0.0f;
        visible = paused = enabled = active = true;
    }

}
