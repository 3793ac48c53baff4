/*
 * Boots the game through GameHost before each test and waits three frames, then checks the title
 * screen's state, texture uploads and draw calls. It also checks that the button toggling
 * GameEngine.showLabels fires on a tap or on DPAD centre, but not when the touch is released
 * elsewhere.
 */
package com.solsatra.asphalt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.StandInGL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameRunner.class)
public class TitleScreenTest {

    GameHost host;

    @Before
    public void start() {
        host = new GameHost();
        // The renderer needs swapped frames to upload textures and draw before any assertion
        // holds.
        host.frames(3);
    }

    @After
    public void end() {
        host.end();
    }

    @Test
    public void startReachesTitleScreenWithTexturesAndDraws() {
        assertEquals(GameStates.STATE_INTRO, host.game().screenState);
        assertTrue(StandInGL.uploads > 0);
        assertTrue(StandInGL.lastDraws > 0);
    }

    @Test
    public void touchReleasedOnAButtonActivatesItAndOneDraggedOffDoesNot() {
        boolean before = GameEngine.showLabels;
        host.tap(240, 163);
        assertEquals(!before, GameEngine.showLabels);
        host.touch(MotionEvent.ACTION_DOWN, 240, 163);
        // The release at y 300 lies off the button pressed at y 163, so the flag keeps the value
        // the tap left.
        host.touch(MotionEvent.ACTION_UP, 240, 300);
        assertEquals(!before, GameEngine.showLabels);
    }

    @Test
    public void centreActivatesTheButtonTheDpadFocused() {
        boolean before = GameEngine.showLabels;
        // Two downward focus steps reach the button that toggles showLabels.
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(!before, GameEngine.showLabels);
    }
}
