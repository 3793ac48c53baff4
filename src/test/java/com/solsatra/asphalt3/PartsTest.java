package com.solsatra.asphalt3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.wrapper.Utils;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.StandInGL;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Emitters, animated sprites, buttons, screen modes, the trackball's decay and Player. */
@RunWith(GameRunner.class)
public class PartsTest {

    /** A game that records what the parts ask of it. */
    static class Recorder extends GameEngine {
        /**
         * One entry per callback, in call order, as "select id", "state pressed id", "held key" or
         * "up key", so a test can assert the exact sequence.
         */
        List<String> calls = new ArrayList<>();

        @Override
        void selectItem(int actionId) {
            calls.add("select " + actionId);
        }

        @Override
        void setButtonState(boolean pressed, int actionId) {
            calls.add("state " + pressed + " " + actionId);
        }

        @Override
        void keyHeld(int keyCode) {
            calls.add("held " + keyCode);
        }

        @Override
        int keyUp(int keyCode) {
            calls.add("up " + keyCode);
            return 1;
        }
    }

    Recorder game = new Recorder();

    @Before
    public void gl() {
        // GL, assets and tables must exist before any part is built, since emitters and sprites
        // are constructed inside the tests after this runs.
        GLContext.gl = (GL11) StandInGL.gl();
        AssetLoader.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
        FixedMath.loadTables();
        // Nulled here and again in clear(), so a test does not start from the handle table an
        // earlier test left behind.
        TextureManager.s_iGlTextures = null;
        TextureManager.initTextures();
        AssetCache.clearAll();
        // A fixed seed repeats the emitter's random bursts run to run, though the burst check
        // still accepts a range.
        FixedMath.seedRandom(99);
        // Both hooks point at the recorder, so whatever a part calls on either one is recorded.
        MenuButton.game = game;
        GameView.renderer = game;
    }

    @After
    public void clear() {
        // Caches are static and are emptied after every test; controlMode goes back to 0 because
        // the trackball test changes it.
        AssetCache.clearAllModels();
        AssetCache.flushQueue(-1);
        TextureManager.s_iGlTextures = null;
        GameEngine.controlMode = 0;
    }

    /**
     * Counts the emitter's particles that are enabled, reading its private particles array by
     * reflection.
     */
    static int alive(ParticleEmitter emitter) {
        Transform[] particles = ReflectionHelpers.getField(emitter, "particles");
        int alive = 0;
        for (Transform particle : particles)
            if (particle.isEnabled())
                alive++;
        return alive;
    }

    @Test
    public void emittersSpawnInTheirWindowUpToTheBurstAndParticlesDie() {
        ParticleEmitter smoke = new ParticleEmitter(ParticleEmitter.CIGARETTE_SMOKE);
        // After start(8) the first two updates spawn nothing and keep the emitter hidden; by the
        // fourth update it is visible with between burstLimit and maxBurst particles alive.
        smoke.start(8);
        smoke.update();
        smoke.update();
        assertFalse(smoke.visible);
        assertEquals(0, alive(smoke));
        smoke.update();
        smoke.update();
        assertTrue(smoke.visible);
        assertTrue(alive(smoke) >= smoke.burstLimit && alive(smoke) <= smoke.maxBurst);
        // Once paused no new particles come, and within eight updates every live one has died and
        // the emitter hides again.
        smoke.paused = true;
        for (int i = 0; i < 8; i++)
            smoke.update();
        assertEquals(0, alive(smoke));
        assertFalse(smoke.visible);
    }

    @Test
    public void animatedSpritesHoldEachFrameForItsTicksThenWrap() {
        AnimatedSprite sprite = new AnimatedSprite(10, 5);
        // frameRects[5]: three frames held 15, 15 and 20 ticks, each for one call more
        for (int i = 0; i < 15; i++)
            sprite.advanceFrame();
        assertEquals(0, (int) ReflectionHelpers.getField(sprite, "frameIndex"));
        // The 16th call moves to frame 1.
        sprite.advanceFrame();
        assertEquals(1, (int) ReflectionHelpers.getField(sprite, "frameIndex"));
        // Frame 1, held 15 ticks, lasts 16 calls, so these bring the sprite to frame 2.
        for (int i = 0; i < 16; i++)
            sprite.advanceFrame();
        assertEquals(2, (int) ReflectionHelpers.getField(sprite, "frameIndex"));
        // Frame 2, held 20 ticks, lasts 21 calls; the last of them wraps the index back to 0
        // instead of running past the last frame.
        for (int i = 0; i < 21; i++)
            sprite.advanceFrame();
        assertEquals(0, (int) ReflectionHelpers.getField(sprite, "frameIndex"));
    }

    @Test
    public void buttonsHitInclusiveEdgesScaleAboutTheirCentreAndIgnoreWhenDisabled() {
        // A 100x20 button at (100, 50) with action id 30; both corners (100, 50) and (200, 70) are
        // inside, so every edge is inclusive.
        MenuButton button = new MenuButton(MenuButton.DEFAULT_BUTTON, 100, 50, 100, 20, 30, null, null, 0);
        assertTrue(button.contains(100, 50) && button.contains(200, 70));
        // One pixel right of x + width, or one above y, is outside.
        assertFalse(button.contains(201, 70) || button.contains(150, 49));
        // A press inside with a release outside selects nothing; only a release on the button
        // calls selectItem.
        button.onPress(150, 60);
        button.onRelease(300, 60);
        assertTrue(game.calls.isEmpty());
        button.onPress(150, 60);
        button.onRelease(150, 60);
        assertEquals(List.of("select 30"), game.calls);
        // Scaling by 1.2 about the centre (150, 60): width 100 becomes 120, so x = 150 - 60 = 90;
        // height 20 becomes 24, so y = 60 - 12 = 48.
        button.scale(1.2f);
        assertEquals(120, button.width);
        assertEquals(90, button.x);
        assertEquals(48, button.y);
        // (92, 50) lies outside the unscaled button but inside the scaled one.
        assertTrue(button.contains(92, 50));
        // A hidden button neither becomes pressed nor reports a release, so the call count stays
        // 1.
        button.hide();
        button.onPress(150, 60);
        button.onRelease(150, 60);
        assertFalse(button.pressed);
        assertEquals(1, game.calls.size());
        // On the racing screen a press alone reports state true with the action id, where on the
        // menu only a release reported anything.
        game.screenState = GameEngine.SCREEN_RACING;
        button.show();
        button.onPress(150, 60);
        assertEquals("state true 30", game.calls.get(1));
    }

