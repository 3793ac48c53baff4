/*
 * Robolectric tests, run by GameRunner, that drive the whole game through GameHost with taps,
 * keys, trackball motion, broadcasts and activity lifecycle calls. Each test starts a host, takes
 * its GameEngine and runs two frames first. They check music, sounds, screen state, the wake lock,
 * texture uploads, the screen-off receiver and tracing. Much of what they read sits in
 * GameEngine's statics (music, player, elapsedTime, pendingEvent), and @After turns debugging off
 * and ends the host.
 */
package com.solsatra.asphalt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.wrapper.Utils;

import javax.microedition.khronos.egl.StandInGL;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.util.ReflectionHelpers;

@RunWith(GameRunner.class)
public class LifecycleTest {

    GameHost host;
    GameEngine game;

    @Before
    public void start() {
        host = new GameHost();
        game = host.game();
        host.frames(2);
    }

    @After
    public void end() {
        Utils.debugEnabled = false;
        host.end();
    }

    /**
     * Runs one frame at a time until the condition holds, for at most 300 frames, then returns
     * either way, so a failing wait shows up in the assertion that follows instead of hanging.
     */
    void until(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
            host.frames(1);
    }

    void startRace() {
        // A tap at 240, 118 is expected to lead to the racing screen, followed by two more frames.
        host.tap(240, 118);
        until(() -> game.screenState == GameEngine.SCREEN_RACING);
        host.frames(2);
    }

    @Test
    public void titleMusicStartsAndLoops() {
        until(() -> GameEngine.music.isPlaying());
        // The MediaPlayer inside the music object is read from its private player field to check
        // that it plays and loops.
        MediaPlayer player = ReflectionHelpers.getField(GameEngine.music, "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
    }

    @Test
    public void aButtonActivationStartsAPlayer() {
        host.tap(240, 163);
        assertNotNull(game.sound);
        until(() -> game.sound.getState() == Player.STARTED);
        assertEquals(Player.STARTED, game.sound.getState());
    }

    @Test
    public void pauseShowsThePausedScreenAndResumeContinuesTheSameRace() {
        startRace();
        // The race runs 20 frames with up held, then pauses. The node, time and upload count are
        // recorded, and pausing must stop the music and release the wake lock.
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        host.frames(20);
        host.controller.pause();
        int node = GameEngine.player.currentNode;
        long time = GameEngine.elapsedTime;
        int uploads = StandInGL.uploads;
        assertFalse(GameEngine.music.isPlaying());
        assertFalse(GLContext.wakeLock.isHeld());
        // On resume the game is expected on the paused screen with the wake lock held and textures
        // uploaded again. A tap at 240, 148 returns to the race, where position and time carry on
        // from the recorded values.
        host.controller.resume();
        host.frames(3);
        assertEquals(GameStates.STATE_PAUSED, game.screenState);
        assertTrue(GLContext.wakeLock.isHeld());
        assertTrue(StandInGL.uploads > uploads);
        host.tap(240, 148);
        host.frames(2);
        assertEquals(GameEngine.SCREEN_RACING, game.screenState);
        assertTrue(GameEngine.player.currentNode >= node);
        assertTrue(GameEngine.elapsedTime > time);
    }

    @Test
    public void stopAndDestroyReleaseTexturesAndTheReceiver() {
        // Pause, stop and destroy in activity order free every texture, so slot 0 reads -1 and no
        // receiver remains for screen-off.
        host.controller.pause().stop().destroy();
        assertEquals(0, TextureManager.totalTextures);
        assertEquals(-1, TextureManager.s_iGlTextures[0]);
        assertTrue(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void theScreenOffBroadcastSuspendsTheGame() {
        // After the screen-off broadcast, the wake lock is released and STATE_INTRO is pending. At
        // most one more frame may run during 300 ms of wall time.
        host.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.idle();
        int frames = GameHost.frames();
        assertFalse(GLContext.wakeLock.isHeld());
        assertEquals(GameStates.STATE_INTRO, GameEngine.pendingEvent);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(GameHost.frames() <= frames + 1);
    }

    @Test
    public void trackballMotionSteersAndDecaysWhileRacing() {
        startRace();
        host.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        host.frames(20);
        int angle = game.carAngle;
        // A trackball move of -2 across raises carAngle within ten frames, and five frames later
        // the angle no longer changes.
        host.trackball(MotionEvent.ACTION_MOVE, -2, 0);
        host.frames(10);
        assertTrue(game.carAngle > angle);
        angle = game.carAngle;
        host.frames(5);
        assertEquals(angle, game.carAngle);
    }

    @Test
    public void theRaceRunsBetweenTraceStartAndStop() {
        // With debugging on, starting a race turns tracing on. The back key and then a tap at 240,
        // 208 leave the race, and tracing is off again.
        Utils.debugEnabled = true;
        startRace();
        assertTrue((Boolean) ReflectionHelpers.getStaticField(ShadowDebug.class, "tracingStarted"));
        host.press(KeyEvent.KEYCODE_BACK);
        host.tap(240, 208);
        host.frames(3);
        assertFalse((Boolean) ReflectionHelpers.getStaticField(ShadowDebug.class, "tracingStarted"));
    }
}
