/*
 * Runs whole races through GameHost, starting from the title screen. The before-method lets the
 * title come up, taps (240, 118), steps frames until the racing screen appears (at most 200), then
 * steps two more so race frames have been drawn. Each test presses keys or touches the screen and
 * steps frames, then reads the engine's speed, the player's node and lap, TrackRenderer's off-road
 * flag or the emitters. until() is the shared wait; it gives up silently, so the assert after each
 * call shows whether its limit sufficed. The after-method ends the host and its render thread.
 */
package com.solsatra.asphalt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GameRunner.class)
public class RaceTest {

    GameHost host;
    GameEngine game;

    @Before
    public void startRace() {
        host = new GameHost();
        game = host.game();
        // The title screen must be up before the tap at (240, 118) can reach its button.
        host.frames(2);
        host.tap(240, 118);
        for (int i = 0; i < 200 && game.screenState != GameEngine.SCREEN_RACING; i++)
            host.frames(1);
        host.frames(2);
    }

    @After
    public void end() {
        host.end();
    }

    /** Frames until the condition holds, at most limit. */
    void until(java.util.function.BooleanSupplier condition, int limit) {
        // The condition is checked before each frame, so one already true costs no frames; on
        // timeout it returns without failing, and the caller's assert reports it.
        for (int i = 0; i < limit && !condition.getAsBoolean(); i++)
            host.frames(1);
    }

    @Test
    public void raceLoadsAndItsFirstFramesDrawRoadObjectsAndBike() {
        assertEquals(GameEngine.SCREEN_RACING, game.screenState);
        // drawsWith counts draw calls per texture in the last frame: the road, the object
        // materials in slots 27 or 28, and the bike must each have been drawn.
        assertTrue(GameHost.drawsWith(TrackRenderer.roadTexture) > 0);
        assertTrue(GameHost.drawsWithMaterial(27) + GameHost.drawsWithMaterial(28) > 0);
        assertTrue(GameHost.drawsWith(game.car.material) > 0);
    }

    @Test
    public void drivingAdvancesTheNodeAndCountsALap() {
        // With gas and left held, 20 frames carry the player past node 2, and within 300 more the
        // first lap completes, making lapIndex exactly 1.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        host.frames(20);
        assertTrue(GameEngine.player.currentNode > 2);
        until(() -> GameEngine.player.lapIndex > 0, 300);
        assertEquals(1, GameEngine.player.lapIndex);
    }

    @Test
    public void aRacingButtonHoldsItsControlUntilLetGo() {
        // (448, 254) is a racing button held as a control: speed must rise while it is held and
        // fall once it is let go, with no button control left set.
        host.touch(MotionEvent.ACTION_DOWN, 448, 254);
        host.frames(10);
        int speed = game.speed;
        assertTrue(speed > 0);
        host.frames(5);
        assertTrue(game.speed > speed);
        host.touch(MotionEvent.ACTION_UP, 448, 254);
        host.frames(2);
        int released = game.speed;
        host.frames(5);
        assertTrue(game.speed < released);
        assertEquals(0, game.buttonControls);
    }

    @Test
    public void leavingTheRoadSlowsTheBikeAndSteeringBackPutsItBackInTheRace() {
        // Gas with right steers off the road; three frames later the flag is still set and speed
        // is held to at most OFFROAD_SPEED.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        until(() -> TrackRenderer.outsideTrack, 200);
        host.frames(3);
        assertTrue(TrackRenderer.outsideTrack);
        assertTrue(game.speed <= GameEngine.OFFROAD_SPEED);
        int node = GameEngine.player.currentNode;
        host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        until(() -> !TrackRenderer.outsideTrack, 400);
        // back on the road well beyond the 8 nodes ahead that the road search covers
        assertTrue(!TrackRenderer.outsideTrack);
        assertTrue(GameEngine.player.currentNode > node + 8);
        // A node that still changes within 30 frames shows the race follows the bike again after
        // its return.
        final int back = GameEngine.player.currentNode;
        until(() -> GameEngine.player.currentNode != back, 30);
        assertTrue(GameEngine.player.currentNode != back);
    }

    @Test
    public void brakingMakesSmokeAndTheGasItsFlame() {
        ParticleEmitter smoke = game.emitters[ParticleEmitter.CIGARETTE_SMOKE];
        ParticleEmitter flame = game.emitters[ParticleEmitter.AFTERBURNER];
        // Holding gas shows the afterburner flame but not the smoke; after 30 frames at speed,
        // braking with down must show the smoke within 30 frames.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        until(() -> flame.visible, 30);
        assertTrue(flame.visible);
        assertTrue(!smoke.visible);
        host.frames(30);
        host.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        until(() -> smoke.visible, 30);
        assertTrue(smoke.visible);
    }

    @Test
    public void theResultScreenFollowsTheLastLapAndItsButtonReleasesTheTrack() {
        // Textures in use at race start, compared after a second race loads, so leaving through
        // the result screen must give back what the first race took.
        int textures = TextureManager.nTexturesInUse;
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        until(() -> game.screenState == GameStates.STATE_RESULT, 600);
        assertEquals(GameStates.STATE_RESULT, game.screenState);
        // The result screen comes only after the last lap, so lapIndex equals laps and a positive
        // time was kept.
        assertEquals(game.laps, GameEngine.player.lapIndex);
        assertTrue(game.resultTime > 0);
        // (240, 208) is the result screen's button; it leads back to the intro and clears the car
        // before the next race starts.
        host.tap(240, 208);
        host.frames(2);
        assertEquals(GameStates.STATE_INTRO, game.screenState);
        assertEquals(null, game.car);
        host.tap(240, 118);
        until(() -> game.screenState == GameEngine.SCREEN_RACING, 200);
        assertEquals(textures, TextureManager.nTexturesInUse);
    }
}