    @Test
    public void screenModeCullModeFollowsCullingAndWinding() {
        // With the default winding, culling 162 gives mode 0; with winding 169, 160 and 161 give
        // modes 1 and 2, and winding 168 swaps them, so cullMode depends on both inputs.
        ScreenMode mode = new ScreenMode();
        mode.setCulling(162);
        assertEquals(0, mode.cullMode);
        mode.winding = 169;
        mode.setCulling(160);
        assertEquals(1, mode.cullMode);
        mode.setCulling(161);
        assertEquals(2, mode.cullMode);
        mode.winding = 168;
        mode.setCulling(161);
        assertEquals(1, mode.cullMode);
        mode.setCulling(160);
        assertEquals(2, mode.cullMode);
    }

    @Test
    public void trackballMotionDecaysWhileRacingAndLastsOneTickElsewhere() {
        Asphalt3 activity = new Asphalt3();
        int right = KeyEvent.KEYCODE_DPAD_RIGHT;
        // With controlMode 22 one move of dx 2 holds DPAD_RIGHT for four ticks and lets it go on
        // the fifth; the sixth tick adds nothing.
        GameEngine.controlMode = 22;
        activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 0, 0));
        for (int tick = 0; tick < 6; tick++)
            Asphalt3.updateInput();
        assertEquals(List.of("held " + right, "held " + right, "held " + right, "held " + right, "up " + right), game.calls);
        game.calls.clear();
        // Two ticks of holding, then a move of -1 before the hold has run out.
        activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 0, 0));
        Asphalt3.updateInput();
        Asphalt3.updateInput();
        activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -1, 0, 0));
        Asphalt3.updateInput();
        // a reversal lets the held key go at once
        assertEquals(List.of("held " + right, "held " + right, "up " + right), game.calls);
        // Extra ticks before clearing, so the next case starts with no key held.
        for (int tick = 0; tick < 4; tick++)
            Asphalt3.updateInput();
        game.calls.clear();
        // With controlMode 0 the same move holds right for one tick and lets it go on the next.
        GameEngine.controlMode = 0;
        activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 0, 0));
        for (int tick = 0; tick < 4; tick++)
            Asphalt3.updateInput();
        assertEquals(List.of("held " + right, "up " + right), game.calls);
    }

    @Test
    public void playersLoopOnRequestStartOnTheirThreadSeekMuteCloseAndNeedAStream() throws Exception {
        // The context is set before a player is made; the shadow gives every source 2000 ms, so
        // the seek to 1500 ms below lies inside the media.
        Utils.setContext(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // A player made from a stream comes back REALIZED; the loop after it checks that no file
        // in the app's file list is writable by others.
        Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[64]), "audio/x-wav");
        assertEquals(Player.REALIZED, player.getState());
        for (String name : RuntimeEnvironment.getApplication().fileList())
            assertFalse(name, Files.getPosixFilePermissions(RuntimeEnvironment.getApplication().getFileStreamPath(name).toPath())
                    .contains(PosixFilePermission.OTHERS_WRITE));
        // A count of 3 turns looping on for both the Player and its wrapped m_player, and a count
        // of 1 turns it off on both.
        player.setLoopCount(3);
        assertTrue(player.isLooping());
        assertTrue(player.m_player.isLooping());
        player.setLoopCount(1);
        assertFalse(player.isLooping());
        assertFalse(player.m_player.isLooping());
        // start() takes effect on another thread, so the state is polled for up to 100 × 5 ms.
        player.start();
        for (int i = 0; i < 100 && player.getState() != Player.STARTED; i++)
            Thread.sleep(5);
        assertEquals(Player.STARTED, player.getState());
        player.stop();
        assertEquals(Player.REALIZED, player.getState());
        // setMediaTime takes microseconds and returns the time set; the wrapped player's position,
        // read once the main looper has run its queued work, is in milliseconds: 1 500 000 µs is
        // 1500 ms.
        assertEquals(1_500_000, player.setMediaTime(1_500_000));
        ShadowLooper.idleMainLooper();
        assertEquals(1500, player.m_player.getCurrentPosition());
        VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
        volume.setMute(true);
        assertTrue(volume.isMuted());
        volume.setMute(false);
        assertFalse(volume.isMuted());
        // close() also finishes asynchronously, so CLOSED is polled the way STARTED was.
        player.close();
        for (int i = 0; i < 100 && player.getState() != Player.CLOSED; i++)
            Thread.sleep(5);
        assertEquals(Player.CLOSED, player.getState());
        // A null stream must raise MediaException; reaching the throw fails the test.
        try {
            Manager.createPlayer(null, "audio/x-wav");
            throw new AssertionError("a missing stream makes no player");
        } catch (MediaException expected) {
        }
    }
}
